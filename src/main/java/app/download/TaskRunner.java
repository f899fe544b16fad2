/*
 * Runs a NetworkTask on an AsyncTask background thread and reports the outcome to an optional
 * callback on the main thread. Any exception from run is caught and returned instead of thrown, so
 * onPostExecute can send null to onResult and a non-null exception to onError.
 */
package app.download;

import android.os.AsyncTask;
import android.util.Log;

import app.cms.client.NetworkTask;
import app.cms.client.ResultCallback;

public class TaskRunner extends AsyncTask<Void, Void, Exception> {

	public interface TaskCallback extends ResultCallback<Void, Exception, Void> {
	}

	public static final String TAG = TaskRunner.class.getSimpleName();
	public final NetworkTask task;
	public final TaskCallback callback;

	public TaskRunner(NetworkTask task, TaskCallback callback) {
		this.task = task;
		this.callback = callback;
	}

	@Override
	public Exception doInBackground(Void... voids) {
		try {
			Log.i(TAG, "run mTask: " + task);
			task.run();
			Log.i(TAG, "run done: " + task);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			return e;
		}
	}

	@Override
	public void onPostExecute(Exception e) {
		if (e == null) {
			Log.i(TAG, "mCallback.complete");
			if (callback != null) {
				callback.onResult(null);
			}
		} else {
			Log.e(TAG, "mCallback.error");
			if (callback != null) {
				callback.onError(e);
			}
		}
	}

	/**
	 * Cancellation is reported through onCancel with a null argument; each path checks for a null
	 * callback.
	 */
	@Override
	public void onCancelled() {
		if (callback != null) {
			callback.onCancel(null);
		}
	}

}
