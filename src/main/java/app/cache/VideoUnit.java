/*
 * Extends BaseUnit with priority 3 for an effect item identified by a guid. The item keeps a
 * source image and a download zip in a per-guid folder of the InstaFill pattern list directory.
 * getSourceFile and getDownloadFile create that folder and an empty file on first use.
 * needsDownload reads the source file's length together with the stored progress. Progress updates
 * are kept on the unit and forwarded to a weakly held view holder.
 */
package app.cache;

import app.res.drawable.StorageDirs;
import app.sticker.library.EffectAdapter;
import app.image.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoUnit extends BaseUnit {  
    public boolean autoPlay;
	public String title = "";
	public String guid;
	public File sourceFile;
	public File zipFile;
	public WeakReference<EffectAdapter.EffectViewHolder> viewHolderRef;
	public int progress;

	public VideoUnit(File source, int size, File zipUrl, String uniqueId, boolean autoPlay, Listener closure) {
		super(source, size, 3, closure);
		// The File passed as zipUrl is stored as sourceFile; zipFile stays null until
		// getDownloadFile runs.
		sourceFile = zipUrl;
		guid = uniqueId;
		this.autoPlay = autoPlay;
	}

	/**
	 * Both factories use size 1 and no listener.
	 */
	public static VideoUnit create(File source, File sourceUrl, String uniqueId, boolean autoPlay) {
		return new VideoUnit(source, 1, sourceUrl, uniqueId, autoPlay, null);
	}

	public VideoUnit(File source, int size, String title, String uniqueId, boolean autoPlay, Listener closure) {
		super(source, size, 3, closure);
		this.title = title;
		guid = uniqueId;
		this.autoPlay = autoPlay;
	}

	public static VideoUnit createFromUrl(File source, String title, String uniqueId, boolean autoPlay) {
		return new VideoUnit(source, 1, title, uniqueId, autoPlay, null);
	}

	public boolean isStreaming() {
		return false;
	}

	public void setViewHolder(EffectAdapter.EffectViewHolder holder) {
		viewHolderRef = new WeakReference<EffectAdapter.EffectViewHolder>(holder);
	}

	public int getProgress() {
		return progress;
	}

	public String getTitle() {
		return title;
	}

	public String getGuid() {
		return guid;
	}

	/**
	 * Requires guid to be set. When the cached file is missing, the method makes the folder and
	 * creates an empty source.jpg, so callers get an existing zero-length file until content is
	 * written. createNewFile throws IOException if the file cannot be created.
	 */
	public File getSourceFile() throws IOException {
		if (sourceFile == null || !sourceFile.exists()) {
			File instafillDir = StorageDirs.getInstaFillPatternListDir();
			File vitalDir = new File(instafillDir, guid);
			if (!vitalDir.exists()) {
				vitalDir.mkdirs();
			}
			sourceFile = new File(instafillDir, guid+"/source.jpg");
			sourceFile.createNewFile();
		}
		return sourceFile;
	}

	/**
	 * Works the same way as getSourceFile, but for download.zip in the same per-guid folder.
	 */
	public File getDownloadFile() throws IOException {
		if (zipFile == null || !zipFile.exists()) {
			File instafillDir = StorageDirs.getInstaFillPatternListDir();
			File vitalDir = new File(instafillDir, guid);
			if (!vitalDir.exists()) {
				vitalDir.mkdirs();
			}
			zipFile = new File(instafillDir, guid+"/download.zip");
			zipFile.createNewFile();
		}
		return zipFile;
	}

	/**
	 * A fresh empty source.jpg with progress 0 gives true. The same file at progress 40 gives
	 * false, since a download is under way. Any non-empty file gives false, and an IOException
	 * from getSourceFile falls through to true.
	 */
	public boolean needsDownload() {
		try {
			File file = getSourceFile();
			if(file != null && file.exists()){
				return file.length() == 0 && getProgress() <= 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	public void clearParentFolder() {
		// Uses the inherited file, not sourceFile or zipFile, and deletes that file's whole parent
		// folder.
		if (file == null) {
			return;
		}

		FileUtils.deleteSafely(file.getParentFile());
	}

	public void deleteSourceFile() {
		FileUtils.deleteSafely(sourceFile);
	}

	public void updateProgress(int percentage, boolean isPixabay) {
			this.progress = percentage;
			// If setViewHolder was never called, only the stored progress is updated.
			EffectAdapter.EffectViewHolder holder = viewHolderRef == null ? null : viewHolderRef.get();
			if (holder == null){
					return;
			}
			holder.updateDownloadProgress(percentage, isPixabay);
	}

	public boolean isDownloaded() {
		// Also judged from the inherited file, which must exist and be non-empty.
		return file != null && file.exists() && file.length() > 0;
	}
}
