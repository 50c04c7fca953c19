/*
 * addQrCode derives its bytes from these ordinals, so Model1 and LevelL give the lowest values.
 */
package escpos;

/**
 * QR code model and error correction level.
 */
public class QrCodes {
    public enum QrModel {
        Model1, Model2
    }

    public enum QrLevel {
        LevelL, LevelM, LevelQ, LevelH
    }
}
