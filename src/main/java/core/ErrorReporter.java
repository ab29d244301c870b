/*
 * A shared instance that writes a caught error's message and stack trace to Android's error log.
 */
package core;

import android.util.Log;

/** Reports errors the app catches and goes on after, to Android's log. */
public class ErrorReporter {
    public static final ErrorReporter instance = new ErrorReporter();

    public void report(Throwable error) {
        // String.valueOf turns a missing message into the text "null", so the log call always gets
        // a string.
        Log.e("ErrorReporter", String.valueOf(error.getMessage()), error);
    }
}
