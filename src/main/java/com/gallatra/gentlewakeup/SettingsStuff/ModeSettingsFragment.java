/*
 * Gives the settings screens one binder per kind of row. Each binder finds the preference by key,
 * fills it from the stored value, and on a change writes through the setter and calls
 * saveSettings(). Binders whose rows show a value add a Runnable to the shared summaries list,
 * which updateSummaries() replays. Subclasses therefore load their XML first, call the binders,
 * and call updateSummaries() last. Numeric rows all end in bindNumber: minutes as they are and
 * percent values scaled by 100. bindSound builds on bindList.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.powernap.R;

import common.AppUtils;

import config.BaseSettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import media.SoundSource;
import modes.ModeSettings;

/**
 * The preferences of a mode's settings screen (sleep timer, power nap, night mode, lamp): each row
 * is bound to one setting, saves every change with saveSettings() and shows the value in its
 * summary. The getters and setters reach the setting through appState.settings each time.
 */
public class ModeSettingsFragment extends BaseSettingsFragment {

    /** Put the current values into the summaries, one per bound row. */
    private final List<Runnable> summaries = new ArrayList<>();

    @Override
    public void updateSummaries() {
        // Runs the summaries in the order they were bound. A row bound without a summary, such as
        // a switch, is not touched here.
        for (Runnable summary : summaries) summary.run();
    }

    /** Binds the rows of a sleep preset (sleep timer or power nap), keyed by the field names. */
    protected void bindModeSettings(Supplier<ModeSettings> mode) {
        bindMinutes("duration", () -> mode.get().duration, value -> mode.get().duration = value);
        bindText("label", () -> mode.get().label, value -> mode.get().label = value);
        // Switches take the current value rather than a getter, so their checked state is set once
        // at bind time and they add no summary.
        bindSwitch("showTitle", mode.get().showTitle, value -> mode.get().showTitle = value);
        bindSwitch("keepScreenOn", mode.get().keepScreenOn, value -> mode.get().keepScreenOn = value);

        bindSwitch("lightEnabled", mode.get().lightEnabled, value -> mode.get().lightEnabled = value);
        bindMinutes("lightStartMinutes", () -> mode.get().lightStartMinutes, value -> mode.get().lightStartMinutes = value);
        bindMinutes("lightEndMinutes", () -> mode.get().lightEndMinutes, value -> mode.get().lightEndMinutes = value);
        bindPercent("lightStartAlpha", () -> mode.get().lightStartAlpha, value -> mode.get().lightStartAlpha = value);
        bindPercent("lightFinalAlpha", () -> mode.get().lightFinalAlpha, value -> mode.get().lightFinalAlpha = value);

        bindSwitch("soundEnabled", mode.get().soundEnabled, value -> mode.get().soundEnabled = value);
        // The sound row is a list whose values are the SoundSource's value strings.
        bindSound("soundSource", () -> mode.get().soundSource, value -> mode.get().soundSource = value);
        bindMinutes("soundStartMinutes", () -> mode.get().soundStartMinutes, value -> mode.get().soundStartMinutes = value);
        bindMinutes("soundEndMinutes", () -> mode.get().soundEndMinutes, value -> mode.get().soundEndMinutes = value);
        bindPercent("soundStartVolume", () -> mode.get().soundStartVolume, value -> mode.get().soundStartVolume = value);
        bindPercent("soundFinalVolume", () -> mode.get().soundFinalVolume, value -> mode.get().soundFinalVolume = value);
        bindSwitch("relaxationEnabled", mode.get().relaxationEnabled, value -> mode.get().relaxationEnabled = value);

        bindSwitch("showSetup", mode.get().showSetup, value -> mode.get().showSetup = value);
    }

    /** A switch for a boolean setting. */
    protected void bindSwitch(String key, boolean value, Consumer<Boolean> setter) {
        // The key must name a SwitchPreference in the loaded XML. A missing key gives null from
        // findPreference, and setChecked then throws.
        SwitchPreference preference = (SwitchPreference) findPreference(key);
        preference.setChecked(value);
        AppUtils.setChangeListener(context, preference, (changed, newValue) -> {
            setter.accept((Boolean) newValue);
            saveSettings();
            return true;
        });
    }

    /** A text setting; the summary shows the text. */
    protected void bindText(String key, Supplier<String> getter, Consumer<String> setter) {
        EditTextPreference preference = (EditTextPreference) findPreference(key);
        preference.setText(getter.get());
        summaries.add(() -> preference.setSummary(getter.get()));
        AppUtils.setChangeListener(context, preference, (changed, newValue) -> {
            setter.accept((String) newValue);
            saveSettings();
            return true;
        });
    }

    /** A choice from the list's entry values; the summary shows the chosen entry. */
    protected void bindList(String key, Supplier<String> getter, Consumer<String> setter) {
        ListPreference preference = (ListPreference) findPreference(key);
        // setValue makes the list open on the stored choice.
        preference.setValue(getter.get());
        // The summary maps the stored value to its label through the parallel entries and
        // entryValues arrays, read again on each update.
        summaries.add(() -> preference.setSummary(
                AppUtils.getEntryForValue(getter.get(), preference.getEntries(), preference.getEntryValues())));
        AppUtils.setChangeListener(context, preference, (changed, newValue) -> {
            setter.accept((String) newValue);
            saveSettings();
            return true;
        });
    }

    /** One of the app's own sounds (a list of raw resource names), named by its entry. */
    protected void bindSound(String key, Supplier<SoundSource> getter, Consumer<SoundSource> setter) {
        ListPreference preference = (ListPreference) findPreference(key);
        // The stored value string is what the list selects. On a change a new SoundSource is built
        // from the chosen value, so the old object is never edited in place.
        bindList(key, () -> getter.get().value, value -> {
            SoundSource sound = new SoundSource(value);
            // The name is the label of the chosen entry, so the stored sound carries both its
            // value and its display name.
            sound.name = AppUtils.getEntryForValue(value, preference.getEntries(), preference.getEntryValues()).toString();
            setter.accept(sound);
        });
    }

    /** Whole minutes, asked for in a number dialog. */
    protected void bindMinutes(String key, IntSupplier getter, IntConsumer setter) {
        bindNumber(key, getter, setter, R.string.minutes_summary);
    }

    /** A 0..1 setting (screen light, volume, size), asked for and shown in percent. */
    protected void bindPercent(String key, Supplier<Float> getter, Consumer<Float> setter) {
        // A stored 0.3 is shown and offered as round(30.0) = 30. Entering 45 stores 45 / 100f =
        // 0.45.
        bindNumber(key, () -> Math.round(100 * getter.get()), value -> setter.accept(value / 100f),
                R.string.percent_summary);
    }

    /**
     * A whole number asked for in a number dialog (an entered 14.6 is taken as 15); the summary
     * shows it with the format.
     */
    protected void bindNumber(String key, IntSupplier getter, IntConsumer setter, int summaryFormat) {
        Preference preference = findPreference(key);
        // The getter is read on every update, so the summary shows the value as last stored,
        // formatted by the given string resource.
        summaries.add(() -> preference.setSummary(context.getString(summaryFormat, getter.getAsInt())));
        AppUtils.setOnClickListener(context, preference, clicked -> {
            // The dialog opens with the current number as its text. The row's stored value changes
            // only in the dialog's callback.
            AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_number),
                    String.valueOf(getter.getAsInt()), false, false, value -> {
                        setter.accept(Math.round(value));
                        saveSettings();
                    });
            // The value is saved from the dialog.
            return false;
        });
    }
}
