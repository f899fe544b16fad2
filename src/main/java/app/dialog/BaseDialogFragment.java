/*
 * Base DialogFragment that reports results to a listener found on its host activity and logs its
 * lifecycle. onCreate picks the listener and reads the request code and initial result bundle from
 * the arguments. setResultCode updates the code, and dispatchResult sends an explicit result.
 * onDismiss reports the final code and bundle while a listener is set, and onDestroy then drops
 * that listener. Subclasses supply a layout through getLayoutResId and can consume the back key
 * through isBackHandled, while the view and logging helpers forward to ViewUtils and Logs with
 * this fragment as host.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.analytics2.Analytics;

import app.image.ViewHost;
import app.image.ViewUtils;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;
import java.util.List;

public class BaseDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, ViewHost, Logger2 {

	public interface ResultTargetProvider {
		ResultListener getResultTarget();
	}

	public interface ResultListener {
		void onDialogResult(int reasonCode, int reqCode, int resultCode, Bundle args);
		void onDialogDismissed(int reqCode, int resultCode, Bundle args);
	}

	/**
	 * Receives results. It is null until onCreate finds one on the activity or a caller assigns
	 * it, and onDestroy resets it to null.
	 */
	public ResultListener target;
	public int requestCode;
	/**
	 * Starts at 0 and goes out with every result and dismissal until setResultCode changes it.
	 */
	public int resultCode = 0;
	public Bundle resultData = null;

	/**
	 * The default lets the back key through; an override that returns true consumes back-key
	 * releases in onKey.
	 */
	public boolean isBackHandled() {
		return false;
	}

	/**
	 * -1 means no layout; onCreateView inflates only values of 0 or more.
	 */
	public int getLayoutResId() {
		return -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logVerboseFormatted("onCreate(%s)", savedInstanceState);

		// An activity that is itself a ResultListener wins over one that only provides a target;
		// if it is neither, target keeps whatever value it already had.
		final FragmentActivity host = getActivity();
		if (host instanceof ResultListener) {
			target = (ResultListener) host;
		} else if (host instanceof ResultTargetProvider) {
			target = ((ResultTargetProvider) host).getResultTarget();
		}
		// The arguments become the initial result bundle, so a dismissal without setResultCode
		// still reports them together with result code 0.
		readRequestCode(resultData = getArguments());
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
		final int layoutResId = getLayoutResId();
		// With the default -1 nothing is inflated and null is returned.
		if (layoutResId >= 0) {
			return inflater.inflate(layoutResId, container, false);
		} else {
			return null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Routes the dialog's key events to onKey.
		dialog.setOnKeyListener(this);
		return dialog;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		logVerboseFormatted("onViewCreated(%s), view = %s", savedInstanceState, view);
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.logScreenView(getActivity(), getClass());
		logVerbose("onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		logVerbose("onPause");
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		logVerbose("onCancel");
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		logVerbose("onDismiss");
		// Sends the current request code, result code and bundle; nothing is sent when no listener
		// is set.
		if (target != null) {
			target.onDialogDismissed(requestCode, resultCode, resultData);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logVerbose("onDestroy");
		// Clearing the listener makes later dispatchResult and onDismiss calls do nothing and
		// drops the reference to the activity.
		target = null;
	}

	/**
	 * receiverId reaches the listener as its reasonCode argument; nothing is sent when no listener
	 * is set.
	 */
	public void dispatchResult(int receiverId) {
		if (target != null) {
			target.onDialogResult(receiverId, requestCode, resultCode, resultData);
		}
	}

	@Override
	public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		// Only the release of the back key is handed to isBackHandled; presses and every other key
		// return false, so the dialog handles them as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			return isBackHandled();
		}
		return false;
	}

	public void readRequestCode(@Nullable Bundle args) {
		// Without the key the current requestCode stays, which is 0 for a fresh instance.
		if (args != null && args.containsKey("BUNDLE_REQUEST_CODE")) {
			requestCode = args.getInt("BUNDLE_REQUEST_CODE");
		}
	}

	public final void setResultCode(int resultCode) {
		// Sets code and bundle under this object's lock so both change together; the bundle is
		// re-read from the current arguments.
		synchronized (this) {
			this.resultCode = resultCode;
			this.resultData = getArguments();
		}
	}

	@Nullable
	@Override
	public View findViewById2(int viewRes) {
		// This and the view-host and logging methods below pass this fragment to ViewUtils or
		// Logs, which do the work.
		return ViewUtils.findHostView(this, viewRes);
	}

	@Override
	public void selectChild(@NonNull ViewGroup parent, @Nullable View targetChild) {
		ViewUtils.selectChild(this, parent, targetChild);
	}

	@Override
	public void showChild(@NonNull ViewGroup parent, @Nullable View childToShow) {
		ViewUtils.showChild(this, parent, childToShow);
	}

	@Override
	public void selectExclusive(@Nullable View checkView, @Nullable List targetViews) {
		ViewUtils.selectExclusive(this, checkView, targetViews);
	}

	@Override
	public String format2(String format, Object... args) {
		return Logs.format3(this, format, args);
	}

	@Override
	public String logTag() {
		return Logs.getTag(this);
	}

	@Override
	public String formatDate(String pattern, Date date) {
		return Logs.formatDate(this, pattern, date);
	}

	@Override
	public String formatTime(String pattern, long timestamp) {
		return Logs.formatTime(this, pattern, timestamp);
	}

	@Override
	public void logVerbose(String message) {
		Logs.logVerbose(this, message);
	}

	@Override
	public void logInfo(String message) {
		Logs.logInfo(this, message);
	}

	@Override
	public void logInfoFormatted(String format, Object... args) {
		Logs.logInfoFormatted(this, format, args);
	}

	@Override
	public void logWarn(String message) {
		Logs.logWarn(this, message);
	}

	@Override
	public void logVerboseFormatted(String format, Object... args) {
		Logs.logVerboseFormatted(this, format, args);
	}

	@Override
	public void logWarnFormatted(String format, Object... args) {
		Logs.logWarnFormatted(this, format, args);
	}

	@Override
	public void logError(String message) {
		Logs.logError(this, message);
	}

	@Override
	public void logErrorFormatted(String format, Object... args) {
		Logs.logErrorFormatted(this, format, args);
	}

	@Override
	public void logWarnThrowable(String message, Throwable t) {
		Logs.logWarnThrowable(this, message, t);
	}

	@Override
	public void logErrorThrowable(String message, Throwable t) {
		Logs.logErrorThrowable(this, message, t);
	}
}
