package qa;

import android.view.View;
import android.widget.SeekBar;

/**
 * Stand-in for the slider-preference library's listener (the library can't be had here): told of
 * each move of the slider and of the end of sliding.
 */
public interface SliderListener {
    void onValueChanged(SeekBar seekBar, float newValue, boolean fromUser, View view);

    void onSlidingFinished();
}
