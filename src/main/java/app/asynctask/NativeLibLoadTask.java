/*
 * Task that loads the "av" and "clmf_jni" native libraries through LibraryLoader on the background
 * thread, then completes.
 */
package app.asynctask;

import app.image.LibraryLoader;

public class NativeLibLoadTask extends ProgressTask {

    @Override
    public Void doInBackground(Void... params) {
        LibraryLoader libraryLoader = new LibraryLoader();
        libraryLoader.loadLibraries(new String[] {
                "av",
                "clmf_jni"
        });
        return null;
    }
}
