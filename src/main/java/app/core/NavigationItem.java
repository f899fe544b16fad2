/*
 * Base for deep-link targets parsed from JSON by Gson; each subclass builds the Intent that opens
 * its target inside a project folder.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import java.io.File;

public abstract class NavigationItem {

    @SerializedName("navigation_page")
    public String navigationPage;

    @SerializedName("project_version")
    public long projectVersion;

    public abstract Intent createIntent(Context context, File projectFolder);
}
