/*
 * Kotlin one-argument function that casts its argument to an Intent, passes it to the adapter's
 * startTarget and returns null.
 */
package app.notice.list;

import android.content.Intent;

import kotlin.jvm.functions.Function1;

// result listener
public final class IntentResultHandler implements Function1 {
    public final NoticeListAdapter host;

    public IntentResultHandler(NoticeListAdapter host) {
        this.host = host;
    }

    @Override
    public final Object invoke(Object data) {
        host.startTarget((Intent) data);
        return null;
    }
}
