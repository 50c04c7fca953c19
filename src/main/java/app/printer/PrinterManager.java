/*
 * Keeps one printer link open on background threads and turns hardware state changes into listener
 * callbacks on the handler's thread. A connect call runs tryOpen on a new thread. A successful
 * open starts the workers the printer type needs and posts the outcome as a ConnectResult. Workers
 * read the shared connection under the manager's monitor and keep the last seen state in the
 * status fields. They post a PrinterEvent only when a value changes. The connecting flag gates
 * every LoopThread and every event delivery, so a silent disconnect clears it first. A failure
 * seen by a worker instead runs a non-silent disconnect with reconnectGuard, after which
 * RetryThread keeps calling tryOpen until it succeeds.
 */
package app.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import printer.escpos.ByteUtils;
import printer.status.Connection;
import printer.status.ConnectionException;

/**
 * Coordinates the connection to a printer and its attached devices.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>Establishes and tears down the physical connection via background threads.</li>
 *   <li>Polls the printer's status at regular intervals in {@link StatusPollThread}.</li>
 *   <li>Monitors barcode reader events in {@link BarcodeReaderThread}.</li>
 *   <li>For "autoswitch:" addresses, tries alternative addresses in {@link AddressSearchThread}.</li>
 *   <li>Delivers hardware state callbacks to the registered {@link PrinterListener} via a
 *       {@link PrinterEvent} posted to the {@link Handler}.</li>
 * </ul>
 *
 * <h2>Thread model</h2>
 * Each long-running concern runs in its own {@link LoopThread} subclass.
 * Access to the connection is synchronized on {@code PrinterManager.this}; the listener
 * reference and callback delivery are synchronized on a private {@code lock} Object.
 *
 * <h2>{@link #tryOpen(boolean)} return values</h2>
 * <ul>
 *   <li>{@code 0}    — connection established, workers started.</li>
 *   <li>{@code -1}   — open failed.</li>
 *   <li>{@code -100} — port already in use.</li>
 * </ul>
 */
public class PrinterManager {

    // -------------------------------------------------------------------------
    // Configuration fields (set once at construction)
    // -------------------------------------------------------------------------
    private PrinterType type;
    /**
     * Configured address as the caller gave it. Its case-insensitive prefix decides whether
     * accessory events are posted ("bt:" or "usb:") and whether the address search worker runs
     * ("autoswitch:"). The port actually opened may report a different name, kept in
     * openedPortName.
     */
    private String address;
    /**
     * Settings and port are passed unchanged to Connection.getPort, both for the first open and
     * for every autoswitch candidate.
     */
    private String settings;
    private int port;
    /** Context used to open ports and to read the stored addresses. */
    private Context context;

    // -------------------------------------------------------------------------
    // Runtime state
    // -------------------------------------------------------------------------

    private String openedPortName;
    /**
     * Read by PrinterEvent on the handler thread; while it is null every posted event is dropped.
     */
    private PrinterListener listener = null;
    /**
     * Null whenever no port is held. tryOpen treats a non-null value as already connected.
     * Disconnect and the search worker replace it while holding the manager's monitor.
     */
    private Connection connection = null;
    /**
     * Set by beginConnect and kept set after a successful open, because every LoopThread's
     * isRunning and every PrinterEvent delivery require it. Only a failed open in beginConnect or
     * a silent disconnect clears it.
     */
    private boolean connecting = false;

    /**
     * Last state reported to the listener. Workers compare against these before posting, so each
     * event fires once per change. Impossible marks a failed link. Invalid is the reset state,
     * which lets the next poll report every value afresh.
     */
    private PrinterStatus printerStatus = PrinterStatus.Invalid;
    private PaperState paperState = PaperState.Invalid;
    private CoverState coverState = CoverState.Invalid;
    private DrawerState drawerState = DrawerState.Invalid;
    private BarcodeReaderState barcodeState = BarcodeReaderState.Invalid;

    /** Posts {@link PrinterEvent} / {@link ConnectResult} runnables to the thread that created this manager. */
    private Handler handler = new Handler();

    /** Drawer switch level that is reported as an open drawer. */
    private boolean drawerOpenLevel = true;

    // -------------------------------------------------------------------------
    // Worker threads
    // -------------------------------------------------------------------------
    private RetryThread retryThread = null;
    /**
     * Each worker field holds the most recent thread of its kind, or null. A field is replaced
     * only when the held thread is no longer running, so a second worker of one kind is not
     * started beside a live one.
     */
    private StatusPollThread statusThread = null;
    private BarcodeReaderThread barcodeThread = null;
    private DisconnectThread disconnectThread = null;
    private AddressSearchThread searchThread = null;

    /** Guards {@link #listener} and the delivery of listener callbacks. */
    private final Object lock = new Object();

    /**
     * Request used for disconnects caused by a lost connection.
     *
     * <p>When such a disconnect completes, the retry thread is started unless it is
     * already running.</p>
     */
    private ConnectRequest reconnectGuard = new ConnectRequest(new DisconnectCallback() {
        @Override
        public void onDisconnected() {
            // Runs when a disconnect made with this request completes. An existing retry thread
            // that still reports running is kept, so a second one is not started beside it.
            LoopThread _retryThread = getRetryThread(PrinterManager.this);

            if (_retryThread == null || _retryThread.isRunning() != true) {
                setRetryThread(PrinterManager.this, new RetryThread());
                getRetryThread(PrinterManager.this).start();
            }
        }

    });

    /**
     * Call {@link #connect(ConnectCallback)} after construction to open the physical link.
     */
    public PrinterManager(PrinterType type, String address, String settings, int port, Context context) {
        // Only stores the configuration; no port is touched until connect is called.
        this.type = type;
        this.address = address;
        this.settings = settings;
        this.port = port;
        this.context = context;
    }

    /** Registers the listener that will receive all printer events on the handler's thread. */
    public void setListener(PrinterListener listener) {
        // Taken under lock so the listener cannot be swapped while PrinterEvent.run is inside a
        // callback, which also holds lock.
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * Opens the connection on a background thread.
     * The {@code connectCallback} is notified through the handler when the connection attempt
     * succeeds, fails, or is reported "in use".
     */
    public void connect(final ConnectCallback connectCallback) {
        // The callback is wrapped in a ConnectRequest so that both callback kinds share
        // beginConnect.
        beginConnect(new ConnectRequest(connectCallback));
    }

    /**
     * Like {@link #connect(ConnectCallback)}, but reports the result to a {@link ConnectHook}.
     */
    public void connect(final ConnectHook connectHook) {
        beginConnect(new ConnectRequest(connectHook));
    }

    /**
     * connecting doubles as the busy flag. A call while it is set gets ConnectFailureInProcess
     * posted at once and opens nothing. On success it stays set, since workers stop as soon as it
     * is false.
     */
    private void beginConnect(final ConnectRequest request) {
        if (connecting == true) {
            ConnectResult _connectResult = new ConnectResult(ConnectResult.ResultType.ConnectFailureInProcess, request, lock);
            handler.post(_connectResult);

            return;
        }

        connecting = true;
        request.start();

        Thread _connectThread = new Thread() {

            @Override
            public void run() {
                // tryOpen(false) posts no accessory events, so this attempt is reported only
                // through its ConnectResult.
                int _res = tryOpen(false);

                if (_res == 0) {
                    ConnectResult _connectResult = new ConnectResult(ConnectResult.ResultType.ConnectSuccess, request, getLock(PrinterManager.this));
                    getHandler(PrinterManager.this).post(_connectResult);

                } else if(_res == ConnectionException.PORT_IN_USE) {
                    ConnectResult _connectResult = new ConnectResult(ConnectResult.ResultType.ConnectFailureInUse, request, getLock(PrinterManager.this));
                    getHandler(PrinterManager.this).post(_connectResult);

                    // Clearing connecting lets a later connect call start a new attempt instead of
                    // getting ConnectFailureInProcess.
                    setConnecting(PrinterManager.this,false);

                } else {
                    ConnectResult _connectResult = new ConnectResult(ConnectResult.ResultType.ConnectFailure, request, getLock(PrinterManager.this));
                    getHandler(PrinterManager.this).post(_connectResult);

                    setConnecting(PrinterManager.this,false);
                }
            }
        };

        _connectThread.start();
    }

    /**
     * Closes the connection on a background thread.
     * The {@code disconnectCallback} is notified through the handler when the disconnect completes.
     */
    public void disconnect(final DisconnectCallback disconnectCallback) {
        disconnectAsync(true, new ConnectRequest(disconnectCallback));
    }

    /**
     * silent marks a caller-requested disconnect. Clearing connecting before the thread starts
     * makes every LoopThread's isRunning false and drops any PrinterEvent that runs afterwards,
     * and this path posts no state events. The non-silent path, run from DisconnectThread after a
     * failure, keeps connecting set so its events still reach the listener.
     */
    private void disconnectAsync(final boolean silent, final ConnectRequest request) {
        if (silent == true) {
            connecting = false;
        }

        Thread _disconnectThread = new Thread() {

            @Override
            public void run() {
                if (silent == true) {
                    // The retry thread is joined before the port is released. A reconnect attempt
                    // in progress therefore finishes its tryOpen first, and any port it opened is
                    // released below instead of staying open.
                    joinThreads(getRetryThread(PrinterManager.this));

                    setRetryThread(PrinterManager.this,null);
                }

                // Workers are joined before the port is released, so none of them is still reading
                // a connection that is being released. The join can wait for a worker's current
                // pass under the monitor.
                stopAllWorkers();

                // Release failures are ignored and the field is cleared anyway, so the next
                // tryOpen opens a new port instead of reusing this one.
                synchronized (PrinterManager.this){
                    Connection _connection = getConnection(PrinterManager.this);

                    if (_connection != null) {
                        try {
                            Connection.releasePort(_connection);
                        } catch (ConnectionException e) {
                        }

                        setConnection(PrinterManager.this,null);
                    }
                }

                if (getType(PrinterManager.this) == PrinterType.Standard || getType(PrinterManager.this) == PrinterType.WithBarcodeReader) {
                    if (silent != true) {
                        // The check avoids a second PrinterImpossible when the status poller
                        // already reported the failure that led here. The status update posted
                        // here reads the fields at once, so it carries "08000000" before the reset
                        // to Invalid below.
                        if (getPrinterStatus(PrinterManager.this) != PrinterStatus.Impossible) {
                            setPrinterStatus(PrinterManager.this,PrinterStatus.Impossible);
                            setPaperState(PrinterManager.this,PaperState.Impossible);
                            setCoverState(PrinterManager.this,CoverState.Impossible);
                            setDrawerState(PrinterManager.this,DrawerState.Impossible);

                            PrinterEvent _printerEvent = new PrinterEvent(EventType.PrinterImpossible);
                            getHandler(PrinterManager.this).post(_printerEvent);

                            requestStatusUpdate(PrinterManager.this);
                        }
                    }
                }

                if (getType(PrinterManager.this) == PrinterType.WithBarcodeReader || getType(PrinterManager.this) == PrinterType.OnlyBarcodeReader) {
                    if (silent != true) {
                        if (getBarcodeState(PrinterManager.this) != BarcodeReaderState.Impossible) {
                            setBarcodeState(PrinterManager.this,BarcodeReaderState.Impossible);

                            PrinterEvent _printerEvent = new PrinterEvent(EventType.BarcodeReaderImpossible);
                            getHandler(PrinterManager.this).post(_printerEvent);
                        }
                    }
                }

                // Resetting to Invalid rather than Impossible makes the first poll after a
                // reconnect report online, paper, cover and drawer states again, since none of
                // those can equal Invalid.
                setPrinterStatus(PrinterManager.this,PrinterStatus.Invalid);
                setPaperState(PrinterManager.this,PaperState.Invalid);
                setCoverState(PrinterManager.this,CoverState.Invalid);
                setDrawerState(PrinterManager.this,DrawerState.Invalid);
                setBarcodeState(PrinterManager.this,BarcodeReaderState.Invalid);

                // Tested on the configured address, so an autoswitch address does not yield
                // AccessoryDisconnect even when the opened port is Bluetooth or USB.
                if ((getAddress(PrinterManager.this).toLowerCase(Locale.ENGLISH).startsWith("bt:") == true) || (getAddress(PrinterManager.this).toLowerCase(Locale.ENGLISH).startsWith("usb:") == true)) {
                    if (silent != true) {
                        PrinterEvent _printerEvent = new PrinterEvent(EventType.AccessoryDisconnect);
                        getHandler(PrinterManager.this).post(_printerEvent);
                    }
                }

                // Posted last, and the handler runs posts in order, so the request's callback runs
                // after any state events posted above.
                ConnectResult _connectResult = new ConnectResult(ConnectResult.ResultType.Disconnect, request, getLock(PrinterManager.this));
                getHandler(PrinterManager.this).post(_connectResult);
            }
        };

        _disconnectThread.start();
    }

    /**
     * Every running flag is cleared before any join, so the threads wind down in parallel rather
     * than one after another. Null entries are skipped, and an interrupted join moves on to the
     * next thread. The calling thread must not be in the list, since a join on the current thread
     * does not return.
     */
    private void joinThreads(LoopThread... threads) {
        for (LoopThread current : threads) {
            if (current != null) {
                current.setRunning(false);
            }
        }

        for (Thread current : threads) {
            if (current != null) {
                try {
                    current.join();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Returns 0 at once when a connection already exists, without starting workers. Otherwise a
     * new port counts as open only if a status read returns a non-empty reply, and then workers
     * are started. isContinue marks the retry path, which is the only caller that makes this
     * method post accessory success or failure events for bt: and usb: addresses.
     */
    private int tryOpen(boolean isContinue) {

        synchronized (this) {

            if (connection != null) {
                return 0;
            }

            try {
                // openedPortName takes the name the port reports; buildAddressList later reads it
                // through startWorkers.
                connection = Connection.getPort(address, settings, port, context);
                openedPortName = connection.getPortName();

                printer.status.PrinterStatus _status = connection.retrieveStatus();

                // A zero-length reply is turned into a ConnectionException so it goes through the
                // same release path as any other open failure.
                if (_status.rawLength == 0) {
                    throw new ConnectionException("Status Length is 0.");
                }

                // Barcode-capable types get a four-byte command right after the status check,
                // before any worker runs.
                if (type == PrinterType.WithBarcodeReader || type == PrinterType.OnlyBarcodeReader) {

                    byte[] _bytes = new byte[]{27, 29, 66, 51};

                    connection.writePort(_bytes,0,4);
                }
            } catch (ConnectionException e) {
                // A port opened before the failure is released, so the next attempt starts from a
                // null connection.
                if (connection != null) {
                    try {
                        Connection.releasePort(connection);
                    } catch (ConnectionException e2) {
                    }

                    connection = null;
                }

                if (isContinue == true) {
                    if ((address.toLowerCase(Locale.ENGLISH).startsWith("bt:") == true) || (address.toLowerCase(Locale.ENGLISH).startsWith("usb:") == true)) {
                        PrinterEvent _printerEvent = new PrinterEvent(EventType.AccessoryConnectFailure);
                        handler.post(_printerEvent);
                    }
                }

                if (e.getErrorCode() == ConnectionException.PORT_IN_USE) {
                    return ConnectionException.PORT_IN_USE;
                }

                return -1;
            }
        }

        if (isContinue == true) {
            if ((address.toLowerCase(Locale.ENGLISH).startsWith("bt:") == true) || (address.toLowerCase(Locale.ENGLISH).startsWith("usb:") == true)) {
                PrinterEvent _printerEvent = new PrinterEvent(EventType.AccessoryConnectSuccess);
                handler.post(_printerEvent);
            }
        }

        // Workers start after the synchronized block here. On the RetryThread path tryOpen is
        // already called with the monitor held, so they start with it held there.
        startWorkers();

        return 0;
    }

    /**
     * Packs the current state into an eight-digit lowercase hex string. The base 0x08000000 is
     * kept for Impossible and Offline; any other status starts from 0. Example: Online with paper
     * NearEmpty and drawer Open gives 0x04 | 0x04000000, which is "04000004". Offline with cover
     * Open gives "28000000". Fields are read when this is called, so callers set the states first.
     */
    private void postStatusUpdate()
    {
        int _status = 0x08000000;

        // An impossible printer only reports the offline bit.
        if (printerStatus != PrinterStatus.Impossible) {
            if (printerStatus != PrinterStatus.Offline) {
                _status = 0;
            }

            // Empty sets 0x0c, which contains the NearEmpty value 0x04, so an empty roll also
            // shows that bit.
            if (paperState == PaperState.Empty) {
                _status |= 0x0c;
            } else if (paperState == PaperState.NearEmpty) {
                _status |= 0x04;
            }

            if (coverState == CoverState.Open) {
                _status |= 0x20000000;
            }

            if (drawerState == DrawerState.Open) {
                _status |= 0x04000000;
            }
        }

        String _statusString = String.format("%08x",_status);

        PrinterEvent _printerEvent = new PrinterEvent(EventType.Updated);
        _printerEvent.setStatusText(_statusString);
        handler.post(_printerEvent);
    }

    /**
     * Reports a barcode reader failure at most once per link. Nothing happens if the thread is
     * stopping or the state is already Impossible. Only OnlyBarcodeReader, which runs no status
     * poller, starts a DisconnectThread here. For the other types, the poller's own failure path
     * does that.
     */
    private void handleBarcodeThreadFailure(BarcodeReaderThread _thread)
    {
        if (_thread.isRunning() != true) {
            return;
        }
        if (this.getBarcodeState(this) == BarcodeReaderState.Impossible) {
            return;
        }

        this.setBarcodeState(this, BarcodeReaderState.Impossible);

        PrinterEvent _printerEvent = new PrinterEvent(EventType.BarcodeReaderImpossible);
        this.getHandler(this).post(_printerEvent);

        if (this.getType(this) == PrinterType.OnlyBarcodeReader) {
            Thread _disconnectThread = this.getDisconnectThread(this);
            if ((_disconnectThread == null) || (_disconnectThread.isAlive() != true)) {
                this.setDisconnectThread(this, new DisconnectThread());
                this.getDisconnectThread(this).start();
            }
        }
    }

    /**
     * Each pass reads the status while holding the manager's monitor, so it does not overlap other
     * port I/O done under that monitor. Each field change posts its own event and marks that a
     * combined status update is due at the end of the pass.
     */
    private class StatusPollThread extends LoopThread {

        private final int pollIntervalMs = 1000;
        private final int drawerTimeoutMs = 300_000;   // 5分间隔で強制Update送出

        @Override
        public void run() {

            long _lastStatusUpdate = System.currentTimeMillis(); // 更新時間の監視

            while (isRunning()) {
                boolean _statusUpdate = false;

                synchronized (PrinterManager.this) {

                    try {
                        if (getConnection(PrinterManager.this) != null) {

                            // The read is repeated on every pass, and the barcode and search
                            // workers wait for the monitor meanwhile.
                            printer.status.PrinterStatus _status = getConnection(PrinterManager.this).retrieveStatus();

                            if (_status.rawLength == 0) {
                                throw new ConnectionException("Status Length is 0.");
                            }

                            // Online and Offline come from the offline flag alone; paper, cover
                            // and drawer are still tracked while offline.
                            if (_status.offline != true) {

                                if (getPrinterStatus(PrinterManager.this) != PrinterStatus.Online) {
                                    setPrinterStatus(PrinterManager.this,PrinterStatus.Online);

                                    PrinterEvent _printerEvent = new PrinterEvent(EventType.PrinterOnline);
                                    getHandler(PrinterManager.this).post(_printerEvent);

                                    _statusUpdate = true;
                                }
                            } else {

                                if (getPrinterStatus(PrinterManager.this) != PrinterStatus.Offline) {
                                    setPrinterStatus(PrinterManager.this,PrinterStatus.Offline);

                                    PrinterEvent _printerEvent = new PrinterEvent(EventType.PrinterOffline);
                                    getHandler(PrinterManager.this).post(_printerEvent);

                                    _statusUpdate = true;
                                }
                            }

                            if (_status.rawLength != 0) {

                                // The paper checks are ordered. Empty wins over the two near-empty
                                // bits, and Ready is reported only when none of the three is set.
                                if (_status.paperEmpty == true) {

                                    if (getPaperState(PrinterManager.this) != PaperState.Empty) {
                                        setPaperState(PrinterManager.this,PaperState.Empty);

                                        PrinterEvent _printerEvent = new PrinterEvent(EventType.PrinterPaperEmpty);
                                        getHandler(PrinterManager.this).post(_printerEvent);

                                        _statusUpdate = true;
                                    }
                                } else if ((_status.byte5Bit2 == true) || (_status.byte5Bit1 == true)) {

                                    if (getPaperState(PrinterManager.this) != PaperState.NearEmpty) {
                                        setPaperState(PrinterManager.this,PaperState.NearEmpty);

                                        PrinterEvent _printerEvent = new PrinterEvent(EventType.PrinterPaperNearEmpty);
                                        getHandler(PrinterManager.this).post(_printerEvent);

                                        _statusUpdate = true;
                                    }
                                } else {

                                    if (getPaperState(PrinterManager.this) != PaperState.Ready) {
                                        setPaperState(PrinterManager.this,PaperState.Ready);

                                        PrinterEvent _printerEvent = new PrinterEvent(EventType.PrinterPaperReady);
                                        getHandler(PrinterManager.this).post(_printerEvent);

                                        _statusUpdate = true;
                                    }
                                }

                                if (_status.coverOpen == true) {

                                    if (getCoverState(PrinterManager.this) != CoverState.Open) {
                                        setCoverState(PrinterManager.this,CoverState.Open);

                                        PrinterEvent _printerEvent = new PrinterEvent(EventType.PrinterCoverOpen);
                                        getHandler(PrinterManager.this).post(_printerEvent);

                                        _statusUpdate = true;
                                    }
                                } else {

                                    if (getCoverState(PrinterManager.this) != CoverState.Close) {
                                        setCoverState(PrinterManager.this,CoverState.Close);

                                        PrinterEvent _printerEvent = new PrinterEvent(EventType.PrinterCoverClose);
                                        getHandler(PrinterManager.this).post(_printerEvent);

                                        _statusUpdate = true;
                                    }
                                }

                                // drawerOpenLevel starts true and nothing here changes it, so a
                                // true drawerSwitch reads as Open and a false one as Close.
                                if (_status.drawerSwitch == getDrawerOpenLevel(PrinterManager.this)) {

                                    if (getDrawerState(PrinterManager.this) != DrawerState.Open) {
                                        setDrawerState(PrinterManager.this,DrawerState.Open);

                                        PrinterEvent _printerEvent = new PrinterEvent(EventType.CashDrawerOpen);
                                        getHandler(PrinterManager.this).post(_printerEvent);

                                        _statusUpdate = true;
                                    }
                                } else {

                                    if (getDrawerState(PrinterManager.this) != DrawerState.Close) {
                                        setDrawerState(PrinterManager.this,DrawerState.Close);

                                        PrinterEvent _printerEvent = new PrinterEvent(EventType.CashDrawerClose);
                                        getHandler(PrinterManager.this).post(_printerEvent);

                                        _statusUpdate = true;
                                    }
                                }
                            }
                        }
                    } catch (ConnectionException e) {

                        // A failure seen while stopping is ignored, and a repeated failure while
                        // already Impossible does nothing. Only the first failure of a link posts
                        // PrinterImpossible and starts a disconnect.
                        if (isRunning() == true) {
                            if (getPrinterStatus(PrinterManager.this) != PrinterStatus.Impossible) {
                                setPrinterStatus(PrinterManager.this,PrinterStatus.Impossible);
                                setPaperState(PrinterManager.this,PaperState.Impossible);
                                setCoverState(PrinterManager.this,CoverState.Impossible);
                                setDrawerState(PrinterManager.this,DrawerState.Impossible);

                                PrinterEvent _printerEvent = new PrinterEvent(EventType.PrinterImpossible);
                                getHandler(PrinterManager.this).post(_printerEvent);

                                Thread _disconnectThread = getDisconnectThread(PrinterManager.this);

                                // A DisconnectThread that is still alive is left to finish, so one
                                // failure does not start several disconnects.
                                if ((_disconnectThread == null) || (_disconnectThread.isAlive() != true)) {
                                    setDisconnectThread(PrinterManager.this, new DisconnectThread());
                                    getDisconnectThread(PrinterManager.this).start();
                                }

                                _statusUpdate = true;
                            }
                        }
                    }

                    long _currentTime = System.currentTimeMillis();
                    // Example: if the last update was posted at time t and nothing changes, the
                    // first pass at or after t + 300000 ms forces one. Any change-driven update
                    // restarts the wait, because _lastStatusUpdate is reset whenever an update is
                    // posted.
                    if ((_currentTime - _lastStatusUpdate) >= drawerTimeoutMs) {
                        _statusUpdate = true;
                    }

                    if (_statusUpdate == true) {
                        requestStatusUpdate(PrinterManager.this);
                        _lastStatusUpdate = System.currentTimeMillis();
                    }
                }

                // The sleep runs outside the monitor so other threads can use the port between
                // polls. sleepWhileRunning returns within about 10 ms of a stop.
                this.sleepWhileRunning(pollIntervalMs);
            }
        }
    }

    /**
     * On each pass, under the monitor, a USB port first gets a command and has stale input
     * drained. Then a query is sent, and a reply made of its four-byte prefix plus one flag byte
     * is awaited. Flag bit 0x02 sets the reader state, and bit 0x01 leads to a size query and a
     * data read, posted as BarcodeDataReceive. A missing reply or a ConnectionException goes to
     * handleBarcodeThreadFailure, and the loop carries on.
     */
    private class BarcodeReaderThread extends LoopThread {

        private final int pollSleepMs = 200;
        private final int readTimeoutMs = 1000;
        /**
         * bufferSize caps the barcode length that is accepted; the buffer itself is allocated 8
         * bytes larger.
         */
        private final int bufferSize = 65536;

        @Override
        public void run() {
            while (isRunning()) {
                try {
                    // A new buffer is made only after the inner loop exits: on a stop, a missing
                    // connection or a ConnectionException.
                    byte[] _buffer = new byte[bufferSize + 8];

                    while (true) {
                        this.sleepWhileRunning(pollSleepMs);

                        if (!isRunning()) { break; }

                        synchronized (PrinterManager.this) {
                            // With no connection the inner loop ends; while running, the outer
                            // loop comes back here after the next 200 ms sleep.
                            if (getConnection(PrinterManager.this) == null) {
                                break;
                            }

                            long _timeoutStartA = System.currentTimeMillis();

                            // Checked on the opened port's name rather than the configured
                            // address, so an autoswitch link that opened a USB port also takes
                            // this path.
                            if (getConnection(PrinterManager.this).getPortName().toLowerCase(Locale.ENGLISH).startsWith("usb:") == true) {
                                byte[] _bytes = new byte[]{27, 30, 97, 0};
                                getConnection(PrinterManager.this).writePort(_bytes, 0, 4);

                                long _timeoutStartB = System.currentTimeMillis();

                                // Drain pending data until the port has been quiet for 100 ms.
                                while (true) {
                                    if (getConnection(PrinterManager.this).readPort(_buffer, 0, _buffer.length) != 0) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                        }

                                        _timeoutStartB = System.currentTimeMillis();
                                    }

                                    if ((System.currentTimeMillis() - _timeoutStartB) > 100) {
                                        break;
                                    }

                                    // _timeoutStartA is taken before the command write, so the
                                    // whole USB drain has 5000 ms before it fails as a
                                    // ConnectionException.
                                    if ((System.currentTimeMillis() - _timeoutStartA) > 5000) {
                                        throw new ConnectionException("Error");
                                    }
                                }
                            }

                            // One more read discards whatever is pending, so the reply scan below
                            // works on bytes that arrive after the query.
                            getConnection(PrinterManager.this).readPort(_buffer, 0, _buffer.length);

                            byte[] _bytes = new byte[]{27, 29, 66, 49};
                            getConnection(PrinterManager.this).writePort(_bytes, 0, 4);

                            long _timeoutStart = System.currentTimeMillis();

                            int _length = 0;
                            boolean _isReadDataSize = false;
                            byte _readDataDiscriminant = 0;

                            // Each read appends at _length, and the scan restarts at offset 0. A
                            // match needs five bytes, so i stops at _length - 5. With _length = 7,
                            // the prefix is tried at offsets 0, 1 and 2, and the byte right after
                            // it is the flag. The loop ends on a match or after readTimeoutMs.
                            while (isRunning()) {
                                int _readLength = getConnection(PrinterManager.this).readPort(_buffer, _length, _buffer.length - _length);
                                _length += _readLength;

                                if (5 <= _length) {
                                    for (int i = 0; i <= (_length - 5); i++) {
                                        if (_buffer[i] == 27 && _buffer[i+1] == 29 && _buffer[i+2] == 66 && _buffer[i+3] == 49) {
                                            _readDataDiscriminant = _buffer[i+4];
                                            _isReadDataSize = true;
                                            break;
                                        }
                                    }
                                }

                                if ((_isReadDataSize == true) || ((System.currentTimeMillis() - _timeoutStart) > readTimeoutMs)) {
                                    break;
                                }
                            }

                            // If no flag byte arrived within 1000 ms the reader is reported as
                            // failed, unless the thread is stopping.
                            if (_isReadDataSize == true) {

                                if ((_readDataDiscriminant & 0x02) != 0) {
                                    if (getBarcodeState(PrinterManager.this) != BarcodeReaderState.Connect) {
                                        setBarcodeState(PrinterManager.this,BarcodeReaderState.Connect);

                                        PrinterEvent _printerEvent = new PrinterEvent(EventType.BarcodeReaderConnect);
                                        getHandler(PrinterManager.this).post(_printerEvent);
                                    }
                                } else {
                                    if (getBarcodeState(PrinterManager.this) != BarcodeReaderState.Disconnect) {
                                        setBarcodeState(PrinterManager.this,BarcodeReaderState.Disconnect);

                                        PrinterEvent _printerEvent = new PrinterEvent(EventType.BarcodeReaderDisconnect);
                                        getHandler(PrinterManager.this).post(_printerEvent);
                                    }
                                }

                                // When bit 0x01 is set, pending input is discarded and a size
                                // query is sent. Its reply carries a low and a high length byte
                                // after the four-byte prefix.
                                if ((_readDataDiscriminant & 0x01) != 0) {
                                    getConnection(PrinterManager.this).readPort(_buffer, 0, _buffer.length);

                                    byte[] _sizeRequestCommand = new byte[]{27, 29, 66, 50};
                                    getConnection(PrinterManager.this).writePort(_sizeRequestCommand, 0, _sizeRequestCommand.length);

                                    int _barcodeDataLength = 0;
                                    _length = 0;
                                    boolean _isReceiveSize = false;

                                    // This wait has no time limit; it ends only when the size
                                    // reply is found or the thread stops running.
                                    while (isRunning()) {
                                        int _readLength = getConnection(PrinterManager.this).readPort(_buffer, _length, _buffer.length - _length);
                                        _length += _readLength;

                                        if (6 <= _length) {
                                            for (int i = 0; i <= (_length - 6); i++) {
                                                if (_buffer[i] == 27 && _buffer[i + 1] == 29 && _buffer[i + 2] == 66 && _buffer[i + 3] == 50) {
                                                    int _low = ByteUtils.toUnsigned(_buffer[i + 4]);
                                                    int _high = ByteUtils.toUnsigned(_buffer[i + 5]);

                                                    // Low byte first: if the two bytes convert to 16 and
                                                    // 1, the length is 16 + 1 * 256 = 272.
                                                    _barcodeDataLength = (_low + (_high * 256));

                                                    _isReceiveSize = true;
                                                    // Bytes after the six-byte size reply are moved to
                                                    // the buffer start so they count toward the data.
                                                    // Example: a match at i = 2 with _length = 10 leaves
                                                    // 10 - 8 = 2 data bytes at offsets 0 and 1.
                                                    _length -= (i + 6);
                                                    System.arraycopy(_buffer, (i + 6), _buffer, 0, _length);

                                                    break;
                                                }
                                            }

                                            if (_isReceiveSize == true) {
                                                break;
                                            }
                                        }
                                    }

                                    if (_isReceiveSize == true) {
                                        if (_barcodeDataLength <= bufferSize) {
                                            _timeoutStart = System.currentTimeMillis();

                                            // Reads until the declared length is reached or
                                            // readTimeoutMs passes. This loop tests the interrupt
                                            // flag, not isRunning.
                                            while (!isInterrupted()) {
                                                if (_barcodeDataLength <= _length) {
                                                    break;
                                                }

                                                int _readLength = getConnection(PrinterManager.this).readPort(_buffer, _length, _buffer.length - _length);
                                                _length += _readLength;

                                                if ((System.currentTimeMillis() - _timeoutStart) > readTimeoutMs) {
                                                    break;
                                                }
                                            }

                                            // The declared length or fewer bytes are posted; fewer
                                            // happens when the read timed out. If more bytes
                                            // arrived than declared, nothing is posted for this
                                            // read.
                                            if (_length <= _barcodeDataLength) {
                                                byte[] _result = new byte[_length];
                                                System.arraycopy(_buffer, 0, _result, 0, _length);

                                                PrinterEvent _printerEvent = new PrinterEvent(EventType.BarcodeDataReceive);
                                                _printerEvent.setData(_result);
                                                getHandler(PrinterManager.this).post(_printerEvent);
                                            }
                                        }
                                    }

                                }

                            } else {
                                if (isRunning()) {
                                    handleBarcodeThreadFailure(this);
                                }
                            }
                        }
                    }
                } catch (ConnectionException e) {
                    // An exception leaves the inner loop. handleBarcodeThreadFailure ignores it
                    // when the thread is stopping, and while running the outer loop restarts with
                    // a new buffer.
                    handleBarcodeThreadFailure(this);
                }
            }
        }
    }

    /**
     * Runs on the handler thread and maps one EventType to one listener call. The event is dropped
     * if connecting is false when it runs, or if no listener is set.
     */
    private class PrinterEvent implements Runnable {

        private EventType event = null;
        private byte[] data = null;
        private String statusText;

        PrinterEvent(EventType event)
        {
            this.event = event;
        }

        synchronized void setStatusText(String statusText)
        {
            this.statusText = statusText;
        }

        synchronized void setData(byte[] data)
        {
            // The array is cloned, so later writes to the caller's array do not change the
            // delivered data.
            this.data = data.clone();
        }

        synchronized byte[] getData()
        {
            return data;
        }

        synchronized String getStatusText()
        {
            return statusText;
        }

        @Override
        public void run() {

            if (PrinterManager.isConnecting(PrinterManager.this) == false) {
                return;
            }

            if (PrinterManager.getListener(PrinterManager.this) == null) {
                return;
            }

            // The callback runs while holding lock, so setListener waits until it returns.
            synchronized (PrinterManager.getLock(PrinterManager.this)) {

                switch (this.event) {

                    case PrinterImpossible:
                        PrinterManager.getListener(PrinterManager.this).onPrinterImpossible();

                        break;
                    case PrinterOnline:
                        PrinterManager.getListener(PrinterManager.this).onPrinterOnline();

                        break;
                    case PrinterOffline:
                        PrinterManager.getListener(PrinterManager.this).onPrinterOffline();

                        break;
                    case PrinterPaperReady:
                        PrinterManager.getListener(PrinterManager.this).onPrinterPaperReady();

                        break;
                    case PrinterPaperNearEmpty:
                        PrinterManager.getListener(PrinterManager.this).onPrinterPaperNearEmpty();

                        break;
                    case PrinterPaperEmpty:
                        PrinterManager.getListener(PrinterManager.this).onPrinterPaperEmpty();

                        break;
                    case PrinterCoverOpen:
                        PrinterManager.getListener(PrinterManager.this).onPrinterCoverOpen();

                        break;
                    case PrinterCoverClose:
                        PrinterManager.getListener(PrinterManager.this).onPrinterCoverClose();

                        break;
                    case CashDrawerOpen:
                        PrinterManager.getListener(PrinterManager.this).onCashDrawerOpen();

                        break;
                    case CashDrawerClose:
                        PrinterManager.getListener(PrinterManager.this).onCashDrawerClose();

                        break;
                    case BarcodeReaderImpossible:
                        PrinterManager.getListener(PrinterManager.this).onBarcodeReaderImpossible();

                        break;
                    case BarcodeReaderConnect:
                        PrinterManager.getListener(PrinterManager.this).onBarcodeReaderConnect();

                        break;
                    case BarcodeReaderDisconnect:
                        PrinterManager.getListener(PrinterManager.this).onBarcodeReaderDisconnect();

                        break;
                    case BarcodeDataReceive:
                        // BarcodeDataReceive and Updated need their payload; without it the event
                        // is dropped silently.
                        if (data != null) {
                            PrinterManager.getListener(PrinterManager.this).onBarcodeDataReceive(getData());
                        }

                        break;
                    case Updated:
                        if (statusText != null) {
                            PrinterManager.getListener(PrinterManager.this).onStatusUpdate(getStatusText());
                        }
                        break;

                    case AccessoryConnectSuccess:
                        PrinterManager.getListener(PrinterManager.this).onAccessoryConnectSuccess();

                        break;
                    case AccessoryConnectFailure:
                        PrinterManager.getListener(PrinterManager.this).onAccessoryConnectFailure();

                        break;
                    case AccessoryDisconnect:
                        PrinterManager.getListener(PrinterManager.this).onAccessoryDisconnect();

                        break;
                }
            }
        }
    }

    /**
     * Base for the stoppable workers. A thread counts as running only while its own flag and the
     * manager's connecting flag are both true. Clearing connecting therefore stops every
     * LoopThread at its next check without touching each one.
     */
    private class LoopThread extends Thread {

        protected boolean running;

        LoopThread()
        {
            running = true;
        }

        /**
         * Sleeps in 10 ms steps and returns early once isRunning turns false; interrupts are
         * swallowed and the sleep goes on. Example: 200 ms takes about 20 steps unless a stop
         * comes first.
         */
        protected void sleepWhileRunning(int millisecond) {

            long _startTime = System.currentTimeMillis();
            while (isRunning()) {
                if (millisecond <= (System.currentTimeMillis() - _startTime)) {
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Nothing here sets the flag back to true after construction, so a stopped worker is
         * replaced by a new thread rather than reused.
         */
        synchronized void setRunning(boolean running)
        {
            this.running = running;
        }

        synchronized boolean isRunning()
        {
            if ((running == true) && (PrinterManager.isConnecting(PrinterManager.this) == true)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private class AddressSearchThread extends LoopThread {
        private List<String> addresses;
        /**
         * Arrays.asList gives a fixed-size list backed by the array, so the list is only ever
         * replaced whole by setAddresses.
         */
        AddressSearchThread(String... addresses)
        {
            super();

            this.addresses = Arrays.asList(addresses);
        }

        /**
         * Switches to a newly opened port only if it answers. The barcode, status and retry
         * threads are joined first so that no worker uses the port while it changes. The search
         * thread is not joined because it is the caller. If the candidate answers, the current
         * port is released and the candidate becomes the connection. openedPortName is then updated so
         * the next address list is built for the new port type. Otherwise the candidate is
         * released and the current port is probed again. Workers are restarted in both cases.
         */
        private void applyConnection(Connection pendingConnection) {
            // A null candidate changes nothing and leaves the workers as they are.
            if (pendingConnection == null) { return;}
            joinThreads(PrinterManager.this.getBarcodeThread(PrinterManager.this), PrinterManager.this.getStatusThread(PrinterManager.this), PrinterManager.this.getRetryThread(PrinterManager.this));

            synchronized (PrinterManager.this) {
                if (PrinterManager.this.isResponsive(PrinterManager.this,pendingConnection) == true) {

                    try {
                        Connection.releasePort(PrinterManager.this.getConnection(PrinterManager.this));
                    } catch (ConnectionException e) {
                    }

                    PrinterManager.this.setConnection(PrinterManager.this,pendingConnection);
                    PrinterManager.this.setOpenedPortName(PrinterManager.this,pendingConnection.getPortName());
                } else {
                    try {
                        Connection.releasePort(pendingConnection);
                    } catch (ConnectionException ex2) {}
                    PrinterManager.this.isResponsive(PrinterManager.this,PrinterManager.this.getConnection(PrinterManager.this));
                }
            }
            PrinterManager.this.notifyConnected(PrinterManager.this);
        }

        @Override
        public void run() {
            // A null or empty address list ends the thread, which is what happens once the active
            // port is USB. Every address is tried on each pass, and pendingConnection ends up
            // holding the port of the last address that opened, or null; a port that an earlier
            // address opened is released. After a switch the list
            // is rebuilt from the new port name. Passes are 500 ms apart, and that sleep does not
            // watch running, so a stop can wait that long plus any open attempts in progress.
            while (isRunning()) {
                if (this.getAddresses() == null || this.getAddresses().size() == 0) {
                    setRunning(false);
                    break;
                }
                Connection pendingConnection = null;
                for (String address : this.getAddresses()) {
                    try {
                        Connection previous = pendingConnection;
                        // Settings, port number and context are the same values used for the first
                        // open.
                        pendingConnection = Connection.getPort(address, PrinterManager.this.getSettings(PrinterManager.this), PrinterManager.this.getPort(PrinterManager.this), PrinterManager.this.getContext(PrinterManager.this));
                        if (previous != null) Connection.releasePort(previous);
                    } catch (ConnectionException ex) {}
                }
                if (pendingConnection != null) {
                    this.applyConnection(pendingConnection);
                    this.setAddresses(PrinterManager.this.buildAddressList(PrinterManager.this));
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex3) {}
            }
        }

        synchronized void setAddresses(String... addresses)
        {
            this.addresses = Arrays.asList(addresses);
        }

        synchronized List<String> getAddresses()
        {
            return addresses;
        }
    }

    /**
     * Started by the status poller or by the barcode failure path. It does nothing after a silent
     * disconnect has cleared connecting. Otherwise it runs a non-silent disconnect whose
     * completion goes to reconnectGuard.
     */
    private class DisconnectThread extends Thread {

        @Override
        public void run() {

            if (PrinterManager.isConnecting(PrinterManager.this) == false) {
                return;
            }

            PrinterManager.disconnectFrom(PrinterManager.this,false, PrinterManager.this.getReconnectGuard(PrinterManager.this));
        }
    }

    /**
     * Each round calls tryOpen(true) under the monitor, and success ends the thread. After a
     * failure it waits pollCount times pollDelayMs, 50 * 100 = 5000 ms, checking running at each
     * step. Each failed round on a bt: or usb: address posts AccessoryConnectFailure.
     */
    private class RetryThread extends LoopThread {
        private final int pollDelayMs = 100;
        private final int pollCount = 50;

        @Override
        public void run() {
            while (isRunning()) {
                int _res;

                synchronized (PrinterManager.this) {
                    // tryOpen returns 0 at once if a connect call or the search worker has already
                    // set a connection.
                    _res = tryOpen(true);
                }

                if (_res == 0) {
                    setRunning(false);
                    break;
                }

                for (int i = 0; i < pollCount; i++) {

                    if (isRunning()) {
                        sleepWhileRunning(pollDelayMs);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * These static accessors read or write one field and add no synchronization. Worker threads
     * call them both inside and outside synchronized (PrinterManager.this) blocks.
     */
    static void setConnection(final PrinterManager manager, final Connection connection) {
        manager.connection = connection;
    }
    static void setOpenedPortName(final PrinterManager manager, final String portName) {
        manager.openedPortName = portName;
    }
    static void setPrinterStatus(final PrinterManager manager, final PrinterStatus printerStatus) {
        manager.printerStatus = printerStatus;
    }
    static void setPaperState(final PrinterManager manager, final PaperState paperState) {
        manager.paperState = paperState;
    }
    static void setCoverState(final PrinterManager manager, final CoverState coverState) {
        manager.coverState = coverState;
    }
    static void setConnecting(final PrinterManager manager, final boolean connecting) {
        manager.connecting = connecting;
    }
    static void setBarcodeState(final PrinterManager manager, final BarcodeReaderState barcodeState) {
        manager.barcodeState = barcodeState;
    }
    static void setRetryThread(final PrinterManager manager, final RetryThread retryThread) {
        manager.retryThread = retryThread;
    }
    static void setDisconnectThread(final PrinterManager manager, final DisconnectThread disconnectThread) {
        manager.disconnectThread = disconnectThread;
    }
    static void setDrawerState(final PrinterManager manager, final DrawerState drawerState) {
        manager.drawerState = drawerState;
    }
    /**
     * The search worker is joined on its own first. It can call startWorkers from applyConnection,
     * so waiting for it to end before stopping the poller and barcode worker keeps it from
     * starting new ones afterwards. Clearing the fields makes startWorkers create new threads next
     * time.
     */
    private void stopAllWorkers() {
        joinThreads(searchThread);
        joinThreads(barcodeThread, statusThread);
        statusThread = null;
        barcodeThread = null;
        searchThread = null;
    }
    static void notifyConnected(final PrinterManager manager) {
        manager.startWorkers();
    }
    /**
     * Lists candidate addresses for autoswitch, based on openedPortName, which must already be set by
     * a successful open. A USB port gets an empty list, which ends the search thread. Otherwise
     * the USB entry built from the stored serial is always listed, and a TCP port also gets the
     * stored Bluetooth address when one exists. Example: a port named "TCP:..." with both values
     * stored yields ["USB:SN:" + serial, "BT:" + address]. Prefixes are written upper-case, while
     * all prefix checks here are case-insensitive.
     */
    static String[] buildAddressList(final PrinterManager manager) {
        List<String> _addresses = new ArrayList<String>();

        // A USB connection has no alternative addresses.
        if (manager.openedPortName.toLowerCase(Locale.ENGLISH).startsWith("usb:")) {
            return _addresses.toArray(new String[0]);
        }

        SharedPreferences preferences = manager.context.getSharedPreferences("stario_preference_key", Context.MODE_PRIVATE);

        // A missing serial is not skipped: getString returns null, and the concatenation produces
        // "USB:SN:null".
        String _serialNumber = preferences.getString("usb_serial_number_key", null);
        _addresses.add("usb:".toUpperCase(Locale.ENGLISH) + "SN:" + _serialNumber);

        // Only a TCP port adds a Bluetooth candidate, and only when an address is stored; any
        // other non-USB port gets just the USB entry.
        if (manager.openedPortName.toLowerCase(Locale.ENGLISH).startsWith("tcp:") == true) {
            String _address = preferences.getString("bluetooth_address_key", null);

            if (_address != null) {
                _addresses.add("bt:".toUpperCase(Locale.ENGLISH) + _address);
            }
        }

        return _addresses.toArray(new String[0]);
    }
    static boolean isResponsive(final PrinterManager manager, final Connection connection) {
        return manager.checkResponsive(connection);
    }
    static void disconnectFrom(final PrinterManager manager, final boolean silent, final ConnectRequest request) {
        manager.disconnectAsync(silent, request);
    }
    static void requestStatusUpdate(final PrinterManager manager) {
        manager.postStatusUpdate();
    }
    /**
     * Sends a five-byte command and takes any non-empty read within 15000 ms as an answer, polling
     * every 10 ms; what the reply contains is not checked. applyConnection calls this with the
     * monitor held, so other port users can wait up to that long.
     */
    private boolean checkResponsive(Connection candidate) {
        try {
            candidate.writePort(new byte[]{27, 35, 42, 10, 0}, 0, 5);
            byte[] buffer = new byte[1024];
            long startTime = System.currentTimeMillis();
            while (candidate.readPort(buffer, 0, 1024) == 0) {
                if (15000L < System.currentTimeMillis() - startTime) return false;
                try { Thread.sleep(10L); } catch (InterruptedException ex) {}
            }
            return true;
        } catch (ConnectionException ex) { return false; }
    }
    /**
     * Standard and WithBarcodeReader get the status poller, WithBarcodeReader and
     * OnlyBarcodeReader get the barcode worker, and an autoswitch address adds the search worker.
     * It is called after each successful open and after each switch attempt, so a worker that is
     * still running is skipped rather than duplicated.
     */
    private void startWorkers() {

        if (this.getType(this) == PrinterType.Standard || this.getType(this) == PrinterType.WithBarcodeReader) {
            StatusPollThread poller = statusThread;
            if ((poller == null) || (poller.isRunning() != true)) {
                statusThread = new StatusPollThread();
                statusThread.start();
            }
        }

        if (this.getType(this) == PrinterType.WithBarcodeReader || this.getType(this) == PrinterType.OnlyBarcodeReader) {
            BarcodeReaderThread _barcodeReaderThread = barcodeThread;
            if ((_barcodeReaderThread == null) || (_barcodeReaderThread.isRunning() != true)) {
                barcodeThread = new BarcodeReaderThread();
                barcodeThread.start();
            }
        }

        if (isAutoSwitch() == true) {
            AddressSearchThread _addressSearchThread = searchThread;

            if ((_addressSearchThread == null) || (_addressSearchThread.isRunning() != true)) {
                // buildAddressList reads openedPortName, which tryOpen or applyConnection has set
                // before this runs.
                searchThread = new AddressSearchThread(this.buildAddressList(this));
                searchThread.start();
            }
        }
    }

    private boolean isAutoSwitch() {
        // Case-insensitive, so "AutoSwitch:" also enables the search worker.
        return address.toLowerCase(Locale.ENGLISH).startsWith("autoswitch:");
    }

    static PrinterListener getListener(PrinterManager printerManager){ return printerManager.listener; }
    static PrinterType getType(PrinterManager printerManager){ return printerManager.type; }
    static Connection getConnection(PrinterManager printerManager) {
        return printerManager.connection;
    }
    static String getAddress(PrinterManager printerManager) {
        return printerManager.address;
    }
    static String getSettings(PrinterManager printerManager) {
        return printerManager.settings;
    }
    static int getPort(PrinterManager printerManager) {
        return printerManager.port;
    }
    static Context getContext(PrinterManager printerManager) {
        return printerManager.context;
    }
    static boolean isConnecting(PrinterManager printerManager) {
        return printerManager.connecting;
    }
    static PrinterStatus getPrinterStatus(PrinterManager printerManager) {
        return printerManager.printerStatus;
    }
    static PaperState getPaperState(PrinterManager printerManager) {
        return printerManager.paperState;
    }
    static CoverState getCoverState(PrinterManager printerManager) {
        return printerManager.coverState;
    }
    static DrawerState getDrawerState(PrinterManager printerManager) {
        return printerManager.drawerState;
    }
    static BarcodeReaderState getBarcodeState(PrinterManager printerManager) {
        return printerManager.barcodeState;
    }
    static Handler getHandler(PrinterManager printerManager) {
        return printerManager.handler;
    }
    static boolean getDrawerOpenLevel(PrinterManager printerManager) {
        return printerManager.drawerOpenLevel;
    }
    static RetryThread getRetryThread(PrinterManager printerManager) {
        return printerManager.retryThread;
    }
    static BarcodeReaderThread getBarcodeThread(PrinterManager printerManager) {
        return printerManager.barcodeThread;
    }
    static StatusPollThread getStatusThread(PrinterManager printerManager) {
        return printerManager.statusThread;
    }
    static DisconnectThread getDisconnectThread(PrinterManager printerManager) {
        return printerManager.disconnectThread;
    }
    static Object getLock(PrinterManager printerManager) {
        return printerManager.lock;
    }
    static ConnectRequest getReconnectGuard(PrinterManager printerManager) {
        return printerManager.reconnectGuard;
    }

    /**
     * Unsynchronized read of state that the worker threads write.
     */
    public BarcodeReaderState getBarcodeState() {
        return barcodeState;
    }

    public DrawerState getDrawerState() {
        return drawerState;
    }

    /**
     * Returns the live connection, or null when no port is held. The disconnect and search threads
     * can replace or release it.
     */
    public Connection getConnection() {
        return connection;
    }

    public CoverState getCoverState() {
        return coverState;
    }

    public PrinterStatus getPrinterStatus() {
        return printerStatus;
    }

    public PaperState getPaperState() {
        return paperState;
    }

    /**
     * Decides which workers startWorkers runs and which states a non-silent disconnect marks
     * Impossible.
     */
    public enum PrinterType {
        Standard, WithBarcodeReader, OnlyBarcodeReader
    }

    /**
     * Invalid holds before the first poll and after a disconnect; Impossible follows a failed read
     * or link.
     */
    public enum PrinterStatus {
        Invalid, Impossible, Online, Offline
    }

    public enum PaperState {
        Invalid, Impossible, Ready, NearEmpty, Empty
    }

    public enum CoverState {
        Invalid, Impossible, Open, Close
    }

    public enum DrawerState {
        Invalid, Impossible, Open, Close
    }

    public enum BarcodeReaderState {
        Invalid, Impossible, Connect, Disconnect
    }

    /**
     * One value per listener callback. PrinterEvent.run maps each to its call, and Updated carries
     * the hex string from postStatusUpdate.
     */
    private enum EventType {
        PrinterImpossible, AccessoryConnectSuccess, AccessoryConnectFailure, AccessoryDisconnect, PrinterOnline, PrinterOffline, PrinterPaperReady, PrinterPaperNearEmpty, PrinterPaperEmpty, PrinterCoverOpen, PrinterCoverClose, CashDrawerOpen, CashDrawerClose, BarcodeReaderImpossible, BarcodeReaderConnect, BarcodeReaderDisconnect, BarcodeDataReceive, Updated
    }
}
