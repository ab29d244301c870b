/*
 * Hosts the main settings screen. The activity adds one SettingsFragment, which loads the
 * preference list from XML. It then hides or removes entries depending on
 * AppUtils.isPowerNapApp(), test mode and the screen key in the shared appState, and wires most of
 * the rest to click handlers. Sub-settings activities are launched through runWithScreen, which
 * swaps appState.screenKey for the duration of the launch, and onActivityResult merges what they
 * return back into appState by request code. The fragment also lists alarms as toggleable rows.
 * Once the billing client connects, it chains purchase-history and ownership queries that end in
 * an expired-purchase check on the UI thread.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEditor;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;
import com.gallatra.powernap.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import modes.ResultHolder;
import common.AddAlarmPreference;
import common.AlarmPreference;
import common.AppUtils;
import common.UnlockCallback;

import j1.BillingStateListener;
import j1.PurchaseListener;

import java.util.List;

import core.Action;
import core.Logger;
import core.ScreenKey;

import o2.TaskQueue;

import config.AppSettings;
import config.BaseSettingsFragment;

import y1.AlarmEditState;

public class AppSettingsActivity extends BaseSettingsActivity {
    SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.instance.log("", "AppSettingsActivity OnCreate Start");
        super.onCreate(savedInstanceState);
        settingsFragment=new SettingsFragment();
        addSettingsFragment(settingsFragment, savedInstanceState);
        Logger.instance.log("", "AppSettingsActivity OnCreate End");
    }

    /**
     * The fragment is both the purchase listener and the connection listener of its BillingClient
     * (both set in onCreate). Billing events therefore arrive in onPurchasesUpdated,
     * onBillingSetupFinished and onBillingServiceDisconnected.
     */
    public static class SettingsFragment extends BaseSettingsFragment implements BillingStateListener, PurchaseListener {
        PreferenceCategory settingsCategory;
        PreferenceCategory alarmsCategory;
        PreferenceCategory aboutCategory;
        PreferenceCategory askLikeCategory;
        Preference weatherAlexaPref;
        Preference getGentlePref;
        Preference unlockPref;
        Preference votePref;
        TaskQueue taskQueue=new TaskQueue();
        BillingClient billingClient;
        /**
         * Screen key saved by runWithScreen before it swaps in another one, and restored once the
         * action returns. Only one level is held.
         */
        ScreenKey previousScreen;

        FirebaseAnalytics analytics;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            Logger.instance.log("", "SettingsFragment OnCreate Start");
            super.onCreate(savedInstanceState);
            this.analytics = FirebaseAnalytics.getInstance(this.context);
            // The category fields below can only be found after the XML is loaded, and later steps
            // remove children from them, so this order matters.
            addPreferencesFromResource(R.xml.pref_settings);
            aboutCategory=(PreferenceCategory) findPreference("about");
            askLikeCategory=(PreferenceCategory) findPreference("askLike");
            settingsCategory=(PreferenceCategory) findPreference("settings");
            alarmsCategory=(PreferenceCategory) findPreference("alarms");

            Preference general=findPreference("generalSettings");
            // General settings stays visible unless the current screen key matches the countdown
            // screen by name, ignoring case. A null key counts as no match.
            if(appState.screenKey==null || !appState.screenKey.name.equalsIgnoreCase(appState.settings.countdownScreen.name)) {
                AppUtils.setOnClickListener(context, general,
                        preference -> this.onGeneralClicked(preference));
            }else {
                AppUtils.hidePreference(this, general);
            }

            final Preference background=findPreference("backgroundSettings");
            // Background, power nap, sleep timer, lamp and night mode all follow one pattern. Each
            // is hidden or removed when isPowerNapApp() is true or any screen key is set (power
            // nap only when a key is set), and is otherwise wired to a handler that opens its own
            // settings.
            if(AppUtils.isPowerNapApp() || appState.screenKey != null) {
                AppUtils.hidePreference(this, background);
            }else {
                AppUtils.setOnClickListener(context, background,
                        preference -> this.onBackgroundClicked(preference));
            }

            final Preference powerNap=findPreference("powerNapSettings");
            if(appState.screenKey != null) {
                settingsCategory.removePreference(powerNap);
            } else {
                AppUtils.setOnClickListener(context, powerNap,
                        preference -> this.onPowerNapClicked(preference));
            }

            final Preference sleepTimer=findPreference("sleepTimerSettings");
            if(AppUtils.isPowerNapApp() || appState.screenKey != null) {
                settingsCategory.removePreference(sleepTimer);
            } else {
                AppUtils.setOnClickListener(context, sleepTimer,
                        preference -> this.onSleepTimerClicked(preference));
            }

            final Preference lamp=findPreference("lampSettings");
            if(AppUtils.isPowerNapApp() || appState.screenKey != null) {
                settingsCategory.removePreference(lamp);
            } else {
                AppUtils.setOnClickListener(context, lamp,
                        preference -> this.onLampClicked(preference));
            }

            final Preference nightMode=findPreference("nightModeSettings");
            if(AppUtils.isPowerNapApp() || appState.screenKey != null) {
                settingsCategory.removePreference(nightMode);
            } else {
                AppUtils.setOnClickListener(context, nightMode,
                        preference -> this.onNightModeClicked(preference));
            }

            final Preference weather=findPreference("weatherSettings");
            // Weather, workouts and countdown work the other way round. Each entry is kept only
            // when the current screen key names that very screen, so at most one of them appears.
            if(appState.screenKey != null && appState.screenKey.name.equalsIgnoreCase(appState.settings.weatherScreen.name)) {
                AppUtils.setOnClickListener(context, weather,
                        preference -> this.onWeatherClicked(preference));
            }else {
                settingsCategory.removePreference(weather);
            }

            final Preference workouts=findPreference("workoutSettings");
            if(appState.screenKey != null && appState.screenKey.name.equalsIgnoreCase(appState.settings.workoutsScreen.name)) {
                AppUtils.setOnClickListener(context, workouts,
                        preference -> this.onWorkoutsClicked(preference));
            }else {
                settingsCategory.removePreference(workouts);
            }

            final Preference countdown=findPreference("countdownSettings");
            if(appState.screenKey != null && appState.screenKey.name.equalsIgnoreCase(appState.settings.countdownScreen.name)) {
                AppUtils.setOnClickListener(context, countdown,
                        preference -> this.onCountdownClicked(preference));
            }else {
                settingsCategory.removePreference(countdown);
            }

            getGentlePref=findPreference("getGentleWakeup");
            // The summary is set before the visibility check, so it is filled in even when the
            // entry ends up hidden.
            getGentlePref.setSummary(AppUtils.getGentleWakeupSummary(context));
            if(!AppUtils.isPowerNapApp()) {
                AppUtils.hidePreference(this, getGentlePref);
            }else {
                AppUtils.setOnClickListener(context, getGentlePref,
                        preference -> this.onGetGentleClicked(preference));
            }

            weatherAlexaPref=findPreference("weatherAlexa");
            if(appState.screenKey != null && appState.screenKey.name.equalsIgnoreCase(appState.settings.weatherScreen.name)) {
                AppUtils.setOnClickListener(context, weatherAlexaPref,
                        preference -> this.onWeatherAlexaClicked(preference));
            }else {
                AppUtils.hidePreference(this, weatherAlexaPref);
            }

            Preference findFB=findPreference("facebook");
            AppUtils.setOnClickListener(context, findFB,
                    preference -> this.onFacebookClicked(preference));

            Preference videoDemo=findPreference("videoDemo");
            if(AppUtils.isPowerNapApp()) {
                aboutCategory.removePreference(videoDemo);
            }else {
                AppUtils.setOnClickListener(context, videoDemo,
                        preference -> this.onVideoDemoClicked(preference));
            }

            Preference buyPremium=findPreference("buyPremium");
            if(AppUtils.isPowerNapApp()) {
                askLikeCategory.removePreference(buyPremium);
            }else {
                AppUtils.setOnClickListener(context, buyPremium,
                        preference -> this.onBuyPremium(preference));
            }

            // Read only here. The unlock callback later sets it to true, but the unlock entry's
            // visibility changes only the next time this fragment is created.
            boolean noShowTextExtension=AppUtils.getPreferences(context).getBoolean("noShowTextExtension", false);

            final Preference other=findPreference("moreApps");
            AppUtils.setOnClickListener(context, other,
                    preference -> this.onMoreAppsClicked(preference));

            final Preference share=findPreference("share");
            AppUtils.setOnClickListener(context, share,
                    preference -> this.onShareClicked(preference));

            final Preference fiveStar=findPreference("fiveStarRating");
            AppUtils.setOnClickListener(context, fiveStar,
                    preference -> this.onRatingClicked(preference));

            final Preference article=findPreference("article");
            AppUtils.setOnClickListener(context, article,
                    preference -> this.onArticleClicked(preference));

            final Preference feedback=findPreference("feedback");
            // Feedback is hidden only when isPowerNapApp() is true outside test mode. Every other
            // combination keeps the dialog handler.
            if(AppUtils.isPowerNapApp() && !AppUtils.isTestMode()) {
                AppUtils.hidePreference(this, feedback);
            }else {
                AppUtils.setOnClickListener(context, feedback,
                        preference -> this.onFeedback(preference));
            }

            votePref=findPreference("vote");
            if(AppUtils.votingEnabled) {
                AppUtils.setOnClickListener(context, votePref,
                        preference -> this.onVoteClicked(preference));
            }else {
                askLikeCategory.removePreference(votePref);
            }

            AppUtils.setupTranslationPreference(this, context, "translation",
                    (PreferenceGroup) findPreference("askLike"));

            Preference troubleshooting=findPreference("troubleshooting");
            AppUtils.setOnClickListener(context, troubleshooting,
                    preference -> this.onTroubleshootClicked(preference));

            unlockPref=findPreference("unlock");
            if(AppUtils.isPowerNapApp() && !noShowTextExtension) {
                AppUtils.setOnClickListener(context, unlockPref,
                        preference -> this.onUnlockClicked(preference));
            }else {
                AppUtils.hidePreference(this, unlockPref);
            }

            // updateSummaries writes the About category title, so it must run after aboutCategory
            // has been looked up above.
            updateSummaries();

            // Outside test mode, the alarms category goes away in the same cases that hide the
            // per-screen entries. In test mode the alarm list is always built.
            if((AppUtils.isPowerNapApp() || appState.screenKey != null) && !AppUtils.isTestMode()) {
                this.getPreferenceScreen().removePreference(alarmsCategory);
            }else {
                updateAlarmList();
            }



            // This fragment is registered as the purchase listener. startConnection reports back
            // through onBillingSetupFinished, which is where the purchase query chain begins.
            billingClient=
                    BillingClient.newBuilder(context)
                            .setListener(this)
                            .enablePendingPurchases()
                            .build();
            billingClient.startConnection(this);

            // Alarms are scheduled again from appState's alarm management, alarm state and
            // settings each time this screen is created.
            AppUtils.scheduleAlarms(this.context, appState.alarmManagement,
                    appState.alarmState,
                    appState.settings, true, false);

            Logger.instance.log("", "SettingsFragment OnCreate End");
        }

        /**
         * Callback given to confirmAlarmToggle. When alarmIsOn is false, the new checked value is
         * applied to the alarm and its summary is refreshed. The alarm list is then persisted and
         * the alarm passed to saveAlarm with its list position. When alarmIsOn is true, the toggle
         * is rejected instead.
         */
        private void handleAlarmToggle(Preference preference, Object targetState, boolean alarmIsOn) {
            if(!alarmIsOn) {
                AlarmPreference alarmPreference=(AlarmPreference) preference;
                alarmPreference.alarm.enabled=(boolean) targetState;
                alarmPreference.setSummary(AppUtils.extendAlarmSummary(context, appState.settings, alarmPreference.alarm,
                        AppUtils.getNextAlarmText(context, alarmPreference.alarm)));
                // first save to persistent settings
                SharedPreferences.Editor editor=AppUtils.getPreferences(context).edit();
                appState.alarmManagement.save(editor);
                editor.apply();
                AlarmEditState state=new AlarmEditState();
                state.alarm=alarmPreference.alarm;
                // indexOf matches by equals and yields -1 if the alarm is no longer in the list.
                state.index=appState.alarmManagement.alarms.indexOf(state.alarm);
                AppUtils.saveAlarm(context, appState, state);
            }else {
                AlarmPreference alarmPreference=(AlarmPreference) preference;
                // Puts the checkbox back to the alarm's stored enabled flag, undoing the user's
                // tap.
                alarmPreference.setChecked(alarmPreference.alarm.enabled);
            }
        }

        /**
         * Starts from an empty edit state. The chooser's result comes back through
         * onActivityResult as request code 4.
         */
        private void onAddAlarmClicked(View v) {
            AlarmEditState state=new AlarmEditState();
            runWithScreen(appState.settings.alarmScreen, () -> this.openAlarmChooser(state));
        }

        /**
         * Used both right after a new alarm is chosen (isAdd true) and for taps on existing rows.
         * The editor reports back as request code 2.
         */
        public void openAlarmEditor(AlarmConfig alarm, int index, boolean isAdd) {
            AlarmEditState state=new AlarmEditState();
            state.alarm=alarm;
            state.index=index;
            state.isNew=isAdd;
            runWithScreen(appState.settings.alarmScreen, () -> this.openAlarmEasy(state));
        }

        public void updateAlarmList() {
            Logger.instance.log("", "updateAlarmList Begin, alarms!=null "+(alarmsCategory!=null));
            // Clears and rebuilds the whole category on every call, so the rows always mirror
            // getAlarmList() and keep no stale AlarmPreference objects.
            alarmsCategory.removeAll();

            List<AlarmConfig> alarms=appState.alarmManagement.getAlarmList();
            for(AlarmConfig alarm:alarms) {
                AlarmPreference alarmPreference = new AlarmPreference(context);
                alarmPreference.setTitle(AppUtils.getAlarmTitle(context, alarm, appState.settings));
                String nextPrintable=AppUtils.getNextAlarmText(context, alarm);
                nextPrintable=AppUtils.extendAlarmSummary(context, appState.settings, alarm, nextPrintable);
                alarmPreference.setSummary(nextPrintable);
                alarmPreference.alarm=alarm;
                alarmPreference.setChecked(alarm.enabled);
                // Each toggle goes through onAlarmPreferenceChanged, which asks for confirmation
                // before handleAlarmToggle applies or reverts it.
                AppUtils.setChangeListener(context, alarmPreference,
                        (preference, targetState) -> this.onAlarmPreferenceChanged(preference, targetState));
                alarmPreference.clickListener=alarmPref -> onAlarmItemClicked(alarmPref);
                alarmsCategory.addPreference(alarmPreference);
            }

            // The "+" row that opens the alarm chooser. It is appended last and only when
            // isPowerNapApp() is false.
            AddAlarmPreference addAlarm=new AddAlarmPreference(context, "+", true,
                    view -> onAddAlarmClicked(view));
            if(!AppUtils.isPowerNapApp()) {
                alarmsCategory.addPreference(addAlarm);
            }
            Logger.instance.log("", "updateAlarmList End");
        }

        // runs the action with the given screen set as current, then restores the previous one
        void runWithScreen(ScreenKey screenKey, Action action) {
            previousScreen=appState.screenKey;
            appState.screenKey=screenKey;
            action.run();
            appState.screenKey=previousScreen;
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // Purchase updates are passed on only while the fragment is resumed; any that arrive
            // at other times are not handled here.
            if(isResumed()) {
                handlePurchasesUpdate(billingResult, list, billingClient, analytics);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Logger.instance.log("", "SettingsFragment onActivityResult requestCode: "+requestCode+" resultCode: "+resultCode+" data != null "+(data!=null));
            // Any result other than RESULT_OK is dropped, whatever the request code, so a
            // cancelled sub-screen leaves appState unchanged.
            if(resultCode!=Activity.RESULT_OK)
                return;


            switch(requestCode) {
                // Chooser result: the alarm is read from the intent and appended, saved at its new
                // position, and then the editor is opened on it as a new alarm.
                case 4: {
                    final AlarmEditState state=new AlarmEditState();
                    // Passing the current key keeps appState.screenKey unchanged while the alarm
                    // is read from the intent.
                    runWithScreen(appState.screenKey, () -> this.applyAlarmResult(state, data));
                    appState.alarmManagement.alarms.add(state.alarm);
                    // The alarm was just appended, so its index is the last slot. With 3 alarms
                    // already present, it gets index 3.
                    state.index=appState.alarmManagement.alarms.size()-1;
                    AppUtils.saveAlarm(context, appState, state);
                    // open settings for editing immediately
                    openAlarmEditor(state.alarm, appState.alarmManagement.alarms.size()-1, true);
                    break;
                }
                // Editor result: appState reads the returned data itself, then the rows and the
                // About title are rebuilt from it.
                case 2: {
                    runWithScreen(appState.screenKey, () -> this.applyAlarmEditorResult(data));
                    updateAlarmList();
                    updateSummaries();
                    break;
                }
                // Every openSettings call in this class uses request code 0 except premium. Those
                // screens must return a complete AppSettings in the "appSettings" extra, because
                // it replaces appState.settings as a whole.
                case 0: {
                    appState.settings=(AppSettings) data.getSerializableExtra("appSettings");
                    updateSummaries();
                    break;
                }
                // The ModeSettings read into the holder replaces only the sleep timer settings;
                // the rest of appState.settings is kept.
                case 3: {
                    final ResultHolder holder=new ResultHolder();
                    runWithScreen(appState.screenKey, () -> this.applyModeResult(holder, data));
                    appState.settings.sleepTimerSettings=holder.modeSettings;
                    updateSummaries();
                    break;
                }
            }
        }

        private void openAlarmEasy(AlarmEditState state) {
            AlarmEditor.openEditor(this, appState, state, 2, AlarmEasyActivity.class);
        }

        /**
         * Always returns true. Whether the toggle stays is decided by the callback handed to
         * confirmAlarmToggle, which also refreshes summaries.
         */
        private boolean onAlarmPreferenceChanged(Preference preference, Object targetState) {
            AppUtils.confirmAlarmToggle(context, appState.alarmManagement, appState.settings,
                    activity, activity,
                    () -> this.updateSummaries(),
                    alarmIsOn -> handleAlarmToggle(preference, targetState, alarmIsOn));
            return true;
        }

        private void onAlarmItemClicked(AlarmPreference alarmPref) {
            AlarmConfig alarm=alarmPref.alarm;
            // The position is looked up at click time, so it reflects the list as it is now, or -1
            // if the alarm has gone.
            int index=appState.alarmManagement.alarms.indexOf(alarm);
            openAlarmEditor(alarm, index, false);
        }

        private void openAlarmChooser(AlarmEditState state) {
            AlarmEditor.openEditor(this, appState, state, 4, AlarmChooseActivity.class);
        }

        /**
         * Last step of the billing chain. The dialog and the follow-up work must run on the UI
         * thread, so the handling is posted there.
         */
        private void loadPurchaseHistory(List ownedSubscriptions, List purchaseHistory,
                                         BillingResult billingResult,
                                         List ownedProducts) {
            activity.runOnUiThread(() -> this.handleExpiredPurchases(ownedProducts, ownedSubscriptions, purchaseHistory));
        }

        /**
         * Fourth step: queries owned products and carries both the purchase history and the owned
         * subscriptions along. Unlike the earlier steps, it does not check the previous result
         * code.
         */
        private void requestOwnedProducts(List purchaseHistory, BillingResult billingResult, List ownedSubscriptions) {
            AppUtils.queryOwnedProducts(billingClient, (result, ownedProducts) -> this.loadPurchaseHistory(ownedSubscriptions, purchaseHistory, result, ownedProducts));
        }

        /**
         * Third step: stops unless the subscription-history query returned 0 (the billing
         * library's OK code), then queries owned subscriptions.
         */
        private void loadOwnedSubscriptions(List purchaseHistory, BillingResult billingResult, List subscriptionHistory) {
            if(billingResult.getResponseCode()!= 0) {
                return;
            }
            AppUtils.queryOwnedSubscriptions(billingClient, (result, ownedSubscriptions) -> this.requestOwnedProducts(purchaseHistory, result, ownedSubscriptions));
        }

        /**
         * Second step: stops unless the purchase-history query returned OK, then queries
         * subscription history while keeping the purchase history for later steps.
         */
        private void loadOwnedProducts(BillingResult billingResult, List purchaseHistory) {
            if(billingResult.getResponseCode()!= 0) {
                return;
            }
            AppUtils.querySubscriptionHistory(billingClient, appState.settings, (billingResult1, subscriptionHistory) -> this.loadOwnedSubscriptions(purchaseHistory, billingResult1, subscriptionHistory));
        }

        /**
         * Hands both owned lists to handlePurchases, then compares the owned subscriptions (as one
         * string) and the purchase history against what findExpiredPurchases keeps under renewKey.
         * A non-empty message means something expired and is shown once in a dialog. syncPurchases
         * runs in both cases.
         */
        private void handleExpiredPurchases(List ownedProducts, List ownedSubscriptions, List purchaseHistory) {
            handlePurchases(ownedProducts, billingClient, analytics);
            handlePurchases(ownedSubscriptions, billingClient, analytics);
            Logger.instance.log("InApp", "ownedSubscriptions: "+ AppUtils.listToString(ownedSubscriptions));
            Logger.instance.log("InApp", "ownedProducts: "+ AppUtils.listToString(ownedProducts));
            String expiredMessage= AppUtils.findExpiredPurchases(appState, AppUtils.getPreferences(context), appState.settings.renewKey, AppUtils.listToString(ownedSubscriptions), purchaseHistory);

            if(!expiredMessage.isEmpty()) {
                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                String message= context.getString(R.string.expired_purchase)+"\n"+ expiredMessage+"\n"+
                        context.getString(R.string.renew_purchase);
                Logger.instance.log("InApp", message);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog alert=builder.create();
                alert.show();
            }
            AppUtils.syncPurchases(billingClient, appState.settings, context, activity, null);
        }

        private void openGeneralSettings() {
            // Request code 0: the returned "appSettings" extra replaces appState.settings in
            // onActivityResult.
            openSettings(0, GeneralSettingsActivity.class);
        }

        private boolean onGeneralClicked(Preference preference) {
            // Like the other click handlers, this returns true so the click is reported as
            // handled. The screen key is switched only while the sub-screen is launched.
            runWithScreen(appState.settings.generalScreen, () -> this.openGeneralSettings());
            return true;
        }

        private void openSleepTimer() {
            openSettings(0, SleepTimerChooseActivity.class);
        }

        private boolean onSleepTimerClicked(Preference preference) {
            runWithScreen(appState.settings.sleepTimerScreen, () -> this.openSleepTimer());
            return true;
        }

        private void openLamp() {
            openSettings(0, LampSettingsActivity.class);
        }

        private boolean onLampClicked(Preference preference) {
            runWithScreen(appState.settings.lampScreen, () -> this.openLamp());
            return true;
        }

        private void openNightMode() {
            openSettings(0, NightModeChooseActivity.class);
        }

        private boolean onNightModeClicked(Preference preference) {
            runWithScreen(appState.settings.nightModeScreen, () -> this.openNightMode());
            return true;
        }

        private void openWeather() {
            openSettings(0, WeatherSettingsActivity.class);
        }

        private boolean onWeatherClicked(Preference preference) {
            runWithScreen(appState.settings.weatherScreen, () -> this.openWeather());
            return true;
        }

        private void openWorkouts() {
            openSettings(0, WorkoutsSettingsActivity.class);
        }

        private boolean onWorkoutsClicked(Preference preference) {
            runWithScreen(appState.settings.workoutsScreen, () -> this.openWorkouts());
            return true;
        }

        private void openCountdown() {
            openSettings(0, CountdownListActivity.class);
        }

        private boolean onCountdownClicked(Preference preference) {
            runWithScreen(appState.settings.countdownScreen, () -> this.openCountdown());
            return true;
        }

        private boolean onGetGentleClicked(Preference preference) {
            AppUtils.openGentleWakeupApp(context);
            return true;
        }

        private boolean onWeatherAlexaClicked(Preference preference) {
            AppUtils.openAlexaSkill(context);
            return true;
        }

        private void openBackground() {
            openSettings(0, BackgroundChooseActivity.class);
        }

        private boolean onFacebookClicked(Preference preference) {
            AppUtils.openUrl(context, "http://facebook.com/example.apps");
            return true;
        }

        private boolean onVideoDemoClicked(Preference preference) {
            AppUtils.showVideoDemo(context);
            return true;
        }

        private void openPremium() {
            // Request code 901 has no case in onActivityResult, so nothing from the premium screen
            // is merged back here.
            openSettings(901, PremiumPreferenceActivity.class);
        }

        private boolean onBuyPremium(Preference preference) {
            AppUtils.trackPreferenceClick(context, preference);
            // A null key clears the screen key while the premium screen is launched; the previous
            // key is restored afterwards.
            runWithScreen(null, () -> this.openPremium());
            return true;
        }

        private boolean onMoreAppsClicked(Preference preference) {
            AppUtils.openMoreApps(context);
            return true;
        }

        private boolean onShareClicked(Preference preference) {
            AppUtils.shareApp(context);
            return true;
        }

        private boolean onRatingClicked(Preference preference) {
            AppUtils.openRating(context);
            return true;
        }

        private boolean onArticleClicked(Preference preference) {
            AppUtils.openArticle(context);
            return true;
        }

        private boolean onFeedback(Preference preference) {
            AlertDialog.Builder builder=new AlertDialog.Builder(context);
            builder.setTitle(R.string.feedback);
            builder.setMessage(context.getString(R.string.askSendFeedback)+"\n\n"+
                    context.getString(R.string.send_gmail));
            // Not cancelable, so the dialog closes only through its send or cancel button. Sending
            // includes the alarm management and the settings.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.sendFeedback, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AppUtils.sendFeedback(context, appState.alarmManagement,
                            appState.settings);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog alert=builder.create();
            alert.show();
            return true;
        }

        private boolean onVoteClicked(Preference preference) {
            AppUtils.openVote(context);
            return true;
        }

        private boolean onBackgroundClicked(Preference preference) {
            runWithScreen(appState.settings.backgroundScreen, () -> this.openBackground());
            return true;
        }

        private boolean onTroubleshootClicked(Preference preference) {
            AppUtils.openUrl(context, "http://apps.example/support/app-support");
            return true;
        }

        private boolean onUnlockClicked(Preference preference) {
            // After a successful unlock, the stored flag hides the unlock entry the next time
            // onCreate runs. updateSummaries refreshes the About title right away.
            AppUtils.showUnlockDialog(appState.settings.generalScreen.name, context, appState.settings,
                    new UnlockCallback() {
                        @Override
                        public void onUnlocked() {
                            Logger.instance.log("", "onUnlocked: "+appState.settings.toString());
                            SharedPreferences.Editor editor= AppUtils.getPreferences(context).edit();
                            editor.putBoolean("noShowTextExtension", true);
                            editor.apply();
                            updateSummaries();
                        }
                    });
            return true;
        }

        private void openPowerNap() {
            openSettings(0, PowerNapChooseActivity.class);
        }

        private boolean onPowerNapClicked(Preference preference) {
            runWithScreen(appState.settings.powerNapScreen, () -> this.openPowerNap());
            return true;
        }

        private void applyAlarmResult(AlarmEditState state, Intent data) {
            state.readFromIntent(data);
        }

        private void applyAlarmEditorResult(Intent data) {
            appState.readResult(data, context);
        }

        private void applyModeResult(ResultHolder holder, Intent data) {
            holder.readFromIntent(data);
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Logger.instance.log("InApp", "onBillingSetupFinished");
            // Billing can finish connecting after the activity has gone, in which case nothing
            // more is queried.
            if(AppUtils.isActivityGone(activity)) {
                return;
            }

            if(billingResult.getResponseCode()!= 0) {
                return;
            }
            // Starts the chain that runs query purchase history, then loadOwnedProducts, then
            // loadOwnedSubscriptions, then requestOwnedProducts, then loadPurchaseHistory, and
            // finally handleExpiredPurchases on the UI thread. Each step passes the earlier
            // results forward.
            AppUtils.queryPurchaseHistory(billingClient, appState.settings, (result, purchaseHistory) -> this.loadOwnedProducts(result, purchaseHistory));
        }

        @Override
        public void onBillingServiceDisconnected() {
        }

        @Override
        public void updateSummaries() {
            this.aboutCategory.setTitle(this.context.getString(R.string.About)+" "+ AppUtils.getVersionText(this.context, true,
                    this.appState.settings));
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // also while the connection is still being set up or was lost
            if(billingClient!=null) {
                billingClient.endConnection();
            }
        }

    }

}
