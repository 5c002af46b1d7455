/*
 * Thin wrappers over logcat: log writes at debug level and trace at verbose level, under the
 * caller's tag.
 */
package plobalapps.android.baselib.helpers;

import android.util.Log;

public class DebugLogger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void trace(String tag, String message) {
        Log.v(tag, message);
    }
}
