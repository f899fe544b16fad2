/*
 * Map of counter names to string values saved as JSON by the debug panel.
 */
package d.c.a.e0.debug;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.TreeMap;

public class StatsData {
    /**
     * Stored under the JSON name "map"; starts empty, so a fresh instance has no counters.
     */
    @SerializedName("map")
    private Map<String, String> values = new TreeMap<>();

    public final Map<String, String> getValues() {
        return values;
    }
}
