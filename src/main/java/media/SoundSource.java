/*
 * Describes the user's sound choice as a type and a string, serializable so it can be stored
 * within settings, and turns it into a SoundItem when the sound is played.
 */
package media;

import android.content.Context;
import android.net.Uri;

import java.io.Serializable;

/** A sound the user chose: one of the app's own sounds, a ringtone or a file. */
public class SoundSource implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum SourceType {
        /** One of the app's raw resources. */
        INTERN,
        RINGTONE,
        /** A file the user picked. */
        EXTERN
    }

    public SourceType type = SourceType.INTERN;
    /** The name shown for the sound. */
    public String name = "";
    /** The raw resource's name (INTERN) or the sound's URI (RINGTONE, EXTERN). */
    public String value = "";

    public SoundSource() {
    }

    /** One of the app's own sounds, by its raw resource name. */
    public SoundSource(String resourceName) {
        value = resourceName;
    }

    /** The sound to play: a raw resource as an android.resource URI, else the stored URI. */
    public SoundItem getSoundItem(Context context) {
        if (type == SourceType.INTERN) {
            return new SoundItem(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + value));
        }
        // RINGTONE and EXTERN share this branch: the stored string is parsed unchanged.
        return new SoundItem(Uri.parse(value));
    }
}
