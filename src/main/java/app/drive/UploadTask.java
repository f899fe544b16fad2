/*
 * Packages a saved editing project and uploads it to Google Drive as a background AsyncTask.
 * doInBackground runs a fixed sequence: it clears old temp files, picks a name not already used in
 * the Drive folder, and writes a temp copy of the project JSON with clip paths rewritten to flat
 * names. It then gathers the referenced media, stabilized and folder files and a stabilizer map,
 * renders a WebP thumbnail, zips everything, checks Drive quota, and uploads the zip, thumbnail
 * and JSON. These steps share state through the fields: projectName, relativeNameMap,
 * createdFiles, stabilizerMap, stickerDirs and the byte and count totals used for progress.
 * Callers must call setProject, and setContext for the thumbnail load, before execute. Each
 * failure is turned into a DownloadException carrying a DriveSyncResult code and handed to the
 * callback on the main thread.
 */
package app.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;

import com.bumptech.glide.Glide;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Lists;

import app.res.drawable.StorageDirs;
import app.asynctask.DebugLog;
import app.sticker.library.StickerEntry;
import app.store.web.WebStoreHelper;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.timeline.ClipTiming;
import app.timeline.Clip;
import app.timeline.CutLevelEffect;
import app.timeline.EditorProject;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TextStyle;
import app.timeline.TimelineUnit;
import app.audio.recorder.IoUtils;
import app.media.cache.CacheFiles;
import app.image.ThreadUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLException;

public class UploadTask extends AsyncTask<Void, Integer, Boolean> {
    public static final String TAG = UploadTask.class.getName();
    /**
     * Files are staged under TMP_DIR and matched for deletion by a name that contains projectName.
     */
    public static final File ROOT_DIR = new File(App.getStoragePath());
    public static final File TMP_DIR = new File(ROOT_DIR, "upload_project_tmp");
    /**
     * Track indices scanned by collectFiles; prepareProject declares its own local copy with the
     * same values.
     */
    public static final int[] layerIds = new int[]{0, 1, 2, 3, 4};
    public final DriveListener<Boolean> callback;
    public File zipFile = null;
    public DebugLog logger = new DebugLog(TAG, false);
    public List<File> createdFiles = new ArrayList<>();
    public Project project = null;
    public ProjectSummary projectInfo = null;
    public String projectName = null;
    public Context context = null;
    public File projectFile = null;
    public String excludedPaths = null;
    public Drive drive = null;
    /**
     * One permit, so concurrent cleanup calls run one at a time.
     */
    public Semaphore lock = new Semaphore(1);
    /**
     * Percent reported before zipping starts. zipFile also adds each finished file's share to it,
     * so during zipping it serves as the running base for the progress bar.
     */
    public int zipProgressOffset = 5;
    /**
     * Percent at which the zip phase is considered done; the remaining 60 is split across the
     * three uploads.
     */
    public int zipProgressPercent = 40;
    public int zipProgress = 0;
    public int uploadProgress = 0;
    public int thumbProgress = 0;
    public int projectProgress = 0;
    public Set<String> zippedPaths = new HashSet<>();
    public Map<String, String> relativeNameMap = new HashMap<>();
    public Map<File, File> stabilizerMap = new HashMap<>();
    public Set<String> stickerDirs = new HashSet<>();

    /**
     * (40 - 5) * 0.01 = 0.35 of the bar is spread over zipped bytes. For uploads, (100 - 40) / 3
     * is integer division, giving 20, so each of the three uploads can add at most 0.2 * 100 = 20.
     */
    public float zipWeight = (zipProgressPercent - zipProgressOffset) * 0.01f;
    public float uploadWeight = (100 - zipProgressPercent) / 3 * 0.01f;
    public int zippedCount = 0;
    public int totalCount = 0;
    public long totalBytes = 0;
    /**
     * Passed through as the third progress value to onStepProgress; per-chunk zip updates pass 0
     * instead.
     */
    public static int progressLimit = 300;

    public UploadTask(DriveListener<Boolean> callback) {
        this.callback = callback;
    }

    /**
     * zipFile is named here from the original projectName and keeps that name even if
     * ensureUniqueName later replaces projectName.
     */
    public void setProject(ProjectSummary projectInfo) {
        this.projectInfo = projectInfo;
        this.projectName = projectInfo.getFile();
        zipFile = new File(TMP_DIR, projectName + ".zip");
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
    }

    @Override
    public Boolean doInBackground(Void... params) {
        // getInstance is called before getDrive, and its return value is discarded.
        DriveManager.getInstance();
        drive = DriveManager.getDrive();

        // The order matters. checkMissingFiles needs the temp JSON written by prepareProject.
        // zipProject needs createdFiles from prepareFiles and excludedPaths from loadNotes,
        // because isExcluded reads it. checkDriveSpace measures the zip, thumbnail and JSON that
        // the earlier steps produced.
        try {
            cleanup();
            // Runs before projectFile is built, and projectFile uses projectInfo.getFile(). The
            // local project is therefore still read under its original name, while the temp files
            // and uploads use the possibly new projectName.
            ensureUniqueName();
            projectFile = new File(StorageDirs.getProjectsDir(), projectInfo.getFile());
            prepareProject();
            prepareFiles();
            checkMissingFiles();
            loadNotes();
            generateThumbnail();
            // Channel 0 is the zip phase; reporting 5 and then 40 brackets the per-byte updates
            // that zipProject sends in between.
            publishProgress(0, zipProgressOffset, progressLimit);
            zipProject();
            publishProgress(0, zipProgressPercent, progressLimit);
            checkDriveSpace(drive);
            uploadToDrive();
            publishProgress(0, 100, progressLimit);
        } catch (Exception e) {
            logger.log("upload exception: " + e.toString());
            cleanup();

            // The first matching test wins. A DownloadException already raised by a step passes
            // through unchanged, and anything else is classified by type and message text. For
            // example, an IOException whose message contains "ENOSPC" becomes
            // ERR_DEVICE_SPACE_FULL, and one whose message is exactly "NetworkError" becomes
            // ERR_NETWORK.
            DownloadException exp;
            if (e instanceof DownloadException)
                exp = (DownloadException)e;
            else if (e instanceof UserRecoverableAuthIOException || e.toString().contains("UserRecoverableAuthIOException"))
                exp = new DownloadException(new DriveError(DriveSyncResult.ERR_SIGN_IN, "", e));
            else if (e instanceof UnknownHostException)
                exp = new DownloadException(new DriveError(DriveSyncResult.ERR_NETWORK, "Network error", e));
            else if (e instanceof IOException && e.getMessage() != null && e.getMessage().equals("NetworkError"))
                exp = new DownloadException(new DriveError(DriveSyncResult.ERR_NETWORK, "Network error", e));
            else if (e instanceof IOException && e.getMessage() != null && e.getMessage().contains("ENOSPC"))
                exp = new DownloadException(new DriveError(DriveSyncResult.ERR_DEVICE_SPACE_FULL, String.format("Device space full when uploading"), null));
            else if (e instanceof  SSLException && e.getMessage() != null && e.getMessage().contains("connection abort"))
                exp = new DownloadException(new DriveError(DriveSyncResult.ERR_NETWORK, "Network unavailable when uploading", e));
            else if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException)e).getContent().contains("QuotaExceeded"))
                exp = new DownloadException(new DriveError(DriveSyncResult.ERR_DRIVE_SPACE_FULL, "Drive space full", e));
            else if (e instanceof InterruptedIOException && e.getMessage() != null && e.getMessage().contains("thread interrupted"))
                exp = new DownloadException(new DriveError(DriveSyncResult.ERR_INTERRUPT, "cancel upload task by user", e));
            else
                exp = new DownloadException(new DriveError(DriveSyncResult.ERR_UNKNOWN, "", e));
            final DownloadException finalExp = exp;
            // The lambda needs an effectively final variable. The failure is delivered on the main
            // thread, and onPostExecute ignores false, so this is the only failure report.
            ThreadUtils.runOnMainThread(() -> reportError(finalExp));
            return false;
        } finally {
            // Runs on both success and failure, so the temp zip, thumbnail and JSON are deleted
            // after they have been uploaded.
            cleanup();
        }
        return true;
    }

    /**
     * Blocks the background thread on Glide's future to load the project cover, fitted inside
     * 512x512. If the load fails with an ExecutionException, it loads the default thumbnail
     * drawable the same way instead. Needs context from setContext.
     */
    public final void generateThumbnail() throws InterruptedException, ExecutionException {
        Bitmap bitmap;
        try {
            bitmap= Glide.with(context)
                    .asBitmap()
                    .load( projectInfo.getCover())
                    .placeholder(R.drawable.thumbnail_video_default_n)
                    .override(512,512)
                    .centerInside()
                    .submit()
                    .get();
        } catch (ExecutionException e) {
            bitmap= Glide.with(context)
                    .asBitmap()
                    .load(R.drawable.thumbnail_video_default_n)
                    .override(512,512)
                    .centerInside()
                    .submit()
                    .get();
        }

        saveThumbnail(bitmap);
    }

    /**
     * Rewrites each media clip's file path to projectsDir/<projectName without .acdproj>/<name>,
     * where name is the last segment of the clip title. It records title -> name in
     * relativeNameMap so zipLayerFiles can store every source at the archive root under that name.
     * Only the temp copy in TMP_DIR receives the rewritten JSON.
     */
    public final void prepareProject() throws FileNotFoundException, UnsupportedEncodingException {
        File file = new File(TMP_DIR, projectName);
        project = ProjectManager.readProject(projectFile);
        int[] layerIds = new int[] {0, 1, 2, 3, 4};
        File shutter= new File(ROOT_DIR, "Shutterstock");
        File getty= new File(ROOT_DIR, "GettyImages");
        String projectFolderName = projectName.replace(".acdproj","");
        File projectPath = new File(StorageDirs.getProjectsDir()+File.separator+projectFolderName);
        for (int i = 0; i < layerIds.length; i++) {
            int clipCount = project.getClipCount(layerIds[i]);
            ArrayList<TimelineUnit> clips = project.getTrackClips(layerIds[i]);
            if (!TMP_DIR.exists()) {
                TMP_DIR.mkdirs();
            }

            for (int j = 0; j < clipCount; j++) {
                Clip clip = clips.get(j).getClip();
                // Project and text clips have no media file to relocate.
                if (clip instanceof EditorProject | clip instanceof  TextStyle) {
                    continue;
                }

                String path = clip.getTitle();
                if(path==null){
                    continue;
                }
                String[] parts=path.split("/");
                String name=parts[parts.length-1];
                // Titles under the two named folders in ROOT_DIR keep their original path and are
                // not added to relativeNameMap.
                if(path.contains(shutter.getPath())||path.contains(getty.getPath()))
                    continue;
                // Both lists are rebuilt on each clip so that names assigned earlier in the loop
                // are seen.
                List<String> paths = new ArrayList<>(relativeNameMap.keySet());
                List<String> values = new ArrayList<>(relativeNameMap.values());
                // Another file already uses this name: prefix it with "(n)"
                if (!paths.contains(path) && values.contains(name)){
                    String baseName = name;
                    int index = 1;
                    name = "(" + index + ")" + baseName;
                    while (values.contains(name)){
                        index++;
                        name = "(" + index + ")" + baseName;
                    }
                }
                if(!paths.contains(path)) {
                    relativeNameMap.put(path,name);
                    clip.setFilePath(projectPath+File.separator + name);
                }
                else
                    clip.setFilePath(projectPath+File.separator +relativeNameMap.get(path));
                clips.get(j).setClip(clip);
            }
        }
        // This temp JSON is zipped, checked by checkMissingFiles, counted in checkDriveSpace, and
        // uploaded on its own.
        PrintWriter writer = new PrintWriter(file, "UTF-8");
        project.writeJson(writer);
        writer.flush();
        IoUtils.closeQuietly(writer);
    }

    /**
     * Creates three Drive files in sequence in the app folder: the zip, the WebP thumbnail and the
     * JSON. Each has the current time as its created time and the project's modified time as its
     * modified time. Each request returns only the new file's id.
     */
    public final void uploadToDrive() throws IOException {
        final String folderId = DriveManager.getInstance().getCreativeVideoEditingFolderId();
        logger.log("uploadFileToDrive, folderId: " + folderId);
        DateTime date = new DateTime(projectInfo.getModified());
        DateTime nowDate = new DateTime(System.currentTimeMillis());
        com.google.api.services.drive.model.File metadata =
                new com.google.api.services.drive.model.File()
                        .setName(projectName + ".zip")
                        .setCreatedTime(nowDate)
                        .setModifiedTime(date)
                        .setParents(Collections.singletonList(folderId));
        FileContent mediaContent = new FileContent("application/zip", zipFile);
        Drive.Files.Create request = drive.files().create(metadata, mediaContent).setFields("id");
        request.getMediaHttpUploader().setProgressListener(new MediaHttpUploaderProgressListener() {
            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException {
                double progress = uploader.getProgress();
                logger.log("upload zip progress: " + progress + ", stateCode: " + uploader.getUploadState());

                // Channel 1. The fraction is scaled by uploadWeight, so a progress of 0.5 gives
                // (int)(0.2 * 0.5 * 100) = 10.
                publishProgress(1, (int)(uploadWeight * progress * 100), progressLimit);
            }
        }).setDirectUploadEnabled(false);
        request.execute();

        metadata =
                new com.google.api.services.drive.model.File()
                        .setName(projectName + ".webp")
                        .setCreatedTime(nowDate)
                        .setModifiedTime(date)
                        .setParents(Collections.singletonList(folderId));
        mediaContent = new FileContent("image/webp", new File(TMP_DIR, projectName + ".webp"));
        request = drive.files().create(metadata, mediaContent).setFields("id");
        request.getMediaHttpUploader().setProgressListener(new MediaHttpUploaderProgressListener() {
            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException {
                double progress = uploader.getProgress();
                logger.log("upload thumb progress: " + progress + ", stateCode: " + uploader.getUploadState());

                // Channel 2, scaled the same way as the zip upload.
                publishProgress(2, (int)(uploadWeight * progress * 100), progressLimit);
            }
        }).setDirectUploadEnabled(false);
        request.execute();

        metadata =
                new com.google.api.services.drive.model.File()
                        .setName(projectName)
                        .setCreatedTime(nowDate)
                        .setModifiedTime(date)
                        .setParents(Collections.singletonList(folderId));
        mediaContent = new FileContent("application/json", new File(TMP_DIR, projectName));
        request = drive.files().create(metadata, mediaContent).setFields("id");
        request.getMediaHttpUploader().setProgressListener(new MediaHttpUploaderProgressListener() {
            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException {
                double progress = uploader.getProgress();
                logger.log("upload proj progress: " + progress + ", stateCode: " + uploader.getUploadState());

                // Channel 3; when all three reach 20, they sum with the zip phase's 40 to 100.
                publishProgress(3, (int)(uploadWeight * progress * 100), progressLimit);
            }
        }).setDirectUploadEnabled(false);
        request.execute();
    }

    /**
     * Writes one file as a zip entry named path. Duplicates are detected by the entry name, not by
     * the source file, so the first file written under a name wins and later ones are skipped.
     */
    public final void zipFile(File file, String path, ZipOutputStream stream) throws DownloadException, IOException {
        if (file.isHidden() || zippedPaths.contains(path)) {
            logger.log("skip duplicated path: " + path);
            return;
        }

        ZipEntry zipEntry = new ZipEntry(path);
        logger.log("zip path: " + path);
        stream.putNextEntry(zipEntry);
        byte[] buffer = new byte[1024];
        FileInputStream in = new FileInputStream(file);
        try {
        int read = 0;
        int size = 0;
        // Copies in 1 KB chunks, checking cancellation after each chunk so a cancel aborts
        // mid-file with ERR_INTERRUPT.
        while ((read = in.read(buffer)) >= 0){
            size += read;
            stream.write(buffer, 0, read);
            if (isCancelled()) {
                in.close();
                throw new DownloadException(new DriveError(DriveSyncResult.ERR_INTERRUPT, "task has been cancelled", null));
            } else {
                // For example, with offset 5, totalBytes 1000 and 500 bytes written, the value is
                // 5 + (int)(0.35 * 0.5 * 100) = 22.
                publishProgress(0, zipProgressOffset + (int)(zipWeight * ((float)size / (float)totalBytes) * 100), 0);
            }
        }
        stream.closeEntry();
        // Moves the base forward by this file's share, so the next file's per-chunk values start
        // where this one ended.
        zipProgressOffset += (int)(zipWeight * ((float)file.length() / (float)totalBytes) * 100);
        } finally {
            in.close();
        }
        zippedCount++;
        zippedPaths.add(path);
        logger.log("zip file progress: " + zippedCount + "/" + totalCount);
    }

    /**
     * Stores each referenced media file at the archive root under the flat, possibly
     * "(n)"-prefixed name assigned in prepareProject.
     */
    public final void zipLayerFiles( ZipOutputStream stream) throws DownloadException, IOException {
        for (Map.Entry<String, String> entry : relativeNameMap.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            logger.log("zip file: " + val +" under the first layer");
            zipFile(new File(key), val, stream);
        }
    }

    /**
     * Bundles createdFiles plus the temp project JSON into zipFile.
     */
    public final void zipProject() throws DownloadException, IOException {
        List<File> files = new ArrayList<>();
        for (File file : createdFiles)
            files.add(file);

        File projectSummary = new File(TMP_DIR, projectName);
        if (projectSummary.exists())
            files.add(projectSummary);

        FileOutputStream dest = new FileOutputStream(zipFile);
        ZipOutputStream stream = new ZipOutputStream(dest);
        try {

        logger.log("counting zip files total number");
        // Totals are counted before any writing so that zipFile can turn bytes written into a
        // fraction of totalBytes.
        for (File file : files)
            countFiles(file);

        logger.log("total file size(bytes): " + totalBytes + ", count: " + totalCount);
        logger.log("start to zip files");
        // Layer files go in first. When createdFiles later yields the same media under its plain
        // file name, such as clip.mp4 from /b/clip.mp4, that name is already in zippedPaths and
        // the file is skipped.
        zipLayerFiles(stream);
        for (File file : files)
            zipFileOrDirectory(file, file.getName(), stream);

        stream.close();
        dest.close();
        } finally {
            IoUtils.closeQuietly(stream);
            IoUtils.closeQuietly(dest);
        }
    }

    /**
     * Directories get an entry ending in "/" and are then walked recursively. Only children pass
     * through isExcluded, so each top-level item handed in here is always entered.
     */
    public final void zipFileOrDirectory(File file, String path, ZipOutputStream stream) throws DownloadException, IOException {
        if (file.isHidden())
            return;

        if (file.isDirectory()) {
            if (path.endsWith("/")) {
                stream.putNextEntry(new ZipEntry(path));
                stream.closeEntry();
            } else {
                stream.putNextEntry(new ZipEntry(path + "/"));
                stream.closeEntry();
            }

            for (File child : file.listFiles()) {
                if (!isExcluded(child))
                    zipFileOrDirectory(child, path + "/" + child.getName(), stream);
            }
        } else {
            zipFile(file, path, stream);
        }
    }

    /**
     * Re-reads the project from projectFile, so the titles here are the original media paths and
     * not the paths rewritten by prepareProject.
     */
    public final void collectFiles() {
        project = ProjectManager.readProject(projectFile);
        File shutter= new File(ROOT_DIR, "Shutterstock");
        File getty= new File(ROOT_DIR, "GettyImages");
        for (int i = 0; i < layerIds.length; i++) {
            int clipCount = project.getClipCount(layerIds[i]);
            ArrayList<TimelineUnit> clips = project.getTrackClips(layerIds[i]);
            if (!TMP_DIR.exists()) {
                TMP_DIR.mkdirs();
            }

            for (int j = 0; j < clipCount; j++) {
                Clip clip = clips.get(j).getClip();
                // Clips without a title are skipped, so path below is always the title.
                if (clip == null || clip.getTitle() == null)
                    continue;

                String path;
                if (clip.getTitle() == null)
                    path = clip.toString();
                else
                    path = clip.getTitle();
                if(path.contains(shutter.getPath())||path.contains(getty.getPath()))
                    continue;

                if (clip instanceof MediaClip) {
                    MediaClip mediaClip = (MediaClip)clip;
                    CutLevelEffect stabilization = mediaClip.getStabilization();
                    // A stabilized clip also needs its cached stabilized output. The cache
                    // location depends on whether custom storage is in use, and the file is only
                    // added if it exists. The source -> stabilized pair is kept for
                    // writeStabilizerMap.
                    if (stabilization != null) {
                        File re = new File(path);
                        String stabilizedPath;
                        if(!App.useCustomStorage) {
                            stabilizedPath = CacheFiles.getStabilizedFile("Creative Video Editing", re).toString();
                        }else{
                            stabilizedPath = CacheFiles.getStabilizedFileIn(StorageDirs.getBaseDir(),re).toString();
                        }
                        File stab = new File(stabilizedPath);
                        if (stab.exists()) {
                            createdFiles.add(stab);
                            stabilizerMap.put(re, stab);
                        }
                    }

                    ClipTiming[] timeShifts = mediaClip.getTimeShifts();
                    ClipTiming ct = null;
                    if (timeShifts.length > 0)
                        ct = timeShifts[0];
                    // Reversed or replay-with-reverse clips use a separate reversed video, which
                    // has its own stabilized cache file. Only the first time shift is examined.
                    if (stabilization != null && ct != null && (ct.isReverse() || ct.isReplayWithReverse())) {
                        File re = new File(ct.getReverseVideoPath());
                        if (re.exists()) {
                            String stabilizedPath;
                            if(!App.useCustomStorage) {
                                stabilizedPath = CacheFiles.getStabilizedFile("Creative Video Editing", re).toString();
                            }else{
                                stabilizedPath = CacheFiles.getStabilizedFileIn(StorageDirs.getBaseDir(),re).toString();
                            }
                            File stab = new File(stabilizedPath);
                            if (stab.exists()) {
                                createdFiles.add(stab);
                                stabilizerMap.put(re, stab);
                            }
                        }
                    }
                }

                File f = new File(path);
                // File equality compares paths, so a clip file that several clips use is added
                // only once.
                if (!createdFiles.contains(f)) {
                    createdFiles.add(f);
                    collectStickerDirs(f);
                }
            }
        }
    }

    // Adds each first-level folder under the storage path that the project file refers to
    public final void collectExternalFiles() {
        // Scans the raw project text for each occurrence of the storage root and keeps the text up
        // to the next "/". For example, with root /s/ and text containing "/s/Music/a.mp3",
        // /s/Music is added. A path such as "/s/a.mp3" is skipped because the closing quote comes
        // before any "/". The projects folder itself is never added.
        String next = App.getStoragePath();
        if (!next.endsWith(File.separator))
            next = next + File.separator;
        String content = readProjectText();
        int begin = content.indexOf(next);
        String builtPrj = StorageDirs.getProjectsDir().getPath();
        while (begin >= 0) {
            int end = content.indexOf("/", next.length() + begin);
            int quote = content.indexOf("\"", next.length() + begin);
            if (end >= 0 && (quote < 0 || end < quote)) {
                String ddd = content.substring(begin, end);
                File ccc = new File(ddd);
                if (!createdFiles.contains(ccc) && !ddd.equals(builtPrj))
                    createdFiles.add(ccc);
            }
            begin = content.indexOf(next, begin + 1);
        }
    }

    /**
     * Records the parent folder of each managed or web-store sticker file, so that isExcluded
     * keeps every file in that folder when it is zipped.
     */
    public final void collectStickerDirs(File file) {
        if (StickerEntry.isManagedFile(file)) {
            logger.log("add build in sticker: " + file.getAbsolutePath());
            stickerDirs.add(file.getParentFile().getAbsolutePath());
        }

        if (WebStoreHelper.isStickerFile(file)) {
            logger.log("add web store sticker: " + file);
            stickerDirs.add(file.getParentFile().getAbsolutePath());
        }
    }

    /**
     * Reads the Drive storage quota and computes available = limit - usage in Drive. A null limit
     * leaves Long.MAX_VALUE, so the check always passes.
     */
    public final void checkDriveSpace(Drive drive) throws DownloadException {
        long availableSpace = Long.MAX_VALUE;
        try {
            About about = drive.about().get()
                    .setFields("*")
                    .execute();
            About.StorageQuota sq = about.getStorageQuota();
            if (sq.getLimit() != null)
                availableSpace = sq.getLimit() - sq.getUsageInDrive();
        } catch (IOException e) {
            // A failure after cancellation is reported as an interrupt rather than a network
            // error.
            if (isCancelled()) {
                throw new DownloadException(new DriveError(DriveSyncResult.ERR_INTERRUPT, "Fail to get Drive.About", e));
            } else {
                throw new DownloadException(new DriveError(DriveSyncResult.ERR_NETWORK, "Fail to get Drive.About", e));
            }
        }

        long neededSpace = 0;
        File thumb = new File(TMP_DIR, projectName + ".webp");
        File prj = new File(TMP_DIR, projectName);
        // These are the three files that uploadToDrive sends.
        neededSpace = zipFile.length() + thumb.length() + prj.length();

        if (neededSpace > availableSpace) {
            throw new DownloadException(new DriveError(DriveSyncResult.ERR_DRIVE_SPACE_FULL, String.format("Drive Space full, available: " + availableSpace), null));
        }

    }

    /**
     * Fails with ERR_RESOURCE_MISSING if prepareProject did not produce the temp JSON or if the
     * project reports any missing files.
     */
    public final void checkMissingFiles() throws DownloadException {
        File tempProjectFile = new File(TMP_DIR, projectName);
        List<String> missingFiles = project.getMissingFiles();
        if (!tempProjectFile.exists() || missingFiles.size() > 0)
            throw new DownloadException(new DriveError(DriveSyncResult.ERR_RESOURCE_MISSING, "Missing files in project", null));
    }

    /**
     * Compares projectName against every JSON file name in the Drive folder. On a match, it
     * switches to a generated name once and stops looking.
     */
    public final void ensureUniqueName() throws IOException {
        List<com.google.api.services.drive.model.File> files = listDriveJsonFiles();
        for (com.google.api.services.drive.model.File remoteFile : files) {
            if (remoteFile.getName().equals(projectName)) {
                projectName = ProjectManager.generateProjectName();
                break;
            }
        }
    }

    /**
     * Walks the same way as zipFileOrDirectory, skipping hidden files and excluded children. This
     * keeps totalBytes and totalCount in line with what is later zipped.
     */
    public final void countFiles(File file) {
        if (file.isHidden())
            return;

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (!isExcluded(child))
                    countFiles(child);
            }
        } else {
            totalBytes += file.length();
            totalCount++;
        }
    }

    /**
     * For each media file renamed with a "(n)" prefix, the stabilizer map key is moved to the
     * original folder plus the new name. For example, /b/clip.mp4 mapped to (1)clip.mp4 becomes
     * /b/(1)clip.mp4. The key set is copied first because entries are put and removed inside the
     * loop.
     */
    public final void writeStabilizerMap() throws DownloadException, IOException {
        for (Map.Entry<String, String> entry : relativeNameMap.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            String oldName = key.substring(key.lastIndexOf("/") + 1, key.length());
            if (oldName.equals(val))
                continue;

            for (File k : new ArrayList<>(stabilizerMap.keySet())){
                if (k.getAbsolutePath().equals(key)){
                    File v = stabilizerMap.get(k);
                    String s_k = key.substring(0, key.lastIndexOf("/") + 1);
                    String s_v = val;
                    String newK = s_k + s_v;
                    stabilizerMap.put(new File(newK), v);
                    stabilizerMap.remove(k);
                }
            }
        }
        // The map file is rewritten from scratch in the base folder as alternating lines: a source
        // path, then its stabilized path.
        File file = new File(StorageDirs.getBaseDir(), "stabilizer_map.map");
        if (file.exists())
            file.delete();

        BufferedWriter writer = null;
        try {
            file.createNewFile();
            writer = new BufferedWriter(new FileWriter(file));
            for (Map.Entry<File, File> entry : stabilizerMap.entrySet()) {
                writer.write(entry.getKey().getAbsolutePath());
                writer.write(System.getProperty("line.separator"));
                writer.write(entry.getValue().getAbsolutePath());
                writer.write(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            throw new DownloadException(new DriveError(DriveSyncResult.ERR_RESOURCE_MISSING, "Can not create stabilizer map file", e));
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
            }

            // The file is added in the finally block, so it is queued for zipping even when
            // writing throws.
            createdFiles.add(file);
        }
    }

    /**
     * Deletes the zip and every file in TMP_DIR whose name contains projectName. Errors are only
     * logged, because this runs both at the start and in the finally block of doInBackground.
     */
    public final void cleanup() {
        try {
            lock.acquire();
            if (TMP_DIR.exists()) {
                if (zipFile.exists())
                    zipFile.delete();

                for (File file : TMP_DIR.listFiles()) {
                    if (file.getName().contains(projectName))
                        file.delete();
                }
            }
        } catch (Exception e) {
            logger.log("upload exception: " + e.toString());
        } finally {
            lock.release();
        }
    }

    /**
     * External folders are gathered before clip files. The stabilizer map is written last because
     * it needs both stabilizerMap from collectFiles and relativeNameMap from prepareProject.
     */
    public final void prepareFiles() throws DownloadException, IOException {
        collectExternalFiles();
        collectFiles();
        writeStabilizerMap();
    }

    /**
     * Pages through every JSON file whose parent is the app folder, following nextPageToken until
     * none is returned. If the task is already cancelled, it returns an empty list without
     * contacting Drive.
     */
    public final List<com.google.api.services.drive.model.File> listDriveJsonFiles() throws IOException {
        List<com.google.api.services.drive.model.File> result = Lists.newArrayList();
        if (isCancelled())
            return result;

        String pageToken = null;
        do {
            final String folderId = DriveManager.getInstance().getCreativeVideoEditingFolderId();
            FileList fileList = drive.files().list()
                    .setQ("mimeType = 'application/json' " +
                            "and '" + folderId +"' in parents")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, mimeType)")
                    .setPageToken(pageToken)
                    .execute();
            result.addAll(fileList.getFiles());
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    /**
     * excludedPaths holds the project's compact JSON and is searched as plain text by isExcluded.
     * An unreadable project leaves it empty, so only the effect-pack and sticker-folder rules can
     * keep a file.
     */
    public final void loadNotes() {
        Project project = ProjectManager.readProject(projectFile);
        if (project == null) {
            excludedPaths = "";
            return;
        }

        excludedPaths = project.toCompactJson();
    }

    // Files in effect packs, files the project refers to and files in sticker folders are kept
    public final boolean isExcluded(File file) {
        final String path = file.getPath();
        if (path.contains("EffectsPack") || path.contains("motionGraphicsTitle"))
            return false;

        // This is a substring test on the JSON text, so any child whose path appears anywhere in
        // the project data is kept.
        if (excludedPaths.contains(path))
            return false;

        for (String dirPath : stickerDirs) {
            if (path.startsWith(dirPath))
                return false;
        }

        return true;
    }

    @Override
    public void onPostExecute(Boolean success) {
        // Only success is forwarded; failures were already reported through reportError.
        if (success)
            callback.onComplete(success);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
      // values are (channel, value, limit). Channels 0 to 3 store the latest value for the zip
      // phase and the three uploads, and any other channel is passed on as the state.
      if (callback != null && values != null && values.length > 1) {
          int currentState = 0;
          switch (values[0]) {
              case 0:
                  zipProgress = values[1];
                  currentState = 0;
                  break;
              case 1:
                  uploadProgress = values[1];
                  break;
              case 2:
                  thumbProgress = values[1];
                  break;
              case 3:
                  projectProgress = values[1];
                  break;
              default:
                  currentState = values[0];
                  break;
          }

          // For example, zip 40 plus 20 for each of the three uploads gives 100. The cap matters
          // after the final publishProgress(0, 100), which sets zipProgress itself to 100.
          int totalProgress = zipProgress + uploadProgress + thumbProgress + projectProgress;
          if (totalProgress > 100)
              totalProgress = 100;

          callback.onStepProgress(currentState, totalProgress, values[2]);
      }
    }

    private void reportError(DownloadException exp) {
        callback.onFailure(exp);
    }

    /**
     * Lines are joined without separators, which is enough for the path search in
     * collectExternalFiles. On a read error the stack trace is printed and whatever was read so
     * far, possibly nothing, is returned.
     */
    public String readProjectText() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            FileInputStream inputStream = new FileInputStream(projectFile);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String receiveString = "";

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }
            bufferedReader.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    /**
     * Writes the bitmap as WebP at quality 100 to upload_project_tmp/<projectName>.webp, the file
     * that checkDriveSpace and uploadToDrive read. Only the storage root is created here; the temp
     * folder itself is made in prepareProject. Write errors are printed, and the path is still
     * returned.
     */
    public final String saveThumbnail(Bitmap bitmap) {
        String fileName = projectName + ".webp";
        File myDir = new File(App.getStoragePath());
        File tmpDir= new File(myDir, "upload_project_tmp");
        String path = null;
        // have the object build the directory structure, if needed.
        if((myDir.exists()||myDir.mkdirs())) {
            File file = new File(tmpDir, fileName);
            path = file.getAbsolutePath();

            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return path;
    }
    /**
     * Must be set before execute, because generateThumbnail passes this context to Glide.
     */
    public void setContext(Context appContext)
    {
        context = appContext;
    }

}
