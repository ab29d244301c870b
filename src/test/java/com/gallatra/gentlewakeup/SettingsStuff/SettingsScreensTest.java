/*
 * Provides the steps every settings-screen test needs and checks the general, background and
 * weather screens with them. start builds the intent a caller would send, carrying a fresh
 * AppState. find and click work on the PreferenceFragment the screen places in its content view,
 * and enterNumber and confirm fill and accept the latest alert dialog. Results are read two ways:
 * returned reads the settings the screen hands back on finish, and saved reloads what it wrote to
 * shared preferences, so a test can check that both agree.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;

import com.gallatra.gentlewakeup.MainScreen;

import common.AppUtils;
import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;
import core.ScreenKey;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** Starts a settings screen as openSettings does, on new settings for the given feature. */
    static <T extends BaseSettingsActivity> T start(Class<T> screen, String feature) {
        AppState appState = new AppState();
        appState.settings = new AppSettings();
        // A null feature leaves screenKey null, which is how the general screen is started.
        appState.screenKey = feature == null ? null : new ScreenKey(feature);
        Intent intent = new Intent().putExtra(BaseSettingsFragment.APP_STATE_EXTRA, appState);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static PreferenceFragment fragment(Activity screen) {
        // The screens put their fragment into android.R.id.content, so that id is the only lookup
        // needed. find returns null for a key the screen lacks.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static Preference find(Activity screen, String key) {
        return fragment(screen).findPreference(key);
    }

    public static void click(Activity screen, String key) {
        find(screen, key).performClick(fragment(screen).getPreferenceScreen());
    }

    /** Types the number into the latest number dialog and confirms it. */
    static void enterNumber(String number) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        confirm(dialog);
    }

    public static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicks may post work to the main looper. Idling it runs that work, so saves, summaries
        // and follow-up dialogs exist before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AppSettings returned(Activity screen) {
        // Fails at once if the screen did not set RESULT_OK, so every returned check also checks
        // the result code.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return (AppSettings) shadowOf(screen).getResultIntent().getSerializableExtra("appSettings");
    }

    static AppSettings saved(Activity screen) {
        // Builds a fresh AppSettings from shared preferences, which shows only what the screen
        // persisted, independent of the returned intent.
        AppSettings settings = new AppSettings();
        settings.load(AppUtils.getPreferences(screen));
        return settings;
    }

    @Test
    public void generalScreenSavesLowBatteryAndSwitch() {
        GeneralSettingsActivity screen = start(GeneralSettingsActivity.class, null);
        click(screen, "batteryLowPercentage");
        // A fraction is accepted and rounded: 20.6 is stored, returned and shown as 21.
        enterNumber("20.6");
        click(screen, "autoHideButtons");
        screen.onBackPressed();
        assertEquals(21, saved(screen).lowEnergyValue);
        assertFalse(saved(screen).autoHideButtons);
        assertEquals(21, returned(screen).lowEnergyValue);
        assertTrue(find(screen, "batteryLowPercentage").getSummary().toString().contains("21"));
    }

    @Test
    public void generalScreenRules() {
        GeneralSettingsActivity screen = start(GeneralSettingsActivity.class, null);
        Preference alarmOffBy = find(screen, "alarmOffBy");
        // An empty selection is refused: the listener returns false, shows the select-one toast
        // and leaves the stored set non-empty.
        assertFalse(alarmOffBy.getOnPreferenceChangeListener().onPreferenceChange(alarmOffBy, new HashSet<String>()));
        assertEquals(screen.getString(com.gallatra.powernap.R.string.select_one_option), ShadowToast.getTextOfLatestToast());
        assertFalse(saved(screen).alarmOffBy.isEmpty());

        Preference offAlpha = find(screen, "offAlpha");
        offAlpha.getOnPreferenceChangeListener().onPreferenceChange(offAlpha, 0.5f);
        // The fraction 0.5 passed to the listener is stored as 128.
        assertEquals(128, saved(screen).offAlphaValue);
    }

    @Test
    public void backgroundScreenAppliesConfirmedTheme() {
        BackgroundChooseActivity screen = start(BackgroundChooseActivity.class, "backgroundScreen");
        click(screen, "theme_blue");
        // The first tap on a theme asks for confirmation, and only confirming it saves the key.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("theme_blue", saved(screen).theme.key);

        // Clearing the record of dialogs lets the null check below prove that a second tap on the
        // applied theme shows no dialog, only a toast.
        ShadowAlertDialog.reset();
        click(screen, "theme_blue");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(screen.getString(com.gallatra.powernap.R.string.theme_already_applied), ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertEquals("theme_blue", returned(screen).theme.key);
    }

    @Test
    public void weatherScreenChangesUnitAndOpensSymbols() {
        WeatherSettingsActivity screen = start(WeatherSettingsActivity.class, "weatherScreen");
        Preference unit = find(screen, "temperatureUnit");
        // The value "1" selects Fahrenheit. The listener accepts it, saves and returns it as the
        // int 1, and sets the summary to the matching label.
        assertTrue(unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "1"));
        assertEquals(1, saved(screen).weather.temperatureUnit);
        assertEquals(1, returned(screen).weather.temperatureUnit);
        assertEquals("Fahrenheit (°F)", unit.getSummary().toString());

        click(screen, "weatherSymbols");
        assertEquals(WeatherSymbolsSettingsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void symbolsScreenSavesThresholdOfBoughtFeature() {
        // Writing true under the feature's key before start makes the screen treat the feature as
        // bought. The tap then opens the number dialog instead of the premium screen seen in the
        // next test.
        AppUtils.getPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("weatherScreen", true).commit();
        WeatherSymbolsSettingsActivity screen = start(WeatherSymbolsSettingsActivity.class, "weatherScreen");
        click(screen, "feelsLikeMinDiff");
        enterNumber("4.5");
        // 4.5 is kept as a float without rounding, unlike the whole-number fields.
        assertEquals(4.5f, saved(screen).weather.feelsLikeMinDiff, 0f);
        assertTrue(find(screen, "feelsLikeMinDiff").getSummary().toString().contains("4.5"));
    }

    @Test
    public void lockedFeatureOpensPremiumInsteadOfChanging() {
        WeatherSymbolsSettingsActivity screen = start(WeatherSymbolsSettingsActivity.class, "weatherScreen");
        click(screen, "windySymbolMinSpeed");
        // No dialog appears for a locked feature. Instead, the premium screen is started for a
        // result under request code 901.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.IntentForResult premium = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PremiumPreferenceActivity.class.getName(), premium.intent.getComponent().getClassName());
        assertEquals(901, premium.requestCode);
    }

    @Test
    public void oneTapOnALockedSwitchOpensOnePremiumScreenAndNothingElse() {
        WeatherSettingsActivity screen = start(WeatherSettingsActivity.class, "weather");
        click(screen, "weatherLocationLiveUpdate");
        assertEquals(PremiumPreferenceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity is started and no permission is asked for. The switch stays off
        // because the change is refused.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertFalse(((SwitchPreference) find(screen, "weatherLocationLiveUpdate")).isChecked());
    }

    @Test
    public void weatherScreensClothesSwitchIsTheOnlyOne() {
        WeatherSettingsActivity screen = start(WeatherSettingsActivity.class, "weather");
        click(screen, "showClothesSymbols");
        click(screen, "clothesSymbols");
        WeatherClothesSettingsActivity clothes = MainScreen.open(screen, WeatherClothesSettingsActivity.class);
        // The clothes screen has no copy of the switch. After returning, the switch's off state
        // shows both on screen and in storage.
        assertNull(find(clothes, "showClothesSymbols"));
        MainScreen.back(clothes, screen);
        assertFalse(((SwitchPreference) find(screen, "showClothesSymbols")).isChecked());
        assertFalse(saved(screen).weather.showClothesSymbols);
    }
}
