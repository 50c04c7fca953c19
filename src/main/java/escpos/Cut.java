/*
 * cutPaper reads partial from ordinals 2 and 3 and feed from odd ordinals, so this order matters.
 */
package escpos;

/**
 * Paper cut modes.
 */
public class Cut {
    public enum CutMode {
        FullCut, FullCutWithFeed, PartialCut, PartialCutWithFeed
    }
}
