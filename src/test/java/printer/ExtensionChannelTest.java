/*
 * Drives extmanager requests end to end, using an in-process fake printer on a loopback socket.
 * Request strings go through ExtHandlerFactory for the Ext channel, or XmlParserFactory for
 * DisplayExt, into one PrinterDriver whose PrinterManager connects over TCP to that fake. The fake
 * records every byte it gets and answers each status request with a reply whose third byte the
 * tests change to cause printer events. Each request runs on a worker thread while the test pumps
 * the Robolectric main looper. The driver's answer for the channel is then checked for claim,
 * read, write and release results, error codes and claim expiry.
 */
package printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.printer.PrinterFactory;
import app.printer.PrinterManager;
import app.printer.xml.XmlParserFactory;
import escpos.CommandBuilder;
import extmanager.ExtHandlerFactory;
import printer.PrinterSession.Channel;
import printer.escpos.CommandEncoderFactory;

/**
 * Jobs 10 and 11: extmanager requests through the two parser factories drive a PrinterDriver
 * whose PrinterManager talks to a printer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionChannelTest {

    /**
     * Every byte the fake printer has read, across all connections. Both the serving thread and
     * printerReceived lock on it, and a test may reset it between phases.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Status byte 2 of the printer's reply: 0x20 cover open, 0x08 offline. */
    private volatile int statusByte2 = 0;
    private ServerSocket server;
    private PrinterManager manager;
    /**
     * One driver serves every request in a test, so claims and pending events carry over between
     * calls.
     */
    private PrinterDriver driver;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is then put into the manager's port name
        // in the TCP:host:port form Connection.getPort accepts.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // This thread is never joined. Closing the server in tearDown makes accept throw, and the
        // loop then sees the socket closed and ends.
        new Thread(this::servePrinter).start();
        manager = new PrinterManager(PrinterManager.PrinterType.Standard,
                "TCP:127.0.0.1:" + server.getLocalPort(), "", 3000,
                RuntimeEnvironment.getApplication());
        // The manager's callbacks are posted to the main looper through this handler, which is why
        // call keeps idling that looper.
        driver = new PrinterDriver(new Handler(Looper.getMainLooper()), manager);
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /** Answers each status request (10 04 04) with a 9-byte reply and records every byte. */
    private void servePrinter() {
        // Connections are served one at a time. After a client disconnects the loop accepts again,
        // so the manager can reconnect, for example for an unclaimed write.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                // a and b hold the two previous bytes, so the request 10 04 04 is matched even
                // across separate reads. Starting them at -1 keeps the first two bytes from
                // matching.
                int a = -1, b = -1, c;
                while ((c = in.read()) >= 0) {
                    synchronized (received) {
                        received.write(c);
                    }
                    if (a == 0x10 && b == 0x04 && c == 0x04) {
                        // The header 0x23 gives a 9-byte reply. statusByte2 is read when the
                        // request arrives, so a change by the test shows up at the next poll.
                        out.write(new byte[]{0x23, 0, (byte) statusByte2, 0, 0, 0, 0, 0, 0});
                    }
                    // Shifts the window by one byte so the last three bytes are always the ones
                    // compared.
                    a = b;
                    b = c;
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Ext requests go to ExtHandlerFactory.accept, and the answer is taken from the Ext channel.
     */
    private String ext(String request) throws InterruptedException {
        return call(() -> ExtHandlerFactory.create(driver).accept(document(request)), Channel.Ext);
    }

    /**
     * Display requests go to XmlParserFactory.parse, and the answer is taken from the DisplayExt
     * channel.
     */
    private String display(String request) throws InterruptedException {
        return call(() -> XmlParserFactory.create(driver).parse(document(request)), Channel.DisplayExt);
    }

    /** The parsers skip the document element, so root sits inside it. */
    private static String document(String request) {
        return "<envelope><root>" + request + "</root></envelope>";
    }

    /** Runs the request off the main thread, which the manager's callbacks need, then answers. */
    private String call(Runnable request, Channel channel) throws InterruptedException {
        // The loop alternates between idling the main looper, which runs posted callbacks, and a 5
        // ms join, until the request thread ends. A final idle runs anything posted at the very
        // end.
        Thread thread = new Thread(request);
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Both parsers share one driver, so the channel chooses whose answer is returned.
        return driver.getEvents(channel);
    }

    /** Reads with the claim id until the action arrives, and returns all that was read. */
    private String readUntil(String claimId, String action) throws InterruptedException {
        String all = "";
        // Reads at most 100 times with 50 ms pauses, about five seconds, stopping once the
        // collected text contains the action. Every read must still report success with the claim
        // held.
        for (int i = 0; i < 100 && !all.contains(action); i++) {
            String answer = ext("<extmanager request_type=\"read\" claimid=\"" + claimId + "\"/>");
            assertTrue(answer, answer.startsWith("<success>true</success><code>0</code><claim>true</claim>"));
            all += answer;
            Thread.sleep(50);
        }
        return all;
    }

    private static String claimId(String answer) {
        // The first run of digits inside claimid is taken; a missing claimid fails with the whole
        // answer as the message.
        Matcher matcher = Pattern.compile("<claimid>(\\d+)</claimid>").matcher(answer);
        assertTrue(answer, matcher.find());
        return matcher.group(1);
    }

    private boolean printerReceived(byte[] job) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds. It matches by substring because
        // status requests are interleaved with the job's bytes. Both sides decode with the
        // platform charset, as toString and new String do.
        for (int i = 0; i < 100; i++) {
            synchronized (received) {
                if (received.toString().contains(new String(job))) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void extClaimAndReadReportThePrinterState() throws InterruptedException {
        String claim = ext("<extmanager request_type=\"claim\"/>");
        assertTrue(claim, claim.startsWith("<success>true</success><code>0</code><claim>true</claim><claimid>"));
        String id = claimId(claim);

        // The claim's own answer is joined with the reads, so onPrinterOnline and
        // onPrinterCoverClose may come from either. Reading stops at the first onStatusUpdate.
        String events = claim + readUntil(id, "onStatusUpdate");
        assertTrue(events, events.contains("<action>onPrinterOnline</action>"));
        assertTrue(events, events.contains("<action>onPrinterCoverClose</action>"));

        // The next status reply carries the cover-open bit, and the read loop waits until the
        // driver reports onPrinterCoverOpen.
        statusByte2 = 0x20;
        assertTrue(readUntil(id, "onPrinterCoverOpen").contains("<action>onPrinterCoverOpen</action>"));

        // A release answers with the claim dropped and no pending events.
        assertEquals("<success>true</success><code>0</code><claim>false</claim><eventcount>0</eventcount>",
                ext("<extmanager request_type=\"release\" claimid=\"" + id + "\"/>"));
    }

    @Test
    public void displayWriteSendsTheEncodedCommandsThroughThePrinter() throws InterruptedException {
        // A display claim reports onDisplayConnect in its first answer.
        String claim = display("<extmanager request_type=\"claim\"/>");
        assertTrue(claim, claim.startsWith("<success>true</success><code>0</code><claim>true</claim>"));
        assertTrue(claim, claim.contains("<action>onDisplayConnect</action>"));
        String id = claimId(claim);

        // With the display holding the printer, an Ext claim answers the state at once.
        for (int i = 0; i < 250 && manager.getPrinterStatus() != PrinterManager.PrinterStatus.Online; i++) {
            Thread.sleep(20);
        }
        // Waits first, up to about five seconds (250 × 20 ms), for the manager to be Online, so
        // the Ext claim has a state to report at once.
        String extClaim = ext("<extmanager request_type=\"claim\"/>");
        assertTrue(extClaim, extClaim.contains("<action>onPrinterOnline</action>"));
        assertTrue(extClaim, extClaim.contains("<action>onStatusUpdate</action><data>"));
        // The Ext claim is released right away, so the display's claim is the only one left for
        // the write.
        ext("<extmanager request_type=\"release\" claimid=\"" + claimId(extClaim) + "\"/>");

        String commands = "<clear/><text codepage=\"cp1252\">Hi</text><horizontal_tab/>";
        // Expected bytes come from the SCD222 encoder given the same four steps as the markup.
        // This ties the display markup to that model's encoding without writing the bytes into the
        // test.
        CommandBuilder expected = CommandEncoderFactory.create(PrinterFactory.Model.SCD222);
        expected.clear(CommandBuilder.ClearMode.ALL);
        expected.codepage(CommandBuilder.Codepage.CP1252);
        expected.text("Hi");
        expected.horizontalTab();

        // A claimed write keeps the claim and answers with a single onWrite event numbered 0.
        String write = display("<extmanager request_type=\"write\" claimid=\"" + id + "\">" + commands + "</extmanager>");
        assertEquals("<success>true</success><code>0</code><claim>true</claim><claimid>" + id
                + "</claimid><eventcount>1</eventcount><event><action>onWrite</action><number>0</number></event>", write);
        assertTrue(printerReceived(expected.toByteArray()));

        assertTrue(display("<extmanager request_type=\"release\" claimid=\"" + id + "\"/>")
                .startsWith("<success>true</success><code>0</code><claim>false</claim>"));

        // Unclaimed, a write opens the printer for itself and closes it again.
        received.reset();
        write = display("<extmanager request_type=\"write\">" + commands + "</extmanager>");
        assertTrue(write, write.startsWith("<success>true</success><code>0</code><claim>false</claim>"));
        assertTrue(printerReceived(expected.toByteArray()));
        // A null connection shows the manager closed the connection it opened for that write.
        assertEquals(null, manager.getConnection());
    }

    @Test
    public void requestsWithoutTheClaimGetTheDriversCodes() throws InterruptedException {
        // The codes these assertions show: 3000 when the asking channel holds no claim, and 2001
        // when another claim holds the driver.
        assertTrue(ext("<extmanager request_type=\"release\" claimid=\"1\"/>")
                .startsWith("<success>false</success><code>3000</code><claim>false</claim>"));
        // This id stays held by the Ext channel until the release near the end.
        String id = claimId(ext("<extmanager request_type=\"claim\"/>"));

        assertTrue(ext("<extmanager request_type=\"claim\"/>")
                .startsWith("<success>false</success><code>2001</code><claim>false</claim>"));
        assertTrue(ext("<extmanager request_type=\"read\" claimid=\"7\"/>")
                .startsWith("<success>false</success><code>2001</code><claim>true</claim>"));
        // Another id's release and the holder's write leave the holder's claim as it is.
        assertTrue(ext("<extmanager request_type=\"release\" claimid=\"7\"/>")
                .startsWith("<success>false</success><code>2001</code><claim>false</claim>"));
        assertTrue(ext("<extmanager request_type=\"write\" claimid=\"" + id + "\"/>")
                .startsWith("<success>true</success><code>0</code>"));
        assertTrue(ext("<extmanager request_type=\"read\" claimid=\"" + id + "\"/>")
                .startsWith("<success>true</success><code>0</code><claim>true</claim>"));
        // The id belongs to the Ext channel, so the DisplayExt channel answers 3000 as though
        // nothing were claimed.
        assertTrue(display("<extmanager request_type=\"read\" claimid=\"" + id + "\"/>")
                .startsWith("<success>false</success><code>3000</code>"));

        ext("<extmanager request_type=\"release\" claimid=\"" + id + "\"/>");
        // Once released, even the former holder's id gets 3000.
        assertTrue(ext("<extmanager request_type=\"read\" claimid=\"" + id + "\"/>")
                .startsWith("<success>false</success><code>3000</code>"));
    }

    @Test
    public void claimExpiresAfterAnExpiryThatFoundTheDriverBusy() throws Exception {
        // The test pairs polling_timeout 10000 with the 10-second looper advances below.
        claimId(ext("<extmanager request_type=\"claim\" polling_timeout=\"10000\"/>"));

        // Another request holds the driver while the claim's timeout passes.
        Field field = PrinterDriver.class.getDeclaredField("lock");
        field.setAccessible(true);
        Lock lock = (Lock) field.get(driver);
        // held makes sure the lock is taken before the clock moves. done keeps it held until the
        // first expiry has run.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread request = new Thread(() -> {
            lock.lock();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException ignored) {
            }
            lock.unlock();
        });
        request.start();
        held.await();
        // Advances the main looper's clock ten seconds, so the expiry runs while the lock is held
        // and finds the driver busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        done.countDown();
        request.join();

        // The next expiry drops the claim and disconnects the printer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The disconnect may finish after idleFor returns, so the test polls for up to about five
        // seconds before asserting.
        for (int i = 0; i < 250 && manager.getConnection() != null; i++) {
            Thread.sleep(20);
        }
        assertEquals(null, manager.getConnection());
    }
}
