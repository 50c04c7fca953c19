/*
 * Exposes one static monitor object that callers in this process can synchronize on.
 */
package app.server;

public class SharedLock {
    private static final Object lock = new Object();

    public static Object getLock() {
        return lock;
    }
}
