/*
 * addPdf417 sends the ordinal as the level, from Level0 as 0 to Level8 as 8.
 */
package escpos;

/**
 * PDF417 error correction levels.
 */
public class Pdf417Options {
    public enum Pdf417Level {
        Level0, Level1, Level2, Level3, Level4, Level5, Level6, Level7, Level8
    }
}
