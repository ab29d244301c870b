package common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import media.SoundController;
import media.SoundItem;
import media.SoundPlayer;

/** Static helpers shared by the app's screens. */
public class AppUtils {

    /** The app's one preferences file, where the settings and alarms are kept. */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Opens a web address in the browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Sounds

    /**
     * Stops and frees the sound now playing (SoundController.currentPlayer) when it plays sound.
     * The callers also pass the preferences, a flag (true where the night clock is to resume) and
     * the mode's unlock state; what these should change is not known, so they are not used.
     */
    public static void releaseSound(SoundItem sound, SharedPreferences preferences, boolean resume, boolean unlocked) {
        SoundPlayer player = SoundController.currentPlayer;
        if (player != null && player.sound.uri.equals(sound.uri)) {
            player.release();
        }
    }
}
