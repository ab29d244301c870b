/*
 * Builds the background-theme picker: a settings screen whose fragment loads the theme preferences
 * from XML and ties one preference to each ThemeSpec. In onCreate, createThemeTemplate gives each
 * theme a fresh spec with shared defaults, and a per-theme method then sets its key, colors and
 * flags and attaches an icon overlay and a click handler. Every handler leads to onThemeSelected,
 * which turns away a theme that is already active and otherwise asks for confirmation before
 * applyChosenTheme stores that exact spec in the app settings and saves them. The hosting activity
 * only adds the fragment and sends Back through the base class.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.powernap.R;

import common.AppUtils;
import common.BitmapIconDrawable;

import core.Action;

import config.BaseSettingsFragment;
import config.ThemeCallback;
import config.ThemeSpec;

public class BackgroundChooseActivity extends BaseSettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addSettingsFragment(new ThemePreferenceFragment(), savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back goes only through the base class's handleBack; super.onBackPressed is never called
		// here.
		super.handleBack();
	}

	/**
	 * Holds no theme state in fields: each ThemeSpec lives only in the click lambda that captured
	 * it, so a later click stores the same instance that was configured here.
	 */
	public static class ThemePreferenceFragment extends BaseSettingsFragment
	{

		private void applyEasterTheme(ThemeSpec theme) {
			theme.key = "theme_easter";
			// Defaults are applied before the specific colors, so the iconColor set below replaces
			// the default gray; swapping the order would reset it to 0xFFA0A0A0.
			applyDefaultColors(theme);
			theme.primaryColor = 0xFF74AF21;
			theme.secondaryColor = 0xFF95AF24;
			theme.iconColor = 0xFFD0D0D0;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applyRamadanTheme(ThemeSpec theme) {
			theme.key = "theme_ramadan";
			theme.infoAlpha = 0.8f;
			theme.primaryColor = 0xFFA8E4FF;
			// The secondary color is derived instead of given: the primary color's HSV value is
			// lowered by 0.1, for example from 0.9 to 0.8, giving a slightly darker shade of the
			// same hue.
			theme.secondaryColor = darkenColor(theme.primaryColor, 0.1f);
			theme.iconOverlayColor = 0xFF009300;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applyMountainLakeTheme(ThemeSpec theme) {
			theme.key = "theme_mountain_lake";
			applyDefaultColors(theme);
			theme.primaryColor = 0xFF0085A9;
			theme.secondaryColor = 0xFF318631;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applyAuroraTheme(ThemeSpec theme) {
			theme.key = "theme_aurora";
			applyDefaultColors(theme);
			theme.primaryColor = 0xFF086CBC;
			theme.secondaryColor = 0xFF0ABC74;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applyStarsTheme(ThemeSpec theme) {
			theme.key = "theme_stars";
			applyDefaultColors(theme);
			theme.primaryColor = 0xFF1F3E7E;
			theme.secondaryColor = 0xFF335E88;
			theme.iconColor = 0xFFD0D0D0;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applySeaTreeTheme(ThemeSpec theme) {
			theme.key = "theme_sea_tree";
			applyDefaultColors(theme);
			theme.primaryColor = 0xFF654C86;
			theme.secondaryColor = 0xFFF7CBB4;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applyPalmBeachTheme(ThemeSpec theme) {
			theme.key = "theme_palm_beach";
			// No applyDefaultColors call here, so iconColor is not set by this method and keeps
			// whatever the new ThemeSpec holds.
			theme.iconOverlayColor = 0xFF864B31;
			theme.primaryColor = 0xFF46A6CC;
			theme.secondaryColor = 0xFFD9C483;
			configureThemePreference(theme, findPreference("theme_palm_beach"));
		}

		private void applyDesertTheme(ThemeSpec theme) {
			theme.key = "theme_desert";
			applyDefaultColors(theme);
			theme.primaryColor = 0xFF4CA6E5;
			theme.secondaryColor = 0xFFF3C178;
			theme.iconOverlayColor = 0xFF4D2C43;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applyMeadowTheme(ThemeSpec theme) {
			theme.key = "theme_meadow";
			// The visible flag is cleared before the preference is configured, so the spec handed
			// to configureThemePreference already carries it.
			theme.visible = false;
			theme.primaryColor = 0xFFFFFF8E;
			theme.secondaryColor = 0xFF648931;
			theme.iconOverlayColor = 0xFF120A34;
			theme.iconColor = 0xFF434343;
			configureThemePreference(theme, findPreference("theme_meadow"));
		}

		private void applyHillsTheme(ThemeSpec theme) {
			theme.key = "theme_hills";
			applyDefaultColors(theme);
			theme.primaryColor = 0xFF737492;
			theme.secondaryColor = 0xFF6AB45F;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applyForestTheme(ThemeSpec theme) {
			theme.key = "theme_forest";
			applyDefaultColors(theme);
			theme.primaryColor = 0xFF8EB13B;
			theme.secondaryColor = 0xFFB2813B;
			theme.iconColor = 0xFFD0D0D0;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applyAutumnTheme(ThemeSpec theme) {
			theme.key = "theme_autumn";
			applyDefaultColors(theme);
			theme.visible = false;
			theme.primaryColor = 0xFFDE3B1C;
			theme.secondaryColor = 0xFFDE791F;
			theme.iconColor = 0xFFD0D0D0;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applySunriseContrastTheme(ThemeSpec theme) {
			// The spec's key is "sunrise", while the preference looked up below is
			// "sunriseContrast"; the two strings differ, and the theme key is what gets stored
			// when this theme is picked.
			theme.key = "sunrise";
			theme.visible = false;
			// Uses setupThemePreference instead of configureThemePreference, so this preference
			// gets only the overlay and a plain click listener, with no active-state binding.
			this.setupThemePreference(this.context, "sunriseContrast", theme,
					preference -> onSunriseContrastClicked(theme, preference));
		}

		private void applyBlueTheme(ThemeSpec theme) {
			theme.key = "theme_blue";
			theme.primaryColor = 0xFF93DBFF;
			theme.secondaryColor = darkenColor(theme.primaryColor, 0.1f);
			theme.iconOverlayColor = 0xFF0067B2;
			this.setupThemePreference(this.context, theme.key, theme,
					preference -> onBlueClicked(theme, preference));
		}

		private void applyRiverTheme(ThemeSpec theme) {
			theme.key = "theme_river";
			applyDefaultColors(theme);
			theme.primaryColor = 0xFF00A7D3;
			theme.secondaryColor = 0xFFD3AA00;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applyOceanTheme(ThemeSpec theme) {
			theme.key = "theme_ocean";
			theme.primaryColor = 0xFF0086D3;
			theme.secondaryColor = 0xFF008ED3;
			theme.iconOverlayColor = 0xFFDEE548;
			theme.iconColor = 0xFFA0A0A0;
			configureThemePreference(theme, findPreference("theme_ocean"));
		}

		private void applyChristmasTheme(ThemeSpec theme) {
			theme.key = "theme_christmas";
			applyDefaultColors(theme);
			theme.primaryColor = 0xFFBC7450;
			theme.secondaryColor = 0xFF43833B;
			configureThemePreference(theme, findPreference(theme.key));
		}

		private void applyChristmas2Theme(ThemeSpec theme) {
			theme.key = "theme_christmas2";
			theme.visible = false;
			theme.primaryColor = 0xFF2B5994;
			theme.secondaryColor = 0xFFC4CEDB;
			theme.iconOverlayColor = 0xFF5F1F1F;
			theme.iconColor = 0xFF707070;
			configureThemePreference(theme, findPreference("theme_christmas2"));
		}

		/**
		 * Darkens a color by lowering only its HSV value (brightness) and leaving hue and
		 * saturation alone; amount is a fraction of the 0..1 value range.
		 */
		private int darkenColor(int color, float amount) {
			float[] hsv = new float[3];
			android.graphics.Color.colorToHSV(color, hsv);
			// Negative amounts are clamped to 0, so this can only darken or leave the color
			// unchanged: darkenColor(c, -0.2f) returns c's own HSV value.
			hsv[2] -= Math.max(amount, 0.0f);
			return android.graphics.Color.HSVToColor(hsv);
		}

		/**
		 * Shared setup for theme preferences that need a custom click listener: it looks up the
		 * preference by key, layers the overlay onto its icon and registers the listener through
		 * AppUtils.
		 */
		private void setupThemePreference(Context context, String key, ThemeSpec theme,
										  Preference.OnPreferenceClickListener listener) {
			Preference preference = findPreference(key);
			addIconOverlay(theme, preference);
			AppUtils.setOnClickListener(context, preference, listener);
		}

		/**
		 * Common icon colors for most themes; callers that want a different iconColor or
		 * iconOverlayColor must set it after this call.
		 */
		private void applyDefaultColors(ThemeSpec theme) {
			theme.iconOverlayColor = 0xFFFAFAFA;
			theme.iconColor = 0xFFA0A0A0;
		}

		/**
		 * Replaces the preference's icon with a two-layer drawable: the existing icon underneath
		 * and the R.drawable.two bitmap, tinted with the theme's iconOverlayColor, on top.
		 */
		private void addIconOverlay(ThemeSpec theme, Preference preference) {
			Drawable currentIcon = preference.getIcon();
			// A preference without an icon is left unchanged: no bitmap is decoded and no overlay
			// is added.
			if(currentIcon == null)
				return;
			Bitmap overlay = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.two);
			Bitmap tintedOverlay = AppUtils.tintBitmap(theme.iconOverlayColor, overlay);
			Drawable overlayDrawable = new BitmapIconDrawable(tintedOverlay);
			LayerDrawable iconWithOverlay = new LayerDrawable(new Drawable[]{
					currentIcon,
					overlayDrawable});
			// Layer 0, the original icon, fills the whole bounds with no insets.
			iconWithOverlay.setLayerInset(0, 0, 0, 0, 0);
			// The top inset is the icon height minus the overlay height, which pushes the overlay
			// to the bottom edge; for a 48 px icon and a 16 px overlay the top inset is 32.
			iconWithOverlay.setLayerInset(1,
					0,
					currentIcon.getIntrinsicHeight() - overlayDrawable.getIntrinsicHeight(),
					currentIcon.getIntrinsicWidth(),
					0);
			preference.setIcon(iconWithOverlay);
		}


		/**
		 * Stores the ThemeSpec instance itself in the settings, then commits them.
		 * A theme without the sunrise sequence shows its own image on the clock: key + "p" or "l".
		 */
		private void applyChosenTheme(ThemeSpec theme)
		{
			// imagePrefix is overwritten only for themes without an image sequence; themes with a
			// sequence keep the prefix they already carry.
			if (!theme.hasImageSequence())
				theme.imagePrefix = theme.key;
			// The settings are changed first and then saved, so the saved state contains the new
			// theme.
			this.appState.settings.theme = theme;
			this.saveSettings();
		}

		private void applySunriseTheme(ThemeSpec theme) {
			theme.key = "sunrise";
			theme.visible = false;
			theme.infoAlpha = 0.5f;
			theme.offAlpha = 0.5f;
			this.setupThemePreference(this.context, "sunrise", theme,
					preference -> onSunriseClicked(theme, preference));
		}

		/**
		 * Left empty: this screen shows no computed summaries.
		 */
		@Override
		public void updateSummaries() {

		}

		/**
		 * Binds a theme preference through AppUtils with its current active state, request code
		 * 901 and a click handler, then adds the icon overlay.
		 */
		void configureThemePreference(ThemeSpec theme, Preference preference)
		{
			// Active state is computed once, when the preference is set up.
			boolean active = AppUtils.isThemeActive(context, theme);
			AppUtils.bindThemePreference(preference, active,
					this.context, this.activity, this.appState,
					901, null,
					clicked -> onThemeClicked(theme, clicked));
			addIconOverlay(theme, preference);
		}

		/**
		 * Creates one ThemeSpec per call with visible on, animation off and both alphas at 1.0,
		 * then hands it to the callback, which overrides whatever differs; the spec is not
		 * returned.
		 */
		void createThemeTemplate(ThemeCallback callback)
		{
			ThemeSpec theme = new ThemeSpec();

			theme.visible = true;
			theme.animated = false;
			theme.infoAlpha = 1.0f;
			theme.offAlpha = 1.0f;
			// With a null callback the new spec is built and dropped, and no preference is
			// touched.
			if(callback != null)
				callback.apply(theme);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The preference XML must be loaded before the theme methods below, because each one
			// looks up its preference by key.
			this.addPreferencesFromResource(R.xml.pref_choose_background);

			// Each call below gets its own spec, so changes in one theme method cannot leak into
			// another theme.
			this.createThemeTemplate((theme) -> applySunriseTheme(theme));
			this.createThemeTemplate((theme) -> applySunriseContrastTheme(theme));
			this.createThemeTemplate((theme) -> applyBlueTheme(theme));
			this.createThemeTemplate((theme) -> applyRiverTheme(theme));
			this.createThemeTemplate((theme) -> applyOceanTheme(theme));
			this.createThemeTemplate((theme) -> applyChristmasTheme(theme));
			this.createThemeTemplate((theme) -> applyChristmas2Theme(theme));
			this.createThemeTemplate((theme) -> applyEasterTheme(theme));
			this.createThemeTemplate((theme) -> applyRamadanTheme(theme));
			this.createThemeTemplate((theme) -> applyMountainLakeTheme(theme));
			this.createThemeTemplate((theme) -> applyAuroraTheme(theme));
			this.createThemeTemplate((theme) -> applyStarsTheme(theme));
			this.createThemeTemplate((theme) -> applySeaTreeTheme(theme));
			this.createThemeTemplate((theme) -> applyPalmBeachTheme(theme));
			this.createThemeTemplate((theme) -> applyDesertTheme(theme));
			this.createThemeTemplate((theme) -> applyMeadowTheme(theme));
			this.createThemeTemplate((theme) -> applyHillsTheme(theme));
			this.createThemeTemplate((theme) -> applyForestTheme(theme));
			this.createThemeTemplate((theme) -> applyAutumnTheme(theme));
			// App-wide settings wiring runs only after every theme preference is set up.
			AppUtils.setupAppSettings(this, this.context, this.appState);
			this.updateSummaries();
		}

		/**
		 * Shows a cancelable Yes/Cancel dialog; the action runs only when Yes is pressed.
		 */
		void showConfirmDialog(final Action action)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setMessage(R.string.set_new_theme);
			// Cancelable, so Back or an outside tap closes the dialog without running the action,
			// just like Cancel.
			builder.setCancelable(true);
			builder.setPositiveButton(
					R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							action.run();
						}
					});
			// Cancel has an empty handler: the dialog closes and nothing is applied.
			builder.setNegativeButton(
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * Shared path for every theme click; it returns false in both branches.
		 */
		public boolean onThemeSelected(ThemeSpec theme)
		{
			// Choosing the theme that is already active shows a notice and skips the dialog, so
			// the settings are not saved again.
			if(AppUtils.isThemeActive(this.context, theme))
			{
				AppUtils.showAlreadyApplied(this.context);
				return false;
			}
			this.showConfirmDialog(
					() -> applyChosenTheme(theme)
			);
			return false;
		}

		/**
		 * The four click handlers below ignore the preference argument and pass only their
		 * captured spec to onThemeSelected.
		 */
		private boolean onSunriseContrastClicked(ThemeSpec theme, Preference preference) {
			return onThemeSelected(theme);
		}

		private boolean onBlueClicked(ThemeSpec theme, Preference preference) {
			return onThemeSelected(theme);
		}

		private boolean onThemeClicked(ThemeSpec theme, Preference preference) {
			return onThemeSelected(theme);
		}

		private boolean onSunriseClicked(ThemeSpec theme, Preference preference) {
			return onThemeSelected(theme);
		}
	}
}
