// Stand-in for the host SDK's logger; it hands on to android.util.Log.
package com.tagging;

import android.util.Log;

public final class Logger {
    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
