/*
 * Gives subclasses a running flag and a reporting helper around the abstract poll; running is
 * volatile, so a change made on one thread is seen by a polling thread without locking.
 */
package printer.status;

/**
 * Base of the accessory scanners: poll reports each accessory it finds to a listener for as long
 * as the scanner runs.
 */
abstract class AccessoryScanner {

    /** Told of each accessory found. */
    interface Listener {
        void onFound(AccessoryKey key);
    }

    private volatile boolean running = true;

    protected boolean isRunning() {
        return running;
    }

    protected void notifyFound(AccessoryKey key, Listener listener) {
        listener.onFound(key);
    }

    protected abstract void poll(Listener listener);
}
