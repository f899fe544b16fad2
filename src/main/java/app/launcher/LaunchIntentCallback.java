/*
 * Wraps a SampleProjectAdapter as a Kotlin Function1 whose single argument is cast to an Intent
 * and passed to startActivityFromCallback, returning its result.
 */
package app.launcher;

import android.content.Intent;

import kotlin.jvm.functions.Function1;

public final class LaunchIntentCallback implements Function1 {

    public final SampleProjectAdapter adapter;

    public LaunchIntentCallback(SampleProjectAdapter adapter) {
        this.adapter = adapter;
    }

    @Override public final Object invoke(Object editorIntent) {
        return adapter.startActivityFromCallback((Intent) editorIntent);
    }
}
