/*
 * Android service that runs a loopback HTTP server for printing and for driving a printer session.
 * onCreate starts a handler thread for printer callbacks. onStartCommand reads the settings, hands
 * printer setup to a single-thread executor and starts the server, which serves each POST on its
 * own threads. /extmanager and /display answer 503 while printerDriver is null, and /print opens
 * its own port while printerManager has no connection. onDestroy stops the server, posts a
 * disconnect to the handler and then quits the thread.
 */
package com.starmicronics.starwebprnt.starwebprnt;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.printer.PrinterManager;
import escpos.PrinterCommandBuilder;
import escpos.PrinterProfile;
import extmanager.ExtHandlerFactory;
import fi.iki.elonen.NanoHTTPD;
import printcommands.HandlerFactory;
import printer.PrinterDriver;
import printer.PrinterSession;
import printer.StatusFlags;
import printer.model.PrinterModel;
import printer.status.Connection;
import printer.status.ConnectionException;
import printer.status.PrinterStatus;

/**
 * The local print server. MainActivity starts it through {@link app.server.LocalHttpServerControl}
 * with the listen port, the printer port name and the printer model name in the nested bundle
 * {@code intent_key_bundle}, and stops it when it leaves the front.
 *
 * <p>Each request is a POST whose body is one XML document, served on the server's own threads:
 * {@code /print} (a print document), {@code /extmanager} (the extension channel) and
 * {@code /display} (the customer display). The answer is text/xml, one root element.</p>
 */
public class LocalHttpServerService extends Service {

    /** Port settings handed to {@link Connection#getPort}. */
    static final String PORT_SETTINGS = "";

    /** Port timeout in ms handed to {@link Connection#getPort}. */
    static final int PORT_TIMEOUT = 10000;

    /** Runs the printer's callbacks; the PrinterManager and PrinterDriver are built on its looper. */
    static Handler handler;

    /**
     * Volatile so that a value set on one thread is seen by the request threads and onDestroy,
     * which read it without locks; null means not ready.
     */
    volatile PrinterManager printerManager;
    volatile PrinterDriver printerDriver;

    private HandlerThread handlerThread;
    /**
     * One thread, so start tasks run one at a time and in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Server server;
    private String portName;
    private PrinterModel model;

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("printer");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent == null ? null : intent.getBundleExtra("intent_key_bundle");
        // A second start command while a server exists is ignored, as is an intent without the
        // bundle.
        if (bundle == null || server != null) {
            return START_NOT_STICKY;
        }
        // getInt gives 0 when the key is absent, and port 0 lets the system pick a free port.
        int listenPort = bundle.getInt("bundle_key_portNumber");
        portName = bundle.getString("bundle_key_portName");
        model = PrinterModel.fromDisplayName(bundle.getString("bundle_key_portType"), this);
        // An unknown or missing model name yields null here and falls back to the Standard type.
        PrinterManager.PrinterType type = model == null
                ? PrinterManager.PrinterType.Standard
                : PrinterProfile.forModel(model).getFeatureSet();

        // Printer setup runs on the executor alongside the server start below, so early requests
        // can find the driver still null.
        executor.execute(new ServerStartTask(this, portName, type, PORT_SETTINGS, PORT_TIMEOUT));

        server = new Server(listenPort);
        try {
            // The second argument makes the server's threads daemons. A bind failure leaves server
            // null, so a later start command can try again.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            server = null;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
        }
        // Copied to a local so that the posted lambda uses the manager as it is now.
        final PrinterManager manager = printerManager;
        if (manager != null) {
            // The empty callback ignores completion. The disconnect runs on the printer thread
            // before quitSafely stops it, because quitSafely still runs messages that are already
            // due.
            handler.post(() -> manager.disconnect(() -> { }));
        }
        executor.shutdown();
        handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resolves the host name of a "TCP:" port name to its address, which needs the network and so
     * runs off the main thread. Other port names, and names that do not resolve, stay as given.
     */
    String resolveAddress(String address) {
        // The prefix test ignores case and uses the ROOT locale, so it does not depend on the
        // device language.
        if (address == null || !address.toUpperCase(Locale.ROOT).startsWith("TCP:")) {
            return address;
        }
        String hostAndPort = address.substring(4);
        // lastIndexOf takes the last colon as the port separator. For example, TCP:host:9100
        // resolves host and keeps :9100, while TCP:host resolves the whole rest.
        int colon = hostAndPort.lastIndexOf(':');
        String host = colon < 0 ? hostAndPort : hostAndPort.substring(0, colon);
        try {
            String resolved = InetAddress.getByName(host).getHostAddress();
            return address.substring(0, 4) + resolved + (colon < 0 ? "" : hostAndPort.substring(colon));
        } catch (IOException e) {
            return address;
        }
    }

    /**
     * Prints one document: the bytes go through the PrinterManager's open connection when it has
     * one, else through a port opened for the job. The answer tells success, the code (0, or 1010
     * where the port cannot be opened) and the eight-digit status word.
     */
    String print(String xml) {
        PrinterCommandBuilder builder = new PrinterCommandBuilder(model);
        HandlerFactory.create(builder).parse(xml);
        byte[] data = toArray(builder.getBuffer());

        PrinterManager manager = printerManager;
        if (manager != null) {
            // Writing under the manager's monitor keeps the write and the status reads in series
            // with other code that locks the same object.
            synchronized (manager) {
                Connection connection = manager.getConnection();
                if (connection != null) {
                    try {
                        connection.writePort(data, 0, data.length);
                        // The status comes from the manager's last known states, not from a fresh
                        // read of the printer.
                        return printResponse(true, 0, new StatusFlags(manager.getPrinterStatus(),
                                manager.getPaperState(), manager.getCoverState(), manager.getDrawerState()).toString());
                    } catch (ConnectionException e) {
                        // A failed write on the open connection answers 1010 at once, without
                        // trying a port of its own.
                        return printResponse(false, 1010, null);
                    }
                }
            }
        }

        Connection connection = null;
        try {
            // Reached when there is no manager or it has no connection; a port is opened for this
            // job at the resolved address.
            connection = Connection.getPort(resolveAddress(portName), PORT_SETTINGS, PORT_TIMEOUT, this);
            connection.writePort(data, 0, data.length);
            return printResponse(true, 0, statusWord(connection.retrieveStatus()));
        } catch (ConnectionException e) {
            return printResponse(false, 1010, null);
        } finally {
            try {
                // Release runs whether the write succeeded or failed.
                Connection.releasePort(connection);
            } catch (ConnectionException ignored) {
                // The job's answer is already decided.
            }
        }
    }

    /** The status word of a reply read on a port opened for the job, as the manager would set it. */
    private static String statusWord(PrinterStatus status) {
        // For example, rawLength 0 gives Impossible whatever offline says, and paperEmpty wins
        // over both byte5 bits, which otherwise give NearEmpty.
        return new StatusFlags(
                status.rawLength == 0 ? PrinterManager.PrinterStatus.Impossible
                        : status.offline ? PrinterManager.PrinterStatus.Offline : PrinterManager.PrinterStatus.Online,
                status.paperEmpty ? PrinterManager.PaperState.Empty
                        : status.byte5Bit2 || status.byte5Bit1 ? PrinterManager.PaperState.NearEmpty : PrinterManager.PaperState.Ready,
                status.coverOpen ? PrinterManager.CoverState.Open : PrinterManager.CoverState.Close,
                status.drawerSwitch ? PrinterManager.DrawerState.Open : PrinterManager.DrawerState.Close).toString();
    }

    private static String printResponse(boolean success, int code, String status) {
        // For example, (false, 1010, null) gives <success>false</success><code>1010</code> with no
        // status element.
        return "<success>" + success + "</success><code>" + code + "</code>"
                + (status == null ? "" : "<status>" + status + "</status>");
    }

    private static byte[] toArray(List<Byte> bytes) {
        byte[] data = new byte[bytes.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = bytes.get(i);
        }
        return data;
    }

    /** The HTTP part, on loopback at the given port. */
    private class Server extends NanoHTTPD {

        Server(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Response response;
            // OPTIONS is the browser's CORS preflight; answering OK with the allowed methods and
            // header lets a page then POST its XML.
            if (session.getMethod() == Method.OPTIONS) {
                response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
                response.addHeader("Access-Control-Allow-Methods", "POST, OPTIONS");
                response.addHeader("Access-Control-Allow-Headers", "Content-Type");
            } else if (session.getMethod() != Method.POST) {
                response = newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "POST only");
            } else {
                try {
                    response = answer(session.getUri(), session);
                } catch (IllegalArgumentException e) {
                    // A body that does not parse is answered as such; a print document so prints nothing.
                    response = newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Unreadable document");
                }
            }
            // Added to every answer, errors included, so a page on any origin can read the
            // outcome.
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }

        private Response answer(String path, IHTTPSession session) {
            String body;
            try {
                body = readBody(session);
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Unreadable body");
            }
            // Read once so the null check and the use see the same driver.
            PrinterDriver driver = printerDriver;
            String result;
            switch (path) {
                case "/print":
                    result = print(body);
                    break;
                case "/extmanager":
                    if (driver == null) {
                        return notReady();
                    }
                    ExtHandlerFactory.create(driver).accept(body);
                    // The answer is whatever getEvents returns for the Ext channel after the body
                    // has been handled.
                    result = driver.getEvents(PrinterSession.Channel.Ext);
                    break;
                case "/display":
                    if (driver == null) {
                        return notReady();
                    }
                    app.printer.xml.XmlParserFactory.create(driver).parse(body);
                    result = driver.getEvents(PrinterSession.Channel.DisplayExt);
                    break;
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
            return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=utf-8",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + result + "</response>");
        }

        private Response notReady() {
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "Starting");
        }

        private String readBody(IHTTPSession session) throws IOException {
            // NanoHTTPD keys headers in lower case; without this header the body is read as empty.
            String length = session.getHeaders().get("content-length");
            // A non-numeric length throws NumberFormatException, an IllegalArgumentException,
            // which serve answers with 400.
            int remaining = length == null ? 0 : Integer.parseInt(length.trim());
            InputStream in = session.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            while (remaining > 0) {
                // Reading at most the declared length stops at the body's end instead of waiting
                // on a connection kept open for more requests.
                int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
                if (read < 0) {
                    break;
                }
                out.write(chunk, 0, read);
                remaining -= read;
            }
            // The bytes are decoded as UTF-8 whatever charset the Content-Type names.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
