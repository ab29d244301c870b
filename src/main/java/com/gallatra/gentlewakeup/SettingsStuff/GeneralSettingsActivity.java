/*
 * Runs the general settings screen: the activity hosts a fragment and gives it a
 * BrightnessController whose state is kept across recreation through the saved Bundle. The
 * fragment's onCreate loads the XML preferences, fills each one from appState.settings and, based
 * on Android version, pro status, volume support, camera count and ad consent, hides or removes
 * some of them and attaches change listeners to the rest. Listeners write the new value into
 * appState.settings and call saveSettings, and some also refresh the notification or call
 * applyChanges. The alpha sliders have live previews, and the off-alpha slider can drive real
 * screen brightness while it is dragged. updateSummaries runs last and turns the current settings
 * into summary text.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.powernap.R;

import common.AdManager;
import common.AppUtils;
import common.FloatInputListener;

import java.util.ArrayList;
import java.util.HashSet;

import net.jayschwa.android.preference.SliderPreference;

import qa.SliderListener;

import camera.CameraInfo;
import camera.CameraManager;

import config.BaseSettingsFragment;

import media.BrightnessController;

public class GeneralSettingsActivity extends BaseSettingsActivity {

	/**
	 * Kept so onSaveInstanceState can reach the fragment's brightness controller.
	 */
	GeneralSettingsFragment prefsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addSettingsFragment(this.prefsFragment = new GeneralSettingsFragment(), savedInstanceState);
		// Assigned after addSettingsFragment. The fragment reads syncController only inside slider
		// callbacks, so it just has to be set before the user drags the off-alpha slider.
		this.prefsFragment.syncController = new BrightnessController(this.getContentResolver(), this, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the controller's state into the same Bundle that onCreate passes back to the
		// BrightnessController constructor when the activity is recreated.
		prefsFragment.syncController.saveState(outState);
	}

	/**
	 * Binds general options to appState.settings; fields stay null until onCreate assigns them,
	 * and flashLightCameraList stays null when the camera list is removed.
	 */
	public static class GeneralSettingsFragment extends BaseSettingsFragment
	{
		ListPreference flashLightCameraList;
		SliderPreference infoAlphaSlider;
		SliderPreference offAlphaSlider;
		SliderPreference minAlphaSlider;
		/**
		 * Public and set from outside by the hosting activity; only the off-alpha slider callbacks
		 * use it.
		 */
		public BrightnessController syncController;
		SwitchPreference osNotificationSwitch;
		SwitchPreference osNotificationStickySwitch;
		SwitchPreference autoHideButtonsSwitch;
		SwitchPreference show24HoursSwitch;
		SwitchPreference soundUseSystemVolumeSwitch;
		SwitchPreference lightUseBrightnessSwitch;
		Preference removeAdsPreference;
		Preference batteryLowPreference;
		MultiSelectListPreference alarmOffByList;
		MultiSelectListPreference snoozeByList;

		/**
		 * Builds every summary from appState.settings instead of from the widgets, so it shows the
		 * stored values.
		 */
		@Override
		public void updateSummaries() {

			String value;

			// Alphas are fractions shown as whole percents: 0.75 becomes "75 %" and 0.1 becomes
			// "10 %".
			this.infoAlphaSlider.setSummary(
					String.format("%.0f %%", 100.0f * this.appState.settings.theme.infoAlpha));
			this.offAlphaSlider.setSummary(
					String.format("%.0f %%", 100.0f * this.appState.settings.theme.offAlpha));
			this.minAlphaSlider.setSummary(
					String.format("%.0f %%", 100.0f * this.appState.settings.minAlpha));

			value = context.getString(R.string.useDeviceBrightness) + ".\n";
			if (this.appState.settings.lightUseBrightness) {
				value += context.getString(R.string.max_brightness_possible);
			} else {
				value += context.getString(R.string.only_current_brightness);
			}
			this.lightUseBrightnessSwitch.setSummary(value);

			// Null when the camera list was removed in onCreate.
			if(this.flashLightCameraList != null) {
				this.flashLightCameraList.setSummary(AppUtils.getEntryForValue(this.appState.settings.flashCameraId, this.flashLightCameraList.getEntries(), this.flashLightCameraList.getEntryValues()));
			}
			// The sticky option can be used only while OS notifications are turned on.
			this.osNotificationStickySwitch.setEnabled(this.appState.settings.osNotification);

			value = context.getString(R.string.useSystemVolume) + ".\n";
			if (this.appState.settings.soundUseSystemVolume) {
				value += context.getString(R.string.max_sound_possible);
			} else {
				value += context.getString(R.string.only_current_sound_possible);
			}
			this.soundUseSystemVolumeSwitch.setSummary(value);

			// The localized string is used as the format pattern, with lowEnergyValue filled in.
			this.batteryLowPreference.setSummary(
					String.format(
							context.getString(R.string.switch_low_energy_alarm),
							this.appState.settings.lowEnergyValue));

			this.alarmOffByList.setSummary(
					AppUtils.summarizeSet(this.appState.settings.alarmOffBy,
							this.alarmOffByList));

			this.snoozeByList.setSummary(
					AppUtils.summarizeSet(this.appState.settings.snoozeBy,
							this.snoozeByList));
		}

		/**
		 * Returning true lets the list preference keep the new camera id.
		 */
		private boolean onFlashCameraChanged(Preference preference, Object newValue)
		{
			this.appState.settings.flashCameraId = (String)newValue;
			this.saveSettings();
			return true;
		}

		/**
		 * Runs after the permission request; saving happens here instead of in
		 * onOsNotificationChanged, so the flag is saved together with the permission outcome.
		 */
		private void onNotificationPermissionResult(Object newValue, boolean granted) {
			saveSettings();
			AppUtils.updateNextAlarmNotification(this.context, this.appState.alarmState, this.appState.settings);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// On Android 13 and later, if the user switched notifications on but the
				// permission was refused, the switch is reset to the stored flag and a toast
				// explains why.
				if(!granted && (boolean)newValue) {
					this.osNotificationSwitch.setChecked(appState.settings.osNotification);
					AppUtils.showToast(this.context.getString(R.string.enable_notifications_first), context);
				}
			}
		}

		private boolean onClockInfoChanged(Preference preference, Object newValue)
		{
			HashSet<String> values = (HashSet<String>)newValue;
			this.appState.settings.clockInfo.save(values);
			this.saveSettings();
			AppUtils.applyChanges(this.context);
			return true;
		}

		private boolean onShow24HoursChanged(Preference preference, Object newValue)
		{
			this.appState.settings.show24Hours = (Boolean)newValue;
			this.saveSettings();
			AppUtils.applyChanges(this.context);
			return true;
		}

		/**
		 * The flag is set right away and the switch accepts the change by returning true; saving
		 * and any rollback happen in onNotificationPermissionResult.
		 */
		private boolean onOsNotificationChanged(Preference preference, Object newValue)
		{
			this.appState.settings.osNotification = (Boolean)newValue;
			AppUtils.requestNotificationPermission(this.context, this.activity, this.appState.settings, null,
					granted -> onNotificationPermissionResult(newValue, granted));
			return true;
		}

		private boolean onOsStickyChanged(Preference preference, Object newValue)
		{
			this.appState.settings.osNotificationSticky = (Boolean)newValue;
			this.saveSettings();
			AppUtils.updateNextAlarmNotification(this.context, this.appState.alarmState, this.appState.settings);
			return true;
		}

		private boolean onAutoHideChanged(Preference preference, Object newValue)
		{
			this.appState.settings.autoHideButtons = (Boolean)newValue;
			this.saveSettings();
			return true;
		}

		private boolean onLightBrightnessChanged(Preference preference, Object newValue)
		{
			this.appState.settings.lightUseBrightness = (Boolean)newValue;
			this.saveSettings();
			return true;
		}

		private boolean onSoundVolumeChanged(Preference preference, Object newValue)
		{
			this.appState.settings.soundUseSystemVolume = (Boolean)newValue;
			this.saveSettings();
			return true;
		}

		/**
		 * applyChanges is called after saving so the new text alpha takes effect at once.
		 */
		private boolean onInfoAlphaChanged(Preference preference, Object newValue)
		{
			this.appState.settings.theme.infoAlpha = (Float)newValue;
			this.saveSettings();
			AppUtils.applyChanges(this.context);
			return true;
		}

		/**
		 * On click the preview is reset to the stored alpha, not to the slider's current position.
		 */
		private boolean updateInfoAlphaPreview(Preference preference) {
			this.infoAlphaSlider.previewView.setAlpha(this.appState.settings.theme.infoAlpha);
			return true;
		}

		/**
		 * Keeps two forms of the same setting: the 0..1 fraction and a 0..255 integer, rounded, so
		 * 0.5 gives offAlphaValue 128.
		 */
		private boolean onOffAlphaChanged(Preference preference, Object newValue)
		{
			this.appState.settings.theme.offAlpha = (Float)newValue;
			this.appState.settings.offAlphaValue = (int)Math.round(255.0 * this.appState.settings.theme.offAlpha);
			this.saveSettings();
			return true;
		}

		/**
		 * The preview truncates instead of rounding: 0.5 gives gray level 127 here while
		 * offAlphaValue stores 128.
		 */
		private boolean updateOffAlphaPreview(Preference preference) {
			int value = (int)(255.0 * this.appState.settings.theme.offAlpha);
			this.offAlphaSlider.previewView.setBackgroundColor(
					Color.rgb(value, value, value));
			return true;
		}

		private boolean onMinAlphaChanged(Preference preference, Object newValue)
		{
			this.appState.settings.minAlpha = (Float)newValue;
			this.saveSettings();
			return true;
		}

		private boolean updateMinAlphaPreview(Preference preference) {
			int value = (int)(255.0 * this.appState.settings.minAlpha);
			this.minAlphaSlider.previewView.setBackgroundColor(
					Color.rgb(value, value, value));
			return true;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_general);

			// On newer Android the clock-info, 24-hour and minimum-alpha preferences are all
			// hidden, and their listeners are not attached.
			boolean newerAndroid = AppUtils.isNewAndroid();
			boolean hideLowBrightness = newerAndroid;

			MultiSelectListPreference clockInfo = (MultiSelectListPreference) findPreference("clockInfo");
			// The stored set is loaded before the visibility decision, so the widget holds the
			// settings value either way.
			clockInfo.setValues(this.appState.settings.clockInfo.load());
			if (newerAndroid) {
				AppUtils.hidePreference(this, clockInfo);
			} else {
				AppUtils.setChangeListener(context, clockInfo,
						(preference, newValue) -> onClockInfoChanged(preference, newValue));
			}

			this.show24HoursSwitch = (SwitchPreference) findPreference("show24hours");
			this.show24HoursSwitch.setChecked(this.appState.settings.show24Hours);
			if (newerAndroid) {
				AppUtils.hidePreference(this, this.show24HoursSwitch);
			} else {
				AppUtils.setChangeListener(context, this.show24HoursSwitch,
						(preference, newValue) -> onShow24HoursChanged(preference, newValue));
			}

			this.infoAlphaSlider = (SliderPreference) findPreference("infoAlpha");
			// A floor of 0.1 keeps the info layer at 10 % alpha or more.
			this.infoAlphaSlider.setMinimum(0.1f);
			this.infoAlphaSlider.setValue(this.appState.settings.theme.infoAlpha);
			// While dragging, only the preview changes; the setting is written later by
			// onInfoAlphaChanged.
			this.infoAlphaSlider.sliderListener = new SliderListener() {
				@Override
				public void onValueChanged(SeekBar seekBar, float newValue, boolean fromUser, View view) {
					infoAlphaSlider.previewView.setAlpha(newValue);
				}

				@Override
				public void onSlidingFinished() {

				}
			};
			this.infoAlphaSlider.setOnPreferenceChangeListener(
					(preference, newValue) -> onInfoAlphaChanged(preference, newValue));
			AppUtils.setOnClickListener(context, infoAlphaSlider,
					preference -> updateInfoAlphaPreview(preference));

			this.offAlphaSlider = (SliderPreference) findPreference("offAlpha");
			this.offAlphaSlider.setMinimum(0.1f);
			this.offAlphaSlider.setValue(this.appState.settings.theme.offAlpha);
			this.offAlphaSlider.sliderListener = new SliderListener() {
				@Override
				public void onValueChanged(SeekBar seekBar, float newValue, boolean fromUser, View view) {
					// The slider fraction maps to a 0..255 gray level: 0.4 gives 102.
					int rgbValue = (int)(255.0 * newValue);
					view.setBackgroundColor(
							Color.rgb(rgbValue, rgbValue, rgbValue));
					// With lightUseBrightness on, the real screen brightness follows the slider
					// while it is dragged, so the user sees the actual dim level.
					if(appState.settings.lightUseBrightness) {
						syncController.setBrightness(rgbValue);
					}
				}

				@Override
				public void onSlidingFinished() {
					// When dragging ends, brightness goes back to the system value and the
					// controller restores its saved state, which undoes the live preview.
					if(appState.settings.lightUseBrightness) {
						syncController.setBrightness(syncController.getSystemBrightness());
						syncController.restore();
					}
				}
			};
			this.offAlphaSlider.setOnPreferenceChangeListener(
					(preference, newValue) -> onOffAlphaChanged(preference, newValue));
			AppUtils.setOnClickListener(context, offAlphaSlider,
					preference -> updateOffAlphaPreview(preference));

			this.minAlphaSlider = (SliderPreference) findPreference("sliderMinAlpha");
			// No minimum is set for this slider, unlike the two above.
			this.minAlphaSlider.setValue(this.appState.settings.minAlpha);
			if (hideLowBrightness) {
				AppUtils.hidePreference(this, this.minAlphaSlider);
			} else {
				this.minAlphaSlider.sliderListener = new SliderListener() {
					@Override
					public void onValueChanged(SeekBar seekBar, float newValue, boolean fromUser, View view) {
						int value = (int)(255.0 * newValue);
						view.setBackgroundColor(
								Color.rgb(value, value, value));
					}

					@Override
					public void onSlidingFinished() {

					}
				};
				this.minAlphaSlider.setOnPreferenceChangeListener(
						(preference, newValue) -> onMinAlphaChanged(preference, newValue));
				AppUtils.setOnClickListener(context, minAlphaSlider,
						preference -> updateMinAlphaPreview(preference));
			}

			this.flashLightCameraList = (ListPreference) findPreference("flashLightCameraId");
			CameraManager cameraMgr = CameraManager.getInstance(this.context);
			ArrayList<CharSequence> labels, values;
			labels = new ArrayList<CharSequence>();
			values = new ArrayList<CharSequence>();
			// With one camera or fewer, or in pro mode, the list is removed. The field is nulled
			// so updateSummaries skips it.
			if ((cameraMgr.cameraList.size() <= 1)
					||(AppUtils.isPro())) {
				this.getPreferenceScreen().removePreference(this.flashLightCameraList);
				this.flashLightCameraList = null;
			} else {
				// Labels and ids are added in the same loop, so entry i and entry value i describe
				// the same camera.
				for(CameraInfo camera: cameraMgr.cameraList) {
					labels.add(camera.label);
					values.add(camera.id);
				}
				this.flashLightCameraList.setEntries(labels.toArray(
						new CharSequence[labels.size()]));
				this.flashLightCameraList.setEntryValues(values.toArray(
						new CharSequence[values.size()]));
				// The stored id is selected; updateSummaries looks up its label through the same
				// two arrays.
				this.flashLightCameraList.setValue(
						this.appState.settings.flashCameraId);
				AppUtils.setChangeListener(context, this.flashLightCameraList,
						(preference, newValue) -> onFlashCameraChanged(preference, newValue));
			}

			this.osNotificationSwitch = (SwitchPreference) findPreference("osNotification");
			this.osNotificationSwitch.setChecked(this.appState.settings.osNotification);
			AppUtils.setChangeListener(context, this.osNotificationSwitch,
					(preference, newValue) -> onOsNotificationChanged(preference, newValue));

			this.osNotificationStickySwitch = (SwitchPreference) findPreference("osNotificationSticky");
			this.osNotificationStickySwitch.setChecked(this.appState.settings.osNotificationSticky);
			AppUtils.setChangeListener(context, this.osNotificationStickySwitch,
					(preference, newValue) -> onOsStickyChanged(preference, newValue));

			this.autoHideButtonsSwitch = (SwitchPreference) findPreference("autoHideButtons");
			this.autoHideButtonsSwitch.setChecked(this.appState.settings.autoHideButtons);
			AppUtils.setChangeListener(context, this.autoHideButtonsSwitch,
					(preference, newValue) -> onAutoHideChanged(preference, newValue));

			this.lightUseBrightnessSwitch = (SwitchPreference) findPreference("lightUseBrightness");
			// In pro mode the switch is hidden and left unchecked, but the change listener below
			// is still attached.
			if(AppUtils.isPro()) {
				AppUtils.hidePreference(this, this.lightUseBrightnessSwitch);
			} else {
				this.lightUseBrightnessSwitch.setChecked(this.appState.settings.lightUseBrightness);
			}
			AppUtils.setChangeListener(context, this.lightUseBrightnessSwitch,
					(preference, newValue) -> onLightBrightnessChanged(preference, newValue));

			this.soundUseSystemVolumeSwitch = (SwitchPreference) findPreference("soundUseSystemVolume");
			// The switch is hidden when isVolumeSupported is true; only otherwise is it filled and
			// given a listener.
			if (AppUtils.isVolumeSupported()) {
				AppUtils.hidePreference(this, this.soundUseSystemVolumeSwitch);
			} else {
				this.soundUseSystemVolumeSwitch.setChecked(this.appState.settings.soundUseSystemVolume);
				AppUtils.setChangeListener(context, this.soundUseSystemVolumeSwitch,
						(preference, newValue) -> onSoundVolumeChanged(preference, newValue));
			}

			if(AppUtils.isPro()) {
				if(!AppUtils.isNotificationAllowed()) {
					AppUtils.hidePreference(this, findPreference("notification"));
				}
			}

			this.removeAdsPreference = findPreference("removeAds");
			Preference consentRevocationPreference = findPreference("consentRevocation");
			// Once consent counts as given, the whole ad category is removed; otherwise the
			// remove-ads and consent-revocation entries are wired up.
			if(this.appState.settings.isConsentGiven(this.appState.settings.consentInfo.status, AppUtils.getConsentState(this.context)))
				this.getPreferenceScreen().removePreference(findPreference("adCategory"));
			else {
				AppUtils.bindAdsPreference(this.removeAdsPreference,
						this.context, this.activity, this.appState,
						901, null, null);
				AppUtils.setOnClickListener(context, consentRevocationPreference,
						preference -> onConsentRevocationClicked(preference));
			}

			this.batteryLowPreference = findPreference("batteryLowPercentage");
			AppUtils.setOnClickListener(context, this.batteryLowPreference,
					preference -> onBatteryLowClicked(preference));

			this.alarmOffByList = (MultiSelectListPreference) findPreference("alarmOffBy");
			this.alarmOffByList.setValues(this.appState.settings.alarmOffBy);
			AppUtils.bindOptionsPreference(this.alarmOffByList,
					false,
					this.context, this.activity, this.appState,
					this.appState.settings.requestCode, 901,
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							HashSet<String> values = (HashSet<String>)newValue;
							// An empty selection is rejected with a toast and false, so the
							// preference keeps its old values and at least one option stays
							// selected.
							if(values.isEmpty()) {
								AppUtils.showToast(GeneralSettingsFragment.this.context.getString(R.string.select_one_option), GeneralSettingsFragment.this.context);
								return false;
							}
							GeneralSettingsFragment.this.appState.settings.alarmOffBy = values;
							GeneralSettingsFragment.this.saveSettings();
							return true;
						}
					}, null);

			this.snoozeByList = (MultiSelectListPreference) findPreference("snoozeBy");
			this.snoozeByList.setValues(this.appState.settings.snoozeBy);
			AppUtils.bindOptionsPreference(this.snoozeByList,
					false,
					this.context, this.activity, this.appState,
					this.appState.settings.requestCode, 901,
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							HashSet<String> values = (HashSet<String>)newValue;
							// Same rule as for alarmOffBy: snoozing needs at least one method.
							if(values.isEmpty()) {
								AppUtils.showToast(GeneralSettingsFragment.this.context.getString(R.string.select_one_option), GeneralSettingsFragment.this.context);
								return false;
							}
							GeneralSettingsFragment.this.appState.settings.snoozeBy = values;
							GeneralSettingsFragment.this.saveSettings();
							return true;
						}
					}, null);

			if(AppUtils.isPro()) {
				AppUtils.hidePreference(this, findPreference("disableMethods"));
			}

			PreferenceCategory expertSettings = (PreferenceCategory) findPreference("expertSettings");
			// Expert settings are hidden only when both conditions hold.
			if((AppUtils.isPro())&&(AppUtils.isVolumeSupported()))
				AppUtils.hidePreference(this, expertSettings);

			// Runs last, after every field it reads has been assigned; flashLightCameraList may be
			// null by now.
			this.updateSummaries();
		}

		private boolean onConsentRevocationClicked(Preference preference) {
			AdManager.showConsentForm(activity);
			return true;
		}

		/**
		 * Opens a number dialog prefilled with the current threshold; the float entered is rounded
		 * to an int, so 14.6 is stored as 15.
		 */
		private boolean onBatteryLowClicked(Preference preference) {
			AppUtils.showNumberInputDialog(this.context, this.context.getString(R.string.enter_number), String.valueOf(this.appState.settings.lowEnergyValue), false, false,
					new FloatInputListener() {
						@Override
						public void onNumberEntered(float value) {
							GeneralSettingsFragment.this.appState.settings.lowEnergyValue = Math.round(value);
							GeneralSettingsFragment.this.saveSettings();
						}
					});
			// Returns false, and the setting is changed only through the dialog callback.
			return false;
		}
	}
}
