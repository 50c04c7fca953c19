/*
 * Robolectric tests that drive MainActivity through launch, URL-bar and toolbar navigation, tab
 * handling, incoming VIEW intents, in-page links, SSL errors and full-screen mode. The static
 * helpers launch an activity and then drain the main looper. They find each tab's WebView through
 * its fragment tag ("tag0", "tag1", …) and read back what Robolectric's WebView shadow recorded.
 * SettingsScreensTest imports idle() from here, so that helper is shared. Tests that change
 * default shared preferences write them with commit() before the step that reads them.
 */
package com.starmicronics.starwebprnt;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.starmicronics.starwebprnt.common.view.SelectingTabLayout;
import com.starmicronics.starwebprnt.starwebprnt.LocalHttpServerService;
import com.starmicronics.starwebprntpaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 4 and 6: start, browse, tabs, links from other apps and full-screen mode.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set afresh in setUp before every test, so no test reuses another test's Application handle.
     */
    private Application app;
    private String home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh launch is expected to load this resource URL into tag0 and show the same text in
        // the URL bar.
        home = app.getString(R.string.arbitrariness_default_value);
    }

    /**
     * Runs every task queued on the main looper. Posted fragment transactions, toasts and handler
     * messages therefore take effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() drives the activity through create, start and resume. The idle that follows lets
     * work posted from those callbacks finish.
     */
    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Fails with a NullPointerException if no fragment has the tag, so callers pass only tags they
     * expect to exist.
     */
    static WebView webView(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getView().findViewById(R.id.webView1);
    }

    /**
     * Returns the URL last passed to loadUrl on that tab's WebView, as Robolectric's shadow
     * recorded it.
     */
    static String lastUrl(MainActivity activity, String tag) {
        return shadowOf(webView(activity, tag)).getLastLoadedUrl();
    }

    static SelectingTabLayout tabs(MainActivity activity) {
        return activity.findViewById(R.id.slidingTabs);
    }

    static int tabCount(MainActivity activity) {
        // The first child of the tab layout is the strip that holds one view per tab, so its child
        // count is the number of tabs.
        return ((android.view.ViewGroup) tabs(activity).getChildAt(0)).getChildCount();
    }

    static String urlBar(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.url_bar)).getText().toString();
    }

    static void click(MainActivity activity, int id) {
        // Calls onOptionsItemSelected directly with the toolbar's menu item instead of tapping a
        // view, then idles so the item's effects have run.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** Keeps what the app last said about inspecting its pages from a debugger. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Stays null until the app calls setWebContentsDebuggingEnabled. Being static, it keeps
         * its value across tests in the same JVM.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void startOpensHomePageInOneTabWithToolbarAndServer() {
        // Built through a controller rather than launch() so that the test can pause the same
        // activity at the end.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        MainActivity activity = controller.get();

        assertEquals(home, lastUrl(activity, "tag0"));
        assertEquals(home, urlBar(activity));
        assertEquals(1, tabCount(activity));
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        for (int id : new int[] {R.id.action_back, R.id.action_forward, R.id.action_home,
                R.id.action_new_tab, R.id.action_remove_tab, R.id.action_settings}) {
            assertTrue(toolbar.getMenu().findItem(id).isVisible());
        }
        // The first page has no history, so Back is visible but disabled.
        assertFalse(toolbar.getMenu().findItem(R.id.action_back).isEnabled());
        // The app is not built debuggable, so its pages stay closed to a debugger.
        assertEquals(Boolean.FALSE, DebuggingWebView.debugging);
        // The start request is recorded but not run. The bundle under "intent_key_bundle" carries
        // the server port, 8001.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocalHttpServerService.class.getName(), started.getComponent().getClassName());
        assertEquals(8001, started.getBundleExtra("intent_key_bundle").getInt("bundle_key_portNumber"));

        // Pausing records a stop request for the same service, so the server runs only while the
        // activity is resumed.
        controller.pause();
        assertEquals(LocalHttpServerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bluetoothPortAsksPermissionAndGrantGivesNoWarning() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The activity asks for permissions at start, BLUETOOTH_CONNECT among them.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[n] is all zeros, and zero is PERMISSION_GRANTED, so every requested permission
        // reads as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        idle();
        // With every permission granted, no toast at all is shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlBarAndToolbarItemsNavigate() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        EditText urlBar = activity.findViewById(R.id.url_bar);

        urlBar.setText("example.org/page");
        urlBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://example.org/page", lastUrl(activity, "tag0"));

        // A URL that already has a scheme loads unchanged.
        urlBar.setText("https://example.org/secure");
        urlBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://example.org/secure", lastUrl(activity, "tag0"));

        assertFalse(shadowOf(webView(activity, "tag0")).wasClearCacheCalled());
        // Turning off the cache preference makes the next Home clear the WebView's cache. commit()
        // writes synchronously, so the activity sees the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_enable_cache", false).commit();
        click(activity, R.id.action_home);
        assertEquals(home, lastUrl(activity, "tag0"));
        assertTrue(shadowOf(webView(activity, "tag0")).wasClearCacheCalled());
        click(activity, R.id.action_reload);
        assertEquals(1, shadowOf(webView(activity, "tag0")).getReloadInvocations());

        // With no history, the Back key shows the cannot_goback_page toast instead of calling
        // goBack.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.cannot_goback_page), ShadowToast.getTextOfLatestToast());
        // Once history exists, both the toolbar's Back item and the Back key call goBack, which
        // gives the count of 2.
        shadowOf(webView(activity, "tag0")).setCanGoBack(true);
        click(activity, R.id.action_back);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(webView(activity, "tag0")).getGoBackInvocations());
    }

    @Test
    public void tabsOpenSelectTitleCloseAndRestore() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        MainActivity activity = controller.get();

        // The new tab is added at position 1 and selected, and tag0's fragment is hidden rather
        // than removed.
        click(activity, R.id.action_new_tab);
        assertEquals(2, tabCount(activity));
        assertEquals(1, tabs(activity).getCurrentShowTabPosition());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tag0").isHidden());

        WebView first = webView(activity, "tag0");
        // A title from a hidden tab's page still updates that tab's label.
        shadowOf(first).getWebChromeClient().onReceivedTitle(first, "First page");
        assertEquals("First page", tabs(activity).getTabTitle(0));

        // A page opening a window gets a new tab holding the new WebView.
        WebView.WebViewTransport transport = first.new WebViewTransport();
        // The message's obj is the transport. The app puts the new window's WebView into it and
        // sends the message.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Returning true accepts the window. After idle a third tab exists under "tag2", holding
        // the very WebView handed back through the transport.
        assertTrue(shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, message));
        idle();
        assertEquals(3, tabCount(activity));
        assertSame(webView(activity, "tag2"), transport.getWebView());

        // The window closing itself removes its tab.
        shadowOf(transport.getWebView()).getWebChromeClient().onCloseWindow(transport.getWebView());
        idle();
        assertEquals(2, tabCount(activity));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tag2"));

        // Selecting a tab by touch shows its fragment.
        ((android.view.ViewGroup) tabs(activity).getChildAt(0)).getChildAt(0).performClick();
        idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("tag0").isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tag1").isHidden());

        // recreate() destroys and rebuilds the activity. The tab count, titles and selected
        // position come back from the saved state.
        controller.recreate();
        idle();
        activity = controller.get();
        assertEquals(2, tabCount(activity));
        assertEquals("First page", tabs(activity).getTabTitle(0));
        assertEquals(0, tabs(activity).getCurrentShowTabPosition());

        // The shown first tab's page opens a third tab, then closes the middle and the last one.
        first = webView(activity, "tag0");
        transport = first.new WebViewTransport();
        shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        idle();
        ((android.view.ViewGroup) tabs(activity).getChildAt(0)).getChildAt(0).performClick();
        // Gives the shown tab a known URL so the URL-bar check below has a value to match.
        first.loadUrl("http://example.org/first");
        // "tag2" is still found after "tag1" closes, so the remaining tags keep their names and
        // are not renumbered.
        for (String tag : new String[] {"tag1", "tag2"}) {
            WebView closing = webView(activity, tag);
            closing.loadUrl("http://example.org/" + tag);
            shadowOf(closing).getWebChromeClient().onCloseWindow(closing);
            // A title that the engine sends late for the closed tab changes no tab.
            shadowOf(closing).getWebChromeClient().onReceivedTitle(closing, "Late title");
            idle();
            // Closing a hidden tab leaves the shown tab, the URL bar and tab 0's title untouched,
            // even when a late title arrives for the closed tab.
            assertEquals(0, tabs(activity).getCurrentShowTabPosition());
            assertFalse(activity.getSupportFragmentManager().findFragmentByTag("tag0").isHidden());
            assertEquals("http://example.org/first", urlBar(activity));
            assertEquals("First page", tabs(activity).getTabTitle(0));
        }
        // Both opened tabs are gone, leaving only tag0.
        assertEquals(1, tabCount(activity));
    }

    @Test
    public void tabLimitIsFourAndLastTabStays() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Removing the only tab is refused with a toast, and the count stays 1.
        click(activity, R.id.action_remove_tab);
        assertEquals(app.getString(R.string.cannot_remove_tab), ShadowToast.getTextOfLatestToast());
        assertEquals(1, tabCount(activity));

        // Three new tabs bring the count to 4. The fifth request is refused with the
        // cannot_add_tab toast.
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.action_new_tab);
        }
        assertEquals(4, tabCount(activity));
        click(activity, R.id.action_new_tab);
        assertEquals(4, tabCount(activity));
        assertEquals(app.getString(R.string.cannot_add_tab), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingCurrentTabShowsNeighboursUrl() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        click(activity, R.id.action_new_tab);
        click(activity, R.id.action_new_tab);
        // Each tab gets its own URL, and onPageFinished lets the activity record that URL for the
        // URL bar.
        for (int i = 0; i < 3; i++) {
            WebView view = webView(activity, "tag" + i);
            view.loadUrl("http://example.org/" + i);
            shadowOf(view).getWebViewClient().onPageFinished(view, "http://example.org/" + i);
        }
        ((android.view.ViewGroup) tabs(activity).getChildAt(0)).getChildAt(1).performClick();
        idle();
        assertEquals("http://example.org/1", urlBar(activity));

        click(activity, R.id.action_remove_tab);
        assertEquals(2, tabCount(activity));
        assertEquals(0, tabs(activity).getCurrentShowTabPosition());
        assertEquals("http://example.org/0", urlBar(activity));
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("tag0").isHidden());
    }

    @Test
    public void intentUrlsOpenAtLaunchAndLater() {
        // A plain https VIEW intent at launch loads straight into tag0.
        MainActivity viewed = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        assertEquals("https://example.org/a", lastUrl(viewed, "tag0"));

        String own = app.getString(R.string.UrlSchemeWebPRNT) + "://x"
                + app.getString(R.string.UrlSchemePath) + "?url=" + Uri.encode("http://example.org/b");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(
                MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(own))).setup();
        idle();
        assertEquals("http://example.org/b", lastUrl(controller.get(), "tag0"));

        String paid = app.getString(R.string.UrlSchemeWebPRNTPaid) + "://x"
                + app.getString(R.string.UrlSchemePath) + "?url=" + Uri.encode("http://example.org/c");
        // A link delivered to a running activity opens in a new tab, tag1, while tabs are shown.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(paid)));
        idle();
        assertEquals(2, tabCount(controller.get()));
        assertEquals("http://example.org/c", lastUrl(controller.get(), "tag1"));

        // Without the tab bar the current tab loads the link instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("pref_key_preference",
                new HashSet<>(Arrays.asList(app.getString(R.string.ui_preference_url)))).commit();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/d")));
        idle();
        assertEquals(2, tabCount(controller.get()));
        assertEquals("http://example.org/d", lastUrl(controller.get(), "tag1"));
    }

    @Test
    public void urlSchemeParserAcceptsOnlyItsPathWithUrl() {
        String path = app.getString(R.string.UrlSchemePath);
        UrlSchemeParser ok = new UrlSchemeParser(Uri.parse("printbrowser://h" + path.toUpperCase()
                + "?url=http%3A%2F%2Fexample.org%2F%3Fq%3D1"), app);
        assertTrue(ok.isValid());
        assertEquals("http://example.org/?q=1", ok.getUrl());
        // Each of these is rejected: a different path, the right path without a url parameter, no
        // path, and a null Uri.
        assertFalse(new UrlSchemeParser(Uri.parse("printbrowser://h/other?url=http://a"), app).isValid());
        assertFalse(new UrlSchemeParser(Uri.parse("printbrowser://h" + path), app).isValid());
        assertFalse(new UrlSchemeParser(Uri.parse("printbrowser://h?url=http://a"), app).isValid());
        assertFalse(new UrlSchemeParser(null, app).isValid());
    }

    @Test
    public void pageLinksFilesAndSslErrors() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        WebView view = webView(activity, "tag0");

        // A mailto link is taken away from the WebView and sent to an activity with that data URI.
        // An https link returns false, so the WebView loads it itself.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:a@example.org"));
        assertEquals(Uri.parse("mailto:a@example.org"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/"));

        // file: URLs are answered by the client as text/html with a data stream. An https URL
        // returns null, so the WebView fetches it.
        WebResourceResponse page = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "file:///sdcard/x.html");
        assertEquals("text/html", page.getMimeType());
        assertNotNull(page.getData());
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "https://example.org/"));

        // An SSL error in the hidden tab titles that tab and shows its error text once the page finishes.
        click(activity, R.id.action_new_tab);
        shadowOf(webView(activity, "tag1")).getWebChromeClient().onReceivedTitle(webView(activity, "tag1"), "News");
        // An empty anonymous handler; the test only checks the tab title and error text that
        // follow.
        SslErrorHandler handler = new SslErrorHandler() { };
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler,
                new SslError(SslError.SSL_UNTRUSTED, new android.net.http.SslCertificate("a", "b", "c", "d"), "https://example.org/"));
        // The error retitles only its own tab, tag0, even though tag0 is hidden; tab 1 keeps
        // "News".
        assertEquals(app.getString(R.string.webView_ssl_error_tab_title), tabs(activity).getTabTitle(0));
        assertEquals("News", tabs(activity).getTabTitle(1));
        // The error text in tag0's fragment becomes visible only once the page finishes.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://example.org/");
        android.widget.TextView errorText = activity.getSupportFragmentManager().findFragmentByTag("tag0")
                .getView().findViewById(R.id.errorText);
        assertEquals(android.view.View.VISIBLE, errorText.getVisibility());
        assertEquals(app.getString(R.string.webView_ssl_error_page), errorText.getText().toString());
    }

    @Test
    public void fullScreenHidesToolbarAndNotificationOpensSettings() {
        // The UI set holds only the full-screen option.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("pref_key_preference",
                new HashSet<>(Arrays.asList(app.getString(R.string.ui_preference_full_screen)))).commit();
        // Granting POST_NOTIFICATIONS before launch lets the app post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        // In full-screen mode the toolbar is GONE.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.main_toolbar).getVisibility());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts its notification under id 1, and its tap intent carries
        // FromNotification=true.
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("FromNotification", false));

        // Launching with the tap intent makes the activity start SettingActivity.
        MainActivity fromNotification = launch(tap);
        Intent next = shadowOf(fromNotification).getNextStartedActivity();
        // Started intents without a component are skipped until the explicit one appears.
        while (next.getComponent() == null) {
            next = shadowOf(fromNotification).getNextStartedActivity();
        }
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
    }
}
