/*
 * Runs a background query over the app's Drive project folder and pairs each usable project with
 * its Drive thumbnail. doInBackground gets the client and folder id from DriveManager, lists the
 * JSON and zip files, then pages through image files. For each JSON file whose name stays inside
 * tmpDir, it downloads the file, pairs it with a thumbnail named the same plus '.webp', and keeps
 * it only when a zip named the same plus '.zip' exists. Kept pairs go to onFileFound on the worker
 * thread, and at the end the map goes to onComplete. Failures reach onFailure on the main thread,
 * and the null result they leave skips onComplete.
 */
package app.drive;

import android.os.AsyncTask;

import com.en.creative.video.editing.App;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import app.asynctask.DebugLog;
import app.image.ThreadUtils;
import com.google.api.client.util.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DriveQueryTask extends AsyncTask<Void, Void, Map<File, com.google.api.services.drive.model.File>>  {
    public final static String TAG = DriveQueryTask.class.getName();
    /**
     * App.getStoragePath is read once, when the class loads.
     */
    public static final File rootDir = new File(App.getStoragePath());
    /**
     * Downloaded project JSON files land here under their Drive names.
     */
    public static final File tmpDir = new File(rootDir, "project_tmp");
    public final DriveListener<Map<File, com.google.api.services.drive.model.File>> callback;
    public Drive drive;
    public Semaphore semaphore = new Semaphore(1);
    public String folderId;
    public DebugLog logger = new DebugLog(TAG, false);
    /**
     * Keyed by the local JSON path in tmpDir; each value is a thumbnail entry that
     * mergeThumbnailMetadata has given its zip's id and combined size.
     */
    public Map<File, com.google.api.services.drive.model.File> driveFileMap;

    /**
     * Instantiates a new file query sync task.
     *
     * @param listener the listener
     */
    public DriveQueryTask(DriveListener<Map<File, com.google.api.services.drive.model.File>> listener) {
        callback = listener;
    }

    /**
     * The failure callback always runs on the main thread, whichever thread found the error.
     */
    public final void postError(final Exception e) {
        ThreadUtils.runOnMainThread(() -> reportError(e));
    }

    private void reportError(final Exception e) {
        callback.onFailure(e);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // AsyncTask runs this on the main thread before doInBackground starts.
        callback.onStart();
    }

    @Override
    public Map<File, com.google.api.services.drive.model.File> doInBackground(Void... params) {
        // A map assigned before execution is reused and added to.
        if (driveFileMap == null) {
            driveFileMap = new HashMap<>();
        }
        // initDrive answers three ways: true when ready, false when the client or folder id is
        // missing, and null when it has already posted an IOException.
        Boolean ready = initDrive();
        // Null means initDrive already posted its error.
        if (ready == null) {
            return null;
        }
        if (ready == false) {
            // The false case is reported with a generic exception that carries fixed text.
            postError(new Exception("UserRecoverableAuthIOException"));
            return null;
        }
        // On cancel, AsyncTask calls onCancelled instead of onPostExecute, so this map never
        // reaches onComplete.
        if (isCancelled()) {
            return driveFileMap;
        }
        List<com.google.api.services.drive.model.File> driveProjectFiles = listJsonFiles();
        // Null means the JSON listing failed and has already posted its error; after a cancel the
        // list is empty and the loop below finds nothing.
        if (driveProjectFiles == null) {
            return null;
        }
        List<com.google.api.services.drive.model.File> zipFiles = listZipFiles();
        // A failed zip listing posts an error but still returns the map, so onPostExecute also
        // calls onComplete.
        if (zipFiles == null) {
            return driveFileMap;
        }
        logger.log("number of project files(json) on drive: " + driveProjectFiles.size());
        logger.log("number of project files(zip) on drive: " + zipFiles.size());
        List<com.google.api.services.drive.model.File> fileList = Lists.newArrayList();
        String pageToken = null;
        try {
            do {
                FileList list = drive.files().list()
                        .setQ("mimeType contains 'image/' and '" + folderId + "' in parents")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name, mimeType, thumbnailLink, webViewLink, imageMediaMetadata, videoMediaMetadata, size, createdTime, modifiedTime)")
                        .setPageToken(pageToken)
                        .execute();
                fileList.addAll(list.getFiles());
                // This runs before matching, so each thumbnail entry already carries its zip's id
                // and combined size when it is put into driveFileMap. Only this page is merged, so
                // the thumbnails of earlier pages do not get their zip's size added again.
                mergeThumbnailMetadata(list.getFiles());
                // Logs every thumbnail gathered so far, so those from earlier pages are logged
                // again.
                for (com.google.api.services.drive.model.File f: fileList) {
                    logger.log("query thumbnail file name: " + f.getName());
                }
                // Runs once per thumbnail page against all thumbnails gathered so far, so a
                // project may be downloaded and reported again on each later page.
                for (com.google.api.services.drive.model.File file : driveProjectFiles) {
                    // Names that would escape tmpDir, such as '../x', are skipped before any
                    // download.
                    if (!isInsideTmpDir(file.getName())) {
                        logger.log("skip query project since file name doesn't resolve inside the temp folder, project name: " + file.getName());
                        continue;
                    }
                    // download the project json file into the temp folder
                    downloadFile(file.getName(), file.getId());

                    // On a match this also puts the pairing into driveFileMap.
                    File localFile = matchThumbnail(file.getName(), fileList);
                    if (localFile == null) {
                        logger.log("skip query project since file name doesn't match any thumbnail name on drive, project name: " + file.getName());
                        continue;
                    }
                    // Without a zip, the pairing matchThumbnail just added is taken back out.
                    if (hasMatchingZip(localFile, zipFiles) == false) {
                        driveFileMap.remove(localFile);
                        logger.log("skip query project since file name doesn't match any zip name on drive, project name: " + file.getName());
                        continue;
                    }
                    if (localFile.exists()) {
                        logger.log("find one project on drive: " + localFile.getName());
                        // Called on the worker thread, not the main thread.
                        callback.onFileFound(localFile, driveFileMap.get(localFile));
                    } else {
                        logger.log("skip query project since json file hasn't been downloaded, project name: " + file.getName());
                    }
                }
                pageToken = list.getNextPageToken();
            } while (pageToken != null);
        } catch (final Exception e) {
            postError(e);
            e.printStackTrace();
            return null;
        }
        return driveFileMap;
    }

    @Override
    public void onPostExecute(Map<File, com.google.api.services.drive.model.File> files) {
        // Null means an error was already posted, so onComplete is skipped and no separate failure
        // call is made here.
        if (files != null && callback != null) {
            logger.log("on post query");
            callback.onComplete(files);
        }
    }

    /**
     * Writes the Drive file's content over any earlier copy, because the stream opens without
     * append.
     */
    public final void downloadFile(final String projectName, final String fileId) throws IOException {
        if (tmpDir.exists() == false) {
            tmpDir.mkdirs();
        }
        // Checked here as well as by the caller, so a direct call with an escaping name throws
        // instead of writing.
        if (!isInsideTmpDir(projectName)) {
            throw new IOException("File name resolves outside the temp folder: " + projectName);
        }
        final File file = new File(tmpDir, projectName);
        FileOutputStream outputStream = new FileOutputStream(file, false);
        drive.files().get(fileId)
                .executeMediaAndDownloadTo(outputStream);
        outputStream.close();
    }

    /**
     * Compares canonical paths, which resolves '..' and links, and the child must start with the
     * base plus a separator. Example: '../x' becomes rootDir/x and fails, '.' becomes tmpDir
     * itself and fails, and 'a.json' passes.
     */
    private static boolean isInsideTmpDir(String name) throws IOException {
        if (name == null) {
            return false;
        }
        String basePath = tmpDir.getCanonicalPath();
        String childPath = new File(tmpDir, name).getCanonicalPath();
        return childPath.startsWith(basePath + File.separator);
    }

    /**
     * Newest first by creation time; the list is empty when cancelled and null after an error is
     * posted.
     */
    public final List<com.google.api.services.drive.model.File> listJsonFiles() {
        List<com.google.api.services.drive.model.File> driveProjectFiles = Lists.newArrayList();
       if (isCancelled() == false) {
            String pageToken = null;
            try {
                do {
                    FileList list = drive.files().list()
                            .setQ("mimeType = 'application/json' and '" + folderId + "' in parents")
                            .setSpaces("drive")
                            .setOrderBy("createdTime desc")
                            .setFields("nextPageToken, files(id, name, mimeType, createdTime, modifiedTime)")
                            .setPageToken(pageToken)
                            .execute();
                    driveProjectFiles.addAll(list.getFiles());
                    pageToken = list.getNextPageToken();
                } while (pageToken != null);
            } catch (final Exception e) {
                postError(e);
                e.printStackTrace();
                return null;
            }
        }
        return driveProjectFiles;
    }

    /**
     * Matches the two zip MIME types exactly and fetches only what hasMatchingZip needs; the list
     * is empty when cancelled and null after an error is posted.
     */
    public final List<com.google.api.services.drive.model.File> listZipFiles() {
        List<com.google.api.services.drive.model.File> driveProjectFiles = Lists.newArrayList();
        if (isCancelled() == false) {
            String pageToken = null;
            try {
                do {
                    FileList list = drive.files().list()
                            .setQ("(mimeType = 'application/x-zip-compressed' or mimeType = 'application/zip') and '" + folderId + "' in parents")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name, mimeType)")
                            .setPageToken(pageToken)
                            .execute();
                    driveProjectFiles.addAll(list.getFiles());
                    pageToken = list.getNextPageToken();
                } while (pageToken != null);
            } catch (final Exception e) {
                postError(e);
                e.printStackTrace();
                return null;
            }
        }
        return driveProjectFiles;
    }

    /**
     * Like listZipFiles, but matches MIME types by substring, also asks for size and does not
     * check for cancellation; null after an error is posted.
     */
    public final List<com.google.api.services.drive.model.File> listZipFilesWithThumbnails() {
        List<com.google.api.services.drive.model.File> driveProjectFiles = Lists.newArrayList();
        String pageToken = null;
        try {
            do {
                FileList list = drive.files().list()
                        .setQ("(mimeType contains 'application/x-zip-compressed' or mimeType contains 'application/zip') and '" + folderId + "' in parents")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name, mimeType, thumbnailLink, webViewLink, imageMediaMetadata, videoMediaMetadata, size)")
                        .setPageToken(pageToken)
                        .execute();
                driveProjectFiles.addAll(list.getFiles());
                pageToken = list.getNextPageToken();
            } while (pageToken != null);
        } catch (final Exception e) {
            postError(e);
            e.printStackTrace();
            return null;
        }
        return driveProjectFiles;
    }

    public final Boolean initDrive() {
        try {
            // Reads the static client that DriveManager.initDriveService built, which is null
            // before any sign-in.
            drive = DriveManager.getInstance().getDrive();
            if (drive == null) {
                return false;
            }
            // May create the vendor and child folders on Drive as a side effect.
            folderId = DriveManager.getInstance().getCreativeVideoEditingFolderId();
            if (folderId == null) {
                return false;
            }
        } catch (final IOException e) {
            postError(e);
            e.printStackTrace();
            return null;
        }
        return true;
    }

    /**
     * Strips every '.webp' from the thumbnail name and compares the rest with the JSON name, so
     * 'trip.json.webp' matches 'trip.json' and maps tmpDir/trip.json to it; the first match wins.
     */
    public final File matchThumbnail(String localFileName, List<com.google.api.services.drive.model.File> fileList) {
        for (com.google.api.services.drive.model.File file : fileList) {
            if (file.getName().replace(".webp", "").equals(localFileName)) {
                File localFile = new File(tmpDir, localFileName);
                driveFileMap.put(localFile, file);
                return localFile;
            }
        }
        return null;
    }

    /**
     * Strips every '.zip' from each zip name, so 'trip.json.zip' matches the local 'trip.json'.
     */
    public final boolean hasMatchingZip(File localFile, List<com.google.api.services.drive.model.File> zipFiles) {
        String localFileName = localFile.getName();
        for (com.google.api.services.drive.model.File zipFile: zipFiles) {
            String zipName = zipFile.getName().replace(".zip", "");
            if (zipName.equals(localFileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each zip, the first thumbnail whose name without '.webp' is the zip name minus its last
     * extension takes the zip's id and adds the zip's size. For example, 'trip.json.zip'
     * (5,000,000 bytes) onto 'trip.json.webp' (20,000 bytes) gives 5,020,000 under the zip's id.
     */
    public final void mergeThumbnailMetadata(List<com.google.api.services.drive.model.File> fileList) {
        // Fetches the full zip listing on every call, and doInBackground calls this once per
        // thumbnail page.
        List<com.google.api.services.drive.model.File> zipFiles = listZipFilesWithThumbnails();
        for (com.google.api.services.drive.model.File zipFile : zipFiles) {
            String tName = zipFile.getName().replaceFirst("[.][^.]+$", "");
            for (com.google.api.services.drive.model.File thumb : fileList) {
                String thumbName = thumb.getName();
                if (thumbName.replace(".webp", "").equals(tName)) {
                    // The thumbnail's own id is replaced by the zip's id in the metadata that
                    // reaches the listener.
                    thumb.setId(zipFile.getId());
                    long size = thumb.getSize();
                    thumb.setSize(zipFile.getSize() + size);
                    // Stops at the first match, so each zip updates at most one thumbnail.
                    break;
                }
            }
        }
    }
}
