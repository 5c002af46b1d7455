/*
 * Writes debug-level messages to logcat under one fixed tag.
 */
package eltabex.android.app.utils;

import android.util.Log;

public class DebugLog {
    public static void log(String message) {
        Log.d("Eltabex", message);
    }
}
