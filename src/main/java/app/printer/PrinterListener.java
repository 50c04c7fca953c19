/*
 * Callback set for printer, cash drawer, barcode reader and accessory events, one method per
 * event, with arguments only for the barcode data and the status word.
 */
package app.printer;

/**
 * Receives the printer events of a {@link PrinterManager} on the thread of its handler. The method
 * names are the event names that pages receive.
 */
public interface PrinterListener {

    void onPrinterImpossible();

    void onPrinterOnline();

    void onPrinterOffline();

    void onPrinterPaperReady();

    void onPrinterPaperNearEmpty();

    void onPrinterPaperEmpty();

    void onPrinterCoverOpen();

    void onPrinterCoverClose();

    void onCashDrawerOpen();

    void onCashDrawerClose();

    /**
     * The barcode reader's impossible event is separate from its disconnect event, just as the
     * printer's is separate from offline.
     */
    void onBarcodeReaderImpossible();

    void onBarcodeReaderConnect();

    void onBarcodeReaderDisconnect();

    /** Receives the data that the barcode reader scanned. */
    void onBarcodeDataReceive(byte[] data);

    /** Receives the eight-digit hex status word. */
    void onStatusUpdate(String statusXML);

    void onAccessoryConnectSuccess();

    void onAccessoryConnectFailure();

    void onAccessoryDisconnect();
}
