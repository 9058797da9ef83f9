/*
 * Runs a Callable or Runnable and turns any thrown Exception into two error log lines under the
 * given tag, a message line and a stack trace line. Errors that are not Exceptions still
 * propagate.
 */
package com.melneria.utils;

import android.util.Log;

import java.util.concurrent.Callable;

public class ThrowableCaller {
    public static <T> T callWithTryCatchLog(String tag, Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception ex) {
            Log.e(tag, "Caught Exception: " + ex.getMessage());
            Log.e(tag, Log.getStackTraceString(ex));
            // A callable that really returns null looks the same to the caller as a failure.
            return null;
        }
    }

    public static void runWithTryCatchLog(String tag, Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception ex) {
            Log.e(tag, "Caught Exception: " + ex.getMessage());
            Log.e(tag, Log.getStackTraceString(ex));
        }
    }
}
