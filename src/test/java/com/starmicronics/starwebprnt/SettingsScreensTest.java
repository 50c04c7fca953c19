/*
 * Robolectric tests of SettingActivity and SiteSettingsActivity. The helpers find a preference
 * inside the PreferenceFragmentCompat in R.id.preference_list_container, click it, and fetch the
 * DialogFragment it shows by a tag held in a string resource. Buttons are then pressed and the
 * looper idled, so click listeners and dismissals run before the assertions. Two tests wait for
 * results that arrive from background work by alternating Thread.sleep with idle. Each loop gives
 * up after 250 rounds of 20 ms, about 5 s, and leaves the verdict to the assertion.
 */
package com.starmicronics.starwebprnt;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.starmicronics.starwebprntpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import static com.starmicronics.starwebprnt.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 and 8: the settings screen with its dialogs, discovery and Bluetooth permission
 * request, and the site-settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * A final field, so each test instance reads the application Robolectric set up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Preference preference(AppCompatActivity activity, String key) {
        // Assumes the container holds a PreferenceFragmentCompat. An unknown key returns null.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.preference_list_container);
        return fragment.findPreference(key);
    }

    /** Clicks the preference and returns the dialog it shows under the given tag string. */
    private static AlertDialog open(AppCompatActivity activity, String key, int tag) {
        // Idling commits the fragment transaction that shows the dialog, so the lookup by tag
        // below finds it.
        preference(activity, key).performClick();
        idle();
        DialogFragment fragment = (DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag));
        return (AlertDialog) fragment.getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // The idle lets the button's listener and the dialog's dismissal finish before the caller
        // asserts.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void settingsDialogsSaveTheirPreferences() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();

        AlertDialog url = open(activity, "pref_key_arbitrariness", R.string.arbitrariness_dialog_tag);
        ((EditText) url.findViewById(R.id.home_page_edit_text)).setText("example.org/home");
        press(url, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://example.org/home",
                PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_arbitrariness", null));
        assertEquals("http://example.org/home", preference(activity, "pref_key_arbitrariness").getSummary());

        AlertDialog parts = open(activity, "pref_key_preference", R.string.preference_dialog_tag);
        ((CheckBox) parts.findViewById(R.id.tabsCheckBox)).setChecked(true);
        ((CheckBox) parts.findViewById(R.id.fullScreenCheckBox)).setChecked(true);
        press(parts, DialogInterface.BUTTON_POSITIVE);
        Set<String> set = PreferenceManager.getDefaultSharedPreferences(app).getStringSet("pref_key_preference", null);
        assertEquals(Set.of(app.getString(R.string.ui_preference_tabs), app.getString(R.string.ui_preference_full_screen)), set);
        assertEquals(app.getString(R.string.ui_preference_tabs) + ", " + app.getString(R.string.ui_preference_full_screen),
                preference(activity, "pref_key_preference").getSummary());

        AlertDialog licence = open(activity, "pref_key_license", R.string.license_dialog_tag);
        // The licence dialog hides its negative button and offers only the positive one.
        assertEquals(android.view.View.GONE, licence.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(licence, DialogInterface.BUTTON_POSITIVE);
        assertEquals("3.11.0", preference(activity, "pref_key_version").getSummary());

        // The site-settings entry opens SiteSettingsActivity as a new activity.
        preference(activity, "pref_key_site_settings").performClick();
        assertEquals(SiteSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedBluetoothPermissionStillDiscoversAndReportsNotFound() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        // SettingActivity asks for BLUETOOTH_CONNECT as soon as it starts.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));

        int[] denied = new int[request.requestedPermissions.length];
        // Filled explicitly because a new int[] is all zeros, which means granted.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle();
        // Denial is reported with a toast, and discovery still goes ahead.
        assertEquals(app.getString(R.string.connectWithoutBTPermission), ShadowToast.getTextOfLatestToast());

        String tag = app.getString(R.string.printer_not_found_dialog_tag);
        // Polls up to 250 times, 20 ms apart, until the printer-not-found dialog fragment is
        // added.
        for (int i = 0; i < 250 && activity.getSupportFragmentManager().findFragmentByTag(tag) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog notFound = (AlertDialog) ((DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        press(notFound, DialogInterface.BUTTON_POSITIVE);
        // The positive button removes the dialog fragment, and the port summary keeps the default
        // port value.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        assertEquals(app.getString(R.string.printer_port_default_value),
                preference(activity, "pref_key_port_name").getSummary());
    }

    @Test
    public void portListShowsPairedBluetoothPrinters() throws Exception {
        // Registers one paired device with a name, so the port list has a Bluetooth entry to show.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Printer-1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // All three permissions are granted, so discovery can read the paired devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        ListPreference ports = (ListPreference) preference(activity, "pref_key_port_name");
        // Waits until the list holds more than its single default entry.
        for (int i = 0; i < 250 && ports.getEntryValues().length < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        // The default port comes first, then the device as "BT:" plus its address; the device's
        // label contains its name.
        assertEquals(Arrays.asList(app.getString(R.string.printer_port_default_value), "BT:00:11:22:33:44:55"),
                Arrays.asList(ports.getEntryValues()));
        assertTrue(ports.getEntries()[1].toString(), ports.getEntries()[1].toString().contains("Printer-1"));
    }

    @Test
    @Config(shadows = GeolocationStoreShadow.class)
    public void siteSettingsClearCookiesAndLocationPermissions() {
        SiteSettingsActivity activity = Robolectric.buildActivity(SiteSettingsActivity.class).setup().get();
        idle();
        // A cookie to check whether the dialog keeps or clears it.
        CookieManager.getInstance().setCookie("https://example.org/", "a=b");

        // The negative button keeps the cookie; the positive button removes it.
        press(open(activity, "pref_key_cookie_and_site_data", R.string.cookie_and_site_data_dialog_tag),
                DialogInterface.BUTTON_NEGATIVE);
        assertEquals("a=b", CookieManager.getInstance().getCookie("https://example.org/"));
        press(open(activity, "pref_key_cookie_and_site_data", R.string.cookie_and_site_data_dialog_tag),
                DialogInterface.BUTTON_POSITIVE);
        assertNull(CookieManager.getInstance().getCookie("https://example.org/"));

        // The location dialog likewise clears permissions only on the positive button, which
        // clearAll's call count shows.
        press(open(activity, "pref_key_location_permission", R.string.location_permission_dialog_tag),
                DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, GeolocationStoreShadow.cleared);
        press(open(activity, "pref_key_location_permission", R.string.location_permission_dialog_tag),
                DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, GeolocationStoreShadow.cleared);
    }

    /** Robolectric has no WebView provider behind GeolocationPermissions; this counts clearAll. */
    @Implements(GeolocationPermissions.class)
    public static class GeolocationStoreShadow {
        /**
         * Static, so it would carry over between tests in one JVM; only the site-settings test
         * reads it.
         */
        static int cleared;

        @Implementation
        protected static GeolocationPermissions getInstance() {
            // Gives the app a bare GeolocationPermissions object whose clearAll lands in the
            // counting method below.
            return Shadow.newInstanceOf(GeolocationPermissions.class);
        }

        @Implementation
        protected void clearAll() {
            cleared++;
        }
    }
}
