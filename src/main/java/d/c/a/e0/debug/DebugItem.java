/*
 * One key/value row of the debug panel; the value can be changed later by the panel while the key
 * stays fixed.
 */
package d.c.a.e0.debug;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class DebugItem {
    public String key;
    public String value;

    /**
     * Null key or value throws, so every row holds non-null strings.
     */
    public DebugItem(String k, String v) {
        Intrinsics.checkNotNullParameter(k, "k");
        Intrinsics.checkNotNullParameter(v, "v");
        key = k;
        value = v;
        return;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.value = value;
    }

    @Override
    public String toString() {
        return this.key + " = " + this.value;
    }

    public DebugItem() {
        // Mask 3 sets both bits, so key and value both become "".
        this(null, null, 3, null);
    }

    // Bits of mask select which arguments fall back to an empty string.
    public DebugItem(String key, String value, int mask, DefaultConstructorMarker marker) {
        // Example: mask 1 keeps the given value and uses "" as the key.
        this((mask & 1) != 0 ? "" : key, (mask & 2) != 0 ? "" : value);
    }
}
