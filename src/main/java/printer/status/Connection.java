/*
 * Opens printer ports of three kinds behind one abstract type and tracks which port names are in
 * use across the process. getPort checks the name, claims it in the shared openPorts set and
 * builds a StreamPort or AccessoryPort, freeing the claim if opening fails; releasePort closes the
 * port and frees its name. The public read, write and status methods pass straight to the abstract
 * ones each port kind implements, and two static helpers list candidates for discovery.
 */
package printer.status;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * A port to a printer. getPort opens one by the prefix of its name: "TCP:host" or "TCP:host:port"
 * a socket to the printer's raw port (9100 unless given), "BT:" followed by the address or name of
 * a paired device an RFCOMM socket, "USB:" an attached accessory; "autoswitch:" opens the port
 * named after it. A port name stays in use from getPort until releasePort.
 */
public abstract class Connection {

    private static final int RAW_PORT = 9100;
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Upper-case names of the ports that are open. */
    private static final Set<String> openPorts = new HashSet<>();

    /**
     * Set by getPort once the port is open; releasePort uses it to find the claim to drop.
     */
    private String portName;

    /**
     * Opens the named port. timeout (ms) bounds the connect and each status reply; settings is
     * handed to a USB port as its model.
     */
    public static Connection getPort(String portName, String settings, int timeout, Context context) throws ConnectionException {
        // Prefix checks ignore case, so "TCP:" and "tcp:" both work.
        String lower = portName.toLowerCase(Locale.ENGLISH);
        if (lower.startsWith("autoswitch:")) {
            // The 11 characters of "autoswitch:" are cut off and the rest is opened as its own
            // name, so the claim below is made under that inner name.
            return getPort(portName.substring(11), settings, timeout, context);
        }
        if (!lower.startsWith("tcp:") && !lower.startsWith("bt:") && !lower.startsWith("usb:")) {
            throw new ConnectionException("Invalid port name: " + portName);
        }

        // Claims are compared upper-cased, so "tcp:host" and "TCP:HOST" are the same port. A
        // second getPort for a claimed name throws PORT_IN_USE before any connect, and every
        // access to the set locks the set itself.
        String key = portName.toUpperCase(Locale.ENGLISH);
        synchronized (openPorts) {
            if (!openPorts.add(key)) {
                throw new ConnectionException("Port in use: " + portName, ConnectionException.PORT_IN_USE);
            }
        }

        try {
            Connection port;
            if (lower.startsWith("tcp:")) {
                port = openSocket(portName.substring(4), timeout);
            } else if (lower.startsWith("bt:")) {
                port = openBluetooth(portName.substring(3), timeout);
            } else {
                port = new AccessoryPort(portName, settings, timeout, context);
            }
            port.portName = portName;
            return port;
        } catch (ConnectionException | RuntimeException e) {
            // Any failure, checked or runtime, drops the claim before rethrowing, so a failed open
            // does not leave its name blocked.
            synchronized (openPorts) {
                openPorts.remove(key);
            }
            throw e;
        }
    }

    /** Closes the port and frees its name. */
    public static void releasePort(Connection port) throws ConnectionException {
        if (port == null) {
            throw new ConnectionException("No port.");
        }
        // The port is closed before its name is freed, so no other getPort can claim the name
        // while the old port is still open.
        port.close();
        synchronized (openPorts) {
            openPorts.remove(port.portName.toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * Lists the paired Bluetooth devices, each named prefix + device name, with its device address.
     */
    public static List<AccessoryKey> getBluetoothAccessories(String prefix) throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new ConnectionException("Bluetooth is not available.");
        }

        List<AccessoryKey> result = new ArrayList<>();
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // Each entry's port name is the prefix plus the device name, and its serial number
                // is empty.
                result.add(new AccessoryKey(prefix + device.getName(), device.getAddress(), device.getName(), ""));
            }
        } catch (SecurityException e) {
            // A missing Bluetooth permission surfaces as a ConnectionException rather than a
            // SecurityException.
            throw new ConnectionException("Bluetooth permission denied.");
        }
        return result;
    }

    /** Lists the attached printer accessories that this app may use, named "USB:...". */
    public static List<AccessoryKey> getUsbAccessories(String prefix, Context context) {
        // The result is a new list of the finder's map keys, so changing it does not touch the
        // finder.
        return new ArrayList<>(new AccessoryFinder(context).listAccessories().keySet());
    }

    /** Host and port come from the address, e.g. "127.0.0.1:9101"; the port defaults to 9100. */
    private static Connection openSocket(String address, int timeout) throws ConnectionException {
        String host = address;
        int port = RAW_PORT;
        // Only digits after the last colon count as a port: "printer.local:9101" uses 9101, while
        // "printer.local" and "printer.local:abc" use the whole string as the host and port 9100.
        int colon = address.lastIndexOf(':');
        if (colon >= 0 && address.substring(colon + 1).matches("[0-9]+")) {
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        }

        Socket socket = new Socket();
        try {
            // A timeout of 0 makes the connect wait without limit, as Socket.connect defines; a
            // port number above 65535 makes InetSocketAddress throw IllegalArgumentException,
            // which is caught below.
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setTcpNoDelay(true);
            // Reads wait at most 1 ms, so that a closed connection shows as the end of the stream.
            socket.setSoTimeout(1);
            return new StreamPort(socket, socket.getInputStream(), socket.getOutputStream(), true, timeout);
        } catch (IOException | IllegalArgumentException e) {
            // The socket is closed on any failure so it does not stay open.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw new ConnectionException("Cannot connect to " + address + ": " + e.getMessage());
        }
    }

    /** Finds the paired device by its address, or else by its name, and connects to its serial port. */
    private static Connection openBluetooth(String address, int timeout) throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new ConnectionException("Bluetooth is not available.");
        }

        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // An address that StatusParser accepts as a device address is compared to each
                // device's address with dashes turned into colons and case ignored; anything else
                // must equal the device name exactly.
                if (StatusParser.isMacAddress(address)
                        ? address.replace("-", ":").equalsIgnoreCase(device.getAddress())
                        : address.equals(device.getName())) {
                    // Only the first matching device is tried: if its connect fails, its socket is
                    // closed and the error ends the search.
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    try {
                        socket.connect();
                        return new StreamPort(socket, socket.getInputStream(), socket.getOutputStream(), false, timeout);
                    } catch (IOException e) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                        throw e;
                    }
                }
            }
        } catch (IOException | SecurityException e) {
            throw new ConnectionException("Cannot connect to " + address + ": " + e.getMessage());
        }
        // Reached only when no paired device matched.
        throw new ConnectionException("Device not found: " + address);
    }

    public String getPortName() {
        return portName;
    }

    public void writePort(byte[] data, int offset, int size) throws ConnectionException {
        write(data, offset, size);
    }

    /** Returns the count of bytes that have arrived, 0 when none has. */
    public int readPort(byte[] buffer, int offset, int size) throws ConnectionException {
        return readBuffered(buffer, offset, size);
    }

    /** Sends the status request and decodes the reply; a rawLength of 0 means no reply. */
    public PrinterStatus retrieveStatus() throws ConnectionException {
        return read();
    }

    protected abstract void write(byte[] buffer, int offset, int size) throws ConnectionException;

    protected abstract void close();

    /** Requests and reads a status reply. */
    protected abstract PrinterStatus read() throws ConnectionException;

    /** Reads a status reply without requesting one. */
    protected abstract PrinterStatus readAvailable() throws ConnectionException;

    protected abstract int readBuffered(byte[] buffer, int offset, int size) throws ConnectionException;

    /** The last status read. */
    protected abstract PrinterStatus getStatus();

    protected abstract void setWriteTimeout(int timeoutMilliseconds);

    protected abstract void setPollDelay(int ms);
}
