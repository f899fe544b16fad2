/*
 * Resolves an action URL string through a singly linked chain of inspectors, each deciding through
 * accepts whether it handles the URL. The four public entry points (getExecutor, getResource,
 * isHandled, dispatch) share the same walk. The first inspector whose accepts returns true answers
 * with its own hook, and otherwise the call passes to next. Reaching the end of the chain yields
 * null, false, or a callback with null. Chains are built with setNext, and their order matters,
 * because an earlier inspector that accepts a URL hides every later one.
 */
package action;

import android.content.Context;
import android.content.Intent;

import app.download2.DownloadTarget;
import app.asynctask.DebugLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;

public abstract class ActionUrlInspector {
    /**
     * Successor in the chain; null marks the end, where lookups fall back to null, false or a null
     * Intent.
     */
    public ActionUrlInspector next;
    public final DebugLog logger;

    public ActionUrlInspector() {
        String name = getClass().getName();
        Intrinsics.checkNotNullExpressionValue(name, "javaClass.name");
        this.logger = new DebugLog(name, false);
    }

    /**
     * Returns the argument rather than this, so a.setNext(b).setNext(c) builds the chain a, b, c.
     */
    public final ActionUrlInspector setNext(ActionUrlInspector inspector) {
        this.next = inspector;
        return inspector;
    }

    public final ExecutorService getExecutor(String actionUrl) {
        ExecutorService executorService;
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        if (accepts(actionUrl)) {
            executorService = createExecutor(actionUrl);
        } else {
            ActionUrlInspector nextInspector = this.next;
            executorService = nextInspector != null ? nextInspector.getExecutor(actionUrl) : null;
        }
        return executorService;
    }

    public final DownloadTarget getResource(String actionUrl) {
        DownloadTarget downloadTarget;
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        if (accepts(actionUrl)) {
            downloadTarget = createResource(actionUrl);
        } else {
            ActionUrlInspector nextInspector = this.next;
            downloadTarget = nextInspector != null ? nextInspector.getResource(actionUrl) : null;
        }
        return downloadTarget;
    }

    /**
     * Yields isDownloadNeeded of the accepting inspector, so true means a download is required,
     * not merely that some inspector accepted; false when no inspector accepts.
     */
    public final boolean isHandled(String actionUrl) {
        boolean needed;
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        if (accepts(actionUrl)) {
            needed = isDownloadNeeded(actionUrl);
        } else {
            ActionUrlInspector nextInspector = this.next;
            needed = nextInspector != null ? nextInspector.isHandled(actionUrl) : false;
        }
        return needed;
    }

    public final void dispatch(Context context, String actionUrl, Function1<? super Intent, Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        Intrinsics.checkNotNullParameter(callback, "callback");
        if (accepts(actionUrl)) {
            this.logger.log("accept actionURL: " + actionUrl);
            open(context, actionUrl, callback);
            return;
        }
        DebugLog log = this.logger;
        StringBuilder sb = new StringBuilder();
        sb.append("reject actionURL: ");
        sb.append(actionUrl);
        sb.append(", run next inspector: ");
        ActionUrlInspector nextInspector = this.next;
        String nextName = null;
        Class<?> nextClass;
        // When there is no successor the class name stays null, so the log line ends with "null".
        if (!(nextInspector == null || (nextClass = nextInspector.getClass()) == null)) {
            nextName = nextClass.getName();
        }
        sb.append(nextName);
        log.log(sb.toString());
        ActionUrlInspector next = this.next;
        if (next != null) {
            next.dispatch(context, actionUrl, callback);
        } else {
            // End of the chain with no acceptor: the caller still gets its callback, with a null
            // Intent.
            callback.invoke(null);
        }
    }

    public abstract boolean accepts(String actionUrl);

    public abstract ExecutorService createExecutor(String actionUrl);

    public abstract DownloadTarget createResource(String actionUrl);

    public abstract boolean isDownloadNeeded(String actionUrl);

    public abstract void open(Context context, String actionUrl, Function1<? super Intent, Unit> callback);
}
