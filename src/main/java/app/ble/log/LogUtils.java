/*
 * Offers a static logging entry taking a class, nullable message and varargs.
 */
package app.ble.log;

import androidx.annotation.Nullable;

public class LogUtils {

    public static void logWithArgs(Class<?> classType, @Nullable String log, Object... args) {
    }
}
