/*
 * Copies each entry listed directly under an asset folder into a destination directory, with one
 * output file per listed name. As a two-argument Kotlin lambda, invoke(folder, dest) casts its
 * arguments and hands them to copyFiles. If the asset listing fails, the whole call aborts. If
 * creating, opening or copying a single file fails, only that file is skipped and the loop goes
 * on.
 */
package app.sticker.library;

import android.content.res.AssetManager;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AssetCopier extends Lambda implements Function2 {
    public final AssetManager assetManager;

    @Override
    public Object invoke(Object assetFolder, Object destFolder) {
        copyFiles((String) assetFolder, (File) destFolder);
        return Unit.INSTANCE;
    }

    public AssetCopier(AssetManager assetManager) {
        // Declares an arity of two to the Kotlin Lambda base, matching invoke's two parameters.
        super(2);
        this.assetManager = assetManager;
    }

    public final void copyFiles(String assetFolder, File destFolder) {
        String[] list;
        try {
            list = this.assetManager.list(assetFolder);
        } catch (IOException e) {
            // Rethrows the IOException unchecked, so a listing failure escapes to the caller
            // instead of being swallowed like the per-file failures below.
            throw sneakyThrow(e);
        }
        String[] fileNames = list;
        if (fileNames != null) {
            for (String filename : fileNames) {
                // Asset paths are relative to the asset root; for example "Effects/x" and "a.jpg"
                // give "Effects/x/a.jpg".
                File asset = new File(assetFolder + File.separator + filename);
                File destFile = new File(destFolder, filename);

                // Failures while creating, copying or closing skip the file
                try {
                    // Returns false when the file already exists; the FileOutputStream below
                    // truncates it anyway, so existing files are overwritten.
                    destFile.createNewFile();
                    InputStream is = this.assetManager.open(asset.getPath());

                    FileOutputStream os = new FileOutputStream(destFile);
                    try {
                        ByteStreamsKt.copyTo(is, os, 8 * 1024);
                    } catch (Throwable throwable) {
                        // Closes the output with the failure attached and rethrows it; an
                        // IOException then lands in the outer catch and the file is skipped.
                        CloseableKt.closeFinally(os, throwable);
                        throw throwable;
                    }
                    CloseableKt.closeFinally(os, null);
                } catch (IOException ignored) {}
            }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
