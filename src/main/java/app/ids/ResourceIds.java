/*
 * Exposes three view identifiers from the generated R.id class as public constants under neutral
 * names.
 */
package app.ids;

import com.starmicronics.starwebprntpaid.R;

public final class ResourceIds {
    public static final int firstId = R.id.fab_main;
    public static final int secondId = R.id.fab_shouldered;
    public static final int thirdId = R.id.fab_faded;
}
