/*
 * Measures the user's breathing rate from taps and writes it into the power-nap or sleep-timer
 * ModeSettings carried in the launching intent. onCreate reads the AppSettings, the brightness and
 * the mode flag from the intent. Each tap in onDetermineBreath updates a rolling list of intervals
 * and the chosen ModeSettings, then refreshes both text views. onStart returns the edited settings
 * to the caller.
 */
package com.gallatra.gentlewakeup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import modes.ModeSettings;
import com.gallatra.powernap.R;
import common.AppUtils;
import common.BaseActivity;

import java.util.ArrayList;

import config.AppSettings;

public class QuickSleepSetup extends BaseActivity {
    View mainFrame;
    AppSettings settings;
    float brightness;
    TextView startExplain;
    TextView measuredBreaths;
    /**
     * Milliseconds between consecutive taps, at most the last 10; cleared after a long pause.
     */
    ArrayList<Long> breathTimes=new ArrayList<Long>(0);
    /**
     * Time of the previous tap, or -1 while no measurement has started.
     */
    long lastBreathMillis=-1;
    boolean isPowerNap;

    private void updateDisplay() {
        // One tap is recorded but there is no interval yet, so there is no rate to show.
        if(lastBreathMillis>0 && breathTimes.size()==0) {
            measuredBreaths.setText(R.string.waiting_second_breath);
        } else {
            measuredBreaths.setText(String.format("%d %s", currentModeSettings().endBreathsPerMinute, getString(R.string.breaths_per_minute)));
        }
        startExplain.setText(String.format(getString(R.string.start_explain), currentModeSettings().startBreathsPerMinute, currentModeSettings().startSeconds));
    }

    /**
     * isPowerNap decides which ModeSettings object the display and the tap handler both read and
     * write.
     */
    public ModeSettings currentModeSettings() {
        return isPowerNap?settings.powerNapModeSettings:settings.sleepTimerSettings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quicksleep_setup);
        settings=(AppSettings) getIntent().getSerializableExtra("appSettings");
        // The appSettings extra must be present, because its display brightness is the fallback
        // when no brightness extra is given.
        brightness=getIntent().getFloatExtra("brightness", settings.display.brightness);
        isPowerNap=getIntent().getBooleanExtra("isPowerNap", false);
        mainFrame=findViewById(R.id.timeOfDayMainFrame);
        measuredBreaths=(TextView) this.findViewById(R.id.measured_breaths);
        startExplain=(TextView) this.findViewById(R.id.start_explain);
        mainFrame.setAlpha(brightness);
        updateDisplay();
    }


    public void onDetermineBreath(View v) {
        long currentMillis=System.currentTimeMillis();
        // A gap of more than 20 seconds starts over: the history is dropped and this tap counts as
        // the first one again.
        if(lastBreathMillis>0 && currentMillis-lastBreathMillis>20000) {
            lastBreathMillis=-1;
            breathTimes.clear();
        }
        if(lastBreathMillis<0) {
            lastBreathMillis=System.currentTimeMillis();
        } else {
            // Keeps a sliding window of 10 intervals by dropping the oldest one.
            if(breathTimes.size()>=10) {
                breathTimes.remove(0);
            }
            breathTimes.add(currentMillis-lastBreathMillis);
            long breathSum=0;
            for(long time:breathTimes)
                breathSum+=time;
            // The rate is intervals divided by total time. For example, intervals of 4000 and 5000
            // ms give 60000*2/9000 = 13 after integer division.
            int breathsPerMinute=(int)(60000*breathTimes.size()/breathSum);
            // Clamps the rate to 1..40 and sets the start rate to half of it, but at least 1. A
            // rate of 13 gives a start rate of 6.
            currentModeSettings().endBreathsPerMinute=Math.min(Math.max(breathsPerMinute, 1), 40);
            currentModeSettings().startBreathsPerMinute=Math.max(currentModeSettings().endBreathsPerMinute/2, 1);
            lastBreathMillis=currentMillis;
        }
        updateDisplay();
    }

    public void onStart(View v) {
        Intent intent=getIntent();
        intent.putExtra("appSettings", settings);
        // The caller receives the edited settings in the "appSettings" extra.
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onSurvey(View v) {
        AppUtils.openUrl(this, "https://docs.google.com/forms/d/e/FORM_ID/viewform?usp=sf_link");
    }
}
