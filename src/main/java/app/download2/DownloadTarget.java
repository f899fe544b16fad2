/*
 * Describes a download by its expected length, source URI and local file.
 */
package app.download2;

import java.io.File;
import java.net.URI;

public interface DownloadTarget {
    long getLength();
	
	URI getUri();
	
	File getFile();
}
