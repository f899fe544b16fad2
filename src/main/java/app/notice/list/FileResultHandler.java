/*
 * Adapts a Kotlin one-argument function into a NoticeListAdapter call that hands over a downloaded
 * File with the router and output path captured at construction.
 */
package app.notice.list;

import app.core.DeepLinkRouter;

import kotlin.jvm.functions.Function1;

import java.io.File;

// result listener
public final class FileResultHandler implements Function1 {
    public final NoticeListAdapter host;
    public final DeepLinkRouter callback;
    public final String outputPath;

    public FileResultHandler(NoticeListAdapter host, DeepLinkRouter callback, String outputPath) {
        this.host = host;
        this.callback = callback;
        this.outputPath = outputPath;
    }

    @Override
    public final Object invoke(Object data) {
        host.handleDownloadedFile(callback, outputPath, (File) data);
        return null;
    }
}
