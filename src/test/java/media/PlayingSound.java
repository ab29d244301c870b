/*
 * Exposes the package's static current player to tests in other packages; it is null-safe because
 * that field is null while nothing plays.
 */
package media;

import android.media.MediaPlayer;

/** The MediaPlayer of the sound that plays now (SoundController.currentPlayer), for tests elsewhere. */
public class PlayingSound {
    public static MediaPlayer mediaPlayer() {
        return SoundController.currentPlayer == null ? null : SoundController.currentPlayer.mediaPlayer;
    }
}
