/*
 * Runs a tabbed in-app browser of up to four pages, each a BrowserFragment registered under the
 * tag "tag" plus a number. While the activity is in the foreground it also runs a local HTTP
 * server on port 8001, set up with the printer port name and model from preferences. tagList is
 * the shared index: position i in tagList, tab i in tabLayout and the fragment tagged
 * tagList.get(i) are kept describing the same tab, so every add, remove, save and restore changes
 * tagList and tabLayout together. The fragment callbacks (the methods ending in 2) find their tab
 * by looking up the WebView's tag in tagList. A string set under pref_key_preference decides which
 * menu items, URL bar, tab bar and full-screen mode are shown; onCreateOptionsMenu rereads it each
 * time onResume calls invalidateOptionsMenu.
 */
package com.starmicronics.starwebprnt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.bluetooth.setup.BluetoothPermissionState;
import app.bluetooth.setup.BluetoothSetup;
import app.listener.OnItemClickListener;
import app.server.LocalHttpServerControl;
import com.starmicronics.starwebprnt.common.view.SelectingTabLayout;
import com.starmicronics.starwebprntpaid.R;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Receives page, window and focus events from each BrowserFragment through BrowserListener and
 * turns them into tab, URL bar and toolbar updates.
 */
public class MainActivity extends AppCompatActivity
        implements BrowserFragment.BrowserListener {

    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateNavigationIcons checks it
     * before touching the back and forward items.
     */
    private Menu menu;

    /**
     * Tab strip whose positions match tagList; its getCurrentShowTabPosition result is the index
     * every "current tab" lookup uses.
     */
    private SelectingTabLayout tabLayout;
    /**
     * Fragment tags in tab order; addTab and addTabForMessage keep it at four entries or fewer,
     * and it is rebuilt from the saved bundle on recreation.
     */
    private List<String> tagList = new ArrayList<>();

    /**
     * Bluetooth permission for Android 12 or later
     */
    private void checkBluetoothPermission() {
        // Device Which Uses Bluetooth
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.this);

        // When no port is saved, the default port string is used, so the check below is made on
        // either a saved or a default value.
        String interfaceName = preferences.getString("pref_key_port_name",getString(R.string.printer_port_default_value));

        // Only Bluetooth ports ask for the connection permission; the prefix is matched after
        // upper-casing, so "bt:" and "BT:" both count.
        if(interfaceName.toUpperCase(Locale.ROOT).startsWith("BT:")) {
            // The Handler is created on the thread running onCreate, so the toast is posted there
            // whatever thread onResult is called on.
            Handler handler = new Handler();
            BluetoothSetup setup = new BluetoothSetup();

            setup.requestConnectionPermission(getSupportFragmentManager(), new BluetoothSetup.PermissionListener() {
                @Override
                public void onResult(BluetoothPermissionState state) {
                    handler.post(() -> {
                        showPermissionMessage(state);
                    });
                }

                private void showPermissionMessage(BluetoothPermissionState state) {
                    // Only the NONE state tells the user anything; every other state, granted or
                    // not, passes silently.
                    switch (state) {
                        case NONE: {
                            Toast.makeText(
                                            MainActivity.this,
                                            getString(R.string.connectWithoutBTPermission),
                                            Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * @param title Browser title
     */
    private void setCurrentTabTitle(String title) {
        // Create tab
        tabLayout.addTab();
        // Change title
        tabLayout.setTabTitle(tabLayout.getCurrentShowTabPosition(), title);
    }

    /**
     * @param savedInstanceState Store of States
     */
    private void restoreTabState(Bundle savedInstanceState) {
        // getInt returns 0 for a missing key, so a bundle without these keys restores no tabs and
        // selects index 0.
        int selectedTabIndex = savedInstanceState.getInt(KEY_SELECTEDTAB_INDEX);
        int tabCount = savedInstanceState.getInt(KEY_TAB_COUNT);
        String[] tabTitles = savedInstanceState.getStringArray(KEY_TAB_TITLES);
        String[] tagNames = savedInstanceState.getStringArray(KEY_TAG_NAMES);
        // Each pass adds the tag to tagList first and then a titled tab to tabLayout, keeping both
        // in step; the fragments are re-created by the fragment manager under the same tags, so
        // later findFragmentByTag calls find them.
        if ((tagNames != null) && (tabTitles != null)) {
            for (int i = 0; i < tabCount; i++) {
                // Restore tag name
                addTagName(tagNames[i]);
                // Restore title
                setCurrentTabTitle(tabTitles[i]);
            }
        }
        //Select tab
        tabLayout.setActiveTab(selectedTabIndex);
        // selectTab shows only the chosen fragment and hides the rest; if the index is not below
        // the restored tab count, it falls back to the no-tab URL text.
        selectTab(selectedTabIndex);
    }

    /**
     * @param tag tag name
     */
    private void addTagName(String tag) {
        tagList.add(tag);
    }

    /**
     * @param savedInstanceState Store of States
     * @return Android Bundle
     */
    private Bundle saveTabState(Bundle savedInstanceState) {
        // The shown position is saved so restoreTabState can select the same tab again.
        int selectedTabIndex = tabLayout.getCurrentShowTabPosition();
        // The count comes from tagList, not from the tab strip, because restore rebuilds both from
        // this one number.
        int tabCount = tagList.size();
        // Initialise String Array
        String[] tabTitles = new String[4];
        // Initialise String Array
        String[] tagNames = new String[4];

        // The arrays have four slots to match the four-tab limit; slots past tabCount stay null,
        // e.g. two tabs save titles {t0, t1, null, null}, and restore reads only the first
        // tabCount entries.
        for (int i = 0; i < tabCount; i++) {
            // Get tab title
            tabTitles[i] = tabLayout.getTabTitle(i);
            // Get tag name
            tagNames[i] = tagList.get(i);
        }
        // Store
        savedInstanceState.putInt(KEY_SELECTEDTAB_INDEX, selectedTabIndex);
        savedInstanceState.putInt(KEY_TAB_COUNT, tabCount);
        savedInstanceState.putStringArray(KEY_TAB_TITLES, tabTitles);
        savedInstanceState.putStringArray(KEY_TAG_NAMES, tagNames);

        // Returns the same bundle so onSaveInstanceState can fill it and hand it to super in one
        // expression.
        return savedInstanceState;
    }

    /**
     * Tab bar display control
     */
    private void updateTabLayoutVisibility() {
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing set becomes an empty set, so with no UI preferences the tab bar is hidden.
        Set<String> uiPrefSet = sharedPreferences.getStringSet("pref_key_preference", new HashSet<>());
        // The tab bar is shown only when the tabs option is on and full screen is off;
        // handleNewIntentUrl applies the same rule to decide whether a new tab may open.
        if (uiPrefSet.contains(getString(R.string.ui_preference_tabs)) &&
                !uiPrefSet.contains(getString(R.string.ui_preference_full_screen))) {

            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * initialization setting
     */
    private void initPreferenceDefaults() {
        // Initialize the options of the Preference screen to default
        PreferenceManager.setDefaultValues(this, R.xml.preference, true);

        // Set the default URL when it is not set yet
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        // The default URL is written once, so later reads of pref_key_arbitrariness find a stored
        // value rather than the fallback.
        if (!sharedPreferences.contains("pref_key_arbitrariness")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pref_key_arbitrariness", getString(R.string.arbitrariness_default_value));
            editor.apply();
        }

        // Initial value setting
        if (!sharedPreferences.contains("pref_key_preference")) {
            // The first-run UI set turns on home, back/forward, URL bar and tabs but not full
            // screen, so a fresh install shows the toolbar and tab bar.
            Set<String> initPreferenceSet = new HashSet<>();
            initPreferenceSet.add(getString(R.string.ui_preference_home));
            initPreferenceSet.add(getString(R.string.ui_preference_back_forward));
            initPreferenceSet.add(getString(R.string.ui_preference_url));
            initPreferenceSet.add(getString(R.string.ui_preference_tabs));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet("pref_key_preference", initPreferenceSet);
            editor.apply();
        }
    }

    /**
     * toolbar settings
     */
    private void setupToolbar() {
        // The menu is inflated here, but onCreateOptionsMenu adds every action item in code, and
        // setSupportActionBar is what makes it run for this toolbar.
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.main);
        setSupportActionBar(toolbar);
    }

    /**
     * URL bar setting
     */
    private void setupUrlBar() {
        final EditText urlBar = findViewById(R.id.url_bar);
        urlBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key-down loads a page; every other key and the Enter key-up
                // return false so the EditText handles them as usual.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String url;
                    try {
                        URI uri = new URI(urlBar.getText().toString());
                        if (uri.getScheme() == null) {
                            url = "http://" + urlBar.getText().toString();
                        } else {
                            url = urlBar.getText().toString();
                        }
                    } catch (URISyntaxException e) {
                        url = urlBar.getText().toString();
                    }

                    // With no current WebView, the typed URL opens in a new tab instead.
                    WebView webView = getCurrentWebView();
                    if (webView != null) {
                        clearCacheIfDisabled(webView);

                        webView.loadUrl(url);

                    } else {
                        addTab(url);
                    }

                    // The keyboard is closed after the URL is submitted so the page is not hidden
                    // behind it.
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);

                    // Returning true consumes the Enter press so it is not passed on to the
                    // EditText.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Start local HTTP server
     */
    private void startPrinterService() {
        // Local HTTP Server start (Port: 8001)
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.this);
        // Port and model are read again on every onResume, so changes made in the settings screen
        // take effect when the user returns.
        String interfaceName = preferences.getString("pref_key_port_name", getString(R.string.printer_port_default_value));
        String printerModel = preferences.getString("pref_key_printer", getString(R.string.model_type_TSP650II));

        // The application context is passed so the server is not tied to this activity instance;
        // onPause and onDestroy stop it through stopPrinterService.
        LocalHttpServerControl.startServer(getApplicationContext(), 8001, interfaceName, printerModel);
    }

    /**
     * Open setting screen
     */
    private void openSettings() {
        Intent launchIntent
                = new Intent(MainActivity.this, SettingActivity.class);
        // Marks this launch as coming from the menu; showFullScreenNotification sets the same key
        // to true on the intent that reopens this activity.
        launchIntent.putExtra("FromNotification", false);
        startActivity(launchIntent);
    }

    /**
     * Stop local HTTP server
     */
    private void stopPrinterService() {
        // Called from both onPause and onDestroy, so the server is stopped whenever the activity
        // leaves the foreground.
        LocalHttpServerControl.stopServer(getApplicationContext());
    }

    /**
     * Reset the display of the Back button and Forward button
     */
    private void updateNavigationIcons() {

        // The icons are built again from the resources on every call: a disabled item gets a
        // gray-tinted copy, an enabled one the plain icon.
        WebView webView = getCurrentWebView();
        // Before the menu exists there is nothing to update; onCreateOptionsMenu calls this method
        // again once it does.
        if (menu != null) {
            MenuItem backItem = menu.findItem(R.id.action_back);
            MenuItem forwardItem = menu.findItem(R.id.action_forward);

            Drawable backDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_back);
            Drawable forwardDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_forward);

            // For a tab with history only behind it, back is enabled with the plain icon and
            // forward is disabled and gray.
            if (webView != null) {
                if (webView.canGoBack()) {
                    backItem.setEnabled(true);
                } else {
                    backItem.setEnabled(false);

                    if (backDrawable != null) {
                        // mutate gives this drawable its own state, so the gray tint does not
                        // spread to other drawables loaded from the same resource.
                        backDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    }
                }

                if (webView.canGoForward()) {
                    forwardItem.setEnabled(true);

                } else {
                    forwardItem.setEnabled(false);

                    if (forwardDrawable != null) {
                        forwardDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    }
                }
            } else {
                backItem.setEnabled(false);
                if (backDrawable != null) {
                    backDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                }

                forwardItem.setEnabled(false);
                if (forwardDrawable != null) {
                    forwardDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                }
            }

            // The icons are set on every path, so a button that was gray becomes plain again once
            // it is enabled.
            backItem.setIcon(backDrawable);
            forwardItem.setIcon(forwardDrawable);
        }
    }

    /**
     * Display URL in URL bar
     *
     * @param url URL
     */
    private void setUrlBarText(String url) {
        // The URL bar shows the host in Unicode form where toUnicodeUrl converts it; the WebView
        // keeps loading the URL it was given.
        String urlText = toUnicodeUrl(url);
        EditText urlBar = findViewById(R.id.url_bar);
        urlBar.setText(urlText);
    }

    /**
     * add tab
     *
     * @param url URL
     */
    private void addTab(String url) {
        // New tabs are refused once four are open; the loop takes the lowest number whose tag has
        // no fragment, so after closing tag1 out of tag0..tag2 the next tab reuses tag1 but is
        // added at the end of tagList.
        if (tagList.size() < 4) {
            int tagNo = 0;
            while (true) {
                String tag = TAG_BASE_STRING + Integer.toString(tagNo);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                // Check if tag is unused
                if (fragment == null) {
                    // The tag is added before the tab-strip tab so both lists grow at the same
                    // position.
                    tagList.add(tag);

                    // Create tab
                    tabLayout.addTab();

                    // Create Bundle
                    Bundle args = new Bundle();
                    // The URL reaches the new BrowserFragment only through its arguments under
                    // bundle_key_url; addTabForMessage passes a Message under bundle_key_message
                    // instead.
                    args.putString("bundle_key_url", url);

                    // Create Fragment
                    fragment = new BrowserFragment();
                    // set Bundle
                    fragment.setArguments(args);

                    // Commit
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragmentRootContainer, fragment, tag);

                    // Hide the other fragments
                    for (String tmpTag : tagList) {
                        if (!tmpTag.equals(tag)) {
                            transaction.hide(getSupportFragmentManager().findFragmentByTag(tmpTag));
                        }
                    }

                    // The commit runs later, so the new fragment's WebView does not exist yet; the
                    // URL bar gets the preference default URL for now, and onPageStarted2 replaces
                    // it once the shown tab starts loading.
                    transaction.commit();

                    // Update URLBAR
                    setUrlBarText(getDefaultUrl());

                    break;
                }
                tagNo++;
            }

        } else {
            Toast.makeText(this, getResources().getString(R.string.cannot_add_tab),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Add the tag
     *
     * @param msg launchMessage
     * @return true, false
     */
    private boolean addTabForMessage(Message msg) {
        // Opens a tab for a window the page asked to create; it shares the four-tab limit and the
        // tag search with addTab.
        if (tagList.size() < 4) {
            int tagNo = 0;
            while (true) {
                String tag = TAG_BASE_STRING + Integer.toString(tagNo);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                // Check if tag is unused
                if (fragment == null) {
                    tagList.add(tag);

                    // Create tab
                    tabLayout.addTab();

                    // Create Bundle
                    Bundle args = new Bundle();
                    // The Message is handed to the fragment in its arguments; the new window is
                    // linked to it through this Message rather than through a URL.
                    args.putParcelable("bundle_key_message", msg);

                    // Create Fragment
                    fragment = new BrowserFragment();
                    // Set Bundle
                    fragment.setArguments(args);

                    // Commit
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragmentRootContainer, fragment, tag);

                    // executePendingTransactions runs the commit at once, so the fragment is added
                    // before true is returned to onCreateWindow2.
                    transaction.commit();
                    getSupportFragmentManager().executePendingTransactions();
                    break;
                }
                tagNo++;
            }

        } else {
            Toast.makeText(this, getResources().getString(R.string.cannot_add_tab),
                    Toast.LENGTH_SHORT).show();
            // False tells onCreateWindow2 that no window was opened.
            return false;
        }
        return true;
    }

    /**
     * Tab selection
     *
     * @param index tab index
     */
    private void selectTab(int index) {
        // Indexes outside tagList select nothing and only reset the icons and the URL bar.
        if (index < tagList.size()) {
            tabLayout.setActiveTab(index);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            int no = 0;
            // One transaction shows the chosen fragment and hides every other one, so exactly one
            // tab is visible after the commit.
            for (String tmpTag : tagList) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tmpTag);
                // Control display
                if (no == index) {
                    transaction.show(fragment);

                    // getCurrentWebView reads the tab that tabLayout reports as shown; if that
                    // fragment has no view yet, the URL bar keeps its old text.
                    if (getCurrentWebView() != null) {
                        // Set URL bar
                        setUrlBarText(getCurrentWebView().getUrl());
                        getCurrentWebView().requestFocus();
                    }
                } else {
                    transaction.hide(fragment);
                }
                no++;
            }
            transaction.commit();
            tabLayout.setActiveTab(index);
            // Back and forward are refreshed for the newly shown tab's history.
            updateNavigationIcons();

        } else {
            updateNavigationIcons();

            // Set in URL bar URL
            setUrlBarText(getString(R.string.none_tab_url));
        }
    }

    /**
     * Cache clean up
     */
    private void clearCacheIfDisabled(WebView webView) {
        SharedPreferences sharedPreferences
                = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // Caching defaults to on; when it is off, the cache, disk files included, is cleared
        // before every navigation that is started from the URL bar, the menu or a new intent.
        if (!sharedPreferences.getBoolean("pref_key_enable_cache", true)) {
            // Clear the cache if caching is turned off.
            webView.clearCache(true);
        }
    }

    /**
     * Restore the saved tabs, or open the first tab with the URL of the launch intent
     *
     * @param savedInstanceState Store of States
     */
    private void handleLaunchIntent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A recreated activity restores its saved tabs and ignores the intent; only a fresh start
        // opens a tab from the intent.
        if (savedInstanceState != null) {
            restoreTabState(savedInstanceState);
        } else {
            String url;
            // startsWith("http") already matches "https", so both web schemes load their data URI
            // as it is.
            if (intent.getScheme() != null &&
                    (intent.getScheme().startsWith("http") || intent.getScheme().startsWith("https"))) {
                // A non-null scheme means the intent has data, since the scheme is read from it.
                url = intent.getData().toString();
            } else if (intent.getScheme() != null &&
                    (intent.getScheme().equalsIgnoreCase(getString(R.string.UrlSchemeWebPRNT)) ||
                            intent.getScheme().equalsIgnoreCase(getString(R.string.UrlSchemeWebPRNTPaid)))) {
                // Parse the WebPRNT URL scheme
                Uri uri = intent.getData();
                // For the app's own URL schemes the parser extracts the page URL; an invalid one
                // falls back to the preference default URL.
                UrlSchemeParser parser = new UrlSchemeParser(uri, this);
                if (parser.isValid()) {
                    url = parser.getUrl();
                } else {
                    url = PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("pref_key_arbitrariness", getString(R.string.arbitrariness_default_value));
                }
            } else {
                url = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("pref_key_arbitrariness", getString(R.string.arbitrariness_default_value));
            }
            // A fresh start always opens exactly one tab.
            addTab(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clear ID & password entered via BASIC authentication
        final WebViewDatabase webViewDb = WebViewDatabase.getInstance(this);
        // Stored BASIC authentication names and passwords are cleared on every create, so the user
        // is asked for them again.
        webViewDb.clearHttpAuthUsernamePassword();

        // Draw the whole document, not only the visible part
        WebView.enableSlowWholeDocumentDraw();

        // The layout, which creates the WebView containers, is set only after
        // enableSlowWholeDocumentDraw, which has to run before any WebView is created.
        setContentView(R.layout.activity_main);

        // Set the option initialization value on the setting screen
        initPreferenceDefaults();

        // toolbar settings
        setupToolbar();

        // URL bar setting
        setupUrlBar();

        // tabLayout must be assigned before handleLaunchIntent, because addTab and restoreTabState
        // use it.
        tabLayout = findViewById(R.id.slidingTabs);
        tabLayout.setTabListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                // Clicks with no view are ignored; only real tab clicks switch tabs.
                if (view != null) {
                    selectTab(index);
                }
            }
        });
        handleLaunchIntent(savedInstanceState);

        // Pages can be inspected from a debugger only in a debuggable build.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // The Bluetooth permission is asked for only after the tabs and views are set up.
        checkBluetoothPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept so updateNavigationIcons can find the back and forward items later.
        this.menu = menu;

        // Add the menu items and store them in a variable
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        // The menu is built in code each time it is created, so the invalidateOptionsMenu call in
        // onResume applies UI preference changes made in settings.
        Set<String> uiPrefSet = sharedPreferences.getStringSet("pref_key_preference", new HashSet<>());
        MenuItem backItem = menu.add(0, R.id.action_back, 0, getString(R.string.back));
        MenuItem forwardItem = menu.add(0, R.id.action_forward, 0, getString(R.string.forward));
        MenuItem homeItem = menu.add(0, R.id.action_home, 0, getString(R.string.home));
        MenuItem reloadItem = menu.add(0, R.id.action_reload, 0, getString(R.string.reload));
        MenuItem tabItem = menu.add(0, R.id.action_new_tab, 0, getString(R.string.new_tab));
        MenuItem removeTabItem = menu.add(0, R.id.action_remove_tab, 0, getString(R.string.remove_tab));
        MenuItem settingItem = menu.add(0, R.id.action_settings, 0, getString(R.string.settings));

        backItem.setIcon(R.drawable.ic_action_back);
        forwardItem.setIcon(R.drawable.ic_action_forward);
        homeItem.setIcon(R.drawable.ic_menu_home);
        reloadItem.setIcon(R.drawable.ic_action_refresh);
        tabItem.setIcon(R.drawable.ic_action_new);
        removeTabItem.setIcon(R.drawable.ic_action_remove);
        settingItem.setIcon(R.drawable.ic_menu_preferences);

        // Show in the action bar if there is room
        backItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        forwardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        homeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        tabItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        removeTabItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        settingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Resource acquisition
        Drawable backDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_back);
        // Back and forward start gray; updateNavigationIcons at the end of this method sets their
        // real state.
        if (backDrawable != null) {
            backDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            // Set icon
            backItem.setIcon(backDrawable);
        }

        // Resource acquisition
        Drawable forwardDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_forward);
        if (forwardDrawable != null) {
            forwardDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            // Set icon
            forwardItem.setIcon(forwardDrawable);
        }

        // Back and forward are shown or hidden together under one preference.
        if (!uiPrefSet.contains(getString(R.string.ui_preference_back_forward))) {
            backItem.setVisible(false);
            forwardItem.setVisible(false);
        }
        if (!uiPrefSet.contains(getString(R.string.ui_preference_home))) {
            homeItem.setVisible(false);
        }
        // Without the tabs option, both the new-tab and remove-tab actions are hidden.
        if (!uiPrefSet.contains(getString(R.string.ui_preference_tabs))) {
            tabItem.setVisible(false);
            removeTabItem.setVisible(false);
        }
        EditText urlBar = findViewById(R.id.url_bar);
        if (uiPrefSet.contains(getString(R.string.ui_preference_url))) {
            urlBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the URL bar's space in the toolbar, unlike GONE.
            urlBar.setVisibility(View.INVISIBLE);
        }
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        Window window = getWindow();
        // Full screen hides the whole toolbar and the status bar; the ongoing notification from
        // checkFullScreenNotification is the way back to the settings.
        if (uiPrefSet.contains(getString(R.string.ui_preference_full_screen))) {
            toolbar.setVisibility(View.GONE);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Runs after this.menu is set, so the back and forward state matches the current tab.
        updateNavigationIcons();
        return true;
    }

    @Override
    public void onDestroy() {
        // Stop the local HTTP server
        stopPrinterService();

        setVisible(false);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView webView = getCurrentWebView();
        // Back steps through the current tab's history; with no history it only shows a toast.
        if ((webView != null) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Toast.makeText(this, getResources().getString(R.string.cannot_goback_page),
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Every key, Back included, returns false without calling super.onKeyDown.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent visible to onResume, so a FromNotification extra on it
        // opens the settings.
        setIntent(intent);

        String url;
        // Intents without a scheme, such as the notification intent that carries only the extra,
        // load nothing here.
        if (intent.getScheme() == null) {
            return;

        } else if (intent.getScheme().startsWith("http") ||
                intent.getScheme().startsWith("https")) {

            if (intent.getData() == null) {
                return;
            } else {
                url = intent.getData().toString();
            }
        } else if (intent.getScheme().equalsIgnoreCase(getString(R.string.UrlSchemeWebPRNT)) ||
                intent.getScheme().equalsIgnoreCase(getString(R.string.UrlSchemeWebPRNTPaid))) {
            // Parse the WebPRNT URL scheme
            Uri uri = intent.getData();
            UrlSchemeParser parser = new UrlSchemeParser(uri, this);
            if (parser.isValid()) {
                url = parser.getUrl();
            } else {
                // Unlike a fresh launch, an invalid app-scheme URL is ignored here rather than
                // replaced by the default URL.
                return;
            }
        } else {
            return;
        }
        handleNewIntentUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WebView webView;
        String url;
        switch (item.getItemId()) {
            // Back button
            case R.id.action_back:
                webView = getCurrentWebView();
                if (webView != null) {
                    if (webView.canGoBack()) {
                        // The cache is cleared only when a back step will really happen.
                        clearCacheIfDisabled(webView);

                        webView.goBack();
                    }
                }
                break;

            // Forward button
            case R.id.action_forward:
                webView = getCurrentWebView();
                if (webView != null) {
                    if (webView.canGoForward()) {
                        clearCacheIfDisabled(webView);

                        webView.goForward();
                    }
                }
                break;

            // Home button
            case R.id.action_home:
                webView = getCurrentWebView();
                if (webView != null) {
                    clearCacheIfDisabled(webView);

                    // Home loads the preference default URL in the current tab, or in a new tab if
                    // there is none.
                    webView.loadUrl(getDefaultUrl());
                } else {
                    addTab(getDefaultUrl());
                }
                break;

            // Reload button
            case R.id.action_reload:
                webView = getCurrentWebView();
                if (webView != null) {
                    clearCacheIfDisabled(webView);

                    webView.reload();
                }
                break;

            // Tab button
            case R.id.action_new_tab:
                SharedPreferences sharedPreferences
                        = PreferenceManager.getDefaultSharedPreferences(this);
                url = sharedPreferences.getString("pref_key_arbitrariness", getString(R.string.arbitrariness_default_value));
                // The new tab opens the preference default URL; addTab shows a toast instead once
                // four tabs are open.
                addTab(url);
                break;

            // Remove tab button
            case R.id.action_remove_tab:
                // The menu never closes the last tab; at least one tab stays open through this
                // path.
                if (2 <= tagList.size()) {
                    // The shown tab is closed, and removeTab then selects its left neighbour.
                    removeTab(tabLayout.getCurrentShowTabPosition());
                } else {
                    Toast.makeText(this, getResources().getString(R.string.cannot_remove_tab), Toast.LENGTH_SHORT).show();
                }
                break;

            // Settings button
            case R.id.action_settings:
                openSettings();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stopping the server here means it runs only while the activity is in the foreground.
        super.onPause();

        // Stop the local HTTP server
        stopPrinterService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Open the settings when launched from the notification
        Intent intent = getIntent();
        // Opens the settings whenever the current intent carries FromNotification=true, i.e. when
        // the ongoing notification was tapped.
        if (intent != null) {
            if (intent.getBooleanExtra("FromNotification", false)) {
                openSettings();
            }
        }
        // Gives instruction to recreate the menu
        invalidateOptionsMenu();

        // Start the local HTTP server
        startPrinterService();

        //tab display control
        updateTabLayoutVisibility();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tab data is written into outState before super saves the rest of the state into the
        // same bundle.
        super.onSaveInstanceState(saveTabState(outState));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Notification display processing in full screen mode
        checkFullScreenNotification();
    }

    /**
     * @param view  WebView View
     * @param title Title
     */
    @Override
    public void onReceivedTitle2(WebView view, String title) {
        // The WebView's view tag is expected to hold the same string as its fragment's tag; its
        // position in tagList is the tab to retitle.
        String tag = (String) view.getTag();
        int index = tagList.indexOf(tag);
        // Change title
        tabLayout.setTabTitle(index, title);
    }

    /**
     * @param view    WebView View
     * @param url     URL
     * @param favicon Image
     */
    @Override
    public void onPageStarted2(WebView view, String url, Bitmap favicon) {
        // Display URL in URL bar
        String tag = (String) view.getTag();
        // Only the shown tab changes the URL bar; pages loading in hidden tabs leave it alone.
        int index = tagList.indexOf(tag);
        if (tabLayout.getCurrentShowTabPosition() == index) {
            setUrlBarText(url);
        }
    }

    /**
     * @param view WebView View
     * @param url  URL
     */
    @Override
    public void onPageFinished2(WebView view, String url) {
        // Set the tab display title
        String tag = (String) view.getTag();
        int index = tagList.indexOf(tag);
        String title = view.getTitle();
        // A WebView whose tag is no longer listed updates nothing.
        if (index != -1) {
            tabLayout.setTabTitle(index, title);
            if (tabLayout.getCurrentShowTabPosition() == index) {
                // Update URL bar
                setUrlBarText(url);
                // Back and forward are refreshed after each finished page in the shown tab, since
                // its history has changed.
                updateNavigationIcons();
            }
        }
    }

    /**
     * Select the tab of the WebView that requests focus
     *
     * @param view WebView View
     */
    @Override
    public void onRequestFocus2(WebView view) {
        String tag = (String) view.getTag();
        int index = tagList.indexOf(tag);
        // A page asking for focus brings its own tab to the front.
        if (index != -1) {
            tabLayout.setActiveTab(index);
            selectTab(index);
        }
    }

    /**
     * @param view        WebView View
     * @param errorCode   Error code
     * @param description Description
     * @param failingUrl  Failing URL
     */
    @Override
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * @param view          WebView View
     * @param request       Request
     * @param errorResponse Response
     */
    @Override
    public void onReceivedHttpError2(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        // request:                         Request for resources of the report HTTP error
        // errorResponse.getEncoding():     Encoding
        // errorResponse.getMimeType():     MIME type
        // errorResponse.getReasonPhrase(): HTTP status message
        // errorResponse.getStatusCode():   HTTP status code
    }

    /**
     * @param view  WebView View
     * @param url   URL
     */
    @Override
    public boolean shouldOverrideUrlLoading2(WebView view, String url) {
        // Only http:, https: and about:blank stay in the WebView (false means it loads them); any
        // other scheme is stopped and handed to other apps.
        if (!(url.startsWith("http:")	|| url.startsWith("https:") || url.startsWith("about:blank"))) {
            view.stopLoading();

            // An empty URL is stopped but opens nothing.
            if (!"".equals(url)) {
                try {
                    // The flags let "intent:" and "android-app:" URIs be parsed into intents;
                    // other schemes become a plain view intent for that URI.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME);
                    // Adding the BROWSABLE category and clearing the component and selector means
                    // the intent can only go to activities that accept browsable links, not to a
                    // component named in the URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);

                } catch (URISyntaxException e) {
                    // A malformed URI and an app that is not installed both show the same toast.
                    Toast.makeText(this, getString(R.string.AppIsNotInstalled), Toast.LENGTH_SHORT).show();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.AppIsNotInstalled), Toast.LENGTH_SHORT).show();
                }
            }
            // True for every non-web scheme, so the WebView never tries to load them itself.
            return true;
        }
        return false;
    }

    /**
     * @param view    WebView View
     * @param handler handler
     * @param e       SSL error
     */
    @Override
    public void onReceivedSslError2(WebView view, SslErrorHandler handler, SslError e){
        // On an SSL error only the tab title changes, to the webView_ssl_error_tab_title string.
        String tag = (String) view.getTag();
        tabLayout.setTabTitle(tagList.indexOf(tag),
                getString(R.string.webView_ssl_error_tab_title));
    }

    /**
     * @param view WebView View
     */
    @Override
    public void onCloseWindow2(WebView view) {
        String tag = (String) view.getTag();
        // Remove the tab
        int index = tagList.indexOf(tag);
        // A close request from a page whose tag is not listed is ignored.
        if (index >= 0) {
            // Remove the tab
            removeTab(index);
        }
    }

    /**
     * @param view    WebView View
     * @param resultMsg Message
     */
    @Override
    public boolean onCreateWindow2(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The result is passed on as the answer to the page's new-window request; it is false when
        // four tabs are already open.
        return addTabForMessage(resultMsg);
    }

    private WebView getCurrentWebView() {
        // The shown tab position from tabLayout is the only source for the current WebView.
        return getWebViewAt(tabLayout.getCurrentShowTabPosition());
    }

    private WebView getWebViewAt(int index) {

        // Negative positions, such as when no tab is shown, give null.
        if (0 <= index) {
            String tag = tagList.get(index);
            Fragment fragment
                    = getSupportFragmentManager().findFragmentByTag(tag);
            // The fragment's view is null until the fragment has created it, so callers have to
            // handle null right after a tab is added.
            if (fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.webView1);
            }
        }
        return null;
    }

    /**
     * The same preference and default that the home and new-tab buttons use.
     */
    private String getDefaultUrl() {
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getString("pref_key_arbitrariness",
                getResources().getString(R.string.arbitrariness_default_value));
    }

    private void checkFullScreenNotification() {
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> uiPreferenceSet =
                sharedPreferences.getStringSet("pref_key_preference", new HashSet<>());
        boolean contained = uiPreferenceSet.contains(getString(R.string.ui_preference_full_screen));
        // Full screen shows the ongoing notification; leaving it cancels the notification.
        if (contained) {
            // From Android 13 on, notifications need the POST_NOTIFICATIONS runtime permission, so
            // it is checked or requested first.
            if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                // When Android 13 or later, Post notification permission request.
                requestNotificationPermission();
            } else {
                showFullScreenNotification();
            }
        } else {
            cancelNotification();
        }
    }

    /**
     * Called by permissionLauncher with the user's answer; on denial no notification is shown,
     * only a long toast.
     */
    private void onNotificationPermissionResult(Boolean isGranted) {

        // Do something if permission granted
        if (isGranted) {
            showFullScreenNotification();

        } else {
            Toast.makeText(this,
                            getString(R.string.postNotificationPermission),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * @param newIntentUrl URL
     */
    private void handleNewIntentUrl(String newIntentUrl) {
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(this);

        Set<String> uiPrefSet = sharedPreferences.getStringSet("pref_key_preference", new HashSet<>());
        // The same tab-bar rule as updateTabLayoutVisibility: a hidden tab bar means links never
        // open new tabs.
        boolean showTabBar = uiPrefSet.contains(getString(R.string.ui_preference_tabs)) &&
                !uiPrefSet.contains(getString(R.string.ui_preference_full_screen));
        // E.g. with tabs shown and two tabs open, the link opens a third tab; in full screen, or
        // with four tabs, it replaces the current tab's page, and with no loaded WebView it is
        // dropped.
        if (showTabBar && tagList.size() < 4) {
            addTab(newIntentUrl);
        } else {
            WebView webView = getCurrentWebView();
            if (webView != null) {
                clearCacheIfDisabled(webView);

                webView.loadUrl(newIntentUrl);
            }
        }
    }

    /**
     * Full screen mode display
     */
    private void showFullScreenNotification() {
        // Notification Send Intent
        Intent intent = new Intent(this, MainActivity.class);
        // onResume reads this extra from the intent that onNewIntent stores, and opens the
        // settings.
        intent.putExtra("FromNotification", true);
        // CLEAR_TOP brings back the existing MainActivity instead of stacking a new one on top of
        // other activities.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required from Android 12 on; UPDATE_CURRENT refreshes the extras of an
        // existing pending intent with request code 0.
        PendingIntent pendingIntent
                = PendingIntent.getActivity(this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder and the channel below share the channel ID "ID_SETTINGS"; setOngoing keeps
        // the notification from being swiped away while full screen is on.
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(this, "ID_SETTINGS")
                .setSmallIcon(R.drawable.ic_config) // Small icons
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon)) // Big Icons
                .setContentTitle(getResources().getString(R.string.notification_fullscreen_title)) // title
                .setContentText(getResources().getString(R.string.notification_fullscreen_text)) // content
                .setOngoing(true)
                .setWhen(0L);

        // Create Notification Channel
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service nothing is posted.
        if (manager == null) {
            return;
        }

        // Creating a channel whose ID already exists adds no second channel, so calling this on
        // every start is allowed.
        NotificationChannel oreoChannel = new NotificationChannel(
                "ID_SETTINGS",
                getResources().getString(R.string.notification_channel_settings),
                NotificationManager.IMPORTANCE_DEFAULT);
        // The notification is posted with ID 1, the ID cancelNotification removes.
        manager.createNotificationChannel(oreoChannel);

        // Add intent
        builder.setContentIntent(pendingIntent);

        // Send notifications
        manager.notify(1, builder.build());
    }

    /**
     * Cancel notification
     */
    private void cancelNotification() {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // ID 1 matches the notification posted by showFullScreenNotification.
            manager.cancel(1);
        }
    }

    /**
     * Remove the tab at the given index if it is in the valid tab range.
     *
     * @param removingIndex tab index
     */
    private void removeTab(int removingIndex) {
        int currentIndex;

        // Any index inside tagList can be removed, the last tab included; the one-tab guard is
        // only in the menu handler.
        if ((1 <= tagList.size()) && (removingIndex < tagList.size())) {
            // The fragment is looked up before tagList changes, while the index still points at
            // its tag.
            String currentTabTag = tagList.get(removingIndex);

            Fragment removingFragment
                    = getSupportFragmentManager().findFragmentByTag(currentTabTag);

            int shownIndex = tabLayout.getCurrentShowTabPosition();
            boolean isCurrentBefore;
            // Notes whether the removed tab is at or left of the shown tab, which decides how the
            // shown position moves.
            if (removingIndex <= tabLayout.getCurrentShowTabPosition()) {
                isCurrentBefore = true;
            } else {
                isCurrentBefore = false;
            }

            // The WebView is fetched before tagList.remove, because getWebViewAt finds it through
            // tagList.
            WebView webView = getWebViewAt(removingIndex);
            if (webView != null) {
                webView.stopLoading();
            }

            // Remove the tab
            tagList.remove(removingIndex);
            // Both lists drop the same position, so later tabs move one step left in each.
            tabLayout.removeTab(removingIndex);

            // Commit
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(removingFragment);
            transaction.commit();

            // Closing the shown tab selects its left neighbour: with tabs 0..3 and tab 2 shown,
            // closing 2 selects 1, and closing a shown tab 0 selects the tab that moved into 0.
            if (isCurrentBefore && removingIndex != 0) {
                currentIndex = removingIndex - 1;
            } else {
                currentIndex = removingIndex;
            }
            // Closing another tab keeps the same page shown: with tab 2 shown, closing 1 moves it
            // to 1 (2 - 1), and closing 3 leaves it at 2.
            if (removingIndex != shownIndex) {
                // Another tab was closed: the shown tab stays shown
                currentIndex = isCurrentBefore ? shownIndex - 1 : shownIndex;
            }

            // Select the neighbouring tab
            selectTab(currentIndex);

        } else {
            Toast.makeText(this, getResources().getString(R.string.cannot_remove_tab),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * These keys link saveTabState to restoreTabState; changing one means saved bundles no longer
     * restore.
     */
    private static final String KEY_SELECTEDTAB_INDEX = "SelectedTabIndex";
    private static final String KEY_TAB_COUNT = "TabCount";
    private static final String KEY_TAB_TITLES = "TabTitle";
    private static final String KEY_TAG_NAMES = "TagName";
    /**
     * Fragment tags are this prefix plus a number, e.g. "tag0".
     */
    private static final String TAG_BASE_STRING = "tag";

    /**
     * Registered as a field so the launcher exists before the activity starts, as
     * registerForActivityResult requires; results go to onNotificationPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onNotificationPermissionResult(isGranted));

    private String toUnicodeUrl(String urlStr) {
        // A null URL, e.g. from a WebView without a page, is returned as null.
        if (urlStr == null) {
            return null;
        }
        try {
            URI uri = new URI(urlStr);
            if (uri.getScheme() != null) {
                String afterScheme = uri.getSchemeSpecificPart();
                // Only a host that begins with "xn--" right after "//" is converted; IDN.toUnicode
                // is applied to everything after the two slashes, path and query included, and the
                // scheme and "://" are put back in front.
                if (afterScheme.startsWith("//xn--")) {
                    return uri.getScheme() + "://" + IDN.toUnicode(afterScheme.substring(2));
                }
            }
        } catch (URISyntaxException e) {
            // Just return the original urlStr because of damaged url format
        }
        // URLs without a scheme, without such a host, or that do not parse are shown unchanged.
        return urlStr;
    }

    private void requestNotificationPermission() {
        // With the permission already granted the notification is posted at once; otherwise the
        // system dialog is shown and onNotificationPermissionResult finishes the work.
        if (PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS)) {
            // Already given permission, show notification immediately.
            showFullScreenNotification();

        } else {
            // Request permission
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);

        }
    }
}
