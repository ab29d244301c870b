/*
 * Hands out one lazily created instance that the whole process shares; the first call creates it,
 * and the Context argument is not used.
 */
package media;

import android.content.Context;

/** The app's one store of its media sessions; the clock screen takes it at its start. */
public class SessionStore {
    private static SessionStore instance;

    public static SessionStore getInstance(Context context) {
        if (instance == null) instance = new SessionStore();
        return instance;
    }
}
