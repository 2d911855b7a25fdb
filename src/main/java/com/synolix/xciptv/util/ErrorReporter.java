/*
 * Writes one fixed error line to logcat; callers pass in no details of the failure.
 */
package com.synolix.xciptv.util;

import android.util.Log;

/**
 * Reports a failed download in the log, under the screens' tag.
 */
public class ErrorReporter {
    public static void report() {
        Log.e("XCIPTV_TAG", "Download failed");
    }
}
