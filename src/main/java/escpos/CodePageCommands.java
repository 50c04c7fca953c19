/*
 * Turns a CodePage or Country choice into a short printer command and appends it to a byte list
 * the caller supplies. Each method builds its own enum-to-byte table on every call, writes a fixed
 * prefix and then the single byte looked up for the argument. The methods share no state, so they
 * can be called in any order. They differ in prefix and numbering: writeCodePage and
 * writeCodePageExtended share a three-byte prefix, and writeCodePageLegacy uses a two-byte one.
 * Both country methods share one prefix, and their tables differ only for Ireland and Legal.
 */
package escpos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodePageCommands {

    /**
     * Writes the three-byte prefix 0x1B 0x1D 0x74 and then the table byte, four bytes per call;
     * CP852, for example, yields 0x1B 0x1D 0x74 0x05. The table has an entry for every CodePage
     * constant, so the lookup gives null only for a null argument, and that null is passed to add.
     */
    static void writeCodePage(List<Byte> commands, CodePage value) {
        // The map is an anonymous HashMap subclass filled in its instance initializer; it is
        // rebuilt on each call and never leaves the method.
        Map<CodePage, Byte> dictionary = new HashMap<CodePage, Byte>() {
            {
                put(CodePage.CP437, (byte) 0x01);
                put(CodePage.CP737, (byte) 0x0F);
                put(CodePage.CP772, (byte) 0x13);
                put(CodePage.CP774, (byte) 0x14);
                put(CodePage.CP851, (byte) 0x10);
                put(CodePage.CP852, (byte) 0x05);
                put(CodePage.CP855, (byte) 0x0B);
                put(CodePage.CP857, (byte) 0x0C);
                put(CodePage.CP858, (byte) 0x04);
                put(CodePage.CP860, (byte) 0x06);
                put(CodePage.CP861, (byte) 0x07);
                put(CodePage.CP862, (byte) 0x0D);
                put(CodePage.CP863, (byte) 0x08);
                put(CodePage.CP864, (byte) 0x0E);
                put(CodePage.CP865, (byte) 0x09);
                put(CodePage.CP866, (byte) 0x0A);
                put(CodePage.CP869, (byte) 0x11);
                put(CodePage.CP874, (byte) 0x15);
                put(CodePage.CP928, (byte) 0x12);
                put(CodePage.CP932, (byte) 0x02);
                // Several constants share a byte, so their output is identical: CP932 and
                // SHIFT_JIS both give 0x02, CP999 and CP1252 both give 0x20, and CP998, GB18030,
                // GB2312, BIG5 and KOREA all give 0x00.
                put(CodePage.CP998, (byte) 0x00);
                put(CodePage.CP999, (byte) 0x20);
                put(CodePage.CP1001, (byte) 0x48);
                put(CodePage.CP1250, (byte) 0x21);
                put(CodePage.CP1251, (byte) 0x22);
                put(CodePage.CP1252, (byte) 0x20);
                put(CodePage.CP2001, (byte) 0x49);
                put(CodePage.CP3001, (byte) 0x4A);
                put(CodePage.CP3002, (byte) 0x4B);
                put(CodePage.CP3011, (byte) 0x4C);
                put(CodePage.CP3012, (byte) 0x4D);
                put(CodePage.CP3021, (byte) 0x4E);
                put(CodePage.CP3041, (byte) 0x4F);
                put(CodePage.CP3840, (byte) 0x40);
                put(CodePage.CP3841, (byte) 0x41);
                put(CodePage.CP3843, (byte) 0x42);
                put(CodePage.CP3844, (byte) 0x43);
                put(CodePage.CP3845, (byte) 0x44);
                put(CodePage.CP3846, (byte) 0x45);
                put(CodePage.CP3847, (byte) 0x46);
                put(CodePage.CP3848, (byte) 0x47);
                // Java bytes are signed, so 0x80 and 0xFF are held as -128 and -1, but the bit
                // patterns appended are still 0x80 and 0xFF.
                put(CodePage.UTF8, (byte) 0x80);
                put(CodePage.Blank, (byte) 0xFF);
                put(CodePage.SHIFT_JIS, (byte) 0x02);
                put(CodePage.GB18030, (byte) 0x00);
                put(CodePage.GB2312, (byte) 0x00);
                put(CodePage.BIG5, (byte) 0x00);
                put(CodePage.KOREA, (byte) 0x00);
            }
        };

        commands.add((byte) 0x1B);
        commands.add((byte) 0x1D);
        commands.add((byte) 0x74);
        commands.add(dictionary.get(value));
    }

    /**
     * Writes 0x1B 0x52 and then the country byte, three bytes per call; USA through Korea map to
     * 0x00..0x0D in enum order.
     */
    static void writeCountry(List<Byte> commands, Country value) {
        Map<Country, Byte> dictionary = new HashMap<Country, Byte>() {
            {
                put(Country.USA, (byte) 0x00);
                put(Country.France, (byte) 0x01);
                put(Country.Germany, (byte) 0x02);
                put(Country.UK, (byte) 0x03);
                put(Country.Denmark, (byte) 0x04);
                put(Country.Sweden, (byte) 0x05);
                put(Country.Italy, (byte) 0x06);
                put(Country.Spain, (byte) 0x07);
                put(Country.Japan, (byte) 0x08);
                put(Country.Norway, (byte) 0x09);
                put(Country.Denmark2, (byte) 0x0A);
                put(Country.Spain2, (byte) 0x0B);
                put(Country.LatinAmerica, (byte) 0x0C);
                put(Country.Korea, (byte) 0x0D);
                // Ireland and Legal fall back to 0x00, the same byte as USA, whereas
                // writeCountryLegacy gives each of them its own value.
                put(Country.Ireland, (byte) 0x00);
                put(Country.Legal, (byte) 0x00);
            }
        };

        commands.add((byte) 0x1B);
        commands.add((byte) 0x52);
        commands.add(dictionary.get(value));
    }

    /**
     * Writes only the two-byte prefix 0x1B 0x74 and uses its own numbering, so a page often has a
     * different byte here than in writeCodePage; CP852, for example, is 0x06 here against 0x05
     * there.
     */
    static void writeCodePageLegacy(List<Byte> commands, CodePage value) {
        Map<CodePage, Byte> dictionary = new HashMap<CodePage, Byte>() {
            {
                // CP437 is 0x00 here, and every page without its own number in this table, such as
                // CP851, CP1250, UTF8 or Blank, also maps to 0x00, so in this variant those
                // choices produce the same bytes as CP437.
                put(CodePage.CP437, (byte) 0x00);
                put(CodePage.CP737, (byte) 0x0D);
                put(CodePage.CP772, (byte) 0x0E);
                put(CodePage.CP774, (byte) 0x0F);
                put(CodePage.CP851, (byte) 0x00);
                put(CodePage.CP852, (byte) 0x06);
                put(CodePage.CP855, (byte) 0x09);
                put(CodePage.CP857, (byte) 0x0A);
                put(CodePage.CP858, (byte) 0x02);
                put(CodePage.CP860, (byte) 0x03);
                put(CodePage.CP861, (byte) 0x07);
                put(CodePage.CP862, (byte) 0x0B);
                put(CodePage.CP863, (byte) 0x04);
                put(CodePage.CP864, (byte) 0x0C);
                put(CodePage.CP865, (byte) 0x05);
                put(CodePage.CP866, (byte) 0x08);
                put(CodePage.CP869, (byte) 0x00);
                put(CodePage.CP874, (byte) 0x10);
                put(CodePage.CP928, (byte) 0x00);
                // CP932 and SHIFT_JIS share a byte here as well, 0x01.
                put(CodePage.CP932, (byte) 0x01);
                put(CodePage.CP998, (byte) 0x00);
                put(CodePage.CP999, (byte) 0x00);
                put(CodePage.CP1001, (byte) 0x00);
                put(CodePage.CP1250, (byte) 0x00);
                put(CodePage.CP1251, (byte) 0x00);
                put(CodePage.CP1252, (byte) 0x11);
                put(CodePage.CP2001, (byte) 0x00);
                put(CodePage.CP3001, (byte) 0x00);
                put(CodePage.CP3002, (byte) 0x00);
                put(CodePage.CP3011, (byte) 0x00);
                put(CodePage.CP3012, (byte) 0x00);
                put(CodePage.CP3021, (byte) 0x00);
                put(CodePage.CP3041, (byte) 0x00);
                put(CodePage.CP3840, (byte) 0x00);
                put(CodePage.CP3841, (byte) 0x00);
                put(CodePage.CP3843, (byte) 0x00);
                put(CodePage.CP3844, (byte) 0x00);
                put(CodePage.CP3845, (byte) 0x00);
                put(CodePage.CP3846, (byte) 0x00);
                put(CodePage.CP3847, (byte) 0x00);
                put(CodePage.CP3848, (byte) 0x00);
                put(CodePage.UTF8, (byte) 0x00);
                put(CodePage.Blank, (byte) 0x00);
                put(CodePage.SHIFT_JIS, (byte) 0x01);
                put(CodePage.GB18030, (byte) 0x00);
                put(CodePage.GB2312, (byte) 0x00);
                put(CodePage.BIG5, (byte) 0x00);
                put(CodePage.KOREA, (byte) 0x00);
            }
        };

        commands.add((byte) 0x1B);
        commands.add((byte) 0x74);
        commands.add(dictionary.get(value));
    }

    /**
     * Same prefix as writeCountry and the same numbering for USA through Korea; only Ireland and
     * Legal differ.
     */
    static void writeCountryLegacy(List<Byte> commands, Country value) {
        Map<Country, Byte> dictionary = new HashMap<Country, Byte>() {
            {
                put(Country.USA, (byte) 0x00);
                put(Country.France, (byte) 0x01);
                put(Country.Germany, (byte) 0x02);
                put(Country.UK, (byte) 0x03);
                put(Country.Denmark, (byte) 0x04);
                put(Country.Sweden, (byte) 0x05);
                put(Country.Italy, (byte) 0x06);
                put(Country.Spain, (byte) 0x07);
                put(Country.Japan, (byte) 0x08);
                put(Country.Norway, (byte) 0x09);
                put(Country.Denmark2, (byte) 0x0A);
                put(Country.Spain2, (byte) 0x0B);
                put(Country.LatinAmerica, (byte) 0x0C);
                put(Country.Korea, (byte) 0x0D);
                // Ireland takes 0x0E, the next value after Korea, while Legal jumps to 0x40.
                put(Country.Ireland, (byte) 0x0E);
                put(Country.Legal, (byte) 0x40);
            }
        };

        commands.add((byte) 0x1B);
        commands.add((byte) 0x52);
        commands.add(dictionary.get(value));
    }

    /**
     * Uses the same prefix as writeCodePage and a table that matches it in every entry except
     * UTF8.
     */
    static void writeCodePageExtended(List<Byte> commands, CodePage value) {
        Map<CodePage, Byte> dictionary = new HashMap<CodePage, Byte>() {
            {
                put(CodePage.CP437, (byte) 0x01);
                put(CodePage.CP737, (byte) 0x0F);
                put(CodePage.CP772, (byte) 0x13);
                put(CodePage.CP774, (byte) 0x14);
                put(CodePage.CP851, (byte) 0x10);
                put(CodePage.CP852, (byte) 0x05);
                put(CodePage.CP855, (byte) 0x0B);
                put(CodePage.CP857, (byte) 0x0C);
                put(CodePage.CP858, (byte) 0x04);
                put(CodePage.CP860, (byte) 0x06);
                put(CodePage.CP861, (byte) 0x07);
                put(CodePage.CP862, (byte) 0x0D);
                put(CodePage.CP863, (byte) 0x08);
                put(CodePage.CP864, (byte) 0x0E);
                put(CodePage.CP865, (byte) 0x09);
                put(CodePage.CP866, (byte) 0x0A);
                put(CodePage.CP869, (byte) 0x11);
                put(CodePage.CP874, (byte) 0x15);
                put(CodePage.CP928, (byte) 0x12);
                put(CodePage.CP932, (byte) 0x02);
                put(CodePage.CP998, (byte) 0x00);
                put(CodePage.CP999, (byte) 0x20);
                put(CodePage.CP1001, (byte) 0x48);
                put(CodePage.CP1250, (byte) 0x21);
                put(CodePage.CP1251, (byte) 0x22);
                put(CodePage.CP1252, (byte) 0x20);
                put(CodePage.CP2001, (byte) 0x49);
                put(CodePage.CP3001, (byte) 0x4A);
                put(CodePage.CP3002, (byte) 0x4B);
                put(CodePage.CP3011, (byte) 0x4C);
                put(CodePage.CP3012, (byte) 0x4D);
                put(CodePage.CP3021, (byte) 0x4E);
                put(CodePage.CP3041, (byte) 0x4F);
                put(CodePage.CP3840, (byte) 0x40);
                put(CodePage.CP3841, (byte) 0x41);
                put(CodePage.CP3843, (byte) 0x42);
                put(CodePage.CP3844, (byte) 0x43);
                put(CodePage.CP3845, (byte) 0x44);
                put(CodePage.CP3846, (byte) 0x45);
                put(CodePage.CP3847, (byte) 0x46);
                put(CodePage.CP3848, (byte) 0x47);
                // UTF8 maps to 0x00 here instead of 0x80, so in this variant choosing UTF8
                // produces the same bytes as CP998 and the other 0x00 entries.
                put(CodePage.UTF8, (byte) 0x00);
                put(CodePage.Blank, (byte) 0xFF);
                put(CodePage.SHIFT_JIS, (byte) 0x02);
                put(CodePage.GB18030, (byte) 0x00);
                put(CodePage.GB2312, (byte) 0x00);
                put(CodePage.BIG5, (byte) 0x00);
                put(CodePage.KOREA, (byte) 0x00);
            }
        };

        commands.add((byte) 0x1B);
        commands.add((byte) 0x1D);
        commands.add((byte) 0x74);
        commands.add(dictionary.get(value));
    }

    /**
     * Output depends only on the table entries, not on constant order, so the constants can be
     * reordered. A new constant needs an entry in each of the three code-page tables, or its
     * lookup returns null.
     */
    public enum CodePage {
        CP437, CP737, CP772, CP774, CP851, CP852, CP855, CP857, CP858, CP860,
        CP861, CP862, CP863, CP864, CP865, CP866, CP869, CP874, CP928, CP932,
        CP998, CP999, CP1001, CP1250, CP1251, CP1252, CP2001, CP3001, CP3002,
        CP3011, CP3012, CP3021, CP3041, CP3840, CP3841, CP3843, CP3844, CP3845,
        CP3846, CP3847, CP3848, UTF8, Blank,
        SHIFT_JIS, GB18030, GB2312, BIG5, KOREA;
    }

    /**
     * A new Country constant likewise needs an entry in both country tables.
     */
    public enum Country {
        USA, France, Germany, UK, Denmark, Sweden, Italy, Spain, Japan, Norway,
        Denmark2, Spain2, LatinAmerica, Korea, Ireland, Legal
    }

}
