package action;

import android.content.Context;
import android.content.Intent;

import app.core.DeepLinkRouter;
import app.download2.DownloadTarget;
import app.store.web.WebStoreUrlHolder;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.webstore.WebStoreActivity;

import app.audio.recorder.permission.PermissionType;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;

public final class WebStoreInspector extends ActionUrlInspector {
    @Override
    public boolean accepts(String str) {
        Intrinsics.checkNotNullParameter(str, "actionURL");
        // Case-sensitive, unlike the case-insensitive check in the project deep-link inspector.
        return StringsKt.startsWith(str, "acd://extra/", false);
    }

    @Override
    public boolean isDownloadNeeded(String str) {
        Intrinsics.checkNotNullParameter(str, "actionURL");
        return false;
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
    public void open(Context context, String str, Function1<? super Intent, Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "actionURL");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Part after the 12-character "acd://extra/" prefix
        String path = StringsKt.drop(str, RangesKt.coerceAtMost(12, str.length()));
        // The contains check against "/" on the path decides between the template redirect and the type
        // redirect.
        String redirectUrl = StringsKt.contains(path, "/", false) ? WebStoreUrlHolder.templatePath(path) : WebStoreUrlHolder.typePath(path);
        Intent intent = new Intent(context, WebStoreActivity.class);
        // The dialog text is resolved through the given context's resources at the moment the
        // Intent is built.
        intent.putExtra(DeepLinkRouter.cancelDialogKey, context.getString(R.string.dialog_storage_permission));
        intent.putExtra(DeepLinkRouter.requestPermissionKey, PermissionType.STORAGE);
        intent.putExtra("RedirectUrl", redirectUrl);
        intent.putExtra("KEY_USER_AGENT", true);
        callback.invoke(intent);
    }
}
