/*
 * Plays one sound on its own MediaPlayer: start resets it, opens and synchronously prepares the
 * URI on the given legacy stream, and starts at the target volume, or at 0 to fade in. The fade is
 * a Runnable re-posted on a main-looper Handler until the target is reached, and setVolume and
 * release cancel it. With useSystemVolume the stream goes to its maximum on start and back to the
 * saved level on release.
 */
package media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import core.ErrorReporter;

/**
 * One sound on a MediaPlayer: started on a stream at a volume, in a loop or once, optionally
 * faded in; the caller may then set its volume, and releases it at the end.
 */
public class SoundPlayer {
    /** The fade-in raises the volume by 8/255 every 100 ms, so silence to full takes about 3.2 s. */
    static final float FADE_STEP = 8 / 255f;
    static final long FADE_STEP_MILLIS = 100;

    public final SoundItem sound;
    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final int streamType;
    private final float volume;
    private final boolean loop, fadeIn, useSystemVolume;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audioManager;
    /**
     * The volume last applied, kept even after release; each fade step adds FADE_STEP to it.
     */
    private float currentVolume;
    /** The stream volume the user had before useSystemVolume raised it; -1 while not raised. */
    private int userStreamVolume = -1;
    /** True when the last start failed, e.g. for a missing permission; refresh() tries again. */
    boolean failed;
    private boolean released;

    private final Runnable fadeStep = new Runnable() {
        @Override
        public void run() {
            // Clamped to the target: fading to 0.5, the 16th step would give 0.502 and is held at
            // 0.5, so the check below stops the reposting.
            applyVolume(Math.min(volume, currentVolume + FADE_STEP));
            if (currentVolume < volume) {
                handler.postDelayed(this, FADE_STEP_MILLIS);
            }
        }
    };

    SoundPlayer(SoundItem sound, int streamType, float volume, boolean loop, boolean fadeIn,
                boolean useSystemVolume) {
        this.sound = sound;
        this.streamType = streamType;
        this.volume = volume;
        this.loop = loop;
        this.fadeIn = fadeIn;
        this.useSystemVolume = useSystemVolume;
    }

    /** Starts the sound; false (and reported) when it can't be opened. */
    boolean start(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, sound.uri);
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
            mediaPlayer.setLooping(loop);
            mediaPlayer.prepare();
        } catch (IOException | SecurityException e) {
            ErrorReporter.instance.report(e);
            failed = true;
            return false;
        }
        failed = false;
        // Saved only while no level is held, so a repeated start keeps the user's level instead of
        // saving the maximum it set before.
        if (useSystemVolume && userStreamVolume < 0) {
            userStreamVolume = audioManager.getStreamVolume(streamType);
            audioManager.setStreamVolume(streamType, audioManager.getStreamMaxVolume(streamType), 0);
        }
        applyVolume(fadeIn ? 0 : volume);
        mediaPlayer.start();
        if (fadeIn) {
            handler.postDelayed(fadeStep, FADE_STEP_MILLIS);
        }
        return true;
    }

    public boolean isPlaying() {
        return !released && !failed && mediaPlayer.isPlaying();
    }

    /** Sets the volume, 0..1; ends a running fade-in. */
    void setVolume(float volume) {
        // Cancelling first keeps a pending fade step from raising the volume past the value set
        // here.
        handler.removeCallbacks(fadeStep);
        applyVolume(volume);
    }

    private void applyVolume(float volume) {
        currentVolume = volume;
        // Calls on a released MediaPlayer throw IllegalStateException, so after release only the
        // stored value changes.
        if (!released) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** Stops the sound, frees the MediaPlayer and gives the user's stream volume back. */
    public void release() {
        // Cancelled before the released check, so even a second call leaves no fade step behind.
        handler.removeCallbacks(fadeStep);
        if (released) {
            return;
        }
        released = true;
        mediaPlayer.release();
        if (userStreamVolume >= 0) {
            audioManager.setStreamVolume(streamType, userStreamVolume, 0);
            userStreamVolume = -1;
        }
        if (SoundController.currentPlayer == this) {
            SoundController.currentPlayer = null;
        }
    }
}
