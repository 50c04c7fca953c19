/*
 * Declares the operations a client uses on the two channels, Ext and DisplayExt: claim, read,
 * write, release, reclaim and fetching events.
 */
package printer;

import escpos.CommandBuilder;

public interface PrinterSession {

    enum Channel {
        Ext, DisplayExt
    }

    void release(Channel channel, int claimId);
    void read(Channel channel, int claimId);
    void reclaim(Channel channel);
    String getEvents(Channel channel);
    void claim(Channel channel, int timeout);
    void write(Channel channel, int claimId, CommandBuilder command);

}
