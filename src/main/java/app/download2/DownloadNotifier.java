/*
 * Static start, finish, cancel and progress notifications aimed at a DownloadTask listener; every
 * method body is empty, so calling one has no effect.
 */
package app.download2;

public final class DownloadNotifier {

    public static void notifyStart(DownloadTask.DownloadListener listener) {
    }

    public static void notifyFinish(DownloadTask.DownloadListener listener) {
    }

    public static void notifyCancel(DownloadTask.DownloadListener listener) {
    }

    public static void notifyProgress(DownloadTask.DownloadListener listener, long downloaded, long total) {
    }
}
