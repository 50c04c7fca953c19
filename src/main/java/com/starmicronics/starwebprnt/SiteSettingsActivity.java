/*
 * Second-level settings screen that clears WebView data. Its fragment lists two entries, and each
 * opens a confirming MessageDialog. The activity, as the DialogResultListener, acts on the answer.
 * A confirmed location entry clears stored geolocation grants. A confirmed cookie entry wipes web
 * storage, the WebView cache and cookies. Back and up both start SettingActivity.
 */
package com.starmicronics.starwebprnt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.dialog.DialogResultListener;
import common.MessageDialog;

import com.starmicronics.starwebprntpaid.R;

public class SiteSettingsActivity extends AppCompatActivity implements DialogResultListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preference);
		setupToolbar();

		// Skipped on recreation because the fragment manager restores the existing fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.preference_list_container, new SiteSettingsFragment()).commit();
		}

		// Writes the defaults from this screen's XML only the first time.
		PreferenceManager.setDefaultValues(this, R.xml.site_settings_preference, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back starts SettingActivity rather than finishing this one; any other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			navigateToSettings();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			navigateToSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupToolbar()
	{
		Toolbar toolbar = findViewById(R.id.pref_toolbar);
		toolbar.setTitle(getString(R.string.toolbar_title_site_settings));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		toolbar.inflateMenu(R.menu.main);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				navigateToSettings();
			}
		});
		setSupportActionBar(toolbar);
	}

	private void navigateToSettings()
	{
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	public static class SiteSettingsFragment extends PreferenceFragmentCompat
	{

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			addPreferencesFromResource(R.xml.site_settings_preference);
			{
				PreferenceScreen preferenceScreen = findPreference("pref_key_location_permission");
				preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// The tag identifies this dialog in onDialogResult, which clears
						// permissions only when the answer is positive.
						MessageDialog messageDialog = MessageDialog.newInstance(getContext(), R.string.location_permission_dialog_tag);
						messageDialog.setTitle(getString(R.string.CommonConfirm));
						messageDialog.setMessage(getString(R.string.location_permission_dialog_message));
						messageDialog.setPositiveButtonText(getString(R.string.CommonOk));
						messageDialog.setNegativeButtonText(getString(R.string.CommonCancel));
						messageDialog.setCancelable(true);
						messageDialog.show(getParentFragmentManager());

						return false;
					}
				});
			}
			{
				PreferenceScreen preferenceScreen = findPreference("pref_key_cookie_and_site_data");
				preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						MessageDialog messageDialog = MessageDialog.newInstance(getContext(), R.string.cookie_and_site_data_dialog_tag);
						messageDialog.setTitle(getString(R.string.cookie_and_site_data_dialog_title));
						messageDialog.setMessage(getString(R.string.cookie_and_site_data_dialog_message));
						messageDialog.setPositiveButtonText(getString(R.string.CommonOk));
						messageDialog.setNegativeButtonText(getString(R.string.CommonCancel));
						messageDialog.setCancelable(true);
						messageDialog.show(getParentFragmentManager());

						return false;
					}
				});
			}
		}
	}

	@Override
	public void onDialogResult(int tag, Intent data)
	{
		// A positive answer is detected only by the presence of the positive-button extra; any
		// result without it clears nothing.
		boolean dialogResult = data.getStringExtra("bundle_label_positive") != null;

		if (tag == R.string.location_permission_dialog_tag) {
			if (dialogResult) {
				GeolocationPermissions.getInstance().clearAll();
			}
		} else if (tag == R.string.cookie_and_site_data_dialog_tag) {
			if (dialogResult) {
				WebStorage.getInstance().deleteAllData();

				// Clearing the cache needs a WebView instance. The cache is shared by the app's
				// WebViews, and clearCache(true) also removes disk files, so a temporary view is
				// made and destroyed at once.
				final WebView webView = new WebView(getApplicationContext());
				webView.clearCache(true);
				webView.destroy();

				// A null callback means no notice when removal ends; flush then writes the cookie
				// store to disk so the deletion persists.
				CookieManager.getInstance().removeAllCookies(null);
				CookieManager.getInstance().flush();
			}
		}
	}
}
