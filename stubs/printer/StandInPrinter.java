/*
 * Stand-in for the receipt printer, a device these machines do not have. It is a plain TCP
 * program that takes connections on the loopback address and plays the printer's part of what
 * the app sends (printer.status.Connection, app.printer.PrinterManager):
 *
 *   10 04 04        status request, answered with a 9-byte status reply that
 *                   printer.status.StatusParser decodes (header 0x23; byte 2: 0x20 cover open,
 *                   0x08 offline, 0x04 drawer open; byte 5: 0x08 paper empty, 0x04 near empty)
 *   1B 1D 42 31     barcode reader status, answered with 1B 1D 42 31 and a byte: 0x02 reader
 *                   connected, 0x01 data pending
 *   1B 1D 42 32     barcode data request, answered with 1B 1D 42 32, the data length (low byte,
 *                   high byte) and the pending data, which is then cleared
 *   1B 1D 42 33     barcode reader start, no answer
 *
 * Every other byte is appended to the record file.
 *
 * Usage: java stubs/printer/StandInPrinter.java <port> <record-file>
 * (port 0 picks a free one; the first line printed names the port). Commands on stdin set its
 * state while it runs:
 *   offline on|off      cover open|close      paper ready|near|empty      drawer open|close
 *   reader connect|disconnect      barcode <text>      drop (closes the connections)      quit
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInPrinter {

    private static final byte[] STATUS_REQUEST = {0x10, 0x04, 0x04};
    private static final byte[] READER_STATUS = {0x1B, 0x1D, 0x42, 0x31};
    private static final byte[] READER_DATA = {0x1B, 0x1D, 0x42, 0x32};
    private static final byte[] READER_START = {0x1B, 0x1D, 0x42, 0x33};
    private static final byte[][] REQUESTS = {STATUS_REQUEST, READER_STATUS, READER_DATA, READER_START};

    private boolean offline;
    private boolean coverOpen;
    private String paper = "ready";
    private boolean drawerOpen;
    private boolean readerConnected = true;
    private byte[] barcode = new byte[0];

    private final OutputStream record;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    StandInPrinter(OutputStream record) {
        this.record = record;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/printer/StandInPrinter.java <port> <record-file>");
            System.exit(2);
        }
        final StandInPrinter printer = new StandInPrinter(new FileOutputStream(args[1]));
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());

        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    final Socket client = server.accept();
                    printer.clients.add(client);
                    new Thread(() -> printer.serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.trim().isEmpty()) {
                System.out.println(printer.command(line.trim()));
            }
        }
        server.close();
        printer.drop();
        System.exit(0);
    }

    /** Applies one stdin command and returns what to print. */
    synchronized String command(String line) {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0] + " " + (words[0].equals("barcode") ? "" : arg)) {
            case "offline on": offline = true; break;
            case "offline off": offline = false; break;
            case "cover open": coverOpen = true; break;
            case "cover close": coverOpen = false; break;
            case "paper ready": case "paper near": case "paper empty": paper = arg; break;
            case "drawer open": drawerOpen = true; break;
            case "drawer close": drawerOpen = false; break;
            case "reader connect": readerConnected = true; break;
            case "reader disconnect": readerConnected = false; break;
            case "barcode ": barcode = arg.getBytes(StandardCharsets.UTF_8); break;
            case "drop ": drop(); break;
            default: return "unknown command: " + line;
        }
        return "ok";
    }

    private void drop() {
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    /**
     * Reads the connection byte by byte. Bytes that may still become a request are held; once
     * they cannot, the first is recorded. Held bytes are recorded when nothing follows for 200 ms.
     */
    private void serve(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(200);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream held = new ByteArrayOutputStream();
            while (true) {
                int b;
                try {
                    b = in.read();
                } catch (SocketTimeoutException e) {
                    recordBytes(held.toByteArray());
                    held.reset();
                    continue;
                }
                if (b < 0) {
                    break;
                }
                held.write(b);
                byte[] bytes = held.toByteArray();
                while (bytes.length > 0 && !isRequestPrefix(bytes)) {
                    recordBytes(Arrays.copyOf(bytes, 1));
                    bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
                }
                held.reset();
                held.write(bytes);
                byte[] reply = answer(bytes);
                if (reply != null) {
                    held.reset();
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // The connection ended.
        } finally {
            clients.remove(client);
        }
    }

    private static boolean isRequestPrefix(byte[] bytes) {
        for (byte[] request : REQUESTS) {
            if (bytes.length <= request.length && Arrays.equals(bytes, Arrays.copyOf(request, bytes.length))) {
                return true;
            }
        }
        return false;
    }

    /** Returns the answer to a whole request (empty when it has none), or null for no request. */
    private synchronized byte[] answer(byte[] bytes) {
        if (Arrays.equals(bytes, STATUS_REQUEST)) {
            byte[] status = new byte[9];
            status[0] = 0x23;
            status[2] = (byte) ((coverOpen ? 0x20 : 0) | (offline ? 0x08 : 0) | (drawerOpen ? 0x04 : 0));
            status[5] = (byte) (paper.equals("empty") ? 0x08 : paper.equals("near") ? 0x04 : 0);
            return status;
        } else if (Arrays.equals(bytes, READER_STATUS)) {
            byte state = (byte) ((readerConnected ? 0x02 : 0) | (barcode.length > 0 ? 0x01 : 0));
            return new byte[]{0x1B, 0x1D, 0x42, 0x31, state};
        } else if (Arrays.equals(bytes, READER_DATA)) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(READER_DATA, 0, READER_DATA.length);
            reply.write(barcode.length & 0xFF);
            reply.write(barcode.length >> 8);
            reply.write(barcode, 0, barcode.length);
            barcode = new byte[0];
            return reply.toByteArray();
        } else if (Arrays.equals(bytes, READER_START)) {
            return new byte[0];
        }
        return null;
    }

    private synchronized void recordBytes(byte[] bytes) throws IOException {
        if (bytes.length > 0) {
            record.write(bytes);
            record.flush();
        }
    }
}
