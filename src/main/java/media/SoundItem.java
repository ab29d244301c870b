/*
 * Holds the single URI of a sound to play, fixed at construction.
 */
package media;

import android.net.Uri;

/** A sound to play: a raw resource of the app (android.resource URI), a ringtone or a file. */
public class SoundItem {
    public final Uri uri;

    public SoundItem(Uri uri) {
        this.uri = uri;
    }
}
