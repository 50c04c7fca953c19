/*
 * Hosts the settings screen. The activity sets up a toolbar and starts MainActivity on back or up.
 * The nested fragment fills the preference list, keeps summaries in step with stored values, and
 * lists printer ports. Discovery starts in onResume and again once the Bluetooth permission
 * request answers. Each run shows the shared progress dialog and hands a PrinterDiscoveryTask to a
 * worker thread, whose PrinterListUpdater later fills the port list and dismisses the dialog. The
 * summary listener is registered only between onResume and onPause.
 */
package com.starmicronics.starwebprnt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.bluetooth.setup.BluetoothPermissionState;
import app.bluetooth.setup.BluetoothSetup;
import app.dialog.DialogResultListener;
import app.dialog.UiPreferenceDialogFragment;
import app.dialog.UrlPreferenceDialogFragment;
import common.MessageDialog;

import com.starmicronics.starwebprntpaid.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class SettingActivity extends AppCompatActivity implements DialogResultListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preference);
		setupToolbar();

		// When the activity is recreated, the fragment manager restores the existing fragment, so
		// replacing it again here would throw that one away for a fresh one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.preference_list_container, new SettingFragment()).commit();
		}

		// With readAgain false, defaults from the XML are written only the first time, so later
		// user choices are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preference, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is inflated on the toolbar in setupToolbar, so nothing is added here; returning
		// true lets it be shown.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back never finishes this activity here; it starts MainActivity instead. Any other key
		// returns false without reaching the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			navigateToMain();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			navigateToMain();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupToolbar()
	{
		Toolbar toolbar = findViewById(R.id.pref_toolbar);
		toolbar.setTitle(getString(R.string.toolbar_title_settings));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		toolbar.inflateMenu(R.menu.main);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				navigateToMain();
			}
		});
		setSupportActionBar(toolbar);
	}

	private void navigateToMain()
	{
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("FromNotification", false);
		startActivity(intent);
	}

	/**
	 * Dialog results reach the activity here and are discarded.
	 */
	@Override
	public void onDialogResult(int tag, Intent data)
	{
		// no-op
	}

	public static class SettingFragment extends PreferenceFragmentCompat
	{
		/**
		 * Created in onCreatePreferences and shared by every discovery run; the permission
		 * callback and PrinterListUpdater dismiss it on the main thread.
		 */
		ProgressDialog progressDialog;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Handler needs to be created without arguments so that it uses
			// the thread's default Looper for the callback.
			final Handler handler = new Handler();

			// Requests connect permission.
			new BluetoothSetup().requestConnectionPermission(
					getParentFragmentManager(),
					new BluetoothSetup.PermissionListener() {
						@Override
						public void onResult(BluetoothPermissionState permissionState)
						{
							// Posting through the Handler runs the handling on the thread that
							// created the fragment, whatever thread delivers the result.
							handler.post(() -> handlePermissionState(permissionState));
						}

						private void handlePermissionState(BluetoothPermissionState permissionState)
						{
							// progressDialog already exists here because PreferenceFragmentCompat
							// calls onCreatePreferences from its own onCreate, before this request
							// is made. States that reach the empty default branch start no
							// discovery, so this dismissal leaves no dialog open for them.
							progressDialog.dismiss();

							switch (permissionState) {
								case NONE:
									// Without Bluetooth permission, discovery still runs and the
									// task queries only USB; the toast explains why Bluetooth
									// printers are missing.
									startPrinterDiscovery(true);

									// Notify user of allowing permissions to enable Bluetooth printer
									Toast.makeText(
											getActivity(),
											getString(R.string.connectWithoutBTPermission),
											Toast.LENGTH_SHORT
									).show();
									break;

								case ALL:
									// Fallthrough
								case DISCOVERABLE_PAIRED_DEVICE_AND_CONNECTABLE:
									// Unlike the run from onResume, these runs pass true, so an
									// empty result shows the not-found dialog.
									startPrinterDiscovery(true);
									break;

								default:
							}
						}
					}
			);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			// Built before the preferences so startPrinterDiscovery and the permission callback
			// can show and dismiss it; non-cancelable so the user waits for the port list.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.discovery_porgress_dialog_message));

			addPreferencesFromResource(R.xml.preference);
			{
				PreferenceScreen preferenceScreen = findPreference("pref_key_arbitrariness");

				updateArbitrarinessSummary();

				preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						UrlPreferenceDialogFragment urlPreferenceDialogFragment = UrlPreferenceDialogFragment.newInstance(getContext(), R.string.arbitrariness_dialog_tag);
						urlPreferenceDialogFragment.setTitle(getString(R.string.preference_dialog_title));
						urlPreferenceDialogFragment.setCancelable(true);
						urlPreferenceDialogFragment.show(getParentFragmentManager());

						// Returning false lets the default click handling continue after the
						// dialog is shown; the other click listeners below do the same.
						return false;
					}
				});
			}
			{
				ListPreference listPreference = findPreference("pref_key_printer");

				// A null value means no printer is stored yet, so the summary from the XML stays.
				if (listPreference.getValue() != null) {
					listPreference.setSummary(listPreference.getValue());
				}
			}
			{
				PreferenceScreen preferenceScreen = findPreference("pref_key_preference");

				updateFeatureSummary();

				preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						UiPreferenceDialogFragment uiPreferenceDialogFragment = UiPreferenceDialogFragment.newInstance(getContext(), R.string.preference_dialog_tag);
						uiPreferenceDialogFragment.setCancelable(true);
						uiPreferenceDialogFragment.show(getParentFragmentManager());

						return false;
					}
				});
			}
			{
				PreferenceScreen preferenceScreen = findPreference("pref_key_site_settings");

				preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						Intent intent = new Intent(getContext(), SiteSettingsActivity.class);
						startActivity(intent);

						return false;
					}
				});
			}
			{
				PreferenceScreen preferenceScreen = findPreference("pref_key_version");

				// The version text replaces the summary only when the XML defined one.
				if (preferenceScreen.getSummary() != null) {
					preferenceScreen.setSummary("3.11.0");
				}
			}
			{
				PreferenceScreen preferenceScreen = findPreference("pref_key_license");

				preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						MessageDialog messageDialog = MessageDialog.newInstance(getContext(), R.string.license_dialog_tag);
						messageDialog.setTitle(getString(R.string.license_dialog_title));
						messageDialog.setMessage(getString(R.string.license_text));
						messageDialog.setPositiveButtonText(getString(R.string.CommonOk));
						messageDialog.setCancelable(true);
						messageDialog.show(getParentFragmentManager());

						return false;
					}
				});

			}
		}

		@Override
		public void onPause()
		{
			super.onPause();

			// Pairs with the registration in onResume, so summaries are not updated while the
			// fragment is paused.
			getPreferenceManager()
					.getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
		}

		@Override
		public void onResume()
		{
			super.onResume();

			getPreferenceManager()
					.getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

			// Runs on every resume, including a return from SiteSettingsActivity; false keeps the
			// not-found dialog for the permission-driven runs only.
			startPrinterDiscovery(false);
		}

		private void startPrinterDiscovery(boolean showNotFoundDialog)
		{
			ListPreference listPreference = findPreference("pref_key_port_name");

			progressDialog.show();
			// Each call makes a new cached pool for a single task; runs from onResume and from the
			// permission callback may overlap, and each posts its own list update.
			Executors.newCachedThreadPool().submit(
					new PrinterDiscoveryTask(this, listPreference, showNotFoundDialog)
			);
		}

		private void updateFeatureSummary()
		{
			Set<String> defaultFeatureValue = new HashSet<>();

			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getContext());

			Set<String> features = sharedPreferences
					.getStringSet("pref_key_preference", defaultFeatureValue);

			String uiHome = getString(R.string.ui_preference_home);
			String uiBackForward = getString(R.string.ui_preference_back_forward);
			String uiUrl = getString(R.string.ui_preference_url);
			String uiTabs = getString(R.string.ui_preference_tabs);
			String uiFullScreen = getString(R.string.ui_preference_full_screen);

			// Labels are added in this fixed order whatever order the set returns: a stored set
			// holding the tabs and home strings yields the home label, a comma and space, then the
			// tabs label. An empty set gives an empty summary.
			List<String> enableButtons = new ArrayList<>();

			if (features.contains(uiHome)) {
				enableButtons.add(uiHome);
			}
			if (features.contains(uiBackForward)) {
				enableButtons.add(uiBackForward);
			}
			if (features.contains(uiUrl)) {
				enableButtons.add(uiUrl);
			}
			if (features.contains(uiTabs)) {
				enableButtons.add(uiTabs);
			}
			if (features.contains(uiFullScreen)) {
				enableButtons.add(uiFullScreen);
			}

			PreferenceScreen preferenceScreen = findPreference("pref_key_preference");
			// As with the version entry, the summary is replaced only when the XML defined one.
			if (preferenceScreen.getSummary() != null) {
				preferenceScreen.setSummary(TextUtils.join(", ", enableButtons));
			}
		}

		private void updateArbitrarinessSummary()
		{
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			String arbitrarinessValue = sharedPreferences.getString("pref_key_arbitrariness", "");
			PreferenceScreen preferenceScreen = findPreference("pref_key_arbitrariness");
			if (preferenceScreen.getSummary() != null) {
				preferenceScreen.setSummary(arbitrarinessValue);
			}
		}

		private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				// Android passes a null key when the preferences are cleared, so there is no
				// single entry to refresh.
				if (key == null) return;

				switch (key) {
					case "pref_key_printer":
						// Fallthrough
					case "pref_key_port_name": {
						// Both list preferences show their raw stored value; for the port list
						// that is a port string such as BT: followed by a device address.
						ListPreference listPreference = findPreference(key);
						listPreference.setSummary(listPreference.getValue());
						break;
					}
					case "pref_key_preference": {
						updateFeatureSummary();
						break;
					}
					case "pref_key_arbitrariness": {
						updateArbitrarinessSummary();
						break;
					}
				}
			}
		};
	}
}
