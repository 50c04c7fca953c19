/*
 * Lists the display connection states the driver tracks and compares.
 */
package printer;

enum DisplayStatus {
    Invalid,
    Impossible,
    Connect,
    Disconnect
}
