// Stand-in for the APMPlus crash SDK's ExitType.
package com.apm.insight;

public enum ExitType {
    EXCEPTION
}
