/*
 * Acts as a catch-all inspector: accepts returns true for every URL, so it ends a chain and no
 * inspector after it is ever reached. open wraps the URL in an ACTION_VIEW Intent for the system
 * to resolve. No download is involved, so its executor and resource hooks return null.
 */
package action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.download2.DownloadTarget;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;

public final class ViewIntentInspector extends ActionUrlInspector {
    @Override
    public void open(Context context, String actionUrl, Function1<? super Intent, Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Uri.parse does not validate its input, so malformed text still produces an Intent;
        // whether any activity can handle it is decided by whoever starts the Intent.
        callback.invoke(new Intent("android.intent.action.VIEW", Uri.parse(actionUrl)));
    }

    @Override
    public boolean accepts(String actionUrl) {
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        // Placed anywhere but last, this would shadow every inspector after it.
        return true;
    }

    @Override
    public ExecutorService createExecutor(String actionUrl) {
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        return null;
    }

    @Override
    public DownloadTarget createResource(String actionUrl) {
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        return null;
    }

    @Override
    public boolean isDownloadNeeded(String actionUrl) {
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        return false;
    }
}
