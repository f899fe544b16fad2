package app.launcher;

import android.content.Intent;

import i.r.b.l_2;

/**
 * Passes the invoke argument on as an Intent; any other type fails the cast.
 */
public final class LaunchIntentCallback implements l_2 {

    public final SampleProjectAdapter adapter;

    public LaunchIntentCallback(SampleProjectAdapter adapter) {
        this.adapter = adapter;
    }

    @Override public final Object invoke(Object editorIntent) {
        return adapter.startActivityFromCallback((Intent) editorIntent);
    }
}
