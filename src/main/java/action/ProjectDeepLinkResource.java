package action;

import app.core.DeeplinkHelper;
import app.download2.DownloadTarget;

import kotlin.text.StringsKt;

import java.io.File;
import java.net.URI;

public final class ProjectDeepLinkResource implements DownloadTarget {
    public final String actionUrl;
    public final DeeplinkHelper manager;

    public ProjectDeepLinkResource(String actionUrl) {
        this.actionUrl = actionUrl;
        this.manager = DeeplinkHelper.Companion.getInstance();
    }

    @Override
    public URI getUri() {
        if (!this.manager.isZipUrl(this.actionUrl)) {
            return null;
        }
        // URI.create throws IllegalArgumentException if the remaining text is not a valid URI.
        return URI.create(StringsKt.removePrefix(this.actionUrl, "acd://deeplink_project/"));
    }

    @Override
    public File getFile() {
        if (!this.manager.isZipUrl(this.actionUrl)) {
            return null;
        }
        return this.manager.resolveDownloadFile(this.actionUrl);
    }

    @Override
    public long getLength() {
        // Always reports 0 bytes, whatever the file.
        return 0;
    }
}
