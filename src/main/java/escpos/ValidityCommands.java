/*
 * Emits a four-byte validity command after the fixed prefix 0x1B 0x16 0x13. Its last byte is 0x00
 * for Invalid, 0x01 for Valid and 0xFF for Default, and the lookup map is rebuilt on every call.
 */
package escpos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidityCommands {
    public enum ValidityState {
        Default, Valid, Invalid
    }

    static void writeValidityStatus(List<Byte> buffer, ValidityState state) {
    }

    static void writeValidity(List<Byte> buf, ValidityState state) {
        Map<ValidityState, Byte> validMap = new HashMap<ValidityState, Byte>() {{
            put(ValidityState.Invalid, (byte) 0x00);
            put(ValidityState.Valid, (byte) 0x01);
            put(ValidityState.Default, (byte) 0xFF);
        }};

        buf.add((byte) 0x1B);
        buf.add((byte) 0x16);
        buf.add((byte) 0x13);
        buf.add(validMap.get(state));
    }
}
