/*
 * Fetches the sample project list from the service, then downloads each project's thumbnail and
 * preview video into folders under the sample project directory. run requests the list. onSuccess
 * turns the entries into CmsSampleProjectUnit objects in results, then downloadThumbs walks the
 * entries one request at a time, and when it ends downloadPreviews does the same. The listener
 * hears onThumbsReady and then onPreviewsReady, each with only the units whose thumbnail check
 * passes, or onError when the list cannot be fetched or read. The CacheStore classes map each
 * request to its file and compare a stored file's MD5 with the server value in canWrite.
 */
package app.cms.client;

import android.net.Uri;
import android.util.Log;

import app.audio.recorder.LocaleUtils;
import app.cache.CmsSampleProjectUnit;
import app.download.ApiManager;
import app.image.FileUtils;
import app.image.JsonUtils;
import app.image.ThreadUtils;
import app.network.request.CacheStore;
import app.network.request.HttpMethod;
import app.network.request.HttpRequester;
import app.network.request.ResponseCache;
import app.network.request.ResponseCallback;
import app.network.request.ResponseType;
import app.res.drawable.StorageDirs;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SampleProjectLoader extends NetworkTask {

  private static final String TAG = SampleProjectLoader.class.getName();

  private boolean cacheEnabled;
  /**
   * Read only in handleError: while it is false, a failure restarts the list request from index 1.
   */
  private boolean retried;

  private ResultListener listener;

  /**
   * Units from every successful list reply are appended here and never cleared. The copy-on-write
   * list lets filterDownloaded iterate a stable snapshot while a callback adds to it.
   */
  private List<CmsSampleProjectUnit> results = new CopyOnWriteArrayList<>();

  public SampleProjectLoader(boolean useCache, ResultListener listener) {
    this.cacheEnabled = useCache;
    this.listener = listener;
  }

  @Override
  public void run() {
    requestProjects(1, cacheEnabled);
  }

  private void requestProjects(final int startIndex, final boolean cacheEnabled) {

    Log.e(TAG, "makeRequest");

    ResponseCallback callback =
        new ResponseCallback() {
          @Override
          public void onError(TaskResult result) {
            Log.e(
                TAG,
                "request cms sample project error at start index: "
                    + startIndex
                    + " error: "
                    + result);
            postError(result);
          }

          @Override
          public void onSuccess(Object response, boolean fromCache) {
            // A null result, or a result that is not a ProjectListResponse, is reported as an
            // ERROR result and stops the request before any download.
            if (response == null || !(response instanceof ProjectListResponse)) {
              Log.e(TAG, "deserialize cms sample project error at start index: " + startIndex);
              postError(new TaskResult(ApiManager.ResultCode.ERROR, null));
              return;
            }

            ProjectListResponse projectsResponse = (ProjectListResponse) response;
            // The status must equal "OK" exactly, with matching case; any other value ends the
            // request with an ERROR result.
            if (!projectsResponse.status.equals("OK")) {
              Log.e(TAG, "request cms sample project, response code not OK at start index: " + startIndex);
              postError(new TaskResult(ApiManager.ResultCode.ERROR, null));
              return;
            }

            List<ProjectListResponse.ProjectContent> projects =
                projectsResponse.contents;

            // With no contents nothing is added, yet both chains still run and complete at once,
            // so the listener still receives both callbacks with the results already held.
            if (projects != null) {
              results.addAll(toProjects(projects, startIndex));
            }

            // The preview chain starts once the thumbnail chain has finished, so onThumbsReady
            // comes before onPreviewsReady and no thumbnail is still downloading when the preview
            // callback filters on it.
            downloadThumbs(
                projects,
                startIndex,
                0,
                new CompletionCallback() {

                  private void notifyThumbs() {
                    listener.onThumbsReady(filterDownloaded(results));
                  }

                  @Override
                  public void onComplete() {
                    // The listener call is posted to the main thread, and the preview chain then
                    // starts here at once without waiting for that call.
                    ThreadUtils.runOnMainThread(() -> notifyThumbs());

                    downloadPreviews(
                        projects,
                        startIndex,
                        0,
                        new CompletionCallback() {

                          private void notifyPreviews() {
                            listener.onPreviewsReady(filterDownloaded(results));
                          }

                          @Override
                          public void onComplete() {
                            ThreadUtils.runOnMainThread(() -> notifyPreviews());
                          }
                        });
                  }
                });
          }
        };

    // ProjectListFile ties this list request to a file named after startIndex in the sample
    // project directory.
    HttpRequester requester = new HttpRequester(new ProjectListFile(startIndex));
    // 24 * 60 * 60 * 1000 is 86,400,000 ms, or one day; the same value goes to every thumbnail and
    // preview request. The list is requested as STR, while the files are requested as BYTES.
    requester.execute(
        buildUrl(startIndex, ApiManager.getServiceUrl() + "SampleProjectACD/contents"),
        HttpMethod.GET,
        ResponseType.STR,
        cacheEnabled,
        null,
        callback,
        false,
        24 * 60 * 60 * 1000,
        false);
  }

  private String buildUrl(int startIndex, String url) {

    // For startIndex 1 this appends lang with the current locale, contentVer=6.0, sindex=1 and
    // eindex=30 to the service URL, and Uri takes care of the encoding.
    return Uri.parse(url)
        .buildUpon()
        .appendQueryParameter("lang", LocaleUtils.getLocale())
        .appendQueryParameter("contentVer", "6.0")
        .appendQueryParameter("sindex", String.valueOf(startIndex))
        .appendQueryParameter("eindex", "30")
        .build()
        .toString();
  }

  /**
   * Logs the exception. Then it either repeats the whole list request from index 1 with the same
   * cache flag or passes the result to the listener.
   */
  @Override
  public void handleError(TaskResult result) {

    Log.e(TAG, "callError: " + result.getException());
    if (!retried) {
      requestProjects(1, cacheEnabled);
    } else {
      postError(result);
    }
  }

  /**
   * Sends every error report through the main thread, so listener.onError runs there.
   */
  private void postError(TaskResult result) {

    ThreadUtils.runOnMainThread(
        () -> {
          notifyListenerError(result);
        });
  }

  private void notifyListenerError(TaskResult result) {

    listener.onError(result);
  }

  private void downloadThumbs(
      final List<ProjectListResponse.ProjectContent> projects,
      final int matching,
      final int todo,
      final CompletionCallback callback) {

    if (projects == null || projects.isEmpty()) {
      callback.onComplete();
      return;
    }

    if (todo < 0 || todo >= projects.size()) {
      callback.onComplete();
      return;
    }

    final int position = todo;
    ProjectListResponse.ProjectContent project = projects.get(todo);
    HttpRequester requester = new HttpRequester(new ThumbFile(matching, project.guid, project.thumbnailMd5));
    ResponseCallback responseCallback =
            new ResponseCallback() {
              @Override
              public void onError(TaskResult result) {
                Log.e(TAG,
                        "download cms sample project thumb error at index: " + position + " error: " + result);
                downloadThumbs(projects, matching, position + 1, callback);
              }

              @Override
              public void onSuccess(Object o, boolean fromCache) {
                // A result that is not a File is only logged; the chain continues, and whether the
                // unit is kept is left to filterDownloaded's check.
                if (o == null || (!(o instanceof File))) {
                  Log.e(
                          TAG,
                          "download cms sample project thumb error (save file error) at index: "
                                  + position);
                }

                downloadThumbs(projects, matching, position + 1, callback);
              }
            };
    requester.execute(project.thumbnail, HttpMethod.GET, ResponseType.BYTES, cacheEnabled, null,
            responseCallback, true, 24 * 60 * 60 * 1000, false);
  }

  /**
   * Same one-at-a-time walk as downloadThumbs, fetching each previewVideoUrl into a
   * PreviewVideoFile location; a failed video is logged and skipped.
   */
  private void downloadPreviews(
      final List<ProjectListResponse.ProjectContent> projects,
      final int matching,
      final int todo,
      final CompletionCallback callback) {

    if (projects == null || projects.isEmpty()) {
      callback.onComplete();
      return;
    }

    if (todo < 0 || todo >= projects.size()) {
      callback.onComplete();
      return;
    }

    final int position = todo;
    ProjectListResponse.ProjectContent project = projects.get(todo);
    HttpRequester requester = new HttpRequester(new PreviewVideoFile(matching, project.guid, project.previewVideoMd5));
    ResponseCallback responseCallback =
            new ResponseCallback() {
              @Override
              public void onError(TaskResult result) {
                Log.e(
                        TAG,
                        "download cms sample project preview video error at index: "
                                + position
                                + " error: "
                                + result);
                downloadPreviews(projects, matching, position + 1, callback);
              }

              @Override
              public void onSuccess(Object o, boolean fromCache) {
                if (o == null || (!(o instanceof File))) {
                  Log.e(
                          TAG,
                          "download cms sample project preview video error (save file error) at index: "
                                  + position);
                }

                downloadPreviews(projects, matching, position + 1, callback);
              }
            };
    requester.execute(project.previewVideoUrl, HttpMethod.GET, ResponseType.BYTES, cacheEnabled, null,
            responseCallback, true, 24 * 60 * 60 * 1000, false);
  }

  private List<CmsSampleProjectUnit> toProjects(
      List<ProjectListResponse.ProjectContent> responses, int startIndex) {

    List<CmsSampleProjectUnit> result = new ArrayList<>();

    for (ProjectListResponse.ProjectContent project : responses) {

      // These paths must match the ones ThumbFile and PreviewVideoFile use, including the cache
      // file name inside each guid folder: with startIndex 1 and guid g, the thumbnail is
      // sampleDir/1/thumb/g/ followed by that cache file name.
      File thumb = ThumbFile.thumbFile(startIndex, project.guid);
      File previewVideo = PreviewVideoFile.previewVideoFile(startIndex, project.guid);
      List<String> aspectRatios = project.aspectRatios;
      // Takes the first listed ratio, so ["16:9", "9:16"] yields "16:9"; a null or empty list
      // yields "1:1".
      String ratio =
          (aspectRatios != null && aspectRatios.size() > 0) ? project.aspectRatios.get(0) : "1:1";
      result.add(CmsSampleProjectUnit.create(
                  thumb, previewVideo, project.downloadUrl, project.downloadFileSize, project.guid, ratio, project.thumbnailMd5, project.previewVideoMd5, project.downloadMd5 ));
    }

    return result;
  }

  /**
   * Returns a new list of the units whose thumbnail check passes and deletes the thumbnail folder
   * of every other unit. results itself is not changed, so a dropped unit is checked again at the
   * next notification.
   */
  private List<CmsSampleProjectUnit> filterDownloaded(
      List<CmsSampleProjectUnit> source) {

    List<CmsSampleProjectUnit> results = new ArrayList<>();
    for (CmsSampleProjectUnit unit : source) {
      if (!unit.isThumbnailReady()) {
        unit.deleteThumbnailDir();
      } else {
        results.add(unit);
      }
    }

    return results;
  }

  /**
   * Cache store for the list reply. The file is named after the start index, canWrite always
   * allows writing, and read parses the file with JsonUtils, returning null when the file is
   * missing or is a directory.
   */
  class ProjectListFile implements CacheStore {

    int index = 1;

    public ProjectListFile(int index) {
      this.index = index;
    }

    @Override
    public File getFile() {
      return new File(StorageDirs.getSampleProjectDir(), String.valueOf(index));
    }

    @Override
    public boolean canWrite() {
      return true;
    }

    @Override
    public ProjectListResponse read(File file, boolean fromCache) {
      if (file != null && file.exists() && !file.isDirectory()) {
        return JsonUtils.readJsonFile(file, ProjectListResponse.class);
      }

      return null;
    }
  }

  private static class PreviewVideoFile implements CacheStore {
    int index = 1;
    private String fileName;
    private String md5;

    public PreviewVideoFile(int index, String fileName, String md5) {
      this.index = index;
      this.fileName =fileName;
      this.md5 = md5;
    }
    /**
     * Points at the cache file inside the folder from getFile; toProjects and canWrite both use
     * this path.
     */
    public static File previewVideoFile(int index, String fileName) {
      return new File(
              StorageDirs.getSampleProjectDir(),
              index + File.separator + "previewVideo" + File.separator + fileName + File.separator + ResponseCache.companion.getCacheFileName());
    }
    @Override
    public File getFile() {
      return new File(
              StorageDirs.getSampleProjectDir(),
              index + File.separator + "previewVideo" + File.separator + fileName);
    }

    @Override
    public boolean canWrite() {
      // Digests the stored file with MD5 and compares the result by exact string equality with the
      // server's previewVideoMd5. A missing file or a digest failure leaves checksum null and
      // gives false.
      String checksum = null;
      try {
        checksum =
                FileUtils.computeDigest(MessageDigest.getInstance("MD5"), PreviewVideoFile.previewVideoFile(index, fileName));
      } catch (NoSuchAlgorithmException | IOException ex) {
      }
      if (checksum == null) return false;
      Log.e(TAG, "checksumValid: (calculate, fromCloud)" + checksum + ", " + md5);
      return checksum.equals(md5);
    }

    @Override
    public File read(File file, boolean fromCache) {
      // Returns new File("") instead of null when the file is missing or is a directory, and that
      // value still passes the instanceof File check in the response callbacks.
      if (file != null && file.exists() && !file.isDirectory()) return file;

      return new File("");
    }
  }

  private static class ThumbFile implements CacheStore {
    int index = 1;
    private String fileName;
    private String md5;

    public ThumbFile(int index, String fileName, String md5) {
      this.index = index;
      this.fileName =fileName;
      this.md5 = md5;
    }

    /**
     * Same layout as PreviewVideoFile but under a thumb folder; canWrite checks thumbnailMd5 the
     * same way, without logging.
     */
    public static File thumbFile(int index, String fileName) {
      return new File(
              StorageDirs.getSampleProjectDir(),
              index + File.separator + "thumb" + File.separator + fileName + File.separator + ResponseCache.companion.getCacheFileName());
    }
    @Override
    public File getFile() {
      return new File(
              StorageDirs.getSampleProjectDir(),
              index + File.separator + "thumb" + File.separator + fileName);
    }

    @Override
    public boolean canWrite() {
      String checksum = null;
      try {
        checksum =
                FileUtils.computeDigest(MessageDigest.getInstance("MD5"), ThumbFile.thumbFile(index, fileName));
      } catch (NoSuchAlgorithmException | IOException ex) {
      }
      if (checksum == null) return false;
      return checksum.equals(md5);
    }

    @Override
    public File read(File file, boolean fromCache) {
      if (file != null && file.exists() && !file.isDirectory()) return file;

      return new File("");
    }
  }

  /**
   * Every method here is called through ThreadUtils.runOnMainThread.
   */
  public interface ResultListener {
    void onThumbsReady(List<CmsSampleProjectUnit> currents);
    void onPreviewsReady(List<CmsSampleProjectUnit> currents);

    void onError(TaskResult result);
  }

  /**
   * Invoked when a download chain passes its last position or finds a null or empty list.
   */
  public interface CompletionCallback {
    void onComplete();
  }
}
