/*
 * Gson-mapped holder whose JSON key "migrateComplete" maps names to sets of strings.
 */
package app.asynctask;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Set;

public class MigrationStatus {
    @SerializedName("migrateComplete")
    public HashMap<String, Set<String>> completed;
}
