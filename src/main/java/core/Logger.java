/*
 * A shared instance that passes a tag and a message to Android's debug log.
 */
package core;

import android.util.Log;

/** The app's debug log, written to Android's log. */
public class Logger {
    public static final Logger instance = new Logger();

    public void log(String tag, String message) {
        Log.d(tag, message);
    }
}
