/*
 * Keeps the workout program in appState.settings editable through dialogs. updateSummaries()
 * rebuilds one row per exercise from the list. The add entry chains a name dialog into a minutes
 * dialog, and only the minutes callback builds and appends an Exercise. A row click opens a
 * confirm dialog whose yes button removes that exercise. Both changes call saveSettings().
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.powernap.R;

import common.AppUtils;

import config.BaseSettingsFragment;

/**
 * The workout program (appState.settings.workoutProgram): one row per exercise with its minutes;
 * the add entry asks for a name, then the minutes; a click on a row removes its exercise once
 * confirmed.
 */
public class WorkoutsSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(new WorkoutsSettingsFragment(), savedInstanceState);
    }

    public static class WorkoutsSettingsFragment extends BaseSettingsFragment {
        PreferenceCategory exerciseRows;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_workouts);
            // The category holds only the generated exercise rows, so it can be emptied and
            // refilled freely.
            exerciseRows = (PreferenceCategory) findPreference("workoutProgram");
            AppUtils.setOnClickListener(context, findPreference("addExercise"), preference -> onAddClicked());
            updateSummaries();
        }

        /** Shows one row per exercise, in the program's order. */
        @Override
        public void updateSummaries() {
            // Emptying first keeps repeated calls from duplicating rows.
            exerciseRows.removeAll();
            for (Exercise exercise : appState.settings.workoutProgram) {
                Preference row = new Preference(context);
                row.setTitle(exercise.name);
                row.setSummary(context.getString(R.string.minutes_summary, exercise.minutes));
                // The lambda captures this exercise object, so the removal targets the same object
                // the row shows.
                AppUtils.setOnClickListener(context, row, preference -> onExerciseClicked(exercise));
                exerciseRows.addPreference(row);
            }
        }

        private boolean onAddClicked() {
            AppUtils.showTextInputDialog(context, context.getString(R.string.exercise_name), "",
                    name -> askMinutes(name));
            return true;
        }

        /** Asks for the minutes of the new exercise; it is added at the program's end when entered. */
        private void askMinutes(String name) {
            // The minutes dialog starts empty, and the exercise is built only inside its callback.
            AppUtils.showNumberInputDialog(context, context.getString(R.string.exercise_minutes), "", false, false,
                    value -> {
                        Exercise exercise = new Exercise();
                        exercise.name = name;
                        // The entered number is rounded to whole minutes: 12.5 becomes 13.
                        exercise.minutes = Math.round(value);
                        appState.settings.workoutProgram.add(exercise);
                        saveSettings();
                    });
        }

        private boolean onExerciseClicked(Exercise exercise) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.remove_entry, exercise.name))
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // Removal happens only on yes. Cancel leaves the program unchanged.
                        appState.settings.workoutProgram.remove(exercise);
                        saveSettings();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return true;
        }
    }
}
