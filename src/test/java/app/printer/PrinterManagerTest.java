/*
 * Runs a PrinterManager against a fake printer on a loopback TCP socket, through a PrinterDriver
 * that posts its work to the Robolectric main looper. The fake answers each status request with a
 * reply whose byte 2 is the state field, so a test changes what the printer reports by assigning
 * state. Nothing posted runs until a test idles the main looper, so awaitEvents and the connect
 * loop idle it while they poll.
 */
package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printer.PrinterDriver;
import printer.PrinterSession.Channel;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

    /** Byte 2 of the printer's status reply: 0x20 cover open, 0x08 offline, 0x04 drawer open. */
    private volatile int state = 0;
    private ServerSocket server;
    /**
     * Keeps every accepted socket so that a test can drop them all and teardown can close them; it
     * is copy-on-write because the accept thread adds while the test thread iterates.
     */
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private PrinterManager manager;

    /** A printer on loopback that answers each status request (10 04 04) with a 9-byte reply. */
    @Before
    public void startPrinter() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    new Thread(() -> {
                        try (InputStream in = client.getInputStream()) {
                            int matched = 0;
                            for (int b; (b = in.read()) >= 0; ) {
                                // Counts how much of 10 04 04 has been seen. On a mismatch, a 0x10
                                // restarts the count at 1 and anything else at 0, so 10 10 04 04
                                // still matches.
                                matched = b == (matched == 0 ? 0x10 : 0x04) ? matched + 1 : (b == 0x10 ? 1 : 0);
                                if (matched == 3) {
                                    // state is read at reply time, so a change shows in the next
                                    // reply.
                                    client.getOutputStream().write(new byte[]{0x23, 0, (byte) state, 0, 0, 0, 0, 0, 0});
                                    matched = 0;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
        manager = new PrinterManager(PrinterManager.PrinterType.Standard, "TCP:127.0.0.1:" + server.getLocalPort(), "", 1000, RuntimeEnvironment.getApplication());
    }

    @After
    public void stopPrinter() throws Exception {
        manager.disconnect(() -> { });
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /** Idles the main looper until the events taken from the driver hold every text, in order. */
    private String awaitEvents(PrinterDriver driver, String... texts) throws InterruptedException {
        StringBuilder events = new StringBuilder();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Batches are accumulated, so texts spread over several batches still match.
            events.append(driver.getEvents(Channel.Ext));
            int at = 0;
            for (String text : texts) {
                // Each text is searched from where the previous one was found, and a -1 sticks, so
                // the texts must appear in the given order.
                at = at < 0 ? at : events.indexOf(text, at);
            }
            if (at >= 0) {
                return events.toString();
            }
        }
        throw new AssertionError("no " + String.join(", ", texts) + " in " + events);
    }

    @Test
    public void reportsStateChangesAndReconnectsAfterALoss() throws Exception {
        final PrinterDriver driver = new PrinterDriver(new Handler(Looper.getMainLooper()), manager);
        // claim blocks, so it runs on its own thread while this one idles the main looper for
        // whatever it posts there.
        Thread claim = new Thread(() -> driver.claim(Channel.Ext, 10000));
        claim.start();
        while (claim.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            claim.join(10);
        }

        String events = awaitEvents(driver, "<success>true</success>", "onPrinterOnline", "onPrinterPaperReady",
                "onPrinterCoverClose", "onCashDrawerClose", "<data>00000000</data>");
        assertTrue(events, events.contains("<claimid>"));

        // Cover open and drawer open together, 0x20 | 0x04 = 0x24, which the next reply's data
        // shows as 24.
        state = 0x20 | 0x04;
        awaitEvents(driver, "onPrinterCoverOpen", "onCashDrawerOpen", "<data>24000000</data>");

        // Closing the server side of every connection simulates a lost printer; the accept loop
        // keeps running, so the manager can reconnect.
        for (Socket client : clients) {
            client.close();
        }
        // After the loss come an impossible state with offline data 08, then, on reconnecting, the
        // cover still open from state.
        awaitEvents(driver, "onPrinterImpossible", "<data>08000000</data>", "onPrinterOnline", "onPrinterCoverOpen");
        assertEquals(PrinterManager.CoverState.Open, manager.getCoverState());
    }

    @Test
    public void connectReportsFailureAndAlreadyConnected() throws Exception {
        final List<ConnectCallback.ConnectStatus> results = new ArrayList<>();
        ConnectCallback callback = new ConnectCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(ConnectStatus status) {
                results.add(status);
            }
        };
        int closedPort;
        // A socket bound and closed at once leaves a port with no listener, so connecting to it
        // fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        new PrinterManager(PrinterManager.PrinterType.Standard, "TCP:127.0.0.1:" + closedPort, "", 1000, RuntimeEnvironment.getApplication()).connect(callback);
        manager.connect(callback);
        for (long end = System.currentTimeMillis() + 5000; results.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(results.toString(), results.contains(ConnectCallback.ConnectStatus.Failure));
        assertTrue(results.toString(), results.contains(ConnectCallback.ConnectStatus.Success));

        manager.connect(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectCallback.ConnectStatus.AlreadyConnected, results.get(2));
    }
}
