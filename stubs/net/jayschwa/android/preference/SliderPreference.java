package net.jayschwa.android.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import qa.SliderListener;

/**
 * Stand-in for the slider-preference library (it can't be had here), with the members the app
 * calls: a dialog with a preview view and a slider from the minimum to 1; OK reports the value, a
 * Float, to the change listener.
 */
public class SliderPreference extends DialogPreference {
    private static final int STEPS = 1000;
    /** Told of each move of the slider. */
    public SliderListener sliderListener;
    /** The preview view of the dialog; set while the dialog is open. */
    public View previewView;
    private float minimum;
    private float value;
    private float sliderValue;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the lowest value the slider gives. */
    public void setMinimum(float minimum) {
        this.minimum = minimum;
    }

    /** Sets the current value. */
    public void setValue(float value) {
        // Only stores the value in this stub, unlike the library's SliderPreference, whose
        // setValue clamps the value to 0..1, persists it and notifies of the change.
        this.value = value;
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        previewView = new View(getContext());
        layout.addView(previewView, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(STEPS);
        seekBar.setProgress(Math.round((value - minimum) / (1 - minimum) * STEPS));
        sliderValue = value;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                sliderValue = minimum + (1 - minimum) * progress / STEPS;
                if (sliderListener != null) sliderListener.onValueChanged(bar, sliderValue, fromUser, previewView);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (sliderListener != null) sliderListener.onSlidingFinished();
            }
        });
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && callChangeListener(sliderValue)) value = sliderValue;
    }
}
