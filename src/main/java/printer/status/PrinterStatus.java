/*
 * Holds one status reply as a mutable record. StreamReader fills rawStatus and rawLength, then
 * StatusParser.parseStatusBytes sets the flag and value fields from those bytes. A fresh instance,
 * with rawLength 0 and every flag false or zero, stands for a missing reply, so callers must check
 * rawLength before trusting the flags.
 */
package printer.status;

/**
 * One status reply of the printer: its raw bytes and the flags that StatusParser decodes from
 * them. A rawLength of 0 means no reply arrived.
 */
public class PrinterStatus {

    /** Room for the longest reply a status header can announce (31 bytes). */
    public byte[] rawStatus = new byte[32];
    /**
     * Count of valid bytes at the start of rawStatus; once it equals the length announced by the
     * header, the reply is decoded.
     */
    public int rawLength = 0;

    public boolean offline;
    public boolean coverOpen;
    public boolean drawerSwitch;
    public boolean paperEmpty;
    /** Paper near empty, inner sensor. */
    public boolean byte5Bit2;
    /** Paper near empty, outer sensor. */
    public boolean byte5Bit1;
    public boolean hasExtendedStatus;

    public boolean byte3Bit6;
    public boolean byte3Bit5;
    public boolean byte3Bit3;
    public boolean byte3Bit2First;
    public boolean byte3Bit2Second;
    public boolean byte4Bit6;
    public boolean byte4Bit5;
    public boolean byte4Bit3First;
    public boolean byte4Bit3Second;
    public boolean byte4Bit2First;
    public boolean byte4Bit2Second;
    public boolean byte4Bit1First;
    public boolean byte4Bit1Second;
    public boolean byte5Bit5First;
    public boolean byte5Bit5Second;
    public boolean byte6Bit1First;
    public boolean byte6Bit1Second;
    public boolean byte6Bit1Third;
    public boolean byte6Bit1Fourth;
    public boolean byte6Bit1Clear;
    public boolean byte6Bit2Clear;
    public boolean byte6Bit3Clear;
    public boolean byte6Bit6Clear;
    public boolean byte6Bit6OnlySet;
    public int byte7Value;
    public int byte8Value;
    public int byte11Value;
    public int byte12Bit6;
    public boolean byte12Bit5;
    public int byte12Bit3;
    public boolean byte12Bit2;
    public boolean byte14Bit6;
    public boolean byte14Bit5;
    public boolean byte15Bit6;
    public boolean byte15Bit5;
    public int byte15Value;
}
