package action;

import android.content.Context;
import android.content.Intent;

import app.core.DeeplinkHelper;
import app.download2.DownloadTarget;

import kotlin.text.StringsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;

public final class ProjectDeepLinkInspector extends ActionUrlInspector {
    @Override
    public boolean accepts(String actionUrl) {
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        return StringsKt.startsWith(actionUrl, "acd://deeplink_project/", true);
    }

    @Override
    public boolean isDownloadNeeded(String actionUrl) {
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        DeeplinkHelper helper = DeeplinkHelper.Companion.getInstance();
        // Reduces to isZipUrl && !file.exists(), because the second isZipUrl check is always true
        // once the first passes. A non-zip URL, or a zip whose download file already exists,
        // therefore needs no download.
        return helper.isZipUrl(actionUrl) && (!helper.isZipUrl(actionUrl) || !helper.resolveDownloadFile(actionUrl).exists());
    }

    @Override
    public ExecutorService createExecutor(String actionUrl) {
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        return DeeplinkHelper.Companion.getInstance().getExecutor();
    }

    @Override
    public DownloadTarget createResource(String actionUrl) {
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        return new ProjectDeepLinkResource(actionUrl);
    }

    @Override
    public void open(Context context, String actionUrl, Function1<? super Intent, Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        Intrinsics.checkNotNullParameter(callback, "callback");
        DeeplinkHelper helper = DeeplinkHelper.Companion.getInstance();
        // The inverse of isDownloadNeeded's test: anything other than an already downloaded zip
        // goes through navigateByDeeplink.
        if (!helper.isZipUrl(actionUrl) || !helper.resolveDownloadFile(actionUrl).exists()) {
            helper.navigateByDeeplink(context, actionUrl, callback);
            return;
        }
        // A downloaded zip is opened as a sample, with its guid type resolved from the same URL.
        DeeplinkHelper.GuidType guidType = helper.resolveGuidType(actionUrl);
        helper.openSampleAsync(context, helper.resolveDownloadFile(actionUrl), null, callback, guidType, false);
    }
}
