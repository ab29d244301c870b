/*
 * A single-method callback that gives a yes/no answer and, when the answer is yes, the intent to
 * start.
 */
package core;

import android.content.Intent;

/** Told whether something is needed, with the intent that gets it (null when not needed). */
public interface ResultCallback {
    void onResult(boolean needed, Intent intent);
}
