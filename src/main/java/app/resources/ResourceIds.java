/*
 * Holds three integer resource identifiers, assigned once in a static initializer.
 */
package app.resources;

public final class ResourceIds {
    public static final int firstResourceId;
    public static final int secondResourceId;
    public static final int thirdResourceId;

    static {
        firstResourceId = 2130968624;
        secondResourceId = 2130969114;
        thirdResourceId = 2130969306;
    }
}
