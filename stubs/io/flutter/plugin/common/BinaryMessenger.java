// Stand-in for Flutter's BinaryMessenger: carries method calls as they are, with no byte codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the Dart side. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
