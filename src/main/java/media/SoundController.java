/*
 * Each controller owns at most one SoundPlayer. startSound releases the previous player before it
 * creates and starts the new one, and it records the new player in the static currentPlayer, which
 * refresh uses to retry a start that failed. playSound turns a raw resource into an
 * android.resource URI and then goes through startSound. setVolume, isPlaying and release act only
 * on this controller's own player.
 */
package media;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

/**
 * Plays the screen's sounds one at a time with a {@link SoundPlayer}: the alarm's, the night
 * clock's and the modes' sounds and the breathing guide. The caller fades the volume up and down
 * with setVolume; a new sound replaces the one before.
 */
public class SoundController {
    /** The player last started by any controller, while it is not released; null otherwise. */
    public static SoundPlayer currentPlayer;

    private final Context context;
    private SoundPlayer player;

    public SoundController(Activity activity) {
        // Uses the application context, which playSound needs, so the controller keeps no
        // reference to the activity.
        this.context = activity.getApplicationContext();
    }

    /**
     * Starts sound at volume (0..1) on the stream streamType (AudioManager.STREAM_MUSIC,
     * STREAM_ALARM, ...), in a loop or once. fadeIn raises the volume from 0 to volume by itself;
     * useSystemVolume sets the stream to its maximum volume until the sound is released. The last
     * argument is not used.
     */
    public void startSound(Context context, float volume, boolean loop, boolean fadeIn, boolean useSystemVolume,
                           SoundItem sound, int streamType, boolean unused) {
        // The previous sound is stopped first, so one controller never plays two sounds.
        release();
        player = new SoundPlayer(sound, streamType, volume, loop, fadeIn, useSystemVolume);
        // This is shared by all controllers; refresh starts it again after a failed start.
        currentPlayer = player;
        player.start(context);
    }

    /**
     * Plays sound, or the app's raw resource resourceId when sound is null, as startSound does.
     * groupResourceId names the sound's group (the breathing guide passes breathin for both breath
     * sounds); as one sound plays at a time, the group has no effect here.
     */
    public void playSound(float volume, boolean loop, boolean fadeIn, boolean useSystemVolume, int resourceId,
                          SoundItem sound, int groupResourceId, int streamType, boolean unused) {
        if (sound == null) {
            sound = new SoundItem(Uri.parse("android.resource://" + context.getPackageName() + "/raw/"
                    + context.getResources().getResourceEntryName(resourceId)));
        }
        // The start uses the controller's application context, not a caller's.
        startSound(context, volume, loop, fadeIn, useSystemVolume, sound, streamType, unused);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Sets the playing sound's volume, 0..1. */
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /** Stops and frees the sound; -1 when there was no player. */
    public int release() {
        if (player == null) {
            return -1;
        }
        player.release();
        // The player is cleared so that isPlaying, setVolume and a second release all see no
        // player.
        player = null;
        return 0;
    }

    /** Starts the current sound again if it failed before, once a missing permission is granted. */
    public static void refresh(Activity activity) {
        // Only a player whose start failed is started again, with the activity as its context.
        if (currentPlayer != null && currentPlayer.failed) {
            currentPlayer.start(activity);
        }
    }
}
