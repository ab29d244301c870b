/*
 * Keeps the countdown list in appState.settings editable through dialogs. updateSummaries()
 * rebuilds the rows from the list. The add entry chains a title dialog into a date dialog, and
 * only the date callback builds and appends a Countdown. A row click opens a confirm dialog whose
 * yes button removes that countdown. Both changes call saveSettings() afterwards.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.format.DateFormat;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.powernap.R;

import common.AppUtils;

import config.BaseSettingsFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * The user's countdowns (appState.settings.countdownList): one row per countdown with its date; the
 * add entry asks for a title, then a date; a click on a row removes its countdown once confirmed.
 */
public class CountdownListActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(new CountdownListFragment(), savedInstanceState);
    }

    public static class CountdownListFragment extends BaseSettingsFragment {
        PreferenceCategory countdownRows;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_countdowns);
            // The category holds only the generated countdown rows, so it can be emptied and
            // refilled without touching the add entry.
            countdownRows = (PreferenceCategory) findPreference("countdownList");
            AppUtils.setOnClickListener(context, findPreference("addCountdown"), preference -> onAddClicked());
            updateSummaries();
        }

        /** Shows one row per countdown. */
        @Override
        public void updateSummaries() {
            // Emptying the category first means repeated calls never leave duplicate rows.
            countdownRows.removeAll();
            for (Countdown countdown : appState.settings.countdownList) {
                Preference row = new Preference(context);
                row.setTitle(countdown.title);
                // The countdown stores epoch milliseconds, shown in the device's short date
                // format.
                row.setSummary(DateFormat.getDateFormat(context).format(new Date(countdown.date)));
                // The lambda captures this countdown object, so a later removal targets the same
                // object the row was built from.
                AppUtils.setOnClickListener(context, row, preference -> onCountdownClicked(countdown));
                countdownRows.addPreference(row);
            }
        }

        private boolean onAddClicked() {
            AppUtils.showTextInputDialog(context, context.getString(R.string.countdown_title), "",
                    title -> askDate(title));
            // The title is only passed on to the date dialog here, so a countdown is never stored
            // without a date.
            return true;
        }

        /** Asks for the day of the new countdown, today first; the countdown is added when it is set. */
        private void askDate(String title) {
            Calendar today = Calendar.getInstance();
            new DatePickerDialog(context, (picker, year, month, day) -> {
                Calendar date = Calendar.getInstance();
                // clear() drops the current time of day, so the stored value is local midnight of
                // the chosen day; picking 3 March gives 3 March 00:00:00.000. The picker's month
                // is 0-based, as Calendar.set expects.
                date.clear();
                date.set(year, month, day);
                Countdown countdown = new Countdown();
                countdown.title = title;
                countdown.date = date.getTimeInMillis();
                appState.settings.countdownList.add(countdown);
                // The list change is stored by saveSettings() right after the add.
                saveSettings();
            }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
        }

        private boolean onCountdownClicked(Countdown countdown) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.remove_entry, countdown.title))
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // The countdown is removed only when yes is pressed. Cancel leaves the
                        // list unchanged.
                        appState.settings.countdownList.remove(countdown);
                        saveSettings();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return true;
        }
    }
}
