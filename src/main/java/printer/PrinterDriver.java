/*
 * Manages exclusive claims on two channels, Ext and DisplayExt, over one shared device, and queues
 * device events per channel as XML fragments for clients to fetch. Claim, read, write and release
 * each write their result into the channel's EventBuffer head through appendResponse, and
 * getEvents returns that head plus the queued events, then clears both. A claim is a random
 * positive id kept in claimIds, where 0 means free. Each claim arms a PollTask on the Handler that
 * drops the claim through reclaim once its timeout passes, unless a read or write re-arms it
 * first. The device is connected when the first channel is claimed and disconnected when the last
 * is released; claim, release and write serialize on one ReentrantLock, while the event queues are
 * guarded by the driver's own monitor.
 */
package printer;

import android.os.Handler;
import android.util.Base64;

import app.printer.ConnectCallback;
import app.printer.DisconnectCallback;
import app.printer.PrinterFactory;
import app.printer.PrinterListener;
import app.printer.PrinterManager;
import app.printer.PrinterSettings;
import app.server.SharedLock;
import printer.connection.ConnectionResult;
import printer.connection.PrinterConnection;
import escpos.CommandBuilder;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PrinterDriver implements PrinterSession {

    /**
     * Set by connectDisplay. A DisplayExt read reconnects the display only when more than 5000
     * ms have passed since then.
     */
    private long lastProbeTime;

    /**
     * Shared by both channels; its listener feeds only the Ext event queue.
     */
    private final PrinterManager device;
    /**
     * Held across claim, release and the display write so claim state and the device connection
     * change as one step; read and getEvents never take it.
     */
    private final Lock lock;
    /**
     * Runs the PollTask timeouts; reusing one task object per channel lets removeCallbacks find
     * and cancel it.
     */
    private final Handler handler;

    /**
     * Claim id per channel: 0 means free, and any positive value is the current holder's id. Both
     * keys exist from construction, so get never returns null for a Channel.
     */
    private final Map<Channel, Integer> claimIds = new HashMap<Channel, Integer>() {
        {
            put(Channel.Ext, 0);
            put(Channel.DisplayExt, 0);
        }
    };

    /**
     * Delay in ms before a channel's PollTask fires; storeClaim keeps it at 10000 or more.
     */
    private final Map<Channel, Integer> claimTimeouts = new HashMap<Channel, Integer>() {
        {
            put(Channel.Ext, 10000);
            put(Channel.DisplayExt, 10000);
        }
    };

    /**
     * Per-channel reply head and event queue; every lookup uses one of the two keys put here.
     */
    private final Map<Channel, EventBuffer> eventBuffers = new HashMap<Channel, EventBuffer>() {
        {
            put(Channel.Ext, new EventBuffer());
            put(Channel.DisplayExt, new EventBuffer());
        }
    };

    /**
     * One reusable task per channel, so schedulePoll and cancelPoll refer to the same Runnable.
     */
    private final Map<Channel, PollTask> pollTasks = new HashMap<Channel, PollTask>() {
        {
            put(Channel.Ext, new PollTask(Channel.Ext));
            put(Channel.DisplayExt, new PollTask(Channel.DisplayExt));
        }
    };

    /**
     * Last display state announced on DisplayExt; resetClaim sets it back to Invalid, and
     * connectDisplay never passes Invalid, so the first connectDisplay after a reset always posts
     * an event.
     */
    private DisplayStatus displayStatus = DisplayStatus.Invalid;

    public PrinterDriver(Handler handler, PrinterManager device) {
        this.device = device;
        this.handler = handler;

        this.lock = new ReentrantLock();

        // Each device callback is queued on Ext whether or not Ext is currently claimed; postEvent
        // adds the sequence number.
        device.setListener(new PrinterListener() {
            @Override
            public void onStatusUpdate(String statusXML) {
                postEvent(Channel.Ext, "onStatusUpdate", statusXML);
            }

            @Override
            public void onAccessoryConnectFailure() {
                postEvent(Channel.Ext, "onAccessoryConnectFailure", null);
            }

            @Override
            public void onPrinterCoverOpen() {
                postEvent(Channel.Ext, "onPrinterCoverOpen", null);
            }

            @Override
            public void onPrinterPaperReady() {
                postEvent(Channel.Ext, "onPrinterPaperReady", null);
            }

            @Override
            public void onAccessoryConnectSuccess() {
                postEvent(Channel.Ext, "onAccessoryConnectSuccess", null);
            }

            @Override
            public void onPrinterOnline() {
                postEvent(Channel.Ext, "onPrinterOnline", null);
            }

            @Override
            public void onPrinterOffline() {
                postEvent(Channel.Ext, "onPrinterOffline", null);
            }

            @Override
            public void onCashDrawerClose() {
                postEvent(Channel.Ext, "onCashDrawerClose", null);
            }

            @Override
            public void onCashDrawerOpen() {
                postEvent(Channel.Ext, "onCashDrawerOpen", null);
            }

            @Override
            public void onPrinterPaperEmpty() {
                postEvent(Channel.Ext, "onPrinterPaperEmpty", null);
            }

            @Override
            public void onBarcodeReaderConnect() {
                postEvent(Channel.Ext, "onBarcodeReaderConnect", null);
            }

            @Override
            public void onPrinterCoverClose() {
                postEvent(Channel.Ext, "onPrinterCoverClose", null);
            }

            @Override
            public void onBarcodeReaderDisconnect() {
                postEvent(Channel.Ext, "onBarcodeReaderDisconnect", null);
            }

            @Override
            public void onAccessoryDisconnect() {
                postEvent(Channel.Ext, "onAccessoryDisconnect", null);
            }

            @Override
            public void onPrinterImpossible() {
                postEvent(Channel.Ext, "onPrinterImpossible", null);
            }

            @Override
            public void onBarcodeReaderImpossible() {
                postEvent(Channel.Ext, "onBarcodeReaderImpossible", null);
            }

            @Override
            public void onPrinterPaperNearEmpty() {
                postEvent(Channel.Ext, "onPrinterPaperNearEmpty", null);
            }

            @Override
            public void onBarcodeDataReceive(byte[] data) {
                // Raw barcode bytes are Base64-encoded on one line so they fit inside the XML data
                // element.
                String eventData = Base64.encodeToString(data, Base64.NO_WRAP);
                postEvent(Channel.Ext, "onBarcodeDataReceive", eventData);
            }
        });
    }

    /**
     * Restarts the claim timeout from now; read and write call this so activity keeps a claim
     * alive.
     */
    private void resetPoll(Channel channel) {
        cancelPoll(channel);
        schedulePoll(channel);
    }

    /**
     * Shared by release, with needsGenerateEvents true, and the timeout path reclaim, with false.
     * Outcomes: 3000 if the channel is free, 2001 if another id holds it, success without
     * disconnecting while the other channel stays claimed, otherwise the claim is reset and the
     * device disconnected.
     */
    private void releaseInternal(final Channel channel, int claimId, final boolean needsGenerateEvents) {

        // Non-blocking: while claim, release or write holds the lock, this answers 2001 at once. The
        // poll is then scheduled again, so the claim still expires.
        if (!lock.tryLock()) {
            appendResponse(channel, false, 2001, isClaimedBy(channel, claimId));
            if (!needsGenerateEvents) {
                schedulePoll(channel);
            }
            return;
        }

        if (isFree(channel)) {
            appendResponse(channel, false, 3000, false);
            lock.unlock();
            return;
        }

        // Another client's id leaves the holder's claim as it is.
        if (!isClaimedBy(channel, claimId)) {
            appendResponse(channel, false, 2001, false);
            lock.unlock();
            return;
        }

        // The holder check already passed above; the device stays connected here because the other
        // channel still uses it.
        if (isClaimedBy(channel, claimId) && isOtherClaimed(channel)) {
            resetClaim(channel);
            appendResponse(channel, true, 0, false);
            lock.unlock();
            return;
        }

        // Cleared before disconnecting, so the poll is cancelled and the channel already reads as
        // free when the lock is dropped.
        resetClaim(channel);

        // A client release waits for onDisconnected so its reply is in the head before returning;
        // on the timeout path the semaphore is neither released nor awaited, so the lock is
        // dropped without waiting and the callback writes the reply whenever it runs.
        final Semaphore semaphore = new Semaphore(0);
        device.disconnect(new DisconnectCallback() {
            @Override
            public void onDisconnected() {
                appendResponse(channel, true, 0, false);

                if (needsGenerateEvents) {
                    semaphore.release();
                }
            }
        });

        if (needsGenerateEvents) {
            try {
                // An interrupt is swallowed, so the lock is still released below even if the
                // callback has not run.
                semaphore.acquire();
            } catch (InterruptedException ignored) { }
        }

        lock.unlock();
    }

    /**
     * Assigns a fresh random id and clamps the timeout to at least 10000 ms: 3000 becomes 10000,
     * 15000 stays 15000, and zero or negative values also become 10000.
     */
    private void storeClaim(Channel channel, int timeout) {
        claimIds.put(channel, nextClaimId());
        timeout = timeout < 10000 ? 10000 : timeout ;
        claimTimeouts.put(channel, timeout);
    }

    private void schedulePoll(Channel channel) {
        // Does not cancel a pending run first; callers that need a restart go through resetPoll.
        handler.postDelayed(pollTasks.get(channel), claimTimeouts.get(channel));
    }

    /**
     * Queues a snapshot of the device state on Ext after an Ext claim joins an already open
     * connection: printer, paper, cover and drawer events, the combined status word, then the
     * barcode reader. Paper, cover and drawer states outside the listed cases post nothing, while
     * the printer and barcode switches fall back to their Impossible events.
     */
    private void sendStatusEvents() {

        Channel channel;
        String eventName;

        PrinterManager.PrinterStatus printerStatus = device.getPrinterStatus();
        PrinterManager.PaperState paperStatus = device.getPaperState();
        PrinterManager.CoverState coverStatus = device.getCoverState();
        PrinterManager.DrawerState drawerStatus = device.getDrawerState();
        PrinterManager.BarcodeReaderState barcodeStatus = device.getBarcodeState();

        switch (printerStatus) {
            case Online:
                channel = Channel.Ext;
                eventName = "onPrinterOnline";
                break;
            case Offline:
                channel = Channel.Ext;
                eventName = "onPrinterOffline";
                break;
            default:
                channel = Channel.Ext;
                eventName = "onPrinterImpossible";
                break;
        }

        postEvent(channel, eventName, null);

        switch (paperStatus) {
            case Ready:
                channel = Channel.Ext;
                eventName = "onPrinterPaperReady";
                postEvent(channel, eventName, null);
                break;
            case NearEmpty:
                channel = Channel.Ext;
                eventName = "onPrinterPaperNearEmpty";
                postEvent(channel, eventName, null);
                break;
            case Empty:
                channel = Channel.Ext;
                eventName = "onPrinterPaperEmpty";
                postEvent(channel, eventName, null);
                break;
        }

        switch (coverStatus) {
            case Open:
                channel = Channel.Ext;
                eventName = "onPrinterCoverOpen";
                postEvent(channel, eventName, null);
                break;
            case Close:
                channel = Channel.Ext;
                eventName = "onPrinterCoverClose";
                postEvent(channel, eventName, null);
                break;
        }

        switch (drawerStatus) {
            case Open:
                channel = Channel.Ext;
                eventName = "onCashDrawerOpen";
                postEvent(channel, eventName, null);
                break;
            case Close:
                channel = Channel.Ext;
                eventName = "onCashDrawerClose";
                postEvent(channel, eventName, null);
                break;
        }

        channel = Channel.Ext;

        StatusFlags statusFlags =
                new StatusFlags(printerStatus, paperStatus, coverStatus, drawerStatus);
        // Built from the same four states read at the top, so it agrees with the events queued
        // just before it.
        postEvent(channel, "onStatusUpdate", statusFlags.toString());

        switch (barcodeStatus) {
            case Connect:
                channel = Channel.Ext;
                eventName = "onBarcodeReaderConnect";
                break;
            case Disconnect:
                channel = Channel.Ext;
                eventName = "onBarcodeReaderDisconnect";
                break;
            default:
                channel = Channel.Ext;
                eventName = "onBarcodeReaderImpossible";
                break;
        }

        postEvent(channel, eventName, null);
    }

    /**
     * Posts only on a change, so repeated probes with the same outcome add nothing to the queue.
     */
    private void updateDisplayStatus(DisplayStatus status, String eventName) {
        if (status != displayStatus) {
            postEvent(Channel.DisplayExt, eventName, null);
            displayStatus = status;
        }
    }

    /**
     * Appends one event fragment. The number is the count before incrementing, so events since the
     * last clear are numbered from 0: three posts get 0, 1 and 2, and eventcount then reads 3.
     */
    private void postEvent(Channel channel, String action, String text) {

        String event = "<event>";
        event += "<action>" + action + "</action>";

        // Reading the count, appending and incrementing under one monitor keeps two concurrent
        // posts from sharing a number.
        synchronized (this) {

            if (text != null)
                event += "<data>" + text + "</data>";

            event += "<number>" + eventBuffers.get(channel).getCount() + "</number>";
            event += "</event>";

            eventBuffers.get(channel).appendTail(event);
            eventBuffers.get(channel).incrementCount();
        }
    }

    private void cancelPoll(Channel channel) {
        handler.removeCallbacks(pollTasks.get(channel));
    }

    /**
     * Only the tail and count, which postEvent touches, are cleared under the monitor; the call
     * from getEvents already holds it, and Java monitors are reentrant.
     */
    private void clearEvents(Channel channel) {
        eventBuffers.get(channel).clearHead();

        synchronized (this) {
            eventBuffers.get(channel).clearTail();
            eventBuffers.get(channel).resetCount();
        }
    }

    /**
     * Opens the display through PrinterConnection under the SharedLock monitor, classifies the
     * outcome, announces any change on DisplayExt and stamps lastProbeTime. ErrorOpenPort maps to
     * Impossible; otherwise settings.isOpen() decides between Connect and Disconnect.
     */
    private ConnectionResult connectDisplay() {

        final PrinterSettings settings = PrinterFactory.create(PrinterFactory.Model.SCD222);
        ConnectionResult result;

        synchronized (SharedLock.getLock()) {
            result = PrinterConnection.open(device, settings, false, false);
        }

        DisplayStatus status;
        String eventName;

        if (result.getCode() == ConnectionResult.ResultCode.ErrorOpenPort) {
            status = DisplayStatus.Impossible;
            eventName = "onDisplayImpossible";
        } else if (settings.isOpen()) {
            status = DisplayStatus.Connect;
            eventName = "onDisplayConnect";
        } else {
            status = DisplayStatus.Disconnect;
            eventName = "onDisplayDisconnect";
        }

        updateDisplayStatus(status, eventName);

        lastProbeTime = System.currentTimeMillis();

        return result;
    }

    /**
     * Queries the display under the same monitor without changing displayStatus or lastProbeTime;
     * claim uses it when Ext joins a connection DisplayExt already holds.
     */
    private ConnectionResult probeDisplay() {
        synchronized (SharedLock.getLock()) {
            return PrinterConnection.query(device);
        }
    }

    /**
     * Returns a value from 1 to Integer.MAX_VALUE - 1: nextInt(MAX_VALUE - 1) yields 0 to
     * MAX_VALUE - 2, then one is added. It is never 0, so a new claim never reads as free.
     */
    private int nextClaimId() {
        SecureRandom rng = new SecureRandom();
        return rng.nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    /**
     * Maps ErrorOpenPort to 1010, an open display to 0 and anything else to 1200. A 0 also queues
     * onWrite on DisplayExt, so this call has a side effect.
     */
    private int toResultCode(ConnectionResult.ResultCode code, boolean displayConnected) {
        if (code == ConnectionResult.ResultCode.ErrorOpenPort) {
            return 1010;
        } else {
            if (displayConnected) {
                postEvent(Channel.DisplayExt, "onWrite", null);
                return 0;
            } else {
                return 1200;
            }
        }
    }

    /**
     * Replaces the head rather than adding to it, so only the latest request's reply survives
     * until getEvents. The claimid element appears only when claimed is true.
     */
    private void appendResponse(Channel channel, boolean success, int code, boolean claimed) {
        eventBuffers.get(channel).clearHead();
        eventBuffers.get(channel).appendHead("<success>" + success + "</success>" );
        eventBuffers.get(channel).appendHead("<code>" + code + "</code>" );
        eventBuffers.get(channel).appendHead("<claim>" + claimed + "</claim>" );

        if (claimed) {
            eventBuffers.get(channel).appendHead("<claimid>" + claimIds.get(channel) + "</claimid>" );
        }
    }

    /**
     * Frees the channel and cancels its timeout without touching the device; for DisplayExt it
     * also forgets the announced display state.
     */
    private void resetClaim(Channel channel) {

        if (channel == Channel.DisplayExt) {
            displayStatus = DisplayStatus.Invalid;
        }

        cancelPoll(channel);
        claimIds.put(channel, 0);
    }

    private Channel getOtherChannel(Channel channel) {
        return channel == Channel.Ext ? Channel.DisplayExt : Channel.Ext;
    }

    private boolean isOtherClaimed(Channel channel) {
        Channel otherChannel = getOtherChannel(channel);
        return claimIds.get(otherChannel) > 0;
    }

    private boolean isClaimed(Channel channel) {
        return claimIds.get(channel) > 0;
    }

    private boolean isClaimedBy(Channel channel, int claimId) {
        // Compares the stored id with the caller's; an id of 0 also matches a free channel, which
        // is why callers test isFree first.
        return claimIds.get(channel) == claimId;
    }

    private boolean isFree(Channel channel) {
        return claimIds.get(channel) == 0;
    }

    @Override
    public void release(Channel channel, int claimId) {
        // Zero and negative ids become 0, which matches no active claim because claim ids are
        // always positive.
        claimId = claimId <= 0 ? 0 : claimId ;
        releaseInternal(channel, claimId, true);
    }

    /**
     * Confirms a claim and renews its timeout without taking the lock: 3000 if free, 2001 with
     * claim true if another id holds it. For DisplayExt it may refresh the display state first.
     */
    @Override
    public void read(Channel channel, int claimId) {
        int code;
        boolean success;
        boolean claim;

        if (isFree(channel)) {
            success = false;
            claim = false;
            code = 3000;
        } else if (isClaimedBy(channel, claimId)) {

            if (channel == Channel.DisplayExt &&
                    System.currentTimeMillis() > lastProbeTime + 5000) {
                connectDisplay();
            }

            resetPoll(channel);

            success = true;
            claim = true;
            code = 0;
        } else {
            success = false;
            claim = true;
            code = 2001;
        }

        appendResponse(channel, success, code, claim);
    }

    /**
     * Releases with the current holder's id, so the id check passes whenever the channel is held;
     * PollTask calls this on timeout.
     */
    @Override
    public void reclaim(Channel channel) {
        releaseInternal(channel, claimIds.get(channel), false);
    }

    /**
     * Returns the head, then an eventcount element, then the queued events, and clears both. For
     * example, after a successful claim and two events, it returns the claim reply, eventcount 2,
     * then events numbered 0 and 1.
     */
    @Override
    public String getEvents(Channel channel) {
        // The head is read outside the monitor, just as clearEvents clears it outside.
        String events = eventBuffers.get(channel).getHead();

        synchronized (this) {
            events += "<eventcount>" + eventBuffers.get(channel).getCount() + "</eventcount>";
            events += eventBuffers.get(channel).getTail();

            // Cleared under the same monitor, so no event posted meanwhile is dropped unread.
            clearEvents(channel);
        }

        return events;
    }

    /**
     * tryLock fails fast with 2001 while another claim, release or write is in progress. Under the
     * lock, a held channel gets 2001. If only the other channel is held, the connection is reused
     * and only probed or the display opened. If neither is held, the device is connected and the
     * call waits for onComplete.
     */
    @Override
    public void claim(final Channel channel, int timeout) {

        if (!lock.tryLock()) {
            appendResponse(channel, false, 2001, false);
            return;
        }

        // Queued events are dropped even if the claim then fails, so each claimant starts from an
        // empty queue.
        clearEvents(channel);

        if (!isFree(channel)) {
            appendResponse(channel, false, 2001, false);
        } else if (isOtherClaimed(channel)) {

            // Ext only queries the display; DisplayExt opens it and records its state through
            // connectDisplay.
            ConnectionResult result = channel == Channel.Ext ? probeDisplay() : connectDisplay();

            if (result.getCode() == ConnectionResult.ResultCode.ErrorOpenPort) {
                appendResponse(channel, false, 1010, false);
            } else {
                storeClaim(channel, timeout);
                appendResponse(channel, true, 0, true);

                if (channel == Channel.Ext) {
                    sendStatusEvents();
                }

                schedulePoll(channel);
            }
        } else {
            // Stored before connecting, so onComplete, which may run at once on another thread,
            // reports the new claim id, and a failure's reset to free stands.
            storeClaim(channel, timeout);

            final Semaphore semaphore = new Semaphore(0);
            device.connect(new ConnectCallback() {
                @Override
                public void onStart() { }

                @Override
                public void onComplete(ConnectCallback.ConnectStatus status) {

                    // AlreadyConnected counts as a failure here; the claim id stored above is set
                    // back to 0, leaving the channel free.
                    if (status == ConnectCallback.ConnectStatus.Failure ||
                            status == ConnectCallback.ConnectStatus.AlreadyConnected) {
                        appendResponse(channel, false, 1010, false);
                        claimIds.put(channel, 0);
                    } else {
                        appendResponse(channel, true, 0, true);
                        schedulePoll(channel);

                        // DisplayExt also opens the display, posting its state event if it differs
                        // from the last one announced.
                        if (channel == Channel.DisplayExt) {
                            connectDisplay();
                        }
                    }

                    semaphore.release();
                }
            });

            // Blocks the caller, while it holds the lock, until onComplete releases the semaphore;
            // an interrupt ends the wait early and the lock is still released below.
            try {
                semaphore.acquire();
            } catch (InterruptedException ignored) { }
        }

        lock.unlock();
    }

    /**
     * Ext writes are acknowledged as successful and nothing is sent. DisplayExt writes also run
     * when the channel is free; needsClose, passed to both PrinterConnection calls, is true only
     * when neither channel is claimed.
     */
    @Override
    public void write(Channel channel, int claimId, CommandBuilder command) {

        if (channel == Channel.Ext) {
            appendResponse(channel, true, 0, false);
            return;
        }

        try {
            // Waits up to 1000 ms, unlike claim and release, which fail at once.
            if (!lock.tryLock(1000, TimeUnit.MILLISECONDS)) {
                appendResponse(channel, false, 2001, isClaimedBy(channel, claimId));
                return;
            }
        } catch (InterruptedException e) {
            appendResponse(channel, false, 2001, isClaimedBy(channel, claimId));
            return;
        }

        // A claimed channel accepts only its holder's id; a free channel accepts any id.
        if (isClaimed(channel) && !isClaimedBy(channel, claimId)) {
            appendResponse(channel, false, 2001, false);
            lock.unlock();
            return;
        }

        boolean needsClose = isFree(channel) && isFree(getOtherChannel(channel));
        boolean success;
        boolean claim;
        int code;

        PrinterSettings settings = PrinterFactory.create(PrinterFactory.Model.SCD222);
        ConnectionResult result;

        // Send and open run under one SharedLock monitor. Open is skipped when send already
        // reported ErrorOpenPort, so the result keeps that code and the reply becomes 1010.
        synchronized (SharedLock.getLock()) {
            result = PrinterConnection.send(device, command, needsClose, false);

            if (result.getCode() != ConnectionResult.ResultCode.ErrorOpenPort) {
                result = PrinterConnection.open(device, settings, needsClose, true);
            }
        }

        // A free channel replies with claim false; the holder also gets its timeout renewed before
        // the code is derived.
        if (isFree(channel)) {
            claim = false;
            code = toResultCode(result.getCode(), settings.isOpen());
            success = code == 0;
        } else if (isClaimedBy(channel, claimId)) {
            claim = true;

            resetPoll(channel);

            code = toResultCode(result.getCode(), settings.isOpen());
            success = code == 0;
        } else {
            success = false;
            claim = false;
            code = 2001;
        }

        appendResponse(channel, success, code, claim);
        lock.unlock();
    }

    /**
     * Fires when a claim's timeout passes without a read or write, and drops the claim.
     */
    class PollTask implements Runnable {

        private final Channel channel;

        PollTask(Channel channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            // Runs on the handler's thread; reclaim uses tryLock, so a busy lock yields a 2001
            // reply and a rescheduled poll instead of a wait.
            reclaim(channel);
        }
    }

}
