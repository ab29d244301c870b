/*
 * Plays registered raw sounds through Robolectric's MediaPlayer shadow and checks volume, fading
 * and release. Every check reads the static currentPlayer: starting a sound replaces it, and
 * releasing ends its MediaPlayer and clears it. The fade runs on the main looper, so the test
 * advances virtual time with idleFor.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.gallatra.powernap.R;

import common.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundControllerTest {
    Activity activity;
    SoundController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new SoundController(activity);
        // The shadow prepares only data sources it knows, so each sound is registered first, with
        // a 2000 ms duration and no preparation delay.
        for (int id : new int[] {R.raw.relax, R.raw.breathin}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, raw(id)),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
    }

    /**
     * Registration and playback must use this same URI, since the shadow looks media info up by
     * data source.
     */
    Uri raw(int id) {
        return Uri.parse("android.resource://" + activity.getPackageName() + "/raw/"
                + activity.getResources().getResourceEntryName(id));
    }

    static ShadowMediaPlayer playing() {
        return shadowOf(SoundController.currentPlayer.mediaPlayer);
    }

    @Test
    public void soundStartsSilentIsRaisedAndIsStoppedAndReleased() {
        SoundItem relax = new SoundItem(raw(R.raw.relax));
        AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        // The alarm stream starts at 2 so the test can see it raised to its maximum on start and
        // put back on release.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        controller.startSound(activity, 0f, true, false, true, relax, AudioManager.STREAM_ALARM, false);
        assertTrue(controller.isPlaying());
        assertEquals(0f, playing().getLeftVolume(), 0f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        controller.setVolume(0.5f);
        assertEquals(0.5f, playing().getLeftVolume(), 0f);

        // Kept because release clears currentPlayer, while the old MediaPlayer must still be
        // checked for END.
        SoundPlayer player = SoundController.currentPlayer;
        AppUtils.releaseSound(relax, AppUtils.getPreferences(activity), false, false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mediaPlayer).getState());
        assertNull(SoundController.currentPlayer);
        assertFalse(controller.isPlaying());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void rawSoundFadesInByItselfAndIsReplacedByTheNext() {
        controller.playSound(0.5f, false, true, false, R.raw.breathin, null, R.raw.breathin, AudioManager.STREAM_MUSIC, false);
        SoundPlayer breath = SoundController.currentPlayer;
        assertEquals(0f, playing().getLeftVolume(), 0f);
        // 8/255 every 100 ms, up to the volume asked for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Ten steps give 80/255 ≈ 0.314; another second would pass 0.5, so the fade stops at the
        // volume asked for.
        assertEquals(80 / 255f, playing().getLeftVolume(), 0.0001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0.5f, playing().getLeftVolume(), 0f);

        // This sound starts at 0.3 at once, with no fade, and starting it ends the previous
        // MediaPlayer.
        controller.playSound(0.3f, true, false, false, R.raw.relax, null, R.raw.relax, AudioManager.STREAM_MUSIC, false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(breath.mediaPlayer).getState());
        assertEquals(0.3f, playing().getLeftVolume(), 0f);
        // release gives 0 while a player was there to release and -1 once none is left.
        assertEquals(0, controller.release());
        assertEquals(-1, controller.release());
    }
}
