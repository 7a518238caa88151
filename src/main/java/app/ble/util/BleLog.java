/*
 * Writes info, warning and error messages to the Android log under a shared tag, skipping null
 * text and doing nothing when debugEnabled is false.
 */
package app.ble.util;

import android.util.Log;

public final class BleLog {
    public static String logTag = "FastBle";
    /**
     * Public and static, so setting it false silences all three methods process-wide.
     */
    public static boolean debugEnabled = true;

    public static void logInfo(final String text) {
        if (debugEnabled && text != null) {
            Log.i(logTag, text);
        }
    }

    public static void logWarn(final String text) {
        if (debugEnabled && text != null) {
            Log.w(logTag, text);
        }
    }

    public static void logError(final String text) {
        if (debugEnabled && text != null) {
            Log.e(logTag, text);
        }
    }

}
