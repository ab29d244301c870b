/*
 * A switch row of the alarm list tied to its AlarmConfig: binding makes the switch widget take its
 * own taps, and a tap on the rest of the row goes to clickListener, or to the normal switch toggle
 * when no listener is set.
 */
package common;

import android.content.Context;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;

/**
 * A row of the alarm list: its switch turns the alarm on or off (through the change listener), a
 * click on the rest of the row goes to the clickListener.
 */
public class AlarmPreference extends SwitchPreference {

    /** Told of a click on the row outside the switch. */
    public interface ClickListener {
        void onClick(AlarmPreference preference);
    }

    /**
     * The alarm this row stands for; the row itself never reads it, the listeners do.
     */
    public AlarmConfig alarm;
    public ClickListener clickListener;

    public AlarmPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // the switch takes its own clicks, so the row's click is free for the clickListener
        ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null && widgetFrame.getChildCount() > 0) widgetFrame.getChildAt(0).setClickable(true);
    }

    @Override
    protected void onClick() {
        // Without a clickListener, the inherited click toggles the switch and fires the change
        // listener.
        if (clickListener != null) {
            clickListener.onClick(this);
        } else {
            super.onClick();
        }
    }
}
