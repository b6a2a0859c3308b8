/*
 * Two scale modes, FILL and FIT, whose entry list is built once when the class loads and is
 * returned by getEntries.
 */
package coil.size;

import com.ixvano.AppBar;
import com.ixvano.EnumEntryList;

public enum Scale {
    FILL,
    FIT;

    private static final EnumEntryList entries = AppBar.C(values());

    public static EnumEntryList getEntries() {
        return entries;
    }
}
