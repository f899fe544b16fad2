/*
 * Downloads a project zip from Google Drive on a background thread and installs it into the
 * projects directory. prepare must run before execute, since it sets fileId, projectName, fileSize
 * and zipFile, which every step reads. runDownload checks space, downloads, unzips into TMP_DIR,
 * moves the project file and its folder, relocates, restores stabilizer files and stamps the time.
 * moveProjectFiles sets useTempProject, tempName and projectDir, which later steps read. A failure
 * becomes a DownloadException reported on the main thread; success reaches the listener through
 * onPostExecute.
 */
package app.drive;

import android.os.AsyncTask;

import com.en.creative.video.editing.App;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import app.asynctask.DebugLog;
import app.asynctask.ScopedStorageMigrateTask;
import app.audio.recorder.IoUtils;
import app.image.ThreadUtils;
import app.media.cache.CacheFiles;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.res.drawable.StorageDirs;
import app.text.layout.StorageUtils;
import app.timeline.Clip;
import app.timeline.EditorProject;
import app.timeline.Project;
import app.timeline.TextStyle;
import app.timeline.TimelineUnit;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLException;

public class DriveDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    public static final String TAG =  DriveDownloadTask.class.getName();

    /**
     * Root that zip entry names are resolved against and checked within. Entries are first written
     * here, then moved into the project folder under TMP_DIR.
     */
    public static final File DOWNLOAD_ROOT = new File(App.getStoragePath());
    /**
     * Holds the downloaded zip and the unzipped folder named after projectName without .acdproj.
     */
    public static final File TMP_DIR = new File(DOWNLOAD_ROOT, "download_project_tmp");

    public final DriveListener<Boolean> listener;
    public DebugLog logger = new DebugLog(TAG, false);
    public Drive drive = null;
    public ProjectItem project;

    public String fileId = null;
    public String projectName = null;
    /**
     * Safety margin of 500 MiB added in both space checks; a 200 MiB project needs at least 700
     * MiB free.
     */
    public long maxBytes = 500 * 1024L * 1024L;
    /**
     * Copy number chosen by rewriteProject; 0 means the project name was left unchanged.
     */
    public int duplicateIndex = 0;
    public long fileSize;

    /**
     * Set when the project file name already exists in the projects directory; later steps then
     * use tempName and projectDir instead of projectName.
     */
    public boolean useTempProject = false;
    public String tempName = null;
    public File projectDir = null;

    public File zipFile = null;
    /**
     * Single permit, so only one cleanup deletes files at a time.
     */
    public Semaphore lock = new Semaphore(1);

    public DriveDownloadTask(DriveListener<Boolean> listener) {
        this.listener = listener;
    }

    /*
     * Clean up temporary download files of this project
     */
    public final void cleanup() {
        // exclusively get lock while deleting files
        try {
            // A null zipFile, or a missing TMP_DIR for which listFiles returns null, throws here
            // or below; the catch logs it and the remaining deletes are skipped.
            lock.acquire();
            if (zipFile.exists()) {
                zipFile.delete();
            }

            // Removes each temp entry whose name contains projectName, such as projectName.zip, or
            // tempName once set. File.delete leaves a non-empty directory in place.
            File[] tmpFiles = TMP_DIR.listFiles();
            for (File file : tmpFiles) {
                if (file.getName().contains(projectName) || (tempName != null && file.getName().contains(tempName))) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            logger.log("upload exception: " + e.toString());
        } finally {
            lock.release();
        }
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        // init api
        DriveManager driveManager = DriveManager.getInstance();
        // The client must be set before runDownload, since downloadFile and
        // fetchRemoteModifiedTime call it.
        this.drive = driveManager.getDrive();

        return runDownload();
    }

    private void reportError(DownloadException exception) {
        listener.onFailure(exception);
    }

    public final Boolean runDownload() {
        try {
            // Removes any zip and temp files left from an earlier attempt before a new zip is
            // written.
            cleanup();
            // check if there is enough storage space left
            checkDeviceSpace();

            // download
            downloadFile();

            // check if there is enough storage space left
            checkUnzipSpace(zipFile);

            // unzip
           unzipFile(zipFile);

            // move all project files to destination folder
            moveProjectFiles();

            // convert the project file for the current storage mode
            applyVideoSettings();

            // Runs after moveProjectFiles, since it reads useTempProject and projectDir, which
            // only the conflict branch sets.
            moveDirectory();

            // process stabilizer map
            restoreStabilizerFiles();

            // Must follow the moves, since it touches the project file in its final place in the
            // projects directory.
            updateTimestamp();
            cleanup();

        } catch (Exception e) {
            // Maps the failure to a result code; the tests run in order and the first match wins.
            // An SSLException whose message contains connection abort becomes ERR_NETWORK, while a
            // RuntimeException from unzipFile or moveProjectFiles, the path SecurityException
            // included, falls through to ERR_UNKNOWN.
            DownloadException exception;
            if (e instanceof DownloadException) {
                exception = (DownloadException) e;
            } else if (e instanceof UserRecoverableAuthIOException) {
                exception = new DownloadException(new DriveError(DriveSyncResult.ERR_SIGN_IN, "", e));
            } else if (e instanceof UnknownHostException) {
                exception = new DownloadException(new DriveError(DriveSyncResult.ERR_NETWORK, "Network error", e));
            } else if (e instanceof IOException && e.getMessage() != null && e.getMessage().equals("NetworkError")) {
                exception = new DownloadException(new DriveError(DriveSyncResult.ERR_NETWORK, "Network error", e));
            } else if (e instanceof SSLException && e.getMessage() != null && e.getMessage().contains("connection abort")) {
                exception = new DownloadException(new DriveError(DriveSyncResult.ERR_NETWORK, "Network unavailable when downloading", e));
            } else if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 404) {
                exception = new DownloadException(new DriveError(DriveSyncResult.ERR_RESOURCE_MISSING, "Project not found on drive", e));
            } else if (e instanceof IOException && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                // Out-of-space writes are recognised by ENOSPC in the message; this error carries
                // no cause.
                exception = new DownloadException(new DriveError(DriveSyncResult.ERR_DEVICE_SPACE_FULL, String.format("Device space full, download project size: " + fileSize), null));
            } else if (e instanceof InterruptedIOException) {
                exception = new DownloadException(new DriveError(DriveSyncResult.ERR_INTERRUPT, "", e));
            } else {
                exception = new DownloadException(new DriveError(DriveSyncResult.ERR_UNKNOWN, "Download failed with unknown reason", e));
            }

            logger.log(exception.toString());
            DownloadException finalException = exception;
            // The failure goes to the listener on the main thread here; returning false means
            // onPostExecute reports nothing more.
            ThreadUtils.runOnMainThread(() -> reportError(finalException));
            return false;
        } finally {
            // Runs on both paths, so temp files are also removed after a failure.
            cleanup();
        }

        return true;
    }

    public final void checkDeviceSpace() throws DownloadException {
        long deviceStorageLeft = StorageUtils.getAvailableBytes(App.getStoragePath());
        // Needs the project size plus maxBytes free; with fileSize 100 MiB and 550 MiB free, 600
        // MiB exceeds it and the check throws.
        if (fileSize + maxBytes > deviceStorageLeft) {
            throw new DownloadException(new DriveError(DriveSyncResult.ERR_DEVICE_SPACE_FULL, String.format("Device space full, local free size: " + deviceStorageLeft + ", download project size: " + fileSize), null));
        }
    }

    public final void checkUnzipSpace(File file) throws DownloadException {
        // Sums the uncompressed sizes of all entries, since unzipping needs room for the extracted
        // files rather than the zip.
        long totalSize = 0;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

            // Process each entry
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipFileEntries.nextElement();
                totalSize += zipEntry.getSize();
            }
        } catch (IOException e) {
            // A file that cannot be read as a zip fails here as ERR_UNKNOWN.
            throw new DownloadException(new DriveError(DriveSyncResult.ERR_UNKNOWN, "Fail to unzip download drive file", e));
        }

        long deviceStorageLeft = StorageUtils.getAvailableBytes(App.getStoragePath());

        if ((totalSize + maxBytes) > deviceStorageLeft) {
            throw new DownloadException(new DriveError(DriveSyncResult.ERR_DEVICE_SPACE_FULL, "Device space full when doing unzip", null));
        }
    }

    public final void downloadFile() throws IOException {
        // download file
        OutputStream os = new FileOutputStream(zipFile);
        // The stream creates or truncates zipFile and is closed even when the download fails;
        // cleanup later deletes the partial zip.
        try {
        Drive.Files.Get dl =  drive.files().get(fileId);
        // Uses a MediaProgressListener subclass so the percent reaches onProgressUpdate through
        // publishProgress.
        dl.getMediaHttpDownloader().setProgressListener(new MediaProgressListener() {
            @Override
            public void progressChanged(MediaHttpDownloader downloader) {
                switch (downloader.getDownloadState()) {
                    case MEDIA_IN_PROGRESS:
                        // The first value is always 0, and the second is getProgress() times 100, truncated.
                        // onProgressUpdate needs both values.
                        publishProgress(0, (int) (downloader.getProgress() * 100));
                        break;
                    case MEDIA_COMPLETE:
                        break;
                    default:
                        break;
                }
            }
        });
        // Streams the content of fileId into the zip file.
        dl.executeMediaAndDownloadTo(os);
        } finally {
            os.close();
        }
    }

    /**
     * Returns the Drive modified time of fileId in epoch milliseconds, or 0 when the task is
     * cancelled or no zip in the folder has that id.
     */
    public final long fetchRemoteModifiedTime() throws IOException {
        List<com.google.api.services.drive.model.File> files = Lists.newArrayList();
        if (isCancelled()) {
            return 0;
        }

        String pageToken = null;
        // Pages through every zip in the app folder until no nextPageToken remains, then searches
        // the collected list by id.
        do {
            String folderId = DriveManager.getInstance().getCreativeVideoEditingFolderId();

            FileList result = drive.files().list()
                    .setQ("mimeType = 'application/zip' and '" +  folderId + "' in parents")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageToken(pageToken)
                    .execute();

            files.addAll(result.getFiles());
            pageToken = result.getNextPageToken();
        } while (pageToken != null);

        for (com.google.api.services.drive.model.File f : files) {
            if (f.getId().equals(fileId)) {
                return f.getModifiedTime().getValue();
            }
        }

        return 0;
    }

    public final Boolean isStockPath(File cacheFile) {
        // True when the path contains either stock folder name; unzipFile leaves such files under
        // DOWNLOAD_ROOT instead of moving them.
        String cachePath = cacheFile.getPath();
        if (cachePath.contains("Shutterstock") || cachePath.contains("GettyImages")) {
            return true;
        }
        return false;
    }

    public void moveProjectFiles() {
        String dirName = projectName.replace(".acdproj","");
        // The project file sits inside the unzipped folder: for trip.acdproj it is
        // TMP_DIR/trip/trip.acdproj, and its target is projects/trip.acdproj.
        File tmpProjectDir = new File(TMP_DIR + File.separator + dirName, projectName);

        File projectDestination = new File(StorageDirs.getProjectsDir(), projectName);
        // If the name already exists, the project is copied under a new generated name and its
        // clip paths are rewritten. An IOException fails the download.
        if (projectDestination.exists()) {
            // handle file name conflict
            try {
                useTempProject = true;
                File valid = copyToProjects(tmpProjectDir);
                // remember the project folder for the copy
                setProjectOutput(valid);
                // finish copy, rewrite project path
                ProjectSummary summary = ProjectManager.buildEntry(valid, valid.getName());
                // Points clip paths at projectDir, the folder that moveDirectory later fills.
                rewriteProject(summary, projectDir);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        } else {
            // Without a conflict the file is moved, leaving useTempProject false and projectDir
            // null.
            tmpProjectDir.renameTo(projectDestination);
        }
    }

    public void moveDirectory() {
        String dirName = projectName.replace(".acdproj","");
        File tmpDir = new File(TMP_DIR, dirName);
        File destination = new File(StorageDirs.getProjectsDir(), dirName);

        // projectDir is set only by the conflict branch of moveProjectFiles. If the folder name
        // exists without that branch, destination becomes null and the folder is not moved.
        if (useTempProject || destination.exists()) {
            destination = projectDir;
        }

        // Makes sure a folder exists to move even when the zip carried no entries for it.
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        if (destination != null) {
            tmpDir.renameTo(destination);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground starts.
        listener.onStart();
    }

    @Override
    public void onPostExecute(Boolean isSuccess) {
        // Only success is forwarded; runDownload already sent any failure.
        if (isSuccess) {
            listener.onSuccess(isSuccess);
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Needs both values, since downloadFile publishes the pair (0, percent).
        if (listener != null && values != null && values.length > 1) {
            listener.onProgressUpdate(values[0], values[1]);
        }
    }

    public void prepare(ProjectItem project) {
        // Must run before execute: fileId comes from the item's title, projectName from its file
        // and fileSize from its time. zipFile becomes TMP_DIR/projectName.zip.
        this.project = project;
        fileId = project.getTitle();
        projectName = project.getFile();
        fileSize = project.getTime();
        zipFile = new File(TMP_DIR, projectName + ".zip");

        if (!TMP_DIR.exists()) {
            TMP_DIR.mkdirs();
        }
    }

    public void setProjectOutput(File destination) {
        // Drops .acdproj, so projects/P1.acdproj gives the folder projects/P1.
        projectDir = new File(destination.getPath().replace(".acdproj",""));
    }

    public final void unzipFile(File zipFile) {
        // Target folder for project entries: TMP_DIR plus projectName without .acdproj.
        String path = TMP_DIR + File.separator + projectName.replace(".acdproj", "");
        File dir = new File(path);

        if(!dir.exists()) {
            dir.mkdirs();
        }

        FileInputStream fis;
        try {
            fis = new FileInputStream(zipFile);
        } catch (FileNotFoundException e) {
            // A missing zip returns quietly, leaving nothing unzipped for the following steps.
            return;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        ZipInputStream zis = new ZipInputStream(bis);
        // buffer for read and write data to file
        byte[] buffer = new byte[1024];
        try {
            // get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();
            while(ze != null) {

                String fileName = ze.getName();

                // Be sure to validate any filenames that may come from untrusted sources
                // to avoid maliciously constructed paths
                File newFile = new File(DOWNLOAD_ROOT, fileName);

                String canonicalPath = newFile.getCanonicalPath();
                // The trailing separator makes the prefix test reject the root itself and a
                // sibling such as a folder named root2; an entry like ../x resolves outside the
                // root and is rejected.
                String rootPrefix = DOWNLOAD_ROOT.getCanonicalPath() + File.separator;

                if (canonicalPath.startsWith(rootPrefix)) {
                    // create directories for sub directories in zip
                    if (ze.isDirectory()) {
                        newFile.mkdirs();
                    }
                    else {
                        //create directories for sub directories in zip
                        if (!newFile.getParentFile().exists()) {
                            newFile.getParentFile().mkdirs();
                        }

                        FileOutputStream fos = new FileOutputStream(newFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        try {

                        //write file content
                        int len;
                        // Cancellation stops copying mid-entry; the partial file is closed and the
                        // method returns after the entry is closed.
                        while ((len = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);

                            if (isCancelled()) {
                                break;
                            }
                        }
                        bos.flush();
                        bos.close();
                        fos.close();
                        } finally {
                            IoUtils.closeQuietly(bos);
                            IoUtils.closeQuietly(fos);
                        }

                        //close this ZipEntry
                        zis.closeEntry();

                        if (isCancelled()) {
                            return;
                        }

                        // stock files stay where they were unzipped
                        if (!isStockPath(newFile)) {
                            // move the file into the project folder
                            File oldFile = newFile;
                            // Moves the entry from DOWNLOAD_ROOT into the project folder under
                            // TMP_DIR, keeping its relative name.
                            newFile = new File(dir, fileName);
                            oldFile.renameTo(newFile);
                        }
                    }

                    //move to next ZipEntry
                    ze = zis.getNextEntry();
                }
                else
                {
                    // Thrown for an entry that resolves outside DOWNLOAD_ROOT. It is rethrown below,
                    // so the remaining entries are skipped and the download fails.
                    throw new SecurityException("Find a Zip path traversal vulnerability");
                }
            }
        }
        catch(SecurityException e) {
            e.printStackTrace();
            // Rethrown as is so runDownload maps it; other failures are wrapped in
            // RuntimeException, and both end as ERR_UNKNOWN.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            IoUtils.closeQuietly(zis);
            IoUtils.closeQuietly(bis);
            IoUtils.closeQuietly(fis);
        }
    }

    /*
     * update folder timestamp
     */
    public void updateTimestamp() {
        // Uses the generated name when the project was copied under tempName.
        File projectFile = useTempProject ? new File(StorageDirs.getProjectsDir(), tempName) : new File(StorageDirs.getProjectsDir(), projectName);
        ProjectManager.touchProject(projectFile);

        // set project time to drive server time
        try {
            // Replaces the touched time with the Drive time when one is found; any failure here is
            // printed and does not fail the download.
            long newModifiedTime = fetchRemoteModifiedTime();
            if (newModifiedTime != 0) {
                projectFile.setLastModified(newModifiedTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public File copyToProjects(File inputEntry)
            throws IOException {
        // The generated name is kept in tempName, which cleanup, applyVideoSettings,
        // updateTimestamp and restoreStabilizerFiles read.
        tempName = ProjectManager.generateProjectName();
        File outputEntry = new File(StorageDirs.getProjectsDir(), tempName);

        InputStream is = new FileInputStream(inputEntry);
        try {
            OutputStream os = new FileOutputStream(outputEntry);
            try {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read reports the end of the stream.
                while ((len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                }
            }
            finally {
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Printed, then rethrown so moveProjectFiles fails the download; each stream that was
            // opened is closed in its finally block.
            throw e;
        } finally {
            is.close();
        }
        return outputEntry;
    }

    public final void rewriteProject(ProjectSummary summary, File destination) {
        File projectFile = new File(StorageDirs.getProjectsDir(), summary.getFile());
        Project loaded = ProjectManager.readProject(projectFile);

        // A nonzero copy index renames the project; name Trip with index 2 gives Trip(2).
        duplicateIndex = ProjectManager.nextCopyIndex(summary.getName());
        if (duplicateIndex != 0) {
            loaded.setName(summary.getName() + "(" + duplicateIndex+")");
        }

        // Only track ids 0 to 4 are rewritten; clips on other tracks keep their paths.
        int[] trackIds = { 0, 1, 2, 3, 4 };

        for (int trackId : trackIds) {
            for (TimelineUnit unit : loaded.getTrackClips(trackId)) {
                Clip clip = unit.getClip();
                // Project and text-style clips carry no media path to rewrite.
                if (clip instanceof EditorProject | clip instanceof TextStyle) {
                    continue;
                }

                String oldPath = clip.getTitle();
                // Only paths containing projects are moved: /s/projects/trip/a.mp4 with
                // destination /s/projects/P1 becomes /s/projects/P1/a.mp4.
                if (oldPath != null && oldPath.contains("projects")) {
                    String [] tokens = oldPath.split("/");
                    String fname = tokens[tokens.length - 1];
                    String newPath = destination + File.separator + fname;

                    clip.setFilePath(newPath);
                    unit.setClip(clip);
                }
            }
        }

        PrintWriter writer;
        try {
            // Writes the rewritten project back over the same file as UTF-8 JSON; if opening
            // fails, the error is printed and the file keeps its old content.
            writer = new PrintWriter(projectFile, "UTF-8");
            loaded.writeJson(writer);
            writer.flush();
            IoUtils.closeQuietly(writer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public final void applyVideoSettings() {
        File newProjectFile = useTempProject ? new File(StorageDirs.getProjectsDir(), tempName) : new File(StorageDirs.getProjectsDir(), projectName);
        // Converts the installed project file for the storage mode in App.useCustomStorage.
        ScopedStorageMigrateTask.relocateProject(newProjectFile, App.useCustomStorage);
    }

    public void restoreStabilizerFiles() throws IOException {
        String basename = useTempProject ? tempName : projectName;
        // Stabilizer data lives in the project folder, named like the project file without
        // .acdproj.
        basename = basename.replace(".acdproj","");

        File newProject = new File(StorageDirs.getProjectsDir(), basename);
        File stabilizerMap = new File(newProject, "stabilizer_map.map");
        // No map file means no stabilized clips to restore.
        if (!stabilizerMap.exists()) {
            return;
        }

        Map<String, String> stabilizerMapEntries = new HashMap<>();

        BufferedReader fileReader = null;
        try {
            fileReader = new BufferedReader(new FileReader(stabilizerMap));

            // the map file holds pairs of lines: video path, stabilizer file path
            while (true) {
                String key;
                String value;

                key = fileReader.readLine();
                if (key == null) {
                    break;
                }

                value = fileReader.readLine();
                // A trailing line without a partner is dropped, and a repeated video path keeps
                // its last value.
                if (value == null) {
                    break;
                }

                stabilizerMapEntries.put(key, value);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            IoUtils.closeQuietly(fileReader);
        }

        for (Map.Entry<String, String> entry : stabilizerMapEntries.entrySet()) {
            String folderPath = entry.getKey();
            // A video whose parent folder ends in converted is looked up in the shared converted
            // folder, so /x/converted/v.mp4 gives BaseDir/converted/v.mp4. A key with no slash
            // makes substring throw, failing the download as ERR_UNKNOWN.
            boolean isConverted = folderPath.substring(0, folderPath.lastIndexOf("/")).endsWith("converted");

            String videoFileName = folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length());
            File videoFile;


            if (isConverted) {
                videoFile = new File(StorageDirs.getBaseDir(), "converted/" + videoFileName);
            } else {
                videoFile = new File(newProject, videoFileName);
            }

            // Skips entries whose video is not on this device.
            if (!videoFile.exists()) {
                continue;
            }

            // get original cache file path
            File cacheFile;
            // The cache location depends on the storage mode.
            if (!App.useCustomStorage) {
                cacheFile = CacheFiles.getStabilizedFile("Creative Video Editing", videoFile);
            } else {
                cacheFile = CacheFiles.getStabilizedFileIn(StorageDirs.getBaseDir(), videoFile);
            }

            String stFileName = entry.getValue();
            stFileName = stFileName.substring(stFileName.lastIndexOf("/") + 1, stFileName.length());

            File stabilizerFile = new File(newProject, stFileName);
            // Moves the stabilizer file from the project folder to the video's cache path when
            // that path is known and the file exists.
            if (cacheFile != null && stabilizerFile.exists()) {
                stabilizerFile.renameTo(cacheFile);
            }
        }
    }
}
