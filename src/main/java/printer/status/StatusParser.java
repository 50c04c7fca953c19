/*
 * Decodes printer status replies and device-info strings, recognizes reply headers and frame
 * boundaries in byte buffers, computes expected reply lengths from embedded length fields, and
 * lists site-local network addresses. Decoded flags go into a PrinterStatus object. The decoders
 * read its rawStatus array and, in parseStatusBytes, its rawLength. setFlagsFromHeader,
 * applyErrorState and applyPrinterFlags first reset every decoded flag and then set a few flags
 * from one status byte. parseStatusBytes instead fills every flag from the full status bytes. The
 * length and header helpers take a count of bytes read so far and return -1 or false until enough
 * bytes are present.
 */
package printer.status;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class StatusParser {
    private static final byte[] resetCommand = {0x1B, 0x42, 0x1B, 0x2A, 0x72, 0x42, 0x00};

    /**
     * Returns 0 unless bits 7 and 4 are clear and bit 0 is set. Otherwise it packs bits 6-5 into
     * result bits 4-3 and bits 3-1 into bits 2-0. Example: 0x23 passes the check, (0x20 >> 2) |
     * (0x02 >> 1) gives 8 | 1 = 9.
     */
    static int decodeNibble(byte b) {
        if ((b & 0x80) != 0 || (b & 0x10) != 0 || (b & 0x01) != 1) {
            return 0;
        }
        return ((b & 0x60) >> 2) | ((b & 0x0E) >> 1);
    }

    /**
     * Each semicolon-separated field starting with "l" overwrites result, so the last such field
     * wins, and with none the result is -1. An empty value gives fallback, non-digits give -1,
     * values above 300000 give fallback, and digit strings too large for int make parseInt throw,
     * giving -1. Example: "a1;l250;x" gives 250, and "l5;l12a" gives -1.
     */
    static int parseLineCount(String data, int fallback) {
        int result = -1;
        for (String id : data.split(";")) {
            if (id.startsWith("l")) {
                String val = id.substring(1);
                if (val.isEmpty()) {
                    result = fallback;
                    continue;
                }
                if (!val.matches("^[0-9]+$")) {
                    result = -1;
                    continue;
                }
                try {
                    int i = Integer.parseInt(val);
                    if (i < 0 || i > 300000) {
                        result = fallback;
                    } else {
                        result = i;
                    }
                } catch (NumberFormatException e) {
                    result = -1;
                }
            }
        }
        return result;
    }

    static int applyBaseOffset(byte[] statusFixed, int baseLines) {
        // The mask with 0xFF keeps a negative byte from sign-extending. Without it, 0x80 would
        // shift to -2 and fall into the default case instead of case 2.
        int modelTag = (statusFixed[0] & 0xFF) >> 6;
        // The top two bits pick the offset: 0 adds 20000, 1 adds 10000, 2 adds 5000 and 3 adds
        // nothing. Example: statusFixed[0] = 0x80 gives tag 2, so 1000 becomes 6000.
        switch (modelTag) {
            case 0:
                return baseLines + 20000;
            case 1:
                return baseLines + 10000;
            case 2:
                return baseLines + 5000;
            default:
                return baseLines + 0;
        }
    }

    /**
     * Splits at the first "Ver". Text before it is the model and text after the three letters is
     * the version, so "ABCVer1.2" gives "ABC" and "1.2". Without "Ver" the whole string is the
     * model and the version is empty.
     */
    static Map<String, String> parseModelAndVersion(String data) {
        Map<String, String> ret = new HashMap<>();
        String version = "";
        if (data.indexOf("Ver") != -1) {
            int idx = data.indexOf("Ver");
            ret.put("ModelName", data.substring(0, idx));
            version = data.substring(idx + 3);
        } else {
            ret.put("ModelName", data);
        }
        ret.put("FirmwareVersion", version);
        return ret;
    }

    /**
     * rawLength is left unchanged here, unlike the two other reset-and-set methods. rawStatus must
     * hold at least three bytes.
     */
    static void setFlagsFromHeader(PrinterStatus status) {
        status.byte4Bit3First = false;
        status.byte4Bit3Second = false;
        status.drawerSwitch = false;
        status.coverOpen = false;
        status.byte3Bit3 = false;
        status.hasExtendedStatus = false;
        status.byte7Value = 0;
        status.byte3Bit2Second = false;
        status.byte4Bit1First = false;
        status.byte3Bit2First = false;
        status.offline = false;
        status.byte3Bit6 = false;
        status.byte4Bit5 = false;
        status.byte6Bit1Third = false;
        status.byte4Bit2First = false;
        status.byte4Bit2Second = false;
        status.byte6Bit1First = false;
        status.byte6Bit1Second = false;
        status.byte8Value = 0;
        status.byte5Bit5First = false;
        status.byte5Bit5Second = false;
        status.paperEmpty = false;
        status.byte5Bit2 = false;
        status.byte5Bit1 = false;
        status.byte4Bit6 = false;
        status.byte6Bit3Clear = false;
        status.byte6Bit2Clear = false;
        status.byte6Bit1Clear = false;
        status.byte6Bit6Clear = false;
        status.byte6Bit1Fourth = false;
        status.byte3Bit5 = false;
        status.byte6Bit6OnlySet = false;
        status.byte4Bit1Second = false;
        status.byte11Value = 0;
        status.byte12Bit6 = 0;
        status.byte12Bit5 = false;
        status.byte12Bit3 = 0;
        status.byte12Bit2 = false;
        status.byte14Bit6 = false;
        status.byte14Bit5 = false;
        status.byte15Bit6 = false;
        status.byte15Bit5 = false;
        status.byte15Value = 0;
        // Byte 0 bits 3, 2 and 5 map to offline, drawerSwitch and coverOpen, and each is tested on
        // its own.
        byte b0 = status.rawStatus[0];
        if ((b0 & 0x08) == 0x08) {
            status.offline = true;
        }
        if ((b0 & 0x04) == 0x04) {
            status.drawerSwitch = true;
        }
        if ((b0 & 0x20) == 0x20) {
            status.coverOpen = true;
        }
        byte b2 = status.rawStatus[2];
        // The mask 12 needs both bits 3 and 2 set. A byte of 0x04 alone leaves paperEmpty false.
        if ((b2 & 12) == 12) {
            status.paperEmpty = true;
        }
    }

    /**
     * Sets rawLength to 1 and clears every flag. It then sets flags only when errorCode names a
     * condition that rawStatus[0] also confirms, and an unrecognized code leaves all flags
     * cleared. errorCode must not be null, because equals is called on it.
     */
    static void applyErrorState(PrinterStatus status, String errorCode) {
        status.rawLength = 1;
        status.byte4Bit3First = false;
        status.byte4Bit3Second = false;
        status.drawerSwitch = false;
        status.coverOpen = false;
        status.byte3Bit3 = false;
        status.hasExtendedStatus = false;
        status.byte7Value = 0;
        status.byte3Bit2Second = false;
        status.byte4Bit1First = false;
        status.byte3Bit2First = false;
        status.offline = false;
        status.byte3Bit6 = false;
        status.byte4Bit5 = false;
        status.byte6Bit1Third = false;
        status.byte4Bit2First = false;
        status.byte4Bit2Second = false;
        status.byte6Bit1First = false;
        status.byte6Bit1Second = false;
        status.byte8Value = 0;
        status.byte5Bit5First = false;
        status.byte5Bit5Second = false;
        status.paperEmpty = false;
        status.byte5Bit2 = false;
        status.byte5Bit1 = false;
        status.byte4Bit6 = false;
        status.byte6Bit3Clear = false;
        status.byte6Bit2Clear = false;
        status.byte6Bit1Clear = false;
        status.byte6Bit6Clear = false;
        status.byte6Bit1Fourth = false;
        status.byte3Bit5 = false;
        status.byte6Bit6OnlySet = false;
        status.byte4Bit1Second = false;
        status.byte11Value = 0;
        status.byte12Bit6 = 0;
        status.byte12Bit5 = false;
        status.byte12Bit3 = 0;
        status.byte12Bit2 = false;
        status.byte14Bit6 = false;
        status.byte14Bit5 = false;
        status.byte15Bit6 = false;
        status.byte15Bit5 = false;
        status.byte15Value = 0;
        // "PaperEmpty" needs both 0x40 and 0x20 set in byte 0. If only one is set, neither flag is
        // raised and the other branches are not tried.
        if (true == errorCode.equals("PaperEmpty") &&
                (status.rawStatus[0] & 0x60) == 0x60) {
            status.offline = true;
            status.paperEmpty = true;
        } else if (true == errorCode.equals("CoverOpen") &&
                (status.rawStatus[0] & 0x04) == 0x04) {
            status.offline = true;
            status.coverOpen = true;
        } else if (true == errorCode.equals("Online/CashDrawer")) {
            if ((status.rawStatus[0] & 0x08) == 0x08) {
                status.offline = true;
            }
            if ((status.rawStatus[0] & 0x04) == 0x04) {
                status.drawerSwitch = true;
            }
        }
    }

    /**
     * Returns the bytes strictly between the first startNeedle and the first endNeedle after it,
     * or null if either is absent. Example: haystack {1,2,7,8,3} with start {1,2} and end {3}
     * gives startIdx 0 and endIdx 4, so the payload is 4-0-2 = 2 bytes, {7,8}.
     */
    static byte[] extractBetween(byte[] haystack, byte[] startNeedle, byte[] endNeedle) {
        int startNeedleFirstByteIndex;
        int startNeedleLastByteIndex;
        int startIdx;
        byte[] payloadBuffer;
        startIdx = -1;
        int endIdx = -1;
        byte[] startNeedleFirstByteBuffer =
                new byte[startNeedle.length];
        byte[] endNeedleFirstByteBuffer =
                new byte[endNeedle.length];
        // The bound length - needle + 1 keeps each arraycopy inside the haystack.
        for (startNeedleFirstByteIndex = 0; startNeedleFirstByteIndex < haystack.length -
                startNeedle.length + 1; ++startNeedleFirstByteIndex) {
            System.arraycopy(haystack, startNeedleFirstByteIndex,
                    startNeedleFirstByteBuffer, 0, startNeedle.length);
            if (Arrays.equals(startNeedleFirstByteBuffer, startNeedle)) {
                startIdx = startNeedleFirstByteIndex;
                break;
            }
        }
        // The end search begins just past the start needle, so the two needles cannot overlap.
        for (startNeedleLastByteIndex = startIdx +
                                        startNeedle.length;
                startNeedleLastByteIndex < haystack.length -
                        endNeedle.length + 1; ++startNeedleLastByteIndex) {
            System.arraycopy(haystack, startNeedleLastByteIndex,
                    endNeedleFirstByteBuffer, 0, endNeedle.length);
            if (Arrays.equals(endNeedleFirstByteBuffer, endNeedle)) {
                endIdx = startNeedleLastByteIndex;
                break;
            }
        }
        if (startIdx >= 0 && endIdx >= 0) {
            // Adjacent needles give an empty array rather than null.
            payloadBuffer = new byte[endIdx - startIdx -
                    startNeedle.length];
            System.arraycopy(haystack, startIdx +
                            startNeedle.length, payloadBuffer, 0,
                    endIdx - startIdx -
                            startNeedle.length);
        } else {
            payloadBuffer = null;
        }
        return payloadBuffer;
    }

    // Looks for 1B 1D 03 (00|01) 00 00 01; while idle, even bytes are skipped
    // and any odd byte other than 1B ends the scan.
    static int matchesTerminator(byte[] data) {
        // s counts how many bytes of the sequence have matched. It returns 1 on the final 01, and
        // returns 0 when the data ends mid-sequence.
        int s = 0;
        for (int i = 0; i < data.length; ++i) {
            // Even bytes are skipped only while idle. Inside a match, 00 bytes are compared
            // against the sequence normally.
            if (s == 0 &&
                    (data[i] & 0x01) == 0) {
                continue;
            }
            if (data[i] == 0x1B &&
                    s == 0) {
                s = 1;
            } else if (data[i] == 0x1D &&
                    1 == s) {
                s = 2;
            } else if (data[i] == 0x03 &&
                    2 == s) {
                s = 3;
            } else if ((data[i] == 0x00 ||
                    data[i] == 0x01) &&
                    3 == s) {
                s = 4;
            } else if (data[i] == 0x00 &&
                    4 == s) {
                s = 5;
            } else if (data[i] == 0x00 &&
                    5 == s) {
                s = 6;
            } else if (data[i] == 0x01 &&
                    6 == s) {
                return 1;
            } else if (s != 0) {
                s = 0;
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Bytes 4 and 5 hold a little-endian payload length, and 6 is added for the header. Example:
     * 0x10, 0x01 gives 16 + 256 + 6 = 278. The result is -1 until six bytes have been read.
     */
    static int getPayloadLength(byte[] statusPrefix, int bytesRead) {
        int payloadLength = -1;
        if (bytesRead < 6) {
            return payloadLength;
        }
        int payloadLengthLowByte = statusPrefix[4] & 0xFF;
        int payloadLengthHighByteRemainder = (statusPrefix[5] & 0xFF) << 8;
        payloadLength = payloadLengthLowByte +
                payloadLengthHighByteRemainder +
                6;
        return payloadLength;
    }

    /**
     * Indexes 2 through 8 are read unconditionally, so rawStatus must hold at least nine bytes.
     * Indexes 11, 12, 14 and 15 are read only when rawLength covers them, and otherwise their
     * fields are zeroed. Several First/Second/Third/Fourth fields receive the same bit.
     */
    static void parseStatusBytes(PrinterStatus status) {
        status.coverOpen = (status.rawStatus[2] & 0x20) != 0;
        status.offline = (status.rawStatus[2] & 0x08) != 0;
        status.drawerSwitch = (status.rawStatus[2] & 0x04) != 0;
        status.byte3Bit6 = (status.rawStatus[3] & 0x40) != 0;
        status.byte3Bit5 = (status.rawStatus[3] & 0x20) != 0;
        status.byte3Bit3 = (status.rawStatus[3] & 0X08) != 0;
        status.byte3Bit2Second = (status.rawStatus[3] & 0x04) != 0;
        status.byte3Bit2First = (status.rawStatus[3] & 0x04) != 0;
        status.byte4Bit6 = (status.rawStatus[4] & 0x40) != 0;
        status.byte4Bit5 = (status.rawStatus[4] & 0x20) != 0;
        status.byte4Bit3Second = (status.rawStatus[4] & 0x08) != 0;
        status.byte4Bit3First = (status.rawStatus[4] & 0x08) != 0;
        status.byte4Bit2Second = (status.rawStatus[4] & 0x04) != 0;
        status.byte4Bit2First = (status.rawStatus[4] & 0x04) != 0;
        status.byte4Bit1Second = (status.rawStatus[4] & 0x02) != 0;
        status.byte4Bit1First = (status.rawStatus[4] & 0x02) != 0;
        status.byte5Bit5Second = (status.rawStatus[5] & 0x20) != 0;
        status.byte5Bit5First = (status.rawStatus[5] & 0x20) != 0;
        status.paperEmpty = (status.rawStatus[5] & 0x08) != 0;
        status.byte5Bit2 = (status.rawStatus[5] & 0x04) != 0;
        status.byte5Bit1 = (status.rawStatus[5] & 0x02) != 0;
        status.byte6Bit1Fourth = (status.rawStatus[6] & 0x02) != 0;
        status.byte6Bit1Second = (status.rawStatus[6] & 0x02) != 0;
        status.byte6Bit1Third = (status.rawStatus[6] & 0x02) != 0;
        status.byte6Bit1First = (status.rawStatus[6] & 0x02) != 0;
        status.byte6Bit1Clear = (status.rawStatus[6] & 0x02) == 0;
        status.byte6Bit2Clear = (status.rawStatus[6] & 0x04) == 0;
        status.byte6Bit3Clear = (status.rawStatus[6] & 0x08) == 0;

        // Bits 6 and 5 of byte 6 make three cases. With bit 6 clear, byte6Bit6Clear is set. With
        // only bit 6 set, byte6Bit6OnlySet is set. With both set, both flags stay false.
        if (((status.rawStatus[6] & 0x40) == 0 && (status.rawStatus[6] & 0x20) == 0) ||
                ((status.rawStatus[6] & 0x40) == 0 && (status.rawStatus[6] & 0x20) != 0)) {
            status.byte6Bit6Clear = true;
            status.byte6Bit6OnlySet = false;
        } else if ((status.rawStatus[6] & 0x40) != 0 && (status.rawStatus[6] & 0x20) == 0) {
            status.byte6Bit6OnlySet = true;
            status.byte6Bit6Clear = false;
        } else if ((status.rawStatus[6] & 0x40) != 0 && (status.rawStatus[6] & 0x20) != 0) {
            status.byte6Bit6OnlySet = false;
            status.byte6Bit6Clear = false;
        }
        status.hasExtendedStatus = status.rawLength >= 9;
        // Packs bits 6 and 5 into result bits 4-3 and bits 3-1 into bits 2-0. Example: 0x4A (bits
        // 6, 3 and 1) gives 16 + 4 + 1 = 21.
        status.byte7Value = ((status.rawStatus[7] & 0x40) >> 2) |
                ((status.rawStatus[7] & 0x20) >> 2) |
                ((status.rawStatus[7] & 0x08) >> 1) |
                ((status.rawStatus[7] & 0x04) >> 1) |
                ((status.rawStatus[7] & 0x02) >> 1);
        // Bits 3-1 are shifted down to a 0-7 value.
        status.byte8Value = ((status.rawStatus[8] & 0x08) >> 1) |
                ((status.rawStatus[8] & 0x04) >> 1) |
                ((status.rawStatus[8] & 0x02) >> 1);
        if (status.rawLength >= 12) {
            // Bit 5 goes to result bit 3 and bits 3-1 go to bits 2-0, for a range of 0-15.
            status.byte11Value = ((status.rawStatus[11] & 0x20) >> 2) |
                    ((status.rawStatus[11] & 0x0E) >> 1);
        } else {
            status.byte11Value = 0;
        }
        if (status.rawLength >= 13) {
            // Unlike the neighbouring flags, bits 6 and 3 are stored as 0 or 1 ints.
            status.byte12Bit6 = (status.rawStatus[12] & 0x40) >> 6;
            status.byte12Bit5 = (status.rawStatus[12] & 0x20) != 0;
            status.byte12Bit3 = (status.rawStatus[12] & 0x08) >> 3;
            status.byte12Bit2 = (status.rawStatus[12] & 0x04) != 0;
        } else {
            status.byte12Bit6 = 0;
            status.byte12Bit5 = false;
            status.byte12Bit3 = 0;
            status.byte12Bit2 = false;
        }
        if (status.rawLength >= 15) {
            status.byte14Bit6 = (status.rawStatus[14] & 0x40) != 0;
            status.byte14Bit5 = (status.rawStatus[14] & 0x20) != 0;
        } else {
            status.byte14Bit6 = false;
            status.byte14Bit5 = false;
        }
        if (status.rawLength >= 16) {
            status.byte15Bit6 = (status.rawStatus[15] & 0x40) != 0;
            status.byte15Bit5 = (status.rawStatus[15] & 0x20) != 0;
            status.byte15Value = (status.rawStatus[15] & 0x0E) >> 1;
        } else {
            status.byte15Bit6 = false;
            status.byte15Bit5 = false;
            status.byte15Value = 0;
        }
    }

    /**
     * Accepts six two-hex-digit groups with an optional ':' or '-' after each of the first five,
     * and separators may be mixed, so "00:1A-2b3C4d5E" matches. The anchors make find behave as a
     * whole-string match.
     */
    static boolean isMacAddress(String address) {
        Pattern MAC_ADDRESS = Pattern.compile(
                "^([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}$");
        return (MAC_ADDRESS.matcher(address).find());
    }

    /**
     * Collects every site-local address from every interface, meaning the private IPv4 ranges and
     * IPv6 fec0::/10 as InetAddress defines them. On a SocketException, whatever was gathered
     * before the exception is returned, which may be an empty array.
     */
    static InetAddress[] getLocalAddresses() {
        List<InetAddress> addressList = new ArrayList<InetAddress>();
        Enumeration<NetworkInterface> en;
        try {
            en = NetworkInterface.getNetworkInterfaces();

            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Iterator<InterfaceAddress> it =
                        intf.getInterfaceAddresses().iterator();
                while (it.hasNext()) {
                    InterfaceAddress ep = it.next();
                    if (ep.getAddress().isSiteLocalAddress()) {
                        addressList.add(ep.getAddress());
                    }
                }
            }
        } catch (SocketException e) {
            ;
        }
        return addressList.toArray(new InetAddress[0]);
    }

    /**
     * The result depends on how many bytes have been read. Fewer than 11 gives -1, exactly 11
     * gives 11, and 12 or 13 gives -1. From 14 bytes on, the length comes from the header.
     */
    static int getRasterDataLength(byte[] rasterHeader, int bytesRead) {
        int rasterDataLength;
        if (bytesRead < 11) {
            rasterDataLength = -1;
        } else if (bytesRead == 11) {
            rasterDataLength = 11;
        } else if (bytesRead < 14) {
            rasterDataLength = -1;
        } else {
            // Read as a signed byte, so header values of 0x80 and above become negative.
            int numTabs = rasterHeader[9];
            int xSize = (rasterHeader[10] & 0xFF) +
                    ((rasterHeader[11] & 0xFF) << 8);
            int ySize = (rasterHeader[12] & 0xFF) +
                    ((rasterHeader[13] & 0xFF) << 8);
            // The width is rounded up to whole bytes. Example: count 1, width 100 gives 13 bytes,
            // and height 2 gives 14 + 1*(13*2 + 1) + 2 = 43.
            xSize = (xSize + 7) / 8;
            rasterDataLength = 14 + numTabs * (xSize * ySize +
                    1) + 2;
        }
        return rasterDataLength;
    }

    static String getModelPrefix() {
        return "SM-";
    }

    enum InfoKey {MODEL_NAME, FW_VERSION}

    /**
     * Both keys start as empty strings, so the map always holds MODEL_NAME and FW_VERSION. These
     * keys differ from the ones used by parseModelAndVersion.
     */
    static Map<String, String> parseDeviceInfo(byte[] received) {
        Map<String, String> ret = new HashMap<String, String>();

        ret.put(InfoKey.MODEL_NAME.toString(), "");
        ret.put(InfoKey.FW_VERSION.toString(), "");

        String data = "";

        try {
            // UTF-8 is always supported on the Java platform, so the catch branch only re-stores
            // the empty defaults.
            data = new String(received, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            ret.put(InfoKey.MODEL_NAME.toString(), "");
            ret.put(InfoKey.FW_VERSION.toString(), "");
        }
        if (data.indexOf("Ver") != -1) {
            int stringLength = data.indexOf("Ver");
            ret.put(InfoKey.MODEL_NAME.toString(),
                    data.substring(0, stringLength));
            ret.put(InfoKey.FW_VERSION.toString(),
                    data.substring(stringLength + 3));
        } else if (data.startsWith("S7")) {
            ret.put(InfoKey.MODEL_NAME.toString(), "SP700");
            ret.put(InfoKey.FW_VERSION.toString(),
                    (data.substring(data.startsWith("J", 2) ||
                            data.startsWith("T", 2) ||
                            data.startsWith("K", 2) ? 4 : 2)));
        } else {
            ret.put(InfoKey.MODEL_NAME.toString(), data);
            ret.put(InfoKey.FW_VERSION.toString(), "");
        }

        return ret;
    }

    /**
     * Sets rawLength to 1 and clears every flag, then reads the low bits of byte 0. Bit 0 raises
     * offline and paperEmpty, bit 2 raises byte5Bit5First, and bit 1 raises offline and coverOpen.
     * Example: 0x03 gives offline, paperEmpty and coverOpen.
     */
    static void applyPrinterFlags(PrinterStatus status) {
        status.rawLength = 1;
        status.byte4Bit3First = false;
        status.byte4Bit3Second = false;
        status.drawerSwitch = false;
        status.coverOpen = false;
        status.byte3Bit3 = false;
        status.hasExtendedStatus = false;
        status.byte7Value = 0;
        status.byte3Bit2Second = false;
        status.byte4Bit1First = false;
        status.byte3Bit2First = false;
        status.offline = false;
        status.byte3Bit6 = false;
        status.byte4Bit5 = false;
        status.byte6Bit1Third = false;
        status.byte4Bit2First = false;
        status.byte4Bit2Second = false;
        status.byte6Bit1First = false;
        status.byte6Bit1Second = false;
        status.byte8Value = 0;
        status.byte5Bit5First = false;
        status.byte5Bit5Second = false;
        status.paperEmpty = false;
        status.byte5Bit2 = false;
        status.byte5Bit1 = false;
        status.byte4Bit6 = false;
        status.byte6Bit3Clear = false;
        status.byte6Bit2Clear = false;
        status.byte6Bit1Clear = false;
        status.byte6Bit6Clear = false;
        status.byte6Bit1Fourth = false;
        status.byte3Bit5 = false;
        status.byte6Bit6OnlySet = false;
        status.byte4Bit1Second = false;
        status.byte11Value = 0;
        status.byte12Bit6 = 0;
        status.byte12Bit5 = false;
        status.byte12Bit3 = 0;
        status.byte12Bit2 = false;
        status.byte14Bit6 = false;
        status.byte14Bit5 = false;
        status.byte15Bit6 = false;
        status.byte15Bit5 = false;
        status.byte15Value = 0;
        byte b0 = status.rawStatus[0];
        if ((b0 & 0x01) == 0x01) { status.offline = true; status.paperEmpty = true; }
        if ((b0 & 0x04) == 0x04) { status.byte5Bit5First = true; }
        if ((b0 & 0x02) == 0x02) { status.offline = true; status.coverOpen = true; }
    }

    /**
     * Bytes 7 and 8 hold a little-endian length, and 9 is added for the header. Example: 0x05,
     * 0x00 gives 14. The result is -1 until nine bytes have been read.
     */
    static int getLengthField(byte[] statusPrefix, int bytesRead) {
        int length = -1;
        if (bytesRead < 9) {
            return length;
        }
        int payloadLengthLowByte = statusPrefix[7] & 0xFF;
        int payloadLengthHighByteRemainder = (statusPrefix[8] & 0xFF) << 8;
        length = payloadLengthLowByte +
                payloadLengthHighByteRemainder +
                9;
        return length;
    }

    static byte[] getStartSequence() {
        // The array initializer creates a new array on each call, so a caller may modify the
        // result without affecting later calls.
        byte[] start = {0x1B, 0x1D};
        return start;
    }

    /**
     * The prefix is always compared at index 0. offset serves only as the count of bytes
     * available.
     */
    static boolean isType2Header(byte[] received, int offset) {
        if (offset < 4) { return false; }
        if (received[0] != 0x1B ||
                received[1] != 0x1D ||
                received[2] != 0x42 ||
                received[3] != 0x32) {
            return false;
        } else {
            return true;
        }
    }

    static byte[] getStatusRequest() {
        byte[] request =
                {0x10, 0x04, 0x04};
        return request;
    }

    /**
     * This prefix and the one in isStatus2Header differ only in byte 6, 0x33 here and 0x32 there.
     * Both need seven bytes read before they can return true.
     */
    static boolean isStatus3Header(byte[] statusPrefix, int bytesRead) {
        if (bytesRead < 7) { return false; }
        if (statusPrefix[0] != 0x1B ||
                statusPrefix[1] != 0x1D ||
                statusPrefix[2] != 0x29 ||
                statusPrefix[3] != 0x4C ||
                statusPrefix[4] != 0x03 ||
                statusPrefix[5] != 0x00 ||
                statusPrefix[6] != 0x33) {
            return false;
        } else {
            return true;
        }
    }

    static boolean isStatus2Header(byte[] statusPrefix, int bytesRead) {
        if (bytesRead < 7) {
            return false;
        }
        if (statusPrefix[0] != 0x1B ||
                statusPrefix[1] != 0x1D ||
                statusPrefix[2] != 0x29 ||
                statusPrefix[3] != 0x4C ||
                statusPrefix[4] != 0x03 ||
                statusPrefix[5] != 0x00 ||
                statusPrefix[6] != 0x32) {
            return false;
        } else {
            return true;
        }
    }
}
