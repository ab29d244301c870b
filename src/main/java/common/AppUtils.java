package common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.powernap.R;

import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;
import config.ThemeSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import media.SoundController;
import media.SoundItem;
import media.SoundPlayer;

/** Static helpers shared by the app's screens. */
public class AppUtils {
    /** Preferences flag that the clock screen's display settings changed. */
    public static final String DISPLAY_CHANGED_KEY = "displayChanged";
    static final int NOTIFICATION_PERMISSION_REQUEST = 902;
    private static Consumer<Boolean> pendingPermissionCallback;

    /** The app's one preferences file, where the settings and alarms are kept. */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Opens a web address in the browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void setOnClickListener(Context context, Preference preference, Preference.OnPreferenceClickListener listener) {
        preference.setOnPreferenceClickListener(listener);
    }

    public static void setChangeListener(Context context, Preference preference, Preference.OnPreferenceChangeListener listener) {
        preference.setOnPreferenceChangeListener(listener);
    }

    /** Removes a preference from the group that holds it; nothing for a missing one. */
    public static void hidePreference(BaseSettingsFragment fragment, Preference preference) {
        if (preference == null) return;
        PreferenceGroup parent = findParent(fragment.getPreferenceScreen(), preference);
        if (parent != null) parent.removePreference(preference);
    }

    private static PreferenceGroup findParent(PreferenceGroup group, Preference preference) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            if (child == preference) return group;
            if (child instanceof PreferenceGroup) {
                PreferenceGroup parent = findParent((PreferenceGroup) child, preference);
                if (parent != null) return parent;
            }
        }
        return null;
    }

    /** True when the feature of the screen is free (no key) or was bought. */
    static boolean isFeatureUnlocked(Context context, AppState appState) {
        return appState.screenKey == null || appState.settings.isUnlocked(appState.screenKey.name, getPreferences(context));
    }

    /**
     * Installs the listeners of a premium preference: for a locked feature a change or click is
     * refused and the premium screen opens instead, with the given request code.
     */
    public static void setRestrictedPreferenceListeners(Preference preference, Context context, Activity activity, AppState appState, int premiumRequestCode,
                                                        Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        preference.setOnPreferenceChangeListener((changed, value) -> {
            if (!isFeatureUnlocked(context, appState)) {
                BaseSettingsFragment.startSettings(activity, appState, premiumRequestCode, PremiumPreferenceActivity.class);
                return false;
            }
            return changeListener == null || changeListener.onPreferenceChange(changed, value);
        });
        preference.setOnPreferenceClickListener(clicked -> {
            if (!isFeatureUnlocked(context, appState)) {
                BaseSettingsFragment.startSettings(activity, appState, premiumRequestCode, PremiumPreferenceActivity.class);
                return true;
            }
            return clickListener != null && clickListener.onPreferenceClick(clicked);
        });
    }

    /** The remove-ads entry: opens the premium screen while ads are not removed. */
    public static void bindAdsPreference(Preference preference, Context context, Activity activity, AppState appState, int premiumRequestCode,
                                         Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        setRestrictedPreferenceListeners(preference, context, activity, appState, premiumRequestCode, changeListener, clickListener);
    }

    /**
     * A multi-select list of options; restricted, it is a premium preference, else its listeners
     * are installed as they are.
     */
    public static void bindOptionsPreference(MultiSelectListPreference preference, boolean restricted, Context context, Activity activity, AppState appState,
                                             int requestCode, int premiumRequestCode,
                                             Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        if (restricted) {
            setRestrictedPreferenceListeners(preference, context, activity, appState, premiumRequestCode, changeListener, clickListener);
        } else {
            preference.setOnPreferenceChangeListener(changeListener);
            preference.setOnPreferenceClickListener(clickListener);
        }
    }

    /** A premium theme entry: says whether it is the active theme. */
    public static void bindThemePreference(Preference preference, boolean active, Context context, Activity activity, AppState appState, int premiumRequestCode,
                                           Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        preference.setSummary(active ? context.getString(R.string.theme_active) : null);
        setRestrictedPreferenceListeners(preference, context, activity, appState, premiumRequestCode, changeListener, clickListener);
    }

    /** Finishes a screen's setup: leaving it at once gives the settings back unchanged. */
    public static void setupAppSettings(BaseSettingsFragment fragment, Context context, AppState appState) {
        fragment.activity.setSettingsResult();
    }

    /** The entry label whose value is the given value, or null. */
    public static CharSequence getEntryForValue(Object value, CharSequence[] entries, CharSequence[] entryValues) {
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(String.valueOf(value))) return entries[i];
        }
        return null;
    }

    /** The labels of the selected values, comma separated, in the list's order. */
    public static CharSequence summarizeSet(Set<String> values, MultiSelectListPreference preference) {
        List<CharSequence> labels = new ArrayList<>();
        CharSequence[] entryValues = preference.getEntryValues();
        for (int i = 0; i < entryValues.length; i++) {
            if (values.contains(entryValues[i].toString())) labels.add(preference.getEntries()[i]);
        }
        return String.join(", ", labels);
    }

    /** Asks for a number; the listener gets it when the user confirms a valid number. */
    public static void showNumberInputDialog(Context context, String title, String initialValue, boolean signed, boolean allowDecimals, FloatInputListener listener) {
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)
                | (allowDecimals ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        input.setText(initialValue);
        new AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        listener.onNumberEntered(Float.parseFloat(input.getText().toString()));
                    } catch (NumberFormatException e) {
                        showToast(context.getString(R.string.not_a_number), context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Tells the user that the theme is already the active one. */
    public static void showAlreadyApplied(Context context) {
        showToast(context.getString(R.string.theme_already_applied), context);
    }

    /** A copy of the bitmap in one colour, keeping its shape (its alpha). */
    public static Bitmap tintBitmap(int color, Bitmap bitmap) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }

    /** True for the pro variant of the app, which leaves out the expert options; this is not it. */
    public static boolean isPro() {
        return false;
    }

    /** Android 10 and later, where the clock follows the system's time format and light level. */
    public static boolean isNewAndroid() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** True where the app sets the alarm volume itself, so the system-volume option is not offered. */
    public static boolean isVolumeSupported() {
        return false;
    }

    /** True where notifications need no runtime permission (before Android 13). */
    public static boolean isNotificationAllowed() {
        return Build.VERSION.SDK_INT < 33;
    }

    /** The ad service's consent state, as the consent form stored it. */
    public static int getConsentState(Context context) {
        return getPreferences(context).getInt("consentState", AppSettings.CONSENT_UNKNOWN);
    }

    /** True when the theme is the one in the saved settings. */
    public static boolean isThemeActive(Context context, ThemeSpec theme) {
        AppSettings saved = new AppSettings();
        saved.load(getPreferences(context));
        return saved.theme.key.equals(theme.key);
    }

    /** Marks that the clock screen's display settings changed. */
    public static void applyChanges(Context context) {
        getPreferences(context).edit().putBoolean(DISPLAY_CHANGED_KEY, true).apply();
    }

    /**
     * For OS notifications on Android 13 and later, asks for the notification permission; the
     * callback gets whether notifications may be posted (at once when no request is needed).
     */
    public static void requestNotificationPermission(Context context, Activity activity, AppSettings settings, String rationale, Consumer<Boolean> callback) {
        if (Build.VERSION.SDK_INT < 33 || !settings.osNotification
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            callback.accept(true);
            return;
        }
        if (rationale != null) showToast(rationale, context);
        pendingPermissionCallback = callback;
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
    }

    /** Hands the answer to a permission request to its callback. */
    public static void onPermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST || pendingPermissionCallback == null) return;
        Consumer<Boolean> callback = pendingPermissionCallback;
        pendingPermissionCallback = null;
        callback.accept(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
    // Sounds

    /**
     * Stops and frees the sound now playing (SoundController.currentPlayer) when it plays sound.
     * The callers also pass the preferences, a flag (true where the night clock is to resume) and
     * the mode's unlock state; what these should change is not known, so they are not used.
     */
    public static void releaseSound(SoundItem sound, SharedPreferences preferences, boolean resume, boolean unlocked) {
        SoundPlayer player = SoundController.currentPlayer;
        if (player != null && player.sound.uri.equals(sound.uri)) {
            player.release();
        }
    }
}
