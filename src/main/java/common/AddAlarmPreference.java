/*
 * A preference row whose click goes to a plain view listener instead of the preference machinery,
 * with its title optionally stretched across the row and centred.
 */
package common;

import android.content.Context;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The row under the alarm list that adds an alarm: a click goes to its listener. */
public class AddAlarmPreference extends Preference {
    private final boolean centered;
    private final View.OnClickListener listener;
    /**
     * The row's view from the last onBindView; onClick hands it to the listener.
     */
    private View view;

    /** The title is shown in the middle of the row when centered is set. */
    public AddAlarmPreference(Context context, String title, boolean centered, View.OnClickListener listener) {
        super(context);
        setTitle(title);
        this.centered = centered;
        this.listener = listener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
        TextView title = view.findViewById(android.R.id.title);
        // Matching the parent's width lets the centre gravity centre the text across the whole
        // row, not just within the title's own wrapped width.
        if (centered && title != null) {
            title.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            title.setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected void onClick() {
        listener.onClick(view);
    }
}
