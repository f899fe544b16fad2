/*
 * Routes action URLs through a chain of inspectors headed by a WebStoreInspector. The constructor
 * links the chain, and every public method hands the URL to that head. The head answers whether it
 * can handle the URL, what getExecutor and getResource return for it, or which Intent to pass to
 * the callback. Non-null arguments are enforced with Kotlin checks that throw on null.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import action.ActionUrlInspector;
import action.LauncherInspector;
import action.ProjectDeepLinkInspector;
import action.ViewIntentInspector;
import action.WebStoreInspector;
import app.download2.DownloadTarget;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;

public final class DeepLinkRouter {

    public static final Companion companion = new Companion(null);

    public final WebStoreInspector registry = new WebStoreInspector();

    public DeepLinkRouter() {
        // Each setNext call is made on the value the previous one returned, linking
        // ProjectDeepLinkInspector, LauncherInspector and ViewIntentInspector after the registry
        // in that order.
        ActionUrlInspector projectHandler = this.registry == null ? null : this.registry.setNext(new ProjectDeepLinkInspector());
        ActionUrlInspector launcherHandler = projectHandler == null ? null : projectHandler.setNext(new LauncherInspector());
        if (launcherHandler != null) {
            launcherHandler.setNext(new ViewIntentInspector());
        }
    }

    public final ExecutorService getExecutor(String actionURL) {
        Intrinsics.checkNotNullParameter(actionURL, "actionURL");
        return this.registry.getExecutor(actionURL);
    }

    public final DownloadTarget getProvider(String actionURL) {
        Intrinsics.checkNotNullParameter(actionURL, "actionURL");
        return this.registry.getResource(actionURL);
    }

    public final void openDeepLink(Context context, String actionURL, Function1<? super Intent, Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(actionURL, "actionURL");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // An empty URL still gets an answer: the callback receives a null Intent and the chain is
        // never consulted.
        if (TextUtils.isEmpty(actionURL)) {
            callback.invoke(null);
        } else {
            this.registry.dispatch(context, actionURL, callback);
        }
    }

    public final boolean canHandle(String actionURL) {
        Intrinsics.checkNotNullParameter(actionURL, "actionURL");
        return this.registry.isHandled(actionURL);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public static String requestPermissionKey = "KEY_REQUEST_PERMISSION";
    public static String cancelDialogKey = "KEY_CANCEL_DIALOG_DESCRIPTION";
}
