package action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.download2.DownloadTarget;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;

/**
 * Accepts every URL, so it acts as a catch-all. Any inspector linked after it is never reached by
 * dispatch.
 */
public final class ViewIntentInspector extends ActionUrlInspector {
    @Override
    public void open(Context context, String str, Function1<? super Intent, Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "actionURL");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // The URL is wrapped unchanged in a VIEW intent. This inspector never downloads anything.
        callback.invoke(new Intent("android.intent.action.VIEW", Uri.parse(str)));
    }

    @Override
    public boolean accepts(String str) {
        Intrinsics.checkNotNullParameter(str, "actionURL");
        return true;
    }

    @Override
    public ExecutorService createExecutor(String str) {
        Intrinsics.checkNotNullParameter(str, "actionURL");
        return null;
    }

    @Override
    public DownloadTarget createResource(String str) {
        Intrinsics.checkNotNullParameter(str, "actionURL");
        return null;
    }

    @Override
    public boolean isDownloadNeeded(String str) {
        Intrinsics.checkNotNullParameter(str, "actionURL");
        return false;
    }
}
