/*
 * Adapts a SampleProjectAdapter.FileCallback to a Kotlin Function1, so a download that reports
 * only the cached File can call back with the sample project bound at construction.
 */
package app.launcher;

import app.cache.CmsSampleProjectUnit;

import kotlin.jvm.functions.Function1;

import java.io.File;

public final class CacheFileCallback implements Function1 {

    public final SampleProjectAdapter.FileCallback callback;
    public final CmsSampleProjectUnit sampleProject;

    public CacheFileCallback(SampleProjectAdapter.FileCallback callback, CmsSampleProjectUnit sampleProject) {
        this.callback = callback;
        this.sampleProject = sampleProject;
    }

    @Override public final Object invoke(Object cacheFile) {
        return callback.onFileReady(sampleProject, (File) cacheFile);
    }
}
