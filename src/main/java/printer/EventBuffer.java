/*
 * Holds a head string, a tail string and a counter, which the driver fills with one channel's
 * latest reply, its queued events and their number.
 */
package printer;

class EventBuffer {

    private String head = "";
    private String tail = "";
    private int count = 0;

    void appendTail(String tail) { this.tail += tail; }

    void appendHead(String head) { this.head += head; }

    void resetCount() { count = 0; }

    void clearTail() { this.tail = ""; }

    void clearHead() { this.head = ""; }

    int getCount() { return count; }

    String getTail() { return tail; }

    String getHead() { return head; }

    void incrementCount() { ++count; }

}
