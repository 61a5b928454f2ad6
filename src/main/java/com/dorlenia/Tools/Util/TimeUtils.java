/*
 * Supplies a fixed connection timeout of ten seconds.
 */
package com.dorlenia.Tools.Util;

public class TimeUtils {

    /**
     * How long a connection may take before its server is marked failed.
     */
    public static int getTimeoutSeconds() {
        return 10;
    }
}
