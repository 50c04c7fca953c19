/*
 * setAlignment sends the ordinal, so Left, Center and Right give 0, 1 and 2.
 */
package escpos;

/**
 * Horizontal print positions.
 */
public class Alignment {
    public enum AlignmentPosition {
        Left, Center, Right
    }
}
