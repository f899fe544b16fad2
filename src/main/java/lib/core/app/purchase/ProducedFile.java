package lib.core.app.purchase;

import android.net.Uri;

/**
 * One video that produce wrote: its path and the content uri it was shared under.
 */
public class ProducedFile {
    public final String path;
    public final Uri uri;

    public ProducedFile(String path, Uri uri) {
        this.path = path;
        this.uri = uri;
    }
}
