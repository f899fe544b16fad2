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
    public boolean accepts(String str) {
        Intrinsics.checkNotNullParameter(str, "actionURL");
        return StringsKt.startsWith(str, "acd://deeplink_project/", true);
    }

    @Override
    public boolean isDownloadNeeded(String str) {
        Intrinsics.checkNotNullParameter(str, "actionURL");
        DeeplinkHelper helper = DeeplinkHelper.Companion.getInstance();
        // True only for a zip URL whose download file does not exist yet.
        return helper.isZipUrl(str) && (!helper.isZipUrl(str) || !helper.resolveDownloadFile(str).exists());
    }

    @Override
    public ExecutorService createExecutor(String str) {
        Intrinsics.checkNotNullParameter(str, "actionURL");
        return DeeplinkHelper.Companion.getInstance().getExecutor();
    }

    @Override
    public DownloadTarget createResource(String str) {
        Intrinsics.checkNotNullParameter(str, "actionURL");
        return new ProjectDeepLinkResource(str);
    }

    @Override
    public void open(Context context, String str, Function1<? super Intent, Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "actionURL");
        Intrinsics.checkNotNullParameter(callback, "callback");
        DeeplinkHelper helper = DeeplinkHelper.Companion.getInstance();
        // Anything that is not a zip URL with an existing local file goes to deeplink navigation.
        // The sample is opened only once its file is on disk.
        if (!helper.isZipUrl(str) || !helper.resolveDownloadFile(str).exists()) {
            helper.navigateByDeeplink(context, str, callback);
            return;
        }
        DeeplinkHelper.GuidType resolveGuidType = helper.resolveGuidType(str);
        helper.openSampleAsync(context, helper.resolveDownloadFile(str), null, callback, resolveGuidType, false);
    }
}
