package com.starmicronics.starwebprnt.starwebprnt;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.starmicronics.starwebprnt.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local print server as the app runs it: MainActivity starts it on resume with the stored
 * port name, and pages post to it on port 8001; the printer is the stand-in under stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalHttpServerServiceTest {

    /**
     * The printer process, destroyed after every test.
     */
    private Process printer;
    /**
     * The temp file the printer process fills with what it receives; the print test reads it back.
     */
    private File record;
    private ActivityController<MainActivity> activity;
    private ServiceController<LocalHttpServerService> service;

    @Before
    public void startStandInPrinter() throws IOException {
        record = File.createTempFile("printer", ".bin");
        // The arguments are "0" and the record path, and stderr is merged into stdout so its first
        // line can be read from one stream.
        printer = new ProcessBuilder("java", "stubs/printer/StandInPrinter.java", "0", record.getPath())
                .redirectErrorStream(true).start();
        // Blocks until the process prints its first line, so the port is known before any test
        // posts.
        String first = new BufferedReader(new InputStreamReader(printer.getInputStream())).readLine();
        // Keeps the last run of digits in the line: "listening on 45123" becomes "45123".
        String port = first.replaceAll(".*?(\\d+)\\D*$", "$1");
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the activity reads this port name when it resumes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_port_name", "TCP:localhost:" + port).commit();
    }

    @After
    public void stopAll() {
        // Null when a test has already destroyed the service itself.
        if (service != null) {
            service.destroy();
        }
        printer.destroy();
        record.delete();
    }

    /** Launches the app and does Android's part for the service that its resume starts. */
    private void launch() {
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        startRequestedService();
    }

    private void startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs create and then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(LocalHttpServerService.class, intent).create().startCommand(0, 1);
    }

    private static String post(String path, String body) throws IOException {
        // Port 8001 is the one MainActivity passes to the service.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8001" + path).openConnection();
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "text/xml");
        // Closing after each answer keeps a reused connection from reaching a server that has
        // since stopped.
        http.setRequestProperty("Connection", "close");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The failure message carries the code and headers. The "*" origin header is required on
        // success and error answers alike.
        assertEquals(http.getResponseCode() + " " + http.getHeaderFields(), "*", http.getHeaderField("Access-Control-Allow-Origin"));
        // From code 400 up, HttpURLConnection throws on getInputStream, so the body is read from
        // the error stream.
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return http.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Waits for the server's printer objects, built on its handler's thread. */
    private void awaitDriver() throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, and returns quietly on timeout, leaving the later
        // assertions to fail.
        for (int i = 0; i < 100 && service.get().printerDriver == null; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void printDocumentReachesThePrinterAndAnswersTheStatus() throws Exception {
        launch();
        // A document that does not parse is refused, and none of it is printed.
        assertEquals("400 Unreadable document", post("/print", "<request><root><text>Half</text><text>cut</root></request>"));
        String answer = post("/print", "<request><root><text>Hello stand-in</text><cutpaper feed=\"true\"/></root></request>");

        assertTrue(answer, answer.contains("<success>true</success><code>0</code><status>00000000</status>"));
        // Read as ISO_8859_1, so every received byte maps to one char, whatever the printer
        // commands contain.
        String printed = new String(Files.readAllBytes(record.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(printed, printed.contains("Hello stand-in") && !printed.contains("Half"));
    }

    @Test
    public void printToAPortThatCannotOpenAnswers1010() throws Exception {
        // Port 1 on localhost is set before launch, so the service gets this port name instead of
        // the printer's.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_port_name", "TCP:localhost:1").commit();
        launch();

        assertTrue(post("/print", "<request><root><text>x</text></root></request>").contains("<success>false</success><code>1010</code>"));
    }

    @Test
    public void extensionChannelClaimsReadsAndReleases() throws Exception {
        launch();
        awaitDriver();

        // The claim answer carries a numeric claimid, which the regex takes out for the read and
        // release requests.
        String claim = post("/extmanager", "<request><root><extmanager request_type=\"claim\" polling_timeout=\"10000\"/></root></request>");
        assertTrue(claim, claim.contains("<success>true</success>"));
        String claimId = claim.replaceAll(".*<claimid>(\\d+)</claimid>.*", "$1");

        String events = claim;
        // Reads up to 50 times, 100 ms apart, adding each answer to events until a status-update
        // event appears.
        for (int i = 0; i < 50 && !events.contains("<action>onStatusUpdate</action><data>00000000</data>"); i++) {
            Thread.sleep(100);
            String read = post("/extmanager", "<request><root><extmanager request_type=\"read\" claimid=\"" + claimId + "\"/></root></request>");
            assertTrue(read, read.contains("<success>true</success>"));
            events += read;
        }
        assertTrue(events, events.contains("<action>onStatusUpdate</action><data>00000000</data>"));
        String release = post("/extmanager", "<request><root><extmanager request_type=\"release\" claimid=\"" + claimId + "\"/></root></request>");
        assertTrue(release, release.contains("<success>true</success>"));
    }

    @Test
    public void serverStopsOnPauseAndAnswersAgainAfterResume() throws Exception {
        launch();
        // Pausing only records a stop request, so the test destroys the service itself to shut the
        // server down.
        activity.pause();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        service.destroy();
        service = null;
        try {
            // Once the service is destroyed nothing listens on 8001, so connecting throws
            // ConnectException.
            post("/print", "<request/>");
            fail("the server still answers after pause");
        } catch (ConnectException expected) {
            // Stopped.
        }

        // Resuming records a new start request, which startRequestedService turns into a fresh
        // service on the same port.
        activity.resume();
        shadowOf(Looper.getMainLooper()).idle();
        startRequestedService();
        assertTrue(post("/print", "<request><root><text>again</text></root></request>").contains("<success>true</success>"));
    }
}
