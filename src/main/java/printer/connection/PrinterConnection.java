/*
 * Wraps the printer manager's port in three calls: query only asks for status, open asks for
 * status and records whether the printer is online, and send writes a built display job. open and
 * send first make sure a port exists when needsClose is set. Both then pass through finish, which
 * may release the port and turns the outcome into a ConnectionResult.
 */
package printer.connection;

import java.util.concurrent.Semaphore;

import app.printer.ConnectHook;
import app.printer.ConnectResult;
import app.printer.DisconnectCallback;
import app.printer.PrinterManager;
import app.printer.PrinterSettings;
import escpos.CommandBuilder;
import printer.status.Connection;
import printer.status.ConnectionException;
import printer.status.PrinterStatus;

/**
 * The customer display hangs off the printer, so its commands go through the PrinterManager's
 * connection, and it counts as open while the printer answers its status request online. Port
 * use holds the manager's monitor, as its status and barcode threads do.
 *
 * <p>needsClose means that no claim holds the manager's port: the call then opens it when it is
 * missing, and releases it when the call fails or when done is set. Opening and releasing wait
 * for the manager's handler, so such calls must not run on its thread.</p>
 */
public class PrinterConnection {

    /**
     * Checks that the printer answers its status request; leaves the port as it is.
     */
    public static ConnectionResult query(PrinterManager device) {
        // No port is opened or closed here, so with no open port this reports ErrorOpenPort.
        return new ConnectionResult(retrieveStatus(device) == null
                ? ConnectionResult.ResultCode.ErrorOpenPort : ConnectionResult.ResultCode.Success);
    }

    /**
     * Reads the printer's status and sets the settings' open flag to whether it is online.
     */
    public static ConnectionResult open(PrinterManager device, PrinterSettings settings,
                                        boolean needsClose, boolean done) {
        acquire(device, needsClose);
        PrinterStatus status = retrieveStatus(device);
        // An offline reply leaves the open flag false but still counts as success below, since
        // only a missing reply fails.
        settings.setOpen(status != null && !status.offline);
        return finish(device, needsClose, done, status != null);
    }

    /**
     * Writes the command's job to the printer.
     */
    public static ConnectionResult send(PrinterManager device, CommandBuilder command,
                                        boolean needsClose, boolean done) {
        acquire(device, needsClose);
        boolean sent = false;
        // Building and writing the job under the manager's monitor keeps it from interleaving with
        // other port traffic; a missing port and a write error both end as ErrorOpenPort.
        synchronized (device) {
            Connection connection = device.getConnection();
            if (connection != null) {
                try {
                    byte[] job = command.toByteArray();
                    connection.writePort(job, 0, job.length);
                    sent = true;
                } catch (ConnectionException e) {
                    sent = false;
                }
            }
        }
        return finish(device, needsClose, done, sent);
    }

    /** Returns null when there is no port or no reply. */
    private static PrinterStatus retrieveStatus(PrinterManager device) {
        synchronized (device) {
            Connection connection = device.getConnection();
            try {
                PrinterStatus status = connection == null ? null : connection.retrieveStatus();
                // A reply with rawLength 0 is treated as no reply, so callers only see a status
                // that carries data.
                return status == null || status.rawLength == 0 ? null : status;
            } catch (ConnectionException e) {
                return null;
            }
        }
    }

    private static void acquire(PrinterManager device, boolean needsClose) {
        // Nothing is done when a claim holds the port or it is already open. Otherwise connect
        // runs and this thread waits until the hook fires, whatever result type it reports, so a
        // failed connect shows up later as a missing port.
        if (!needsClose || device.getConnection() != null) {
            return;
        }
        final Semaphore semaphore = new Semaphore(0);
        device.connect(new ConnectHook() {
            @Override
            public void onResult(ConnectResult.ResultType type) {
                semaphore.release();
            }
        });
        // acquireUninterruptibly ignores interrupts, so the wait lasts until the hook releases the
        // permit.
        semaphore.acquireUninterruptibly();
    }

    private static ConnectionResult finish(PrinterManager device, boolean needsClose, boolean done,
                                           boolean success) {
        // For example, with needsClose true and done false, a successful call keeps the port open
        // for the next call, while a failure or a set done disconnects it.
        if (needsClose && (done || !success) && device.getConnection() != null) {
            final Semaphore semaphore = new Semaphore(0);
            device.disconnect(new DisconnectCallback() {
                @Override
                public void onDisconnected() {
                    semaphore.release();
                }
            });
            semaphore.acquireUninterruptibly();
        }
        return new ConnectionResult(success
                ? ConnectionResult.ResultCode.Success : ConnectionResult.ResultCode.ErrorOpenPort);
    }
}
