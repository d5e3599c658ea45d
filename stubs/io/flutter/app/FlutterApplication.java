// Stand-in for the Flutter embedding's FlutterApplication: a plain Application.
package io.flutter.app;

import android.app.Application;

/**
 * Unlike Flutter's, starts no loader.
 */
public class FlutterApplication extends Application {
}
