/*
 * Tests Connection.getPort and releasePort for TCP, USB and Bluetooth port names, using real
 * loopback sockets and Robolectric shadows. The prefix of a name picks the transport regardless of
 * case. An open port is held by name, so opening the same name again fails with PORT_IN_USE until
 * releasePort. Other cases cover TCP reads, Bluetooth lookup by paired name or by address, and a
 * USB status request answered through the file Robolectric uses for the accessory.
 */
package printer.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens with a 500 timeout and returns the thrown ConnectionException. An open that succeeds
     * fails the test with the port name.
     */
    private ConnectionException failure(String portName) {
        try {
            Connection.getPort(portName, "", 500, context);
        } catch (ConnectionException e) {
            return e;
        }
        throw new AssertionError(portName + " opened");
    }

    @Test
    public void tcpPortIsHeldUntilReleasedAndSeesTheConnectionEnd() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            String name = "TCP:127.0.0.1:" + server.getLocalPort();
            // getPort can connect before accept is called, because the server's backlog queues the
            // connection.
            Connection port = Connection.getPort(name, "", 500, context);
            Socket peer = server.accept();
            assertEquals(name, port.getPortName());
            assertEquals(ConnectionException.PORT_IN_USE, failure(name).getErrorCode());

            byte[] buffer = new byte[8];
            // With nothing received, readPort returns 0 at once rather than waiting.
            assertEquals(0, port.readPort(buffer, 0, 8));
            peer.getOutputStream().write(new byte[]{1, 2, 3});
            // The pause gives the three bytes time to arrive, since readPort returns only what is
            // already there.
            Thread.sleep(100);
            assertEquals(3, port.readPort(buffer, 0, 8));
            // After the peer closes, a read throws rather than returning 0, so an idle link and a
            // closed one can be told apart.
            peer.close();
            try {
                port.readPort(buffer, 0, 8);
                fail("closed connection not seen");
            } catch (ConnectionException expected) {
            }

            Connection.releasePort(port);
            // The autoswitch: prefix is stripped, so the port opens under the plain TCP name,
            // which the release above has freed.
            Connection again = Connection.getPort("autoswitch:" + name, "", 500, context);
            assertEquals(name, again.getPortName());
            Connection.releasePort(again);
        }
    }

    @Test
    public void portIsChosenByPrefix() throws Exception {
        // Binding and then closing a server gives a port number with nothing listening, so the
        // connect attempt fails with Cannot connect.
        int closedPort;
        try (ServerSocket server = new ServerSocket(0)) {
            closedPort = server.getLocalPort();
        }
        assertTrue(failure("TCP:127.0.0.1:" + closedPort).getMessage().startsWith("Cannot connect"));
        // With no accessory attached, USB: fails with Device not found. An unknown prefix such as
        // LPT is rejected as an invalid name.
        assertEquals("Device not found.", failure("USB:").getMessage());
        assertTrue(failure("LPT:1").getMessage().startsWith("Invalid port name"));
        // A failed open leaves the name free.
        assertEquals("Device not found.", failure("usb:").getMessage());
        assertEquals(Collections.emptyList(), Connection.getUsbAccessories("USB:", context));

        // BLUETOOTH_CONNECT is granted so the bonded devices can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));

        // Each paired device is listed as the prefix followed by its name, with its address
        // alongside.
        List<AccessoryKey> paired = Connection.getBluetoothAccessories("BT:");
        assertEquals("BT:Printer", paired.get(0).getPortName());
        assertEquals("00:11:22:33:44:55", paired.get(0).getAddress());
        assertTrue(failure("BT:Scanner").getMessage().startsWith("Device not found"));
        // Both stay open at the same time, so a name and an address count as separate ports even
        // when they reach one device. The address form uses dashes, and the name is kept as given,
        // lowercase prefix included.
        Connection byName = Connection.getPort("BT:Printer", "", 500, context);
        Connection byAddress = Connection.getPort("bt:00-11-22-33-44-55", "", 500, context);
        assertEquals("bt:00-11-22-33-44-55", byAddress.getPortName());
        Connection.releasePort(byName);
        Connection.releasePort(byAddress);
    }

    @Test
    public void usbStatusReplyIsReadAsSoonAsItArrives() throws Exception {
        UsbAccessory accessory = new UsbAccessory("STAR", "TSP100", "", "1", "", "UsSrN=AB12");
        UsbManager usbManager = context.getSystemService(UsbManager.class);
        shadowOf(usbManager).setAttachedUsbAccessory(accessory);
        shadowOf(usbManager).grantPermission(accessory);
        // Robolectric's UsbManager opens this file as the accessory's stream.
        File stream = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(),
                "usb-accessory-file");
        // A 10000 timeout is used so that the under-1000 ms check below shows the reply is taken
        // as soon as it is complete, without waiting out the timeout.
        Connection port = Connection.getPort("USB:SN:AB12", "", 10000, context);
        Thread printer = new Thread(() -> {
            try {
                // Waits until the three-byte request is in the shared file, then appends a 9-byte
                // reply with 0x20, the cover-open bit, in byte 2.
                while (stream.length() < 3) {
                    Thread.sleep(1);
                }
                Thread.sleep(1);
                try (FileOutputStream reply = new FileOutputStream(stream, true)) {
                    reply.write(new byte[]{0x23, 0, 0x20, 0, 0, 0, 0, 0, 0});
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        printer.start();

        long start = System.currentTimeMillis();
        PrinterStatus status = port.retrieveStatus();
        assertTrue(System.currentTimeMillis() - start < 1000);
        // The reply length of 9 comes from the 0x23 header.
        assertEquals(9, status.rawLength);
        assertTrue(status.coverOpen);
        Connection.releasePort(port);

        // A write after the release opens the accessory again.
        port.writePort(new byte[]{0x10}, 0, 1);
        Connection.releasePort(port);
    }
}
