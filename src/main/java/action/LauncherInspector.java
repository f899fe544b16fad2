package action;

import android.content.Context;
import android.content.Intent;

import app.download2.DownloadTarget;
import app.notification.LaunchTarget;

import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.page.tutorial.TutorialActivity;

import kotlin.text.StringsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;

public final class LauncherInspector extends ActionUrlInspector {
    @Override
    public boolean accepts(String actionUrl) {
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        return StringsKt.startsWith(actionUrl, "acd://", false);
    }

    @Override
    public boolean isDownloadNeeded(String actionUrl) {
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        return false;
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
    public void open(Context context, String actionUrl, Function1<? super Intent, Unit> callback) {
        Intent intent;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(actionUrl, "actionURL");
        Intrinsics.checkNotNullParameter(callback, "callback");
        LaunchTarget fromUrl = LaunchTarget.fromUrl(actionUrl);
        // URL not recognised by LaunchTarget.fromUrl: report null here instead of trying the next
        // inspector, since this one has already accepted the URL.
        if (fromUrl == null) {
            callback.invoke(null);
            return;
        }
        switch (fromUrl) {
            // Launcher opened with the EXTRA_NOTICE_DATA flag set to true.
            case ENTER_LAUNCHER_POPUP_IAP:
                intent = new Intent(context, LauncherActivity.class);
                Intrinsics.checkNotNullExpressionValue(intent.putExtra("EXTRA_NOTICE_DATA", true),
                        "result.putExtra(Launcher\u2026.EXTRA_NOTICE_DATA, true)");
                break;
            case ENTER_TUTORIAL:
                intent = new Intent(context, TutorialActivity.class);
                break;
            // Opens the tutorial screen, not the launcher, and passes the TRANSITION tutorial
            // video's id as an extra.
            case ENTER_LAUNCHER_GO_TUTORIAL_TRANSITION:
                intent = new Intent(context, TutorialActivity.class);
                Intrinsics.checkNotNullExpressionValue(intent.putExtra("EXTRA_NOTIFICATION_TUTORIAL_CLICK_YTLINKID",
                        TutorialActivity.TutorialVideo.TRANSITION.videoId), "result.putExtra(\n       \u2026.linkID\n                )");
                break;
            case ENTER_LAUNCHER:
                intent = new Intent(context, LauncherActivity.class);
                break;
            // Any enum constant without a case here also yields a null Intent.
            default:
                intent = null;
                break;
        }
        callback.invoke(intent);
    }
}
