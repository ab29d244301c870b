/*
 * The base of the settings screens. onCreate reads the AppState from the intent, and subclasses
 * then show their fragment with addSettingsFragment, whose fragments edit appState. Back and the
 * action bar's up button both go through handleBack, which sets the result and then finishes, so a
 * subclass can change what leaving returns by overriding handleBack or setSettingsResult.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import common.AppUtils;

import config.AppState;
import config.BaseSettingsFragment;

/**
 * A settings screen: hosts one BaseSettingsFragment, edits the AppState its starter passed in the
 * "appState" extra and gives the edited settings back as the "appSettings" extra with RESULT_OK
 * when the user leaves.
 */
public class BaseSettingsActivity extends Activity {

    public AppState appState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = (AppState) getIntent().getSerializableExtra(BaseSettingsFragment.APP_STATE_EXTRA);
        // Some themes have no action bar, so the up button is enabled only when one exists.
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** Shows the fragment as the screen's content; it is created at once, so its fields are set. */
    public void addSettingsFragment(BaseSettingsFragment fragment, Bundle savedInstanceState) {
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        // The commit is carried out now instead of later, so the fragment's onCreate has run when
        // this returns. The activity's state must be set before the call, because the fragment
        // reads it there.
        getFragmentManager().executePendingTransactions();
    }

    /** The result the starter reads: RESULT_OK with the edited settings. */
    public void setSettingsResult() {
        setResult(RESULT_OK, new Intent().putExtra("appSettings", appState.settings));
    }

    /** Leaves the screen with the edited settings. */
    public void handleBack() {
        // The result is set before finish so that it reaches the starter.
        setSettingsResult();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as up, so overriding handleBack changes both;
        // AlarmChooseActivity uses this to cancel.
        handleBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers go to AppUtils, which handles the requests for all the settings
        // screens.
        AppUtils.onPermissionResult(requestCode, grantResults);
    }
}
