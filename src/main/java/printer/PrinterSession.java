package printer;

import escpos.CommandBuilder;

public interface PrinterSession {

    /**
     * Each channel keeps its own claim id, timeout, event buffer and poll task.
     */
    enum Channel {
        Ext, DisplayExt
    }

    void claim(Channel channel, int timeout);
    void release(Channel channel, int claimId);
    void reclaim(Channel channel);
    String getEvents(Channel channel);
    void open(Channel channel, int claimId);
    void write(Channel channel, int claimId, CommandBuilder command);

}
