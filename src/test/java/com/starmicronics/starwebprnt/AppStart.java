/*
 * Runs the app's start inside Robolectric and prints what the main screen shows, as a program
 * rather than a test; main runs the one test method through JUnitCore and exits with 0 or 1. The
 * method stores an optional port before building the activity, then launches it. It hands each
 * started service to one ServiceController and keeps idling the main looper, draining newly
 * started services, until the run's time is up.
 */
package com.starmicronics.starwebprnt;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.starmicronics.starwebprnt.common.view.SelectingTabLayout;
import com.starmicronics.starwebprntpaid.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (README): launches MainActivity from the
 * launcher intent as Android does, creates and starts the services that the activity starts
 * (Robolectric only records them), runs the main looper for the given seconds while the local
 * print server answers, prints what the main screen shows, then pauses the app.
 *
 * <p>Not a test: it runs only from its main method, with the system properties start.seconds
 * and, if given, start.port (a printer port name stored as the settings screen would).</p>
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // JUnitCore runs the class under its Robolectric runner, which gives it the Android
        // environment a plain main would lack.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String port = System.getProperty("start.port", "");
        if (!port.isEmpty()) {
            // commit writes synchronously, so the value is stored before the activity is built.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("pref_key_port_name", port).commit();
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        ServiceController<?> service = startServices(app, null);

        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        System.out.println("Toolbar items: " + toolbarItems(activity));
        System.out.println("URL bar: " + ((EditText) activity.findViewById(R.id.url_bar)).getText());
        SelectingTabLayout tabs = activity.findViewById(R.id.slidingTabs);
        // The child count of the tab strip's first child is taken as the number of tabs.
        int count = ((ViewGroup) tabs.getChildAt(0)).getChildCount();
        for (int i = 0; i < count; i++) {
            System.out.println("Tab " + (i + 1) + ": " + tabs.getTabTitle(i).trim());
        }
        System.out.println("Print server: http://127.0.0.1:8001/ (/print, /extmanager, /display)");

        // Defaults to 60 seconds; a non-numeric value makes parseLong throw and the run fail.
        long seconds = Long.parseLong(System.getProperty("start.seconds", "60"));
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock 100 ms and runs what falls due, and the sleep gives
            // other threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            service = startServices(app, service);
            Thread.sleep(100);
        }

        controller.pause().stop();
        // The service is destroyed only if one was created and a stop request was recorded.
        if (service != null && shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        System.out.println("Stopped.");
    }

    /** Does Android's part for a service that the activity started: creates and starts it. */
    private static ServiceController<?> startServices(Application app, ServiceController<?> running) {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            // All started intents share one controller: the service is created once, and every
            // intent gets a start command with start id 1.
            if (running == null) {
                running = Robolectric.buildService(
                        com.starmicronics.starwebprnt.starwebprnt.LocalHttpServerService.class, intent).create();
            }
            running.withIntent(intent).startCommand(0, 1);
        }
        return running;
    }

    private static String toolbarItems(MainActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                // Only visible items are listed, with a comma before all but the first.
                items.append(items.length() == 0 ? "" : ", ").append(item.getTitle());
            }
        }
        return items.toString();
    }
}
