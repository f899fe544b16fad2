/*
 * Downloads a URI with HTTP GET into a timestamped temporary file beside the destination, then
 * renames it into place. run() reports to two optional observers: the deprecated DownloadCallback,
 * which gets LongPair progress, result, error and cancel events, and DownloadListener; onStart
 * comes first and onFinish closes a normal, failed or cancelled run. Cancellation is cooperative:
 * requestCancel sets a flag that the read loop checks before each read, after which the partial
 * and destination files are deleted. The Logger2 methods all delegate to Logs.
 */
package app.download2;

import app.download.LongPair;
import app.download.TlsSocketFactory;
import app.cms.client.NetworkTask;
import app.cms.client.ProgressCallback;
import app.cms.client.TaskResult;
import app.image.FileUtils;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public class DownloadTask extends NetworkTask implements Logger2 {

	public URI uri;
	public final File destination;
	public LongPair progress;
	/**
	 * Set by requestCancel, usually from another thread, but read only between reads, so a read
	 * that is blocking delays cancellation.
	 */
	public AtomicBoolean cancelled = new AtomicBoolean(false);

	public void requestCancel() {
		this.cancelled.set(true);
	}

	/**
	 * Besides listener.cancel and deleting the destination, this fires onFinish; run returns right
	 * after calling it, skipping its own final notifyFinish, so onFinish still fires once.
	 */
	public final boolean cleanupIfCancelled() {
		if (cancelled.get()) {
			if (listener != null) {
				listener.cancel();
			}
			FileUtils.deleteSafely(destination);
			notifyFinish();
			return true;
		}
		return false;
	}

	/**
	 * A null array or null entries are skipped, and an IOException from one closeable is printed
	 * without stopping the others from closing.
	 */
	public final void closeQuietly(Closeable... closeables) {
		if (closeables == null) {
			return;
		}
		for (Closeable closeable : closeables) {
			try {
				if (closeable != null) {
					closeable.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callback-style construction; listener stays null and progress stays null until the first
	 * chunk is read.
	 */
	public DownloadTask(URI uri, File destination, DownloadCallback callback) {
		this.uri = uri;
		this.destination = destination;
		this.callback = callback;
		this.progress = null;
	}

	public DownloadCallback callback;

	/**
	 * Forwards only to the callback; the listener is not told.
	 */
	@Override
	public void handleError(TaskResult result) {
		if (callback != null) {
			callback.onError(result);
		}
	}



	public interface DownloadListener {

		void onStart();

		void onError(Exception e);

		void cancel();

		void onProgress(long downloaded, long total);

		void onComplete(File destination);

		void onFinish();
	}

	public DownloadListener listener;

	public final void notifyStart() {
		if (listener != null) {
			listener.onStart();
		}
	}

	public final void notifyFinish() {
		if (listener != null) {
			listener.onFinish();
		}
	}

	@Deprecated
	public interface DownloadCallback extends ProgressCallback<File, TaskResult, Void, LongPair> {
	}

	public DownloadTask(URI uri, File destination, DownloadListener listener) {
		this.uri = uri;
		this.destination = destination;
		this.listener = listener;
	}

	@Deprecated
	public LongPair getProgress() {
		return progress;
	}

	@Override
	public void run() {
		logErrorFormatted("Download %s", uri);
		HttpURLConnection httpConn = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		File tempFile = null;
		notifyStart();
		try {
			httpConn = (HttpURLConnection) uri.toURL().openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0");
			// HTTPS connections get the TlsSocketFactory; plain HTTP keeps the default sockets.
			if ("https".equals(uri.getScheme())) {
				((HttpsURLConnection) httpConn).setSSLSocketFactory(new TlsSocketFactory());
			}

			int responseCode = httpConn.getResponseCode();

			// Any status other than 200 is a failure: both error callbacks fire, then onFinish.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// HttpURLConnection gives -1 when the length is unknown or exceeds int range, and
				// that -1 is passed on as the progress total.
				long completeFileSize = httpConn.getContentLength();

				inputStream = httpConn.getInputStream();

				final int BUFFER_SIZE = 64 * 1024; // 64k
				byte[] buffer = new byte[BUFFER_SIZE];
				long totalBytesRead = 0;
				int bytesRead = 0;

				destination.getParentFile().mkdirs();
				// The name is the destination name plus ".download." and a millisecond timestamp,
				// so the partial file never overwrites the destination while writing.
				tempFile = new File(destination.getParent(), destination.getName() + ".download." + formatTime("yyyyMMdd_hhmmss_SSS", System.currentTimeMillis()));       // prepares local file
				if (tempFile.exists()) {
					FileUtils.deleteSafely(tempFile);
				}
				outputStream = new FileOutputStream(tempFile);
				bufferedOutputStream = new BufferedOutputStream(outputStream);
				while (true) {
					// On cancel: callback.onCancel(null), then cleanupIfCancelled; the finally
					// block later deletes the temporary file.
					if (cancelled.get()) {
						if (callback != null) {
							callback.onCancel(null);
						}
						cleanupIfCancelled();
						return;
					}

					bytesRead = inputStream.read(buffer);
					// A 150 KB body with the 64 KB buffer reads 65536, 65536 and 22528 bytes,
					// reporting totals 65536, 131072 and 153600, then read returns -1 and the file
					// is finished.
					if (bytesRead >= 0) {
						// writes buffer byte to the file
						bufferedOutputStream.write(buffer, 0, bytesRead);

						// notify the progress
						totalBytesRead += bytesRead;
						this.progress = new LongPair(totalBytesRead, completeFileSize);
						if (callback != null) {
							callback.onProgress(this.progress);
						}
						if (listener != null) {
							listener.onProgress(totalBytesRead, completeFileSize);
						}
						if (bytesRead > 0) {
							continue;
						}
					}
					// end of stream (or an empty read): move the temporary file into place
					bufferedOutputStream.flush();
					// After the rename the temporary path no longer exists, so the deletion in
					// finally leaves the renamed file alone.
					tempFile.renameTo(destination);
					if (callback != null) {
						callback.onResult(destination);
					}
					if (listener != null) {
						listener.onComplete(destination);
					}
					break;
				}
			} else {
				// Thrown so non-200 responses share the catch block's cleanup and error reporting,
				// with the code in the message such as "HTTP 404".
				throw new IOException("HTTP " + responseCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Deletes the destination too, so a file left there by an earlier run is removed when
			// this download fails.
			FileUtils.deleteSafely(tempFile);
			FileUtils.deleteSafely(destination);
			if (callback != null) {
				callback.onError(new TaskResult(null, e));
			}
			if (listener != null) {
				listener.onError(e);
			}
		} finally {
			closeQuietly(inputStream, bufferedOutputStream, outputStream);
			FileUtils.deleteSafely(tempFile);
			if (httpConn != null) {
				httpConn.disconnect();
			}
			// Also deletes a completed destination if cancel was requested after the rename.
			if (cancelled.get()) {
				FileUtils.deleteSafely(destination);
			}
		}
		// Reached on success and on error; the cancel path returned earlier after its own
		// onFinish.
		notifyFinish();
	}

	/**
	 * Each Logger2 method below passes this to the matching Logs helper so output carries this
	 * task's tag.
	 */
	@Override

	public String formatTime(String pattern, long time) {
		return Logs.formatTime(this, pattern, time);
	}


	@Override

	public void logInfo(String msg) {
		Logs.logInfo(this, msg);
	}

	@Override

	public void logErrorFormatted(String pattern, Object... args) {
		Logs.logErrorFormatted(this, pattern, args);
	}

	@Override

	public void logError(String msg) {
		Logs.logError(this, msg);
	}

	@Override

	public String getTag() {
		return Logs.getTag(this);
	}

	@Override

	public void logVerbose(String msg) {
		Logs.logVerbose(this, msg);
	}

	@Override

	public void logWarnThrowable(String msg, Throwable tr) {
		Logs.logWarnThrowable(this, msg, tr);
	}

	@Override

	public void logInfoFormatted(String pattern, Object... args) {
		Logs.logInfoFormatted(this, pattern, args);
	}

	/**
	 * Routes to Logs.format3 rather than a same-named helper.
	 */
	@Override

	public String format2(String format, Object... args) {
		return Logs.format3(this, format, args);
	}

	@Override

	public void logVerboseFormatted(String pattern, Object... args) {
		Logs.logVerboseFormatted(this, pattern, args);
	}

	@Override

	public void logWarn(String msg) {
		Logs.logWarn(this, msg);
	}

	@Override

	public void logWarnFormatted(String pattern, Object... args) {
		Logs.logWarnFormatted(this, pattern, args);
	}

	@Override

	public void logErrorThrowable(String msg, Throwable tr) {
		Logs.logErrorThrowable(this, msg, tr);
	}

	@Override

	public String formatDate(String pattern, Date date) {
		return Logs.formatDate(this, pattern, date);
	}
}
