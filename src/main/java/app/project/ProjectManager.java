/*
 * Keeps project files in the projects directory in step with an in-memory index of their
 * summaries, and runs project create, list, load, save, rename, duplicate and delete as tasks on
 * one background thread. Every task first checks that external storage is mounted and that the
 * directory exists, sometimes also requiring 2 MiB free. That check fills the index from the
 * ".cache" JSON file when the index is empty. Most tasks then rescan the directory before looking
 * up an entry. writeProject and the cache writer write a ".tmp" file, reject it if empty, then
 * rename it over the target. Outcomes reach the caller's callback as ProjectError values, and
 * ProjectListenerRegistry hears of changed, removed and duplicated entries.
 */
package app.project;

import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.audio.recorder.Callback;
import app.audio.recorder.FileUtils;
import app.audio.recorder.IoUtils;
import app.audio.recorder.StringUtils;
import app.drive.ProjectItem;
import app.res.drawable.StorageDirs;
import app.text.layout.StorageUtils;
import app.timeline.Project;
import app.timeline.Track2;
import app.timeline.ClipCastHolder;
import app.timeline.TimelineUnit;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static app.project.ProjectError.APP_OUT_OF_DATE;
import static app.project.ProjectError.DISK_FULL;
import static app.project.ProjectError.FOLDER_MISSING;
import static app.project.ProjectError.PROJECT_CLIPS_MISSING;
import static app.project.ProjectError.PROJECT_CLIP_MISSING;
import static app.project.ProjectError.PROJECT_CORRUPTED;
import static app.project.ProjectError.PROJECT_MISSING;
import static app.project.ProjectError.PROJECT_PERMISSION;
import static app.project.ProjectError.UNKNOWN;

/**
 * All members are static, so the index, the executor and the directory are shared by every caller
 * in the process.
 */
public final class ProjectManager {

    /**
     * Version stamp written into every saved project and into new and saved entries. A project
     * whose timestamp is larger than this is skipped by buildProjectInfos and rejected with
     * APP_OUT_OF_DATE by a validating loadProject.
     */
    private static final long CURRENT_VERSION = 20220926L;
    /**
     * Project file suffix. scanProjects lower-cases each file name before matching it, so
     * "X.ACDPROJ" also counts, while generateProjectName always produces the lower-case form.
     */
    private static final String PROJECT_FILE_EXT = ".acdproj";
    /**
     * Minimum free bytes ensureProjectDir requires when asked to check disk space: 2097152 = 2 ×
     * 1024 × 1024, that is 2 MiB.
     */
    private static final long MIN_FREE_SPACE = 2097152L;

    public final static String TAG = "f";
    /**
     * Resolved once when the class loads. Every read, write, scan and the cache file use this same
     * directory unless a caller passes another folder.
     */
    public final static File projectsDir = StorageDirs.getProjectsDir();
    /**
     * A single worker thread runs all async tasks one after another, so two tasks never touch the
     * index or the files at the same time. A task that submits another task (for example
     * persistCache from writeProject) only queues it; the new task runs after the current one
     * returns.
     */
    public final static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by project file name, not by display name. It is filled from ".cache" on first use and
     * then reconciled with the directory by scanProjects. It is a synchronized HashMap: the async
     * methods use it on the executor thread, and the static helpers read it on whatever thread
     * calls them.
     */
    public final static Map<String, ProjectSummary> projectsByName = Collections.synchronizedMap(new HashMap<String, ProjectSummary>());
    /**
     * Shared callback that ignores both outcomes. It is used for background saves and cache writes
     * whose result nobody waits on.
     */
    public final static Callback<Void, ProjectError> noOpCallback = new Callback<Void, ProjectError>() {
        @Override
        public void handleSuccess(final Void v) {
            // NO OP
        }

        @Override
        public void handleError(final ProjectError error) {
            // NO OP
        }
    };
    /**
     * Logger whose every method forwards to the matching Logs helper, passing itself.
     * generateProjectName uses its formatTime to build file names.
     */
    public static Logger2 logger = new Logger2() {
        @Override
        public String formatTime(final String pattern, final long time) {
            return Logs.formatTime(this, pattern, time);
        }

        @Override
        public void info(final String message) {
            Logs.info(this, message);
        }

        @Override
        public void errorf(final String format, final Object... args) {
            Logs.errorf(this, format, args);
        }

        @Override
        public void error(final String message) {
            Logs.error(this, message);
        }

        @Override
        public String getTag() {
            return Logs.getTag(this);
        }

        @Override
        public void debug(final String message) {
            Logs.debug(this, message);
        }

        @Override
        public void warn(final String message, final Throwable error) {
            Logs.warn(this, message, error);
        }

        @Override
        public void infof(final String format, final Object... args) {
            Logs.infof(this, format, args);
        }

        @Override
        public String format(final String format, final Object... args) {
            return Logs.format(this, format, args);
        }

        @Override
        public void debugf(final String format, final Object... args) {
            Logs.debugf(this, format, args);
        }

        @Override
        public void warn(final String message) {
            Logs.warn(this, message);
        }

        @Override
        public void warnf(final String format, final Object... args) {
            Logs.warnf(this, format, args);
        }

        @Override
        public void error(final String message, final Throwable error) {
            Logs.error(this, message, error);
        }

        @Override
        public String formatDate(final String pattern, final Date date) {
            return Logs.formatDate(this, pattern, date);
        }
    };

    /**
     * Looks only at track 0. It returns the title of the first clip there that casts to a Track2
     * of type VIDEO or PICTURE, and null when no clip qualifies. The result becomes the entry's
     * cover.
     */
    public static String findMediaPath(final Project project) {
        for (int i = 0, count = project.getClipCount(0); i < count; i++) {
            final TimelineUnit clip = project.getClip(0, i);
            final Track2 timelineText = ClipCastHolder.casts.asTextClip(clip);
            if (timelineText != null) {
                final Track2.TrackType clipType = timelineText.getType();
                if (Track2.TrackType.VIDEO == clipType || Track2.TrackType.PICTURE == clipType) {
                    return timelineText.getTitle();
                }
            }
        }
        return null;
    }

    /**
     * Builds a summary directly from a file, without the cache checks scanProjects applies.
     * Modified is set to the current clock time rather than the file's time. Created takes the
     * project's total duration value, the same field scanProjects stores as creation time.
     */
    public static ProjectSummary buildEntry(final File file, final String fileName) {
        final Project project = readProjectFile(file);
        final ProjectSummary info = new ProjectSummary();
        info.setFile(fileName);
        info.setVersion(project.getTimestamp());
        info.setName(project.getName());
        info.setCover(findMediaPath(project));
        info.setModified(System.currentTimeMillis());
        info.setCreated(project.getTotalDuration());
        info.setDuration(project.getContentDuration());
        info.setRatioHeight(project.getRatioHeight());
        info.setRatioWidth(project.getRatioWidth());
        return info;
    }

    /**
     * Turns a map of local project files to Drive file metadata into list items. It skips files
     * that no longer exist, that fail to load, or whose timestamp is newer than CURRENT_VERSION.
     * When metadata is present, it supplies the created and modified times, the thumbnail link as
     * cover and the Drive id as title. The time field becomes the Drive size plus the local file
     * length; for example, 4000 plus 1500 bytes gives 5500. An item is marked checked when some
     * indexed local project has exactly the same modified time.
     */
    public static List<ProjectItem> buildProjectInfos(Map<File, com.google.api.services.drive.model.File> result) {
        List<ProjectItem> itemList = new ArrayList<>();
        for (File file : result.keySet()) {
            if (!file.exists()) {
                continue;
            }
            Project project = readProjectFile(file);
            if (project == null || CURRENT_VERSION < project.getTimestamp()) {
                continue;
            }
            ProjectItem info = new ProjectItem();
            info.setFile(file.getName());
            info.setVersion(project.getTimestamp());
            info.setName(project.getName());
            info.setDuration(project.getContentDuration());
            info.setRatioHeight(project.getRatioHeight());
            info.setRatioWidth(project.getRatioWidth());

            if (result.get(file) != null) {
                info.setCreated(result.get(file).getCreatedTime().getValue());
                info.setModified(result.get(file).getModifiedTime().getValue());
                info.setTitle(result.get(file).getId());
                info.setCover(result.get(file).getThumbnailLink());
                info.setTime(result.get(file).getSize() + file.length());
            }

            if (hasProjectWithTime(info.getModified())) {
                info.setChecked(true);
            }
            itemList.add(info);
        }
        return itemList;
    }

    /**
     * Returns the smallest n ≥ 1 for which "name(n)" is not already a project display name. For
     * example, with "Trip(1)" and "Trip(2)" present, it tries 1, then 2, then returns 3. The
     * values are copied under the map's lock, because iterating a synchronized map's view without
     * that lock is not guarded by the wrapper.
     */
    public static int nextCopyIndex(final String name) {
        final List<ProjectSummary> projects;
        synchronized (projectsByName) {
            projects = new ArrayList<>(projectsByName.values());
        }
        int i = 0;
        while (true) {
            i += 1;
            if (!containsName(projects, name + "(" + i + ")")) {
                return i;
            }
        }
    }

    public static Project readProject(final File file) {
        return readProjectFile(file);
    }

    /**
     * Runs a background rescan of the directory. The storage check skips the free-space test, and
     * both outcomes go to the no-op callback, so the caller gets no result.
     */
    public static void clearPending() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!isStorageUsable(getNoOpCallback())) {
                    return;
                }
                refreshProjectsSilently();
                getNoOpCallback().onSuccess(null);
            }
        });
    }

    /**
     * Linear scan comparing display names, not file names, with StringUtils.isEqual.
     */
    public static boolean containsName(final List<ProjectSummary> projects, final String name) {
        for (int i = 0; i < projects.size(); i++) {
            final ProjectSummary project = projects.get(i);
            if (StringUtils.isEqual(project.getName(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the "true means stop" convention shared by the other check helpers. It returns true
     * after reporting PROJECT_MISSING for a null entry or an absent file. It reports
     * PROJECT_PERMISSION only when the file is neither readable nor writable, so a file that
     * allows just one of the two passes.
     */
    public static boolean validateProjectAccess(final ProjectSummary projectSummary,
            final File targetDir, final Callback<?, ProjectError> cb) {
        if (isEntryMissing(projectSummary, cb)) {
            return true;
        }
        final File projectFile = new File(targetDir, projectSummary.file);
        if (!projectFile.exists()) {
            cb.onError(PROJECT_MISSING);
            return true;
        }
        if (!projectFile.canRead() && !projectFile.canWrite()) {
            cb.onError(PROJECT_PERMISSION);
            return true;
        }
        return false;
    }

    /**
     * Returns true after reporting PROJECT_MISSING when the entry is null. Callers return at once
     * on true, so the callback receives exactly one outcome.
     */
    public static boolean isEntryMissing(final ProjectSummary projectSummary, final Callback<?, ProjectError> cb) {
        if (projectSummary == null) {
            cb.onError(PROJECT_MISSING);
            return true;
        }
        return false;
    }

    /**
     * Always loads into a new Project instance. It returns null both when load reports failure and
     * when any Throwable is thrown, including errors, which are logged. Callers treat null as a
     * corrupted file.
     */
    public static Project readProjectFile(final File projectFile) {
        try {
            final Project project = new Project();
            final boolean isLoaded = project.load(projectFile);
            if (!isLoaded) {
                return null;
            }
            return project;
        } catch (final Throwable error) {
            Log.e(TAG, "Failed to load project " + projectFile, error);
            return null;
        }
    }

    /**
     * Calling this creates an empty file on disk through generateProjectName. The entry gets that
     * file name, CURRENT_VERSION, and today's date in "MM/dd" form as its display name.
     */
    public static ProjectSummary buildNewEntry() {
        final String file = generateProjectName();
        final String date = currentDateString();
        final ProjectSummary projectEntry = ProjectSummary.createDefault();
        projectEntry.setFile(file);
        projectEntry.setVersion(CURRENT_VERSION);
        projectEntry.setName(date);
        return projectEntry;
    }

    /**
     * Uses a fixed US locale and the device's default time zone. For example, a timestamp that
     * falls on the 5th of March gives "03/05".
     */
    public static String formatDate(final long timestamp) {
        return new SimpleDateFormat("MM/dd", Locale.US).format(new Date(timestamp));
    }

    /**
     * Reconciles the index with the ".acdproj" files in the projects directory and returns whether
     * anything changed. It returns false when the directory cannot be listed. When anything
     * changed, it queues a cache rewrite.
     */
    public static boolean scanProjects(final boolean removeEmpty) {
        System.currentTimeMillis();
        int projectsCount = 0;
        // The filter also requires the listing directory to be the projects directory itself, so
        // only direct children are taken.
        final File[] projectsList = projectsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                return getProjectsDir().equals(dir) && filename.toLowerCase().endsWith(PROJECT_FILE_EXT);
            }
        });
        if (projectsList == null) {
            return false;
        }
        final Set<String> filenames = new HashSet<>(projectsList.length);
        for (final File projectFile : projectsList) {
            final String filename = projectFile.getName();
            // With removeEmpty set, a zero-length file that can be both read and written is
            // deleted. It then skips being added to filenames, so any index entry for it is
            // dropped as missing below. This is why writeProject scans with removeEmpty false: the
            // empty file that generateProjectName creates for a new, unsaved project survives.
            if (removeEmpty && projectFile.length() == 0 && projectFile.canRead() && projectFile.canWrite()) {
                projectFile.delete();
                continue;
            }
            filenames.add(filename);
            final Map<String, ProjectSummary> projectsMap = projectsByName;
            // cache is up to date, skip
            if (projectsMap.containsKey(filename) && projectsMap.get(filename).getModified() == projectFile.lastModified()) {
                continue;
            }
            // skip empty project (zero length file)
            if (projectFile.length() <= 0) {
                continue;
            }
            // read project
            final Project project = readProjectFile(projectFile);
            if (project == null) {
                continue; // project file is corrupted
            }
            // Counts updated or added entries, and removed ones below. A non-zero count makes the
            // method return true and triggers saveCache.
            projectsCount += 1;
            // An unnamed project gets a "MM/dd" name from its stored creation value, or from the
            // file's modification time when that value is zero or less. The name is only set on
            // the in-memory Project; the file is not rewritten.
            if (TextUtils.isEmpty(project.getName())) {
                if (project.getTotalDuration() > 0) {
                    project.setName(formatDate(project.getTotalDuration()));
                } else {
                    project.setName(formatDate(projectFile.lastModified()));
                }
            }
            final ProjectSummary info = new ProjectSummary();
            info.setFile(filename);
            info.setVersion(project.getTimestamp());
            info.setName(project.getName());
            info.setCover(findMediaPath(project));
            info.setModified(projectFile.lastModified());
            info.setCreated(project.getTotalDuration());
            info.setDuration(project.getContentDuration());
            info.setRatioHeight(project.getRatioHeight());
            info.setRatioWidth(project.getRatioWidth());
            // The sort key is set to the creation value only when it is later than the file's
            // modification time. Otherwise the key stays at whatever ProjectSummary defaults to.
            if (info.getModified() < info.getCreated()) {
                info.setSorted(info.getCreated());
            }
            projectsMap.put(filename, info);
            ProjectListenerRegistry.notifyProjectStateChanged(info, false);
        }
        // Iterates over a copy of the keys so entries can be removed from the map while looping.
        // Each removed entry is announced through notifyProjectRenamed, the same notification
        // deleteProject sends.
        final Set<String> missedFiles = new HashSet<>(projectsByName.keySet());
        for (final String file : missedFiles) {
            if (!filenames.contains(file)) {
                final ProjectSummary removed = projectsByName.remove(file);
                if (removed != null) {
                    projectsCount += 1;
                    ProjectListenerRegistry.notifyProjectRenamed(removed);
                }
            }
        }
        if (projectsCount > 0) {
            saveCache();
        }
        return projectsCount > 0;
    }

    /**
     * Returns true only when the entry and the folder are non-null, the folder exists, is a
     * directory, lies under the deep-link sample directory by path prefix, and directly contains a
     * file named after the entry's file. The callers use a true result as the "save as / load from
     * another folder" case.
     */
    public static boolean isProjectInFolder(final ProjectSummary projectSummary, final File targetDir) {
        if (projectSummary != null
                && targetDir != null
                && targetDir.exists()) {
            if (!targetDir.isDirectory()) {
                return false;
            }
            if (!targetDir.getAbsolutePath().startsWith(StorageDirs.getDeepLinkSampleDir().getAbsolutePath())) return false;
            final File[] files = targetDir.listFiles();
            for (final File file : files) {
                if (file.getName().equals(projectSummary.getFile())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rewrites the project file in place, not through a temp file, after setting its duration
     * field to the current time. Nothing happens if the file cannot be loaded, and write failures
     * are only printed.
     */
    public static void touchProject(final File projectFile) {
        final Project project = readProjectFile(projectFile);
        if (project == null) {
            return;
        }
        project.setDuration(System.currentTimeMillis());
        try {
            final PrintWriter writer = new PrintWriter(new FileWriter(projectFile, false));
            project.writeJson(writer);
            writer.flush();
            IoUtils.close(writer);
        } catch (final Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Fire-and-forget form of writeProject; the outcome goes to the no-op callback.
     */
    public static void saveProjectInFolder(final ProjectSummary projectSummary, final Project project,
                                           final File destDir) {
        writeProject(projectSummary, project, destDir, noOpCallback);
    }

    /**
     * Saves a project on the executor thread. The target is destDir with the caller's entry when
     * isProjectInFolder accepts that pair. Otherwise it is the projects directory with the index's
     * own entry for the same file name, so a stale summary from the caller is never written back.
     * The entry's metadata is updated from the saved file.
     */
    public static void writeProject(final ProjectSummary projectSummary, final Project project,
                                    final File destDir, final Callback<Void, ProjectError> cb) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!checkStorage(cb, true)) {
                    return;
                }
                // Rescans without deleting empty files, so a freshly created project's placeholder
                // file and its index entry are still present for the lookup below.
                syncProjects(false);
                final boolean isSaveAs = isProjectFolder(projectSummary, destDir);
                final File destFolder = isSaveAs ? destDir : getProjectsDir();
                final ProjectSummary projectEntry = isSaveAs ? projectSummary : getProjects().get(projectSummary.file);
                if (checkEntryMissing(projectEntry, cb)) {
                    return;
                }
                PrintWriter writer = null;
                final File destFile;
                try {
                    if (TextUtils.isEmpty(project.getName())) {
                        project.setName(currentDateString());
                    }
                    // The value the project exposes as total duration is what scanProjects records
                    // as an entry's creation time. When it is zero or less, it is restored from
                    // the entry before writing.
                    if (project.getTotalDuration() <= 0) {
                        project.setDuration(projectEntry.getCreated());
                    }
                    project.setTimestamp(CURRENT_VERSION);
                    final File tempFile = new File(destFolder, projectEntry.file + "." + "tmp");
                    writer = new PrintWriter(tempFile, "UTF-8");

                    project.writeJson(writer);
                    writer.flush();

                    IoUtils.close(writer);

                    // An empty temp file means nothing was written. reportEmptyFile then reports
                    // DISK_FULL or PROJECT_CORRUPTED and the target file is left untouched.
                    if (checkFileNotEmpty(tempFile, cb)) {
                        return;
                    }
                    destFile = new File(destFolder, projectEntry.file);
                    // Renaming the complete temp file over the target means the old file is
                    // replaced in one step, never with a partially written one.
                    if (!tempFile.renameTo(destFile)) {
                        cb.onError(UNKNOWN);
                        return;
                    }

                    // Compared before the entry is updated. changeDetected is false when the new
                    // file's modification time equals the one already indexed.
                    boolean changeDetected = projectEntry.getModified() != destFile.lastModified();
                    projectEntry.setVersion(CURRENT_VERSION);
                    projectEntry.setName(project.getName());
                    projectEntry.setCover(resolveMediaPath(project));
                    projectEntry.setModified(destFile.lastModified());
                    projectEntry.setDuration(project.getContentDuration());
                    projectEntry.setRatioHeight(project.getRatioHeight());
                    projectEntry.setRatioWidth(project.getRatioWidth());
                    // Files saved to another folder are not part of the index, so listeners and
                    // the cache are only touched for saves into the projects directory.
                    if (!isSaveAs) {
                        ProjectListenerRegistry.notifyProjectStateChanged(projectEntry, changeDetected);
                        persistCache();
                    }
                    cb.onSuccess(null);
                } catch (final OutOfMemoryError | Exception error) {
                    IoUtils.close(writer);
                    cb.onError(UNKNOWN);
                    return;
                } finally {
                    IoUtils.close(writer);
                }
            }
        });
    }

    /**
     * Queues a cache rewrite whose outcome is ignored.
     */
    public static void saveCache() {
        writeCacheFile(noOpCallback);
    }

    /**
     * Serializes every indexed summary as a JSON array into ".cache" in the projects directory. It
     * writes ".cache.tmp" first and renames it over the old cache, so readers see either the old
     * or the new complete file. An empty temp file or a failed rename leaves the previous cache in
     * place.
     */
    public static void writeCacheFile(final Callback<Void, ProjectError> cb) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!checkStorage(cb, true)) {
                    return;
                }
                PrintWriter writer = null;
                try {
                    final String finalFilename = ".cache";
                    final File tempFile = new File(getProjectsDir(), finalFilename + "." + "tmp");
                    writer = new PrintWriter(tempFile, "UTF-8");
                    final Gson gson = new GsonBuilder().create();
                    gson.toJson(new ArrayList<>(getProjects().values()), writer);
                    writer.flush();
                    IoUtils.close(writer);

                    if (checkFileNotEmpty(tempFile, cb)) return;

                    final File finalFile = new File(getProjectsDir(), finalFilename);
                    if (!tempFile.renameTo(finalFile)) {
                        cb.onError(UNKNOWN);
                        return;
                    }
                    cb.onSuccess(null);
                } catch (final Exception error) {
                    Log.e(getTag(), "Cannot update projects meta-data cache", error);
                    cb.onError(UNKNOWN);
                    return;
                } finally {
                    IoUtils.close(writer);
                }
            }
        });
    }

    /**
     * Full storage check used before writes. Besides checking the directory, it may load the index
     * from the cache.
     */
    public static boolean checkStorage(final Callback<?, ProjectError> cb, final boolean checkDiskSpace) {
        return ensureProjectDir(cb, checkDiskSpace);
    }

    /**
     * Loads the same project file twice. Each load builds a separate Project, so the pair holds
     * two independent objects with identical content. Either load failing reports
     * PROJECT_CORRUPTED. A null targetDir means the projects directory.
     */
    public static void loadProjectPair(final ProjectSummary projectSummary, final File targetDir,
            final Callback<Pair<Project, Project>, ProjectError> cb) {
        executor.submit(new Runnable() {
            @Override public void run() {
                if (!isStorageUsable(cb)) return;
                refreshProjectsSilently();
                final ProjectSummary projectEntry = isProjectFolder(projectSummary, targetDir)
                        ? projectSummary : getProjects().get(projectSummary.file);
                final File projectDir = targetDir != null ? targetDir : getProjectsDir();
                if (checkProjectAccess(projectEntry, projectDir, cb)) {
                    return;
                }
                final File projectFile = new File(projectDir, projectEntry.file);
                try {
                    final Project projectOrigin = loadProjectFile(projectFile);
                    final Project projectCopy = loadProjectFile(projectFile);
                    if (projectOrigin == null || projectCopy == null) {
                        cb.onError(PROJECT_CORRUPTED);
                        return;
                    }
                    cb.onSuccess(new Pair<>(projectOrigin, projectCopy));
                } catch (final Exception error) {
                    Log.e(getTag(), "Cannot load project", error);
                    cb.onError(UNKNOWN);
                }
            }
        });
    }

    /**
     * Reserves a new file name and creates its empty file through createEntry, then adds the entry
     * to the index. Neither the project content nor the cache is written here; the file stays
     * empty until the first save.
     */
    public static void createNewProject(final Callback<ProjectSummary, ProjectError> cb) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!checkStorage(cb, true)) {
                    return;
                }
                final ProjectSummary projectEntry = createEntry();
                final String filename = projectEntry.file;
                getProjects().put(filename, projectEntry);
                cb.onSuccess(projectEntry);
            }
        });
    }

    /**
     * Rescans first, so the returned list reflects the directory, and returns a copy of the index
     * values in no particular order.
     */
    public static void listProjects(final Callback<List<ProjectSummary>, ProjectError> cb) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!isStorageUsable(cb)) {
                    return;
                }
                refreshProjectsSilently();
                final List<ProjectSummary> projects = new ArrayList<>(getProjects().values());
                cb.onSuccess(projects);
            }
        });
    }

    /**
     * Loads one project, from targetDir when isProjectInFolder accepts it, otherwise through the
     * index and the projects directory. With validate set, checks run in this order: a newer
     * version gives APP_OUT_OF_DATE, no clips on track 0 gives PROJECT_CORRUPTED, then the number
     * of missing media files picks the result. Zero succeeds, exactly one gives
     * PROJECT_CLIP_MISSING, and two or more give PROJECT_CLIPS_MISSING.
     */
    public static void loadProject(final ProjectSummary projectSummary, final File targetDir, final boolean validate,
            final Callback<Project, ProjectError> cb) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!isStorageUsable(cb)) {
                    return;
                }
                refreshProjectsSilently();
                final ProjectSummary projectEntry = isProjectFolder(projectSummary, targetDir)
                        ? projectSummary : getProjects().get(projectSummary.file);
                final File projectDir = targetDir != null ? targetDir : getProjectsDir();
                if (checkProjectAccess(projectEntry, projectDir, cb)) {
                    return;
                }
                final File projectFile = new File(projectDir, projectEntry.file);
                try {
                    final Project project = loadProjectFile(projectFile);
                    if (project == null) {
                        cb.onError(PROJECT_CORRUPTED);
                        return;
                    }
                    if (validate) {
                        if (project.getTimestamp() > CURRENT_VERSION) {
                            cb.onError(APP_OUT_OF_DATE);
                            return;
                        }
                        if (project.getClipCount(0) == 0) {
                            cb.onError(PROJECT_CORRUPTED);
                            return;
                        }
                        int deletedFiles = project.getMissingFiles().size();
                        if (deletedFiles == 0) {
                            cb.onSuccess(project);
                            return;
                        } else if (deletedFiles == 1) {
                            cb.onError(PROJECT_CLIP_MISSING);
                            return;
                        } else {
                            cb.onError(PROJECT_CLIPS_MISSING);
                            return;
                        }
                    }
                    cb.onSuccess(project);
                } catch (final Exception error) {
                    Log.e(getTag(), "Cannot load project", error);
                    cb.onError(UNKNOWN);
                }
            }
        });
    }

    /**
     * Passes a null folder, so the project is always looked up in the index and loaded from the
     * projects directory.
     */
    public static void loadProjectInDefaultDir(final ProjectSummary projectSummary, final boolean validate,
            final Callback<Project, ProjectError> cb) {
        loadProject(projectSummary, null, validate, cb);
    }

    /**
     * Rescans with empty-file deletion, loads the file behind the index entry, sets the new
     * display name and queues the save. The callback therefore hears from the later save task, not
     * from this one.
     */
    public static void renameProject(final ProjectSummary projectSummary, final String name,
            final Callback<Void, ProjectError> cb) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!checkStorage(cb, true)) {
                    return;
                }
                syncProjects(true);
                final ProjectSummary projectEntry = getProjects().get(projectSummary.file);
                if (checkEntryMissing(projectEntry, cb)) {
                    return;
                }
                final Project project = loadProjectFile(new File(getProjectsDir(), projectEntry.file));
                if (project == null) {
                    cb.onError(PROJECT_CORRUPTED);
                    return;
                }
                project.setName(name);
                saveProjectAsync(projectEntry, project, cb);
            }
        });
    }

    /**
     * Loads the indexed project and saves it back unchanged apart from what writeProject itself
     * sets, such as the version stamp and a default name. There is no rescan first, so it relies
     * on the index as it stands.
     */
    public static void reloadProject(final ProjectSummary projectSummary, final Callback<Void, ProjectError> cb) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!checkStorage(cb, true)) {
                    return;
                }
                final ProjectSummary projectEntry = getProjects().get(projectSummary.file);
                if (checkEntryMissing(projectEntry, cb)) {
                    return;
                }
                final Project project = loadProjectFile(new File(getProjectsDir(), projectEntry.file));
                if (project == null) {
                    cb.onError(PROJECT_CORRUPTED);
                    return;
                }
                saveProjectAsync(projectEntry, project, cb);
            }
        });
    }

    /**
     * Copies a project in the projects directory under a new file name and the display name
     * "name(n)", using the first free n. For example, copying "Trip" when "Trip(1)" exists gives
     * "Trip(2)". The new entry is put into the index before the save is queued, so writeProject
     * finds it by file name.
     */
    public static void duplicateProject(final ProjectSummary projectSummary,
            final Callback<ProjectSummary, ProjectError> cb) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!checkStorage(cb, true)) {
                    return;
                }
                if (checkProjectAccess(projectSummary, getProjectsDir(), cb)) {
                    return;
                }
                final File projectFile = new File(getProjectsDir(), projectSummary.file);

                final ProjectSummary eCopy = createEntry();
                final String eCopyFilename = eCopy.file;
                getProjects().put(eCopyFilename, eCopy);

                final Project projectCopy = loadProjectFile(projectFile);
                if (projectCopy == null) {
                    cb.onError(PROJECT_CORRUPTED);
                    return;
                }
                final int counter = nextCopyIndex(projectSummary.getName());
                projectCopy.setName(projectSummary.getName() + "(" + counter + ")");
                saveProjectAsync(eCopy, projectCopy, new ProjectResultCallback<Void, ProjectError>() {
                    @Override
                    public void onResult(final Void ignored) {
                        persistCache();
                        ProjectListenerRegistry.notifyProjectUpdated(eCopy);
                        cb.onSuccess(eCopy);
                    }

                    @Override
                    public void onFailure(final ProjectError error) {
                        cb.onError(error);
                    }
                });
            }
        });
    }

    /**
     * Always saves into the projects directory, because a null folder never passes
     * isProjectInFolder.
     */
    public static void saveProjectAsync(final ProjectSummary projectEntry, final Project project,
            final Callback<Void, ProjectError> cb) {
        writeProject(projectEntry, project, null, cb);
    }

    /**
     * Builds a name from the current time in "yyyyMMdd_HHmmss" form plus the extension. It claims
     * the name with createNewFile, which fails if the file already exists. On a clash it sleeps
     * one second so the next try gets a new second. After five attempts it returns the last name
     * even though no file was created for it.
     */
    public static String generateProjectName() {
        // Rescans, deleting empty files, so the index check below sees current names.
        refreshProjects();
        int attempt = 0;
        while (true) {
            final String filename = logger.formatTime("yyyyMMdd_HHmmss", System.currentTimeMillis()) + PROJECT_FILE_EXT;
            if (!projectsByName.containsKey(filename)) {
                try {
                    if (new File(projectsDir, filename).createNewFile()) {
                        return filename;
                    }
                } catch (final IOException | SecurityException error) {
                    error.printStackTrace();
                }
            }
            SystemClock.sleep(1000);
            if (++attempt >= 5) {
                return filename;
            }
        }
    }

    /**
     * Today's date as "MM/dd", used as the default display name.
     */
    public static String currentDateString() {
        return formatDate(System.currentTimeMillis());
    }

    public static boolean checkEntryMissing(final ProjectSummary projectSummary, final Callback<?, ProjectError> cb) {
        return isEntryMissing(projectSummary, cb);
    }

    public static ProjectSummary createEntry() {
        return buildNewEntry();
    }

    public static boolean isReadableProject(final File file) {
        return readProjectFile(file) != null;
    }

    public static boolean isProjectFolder(final ProjectSummary projectSummary, final File targetDir) {
        return isProjectInFolder(projectSummary, targetDir);
    }

    /**
     * Writes through a ".tmp" file next to the target and returns whether the rename succeeded, or
     * false on any exception. Unlike writeProject, it does not check the temp file for emptiness
     * and does not touch the index.
     */
    public static boolean saveProjectSafely(final File file, final Project project) {
        final File tempFile = new File(file.getParentFile(), file.getName() + ".tmp");
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(tempFile, "UTF-8");
            project.writeJson(writer);
            writer.flush();
            return tempFile.renameTo(file);
        } catch (final Exception error) {
            return false;
        } finally {
            IoUtils.close(writer);
        }
    }

    public static String getTag() {
        return TAG;
    }

    public static String resolveMediaPath(final Project project) {
        return findMediaPath(project);
    }

    public static boolean checkProjectAccess(final ProjectSummary projectSummary, final File targetDir,
            final Callback<?, ProjectError> cb) {
        return validateProjectAccess(projectSummary, targetDir, cb);
    }

    public static Project loadProjectFile(final File projectFile) {
        return readProjectFile(projectFile);
    }

    public static Callback<Void, ProjectError> getNoOpCallback() {
        return noOpCallback;
    }

    /**
     * Rescans, deletes the indexed project's file from the projects directory and drops its entry.
     * Listeners hear of the removal through notifyProjectRenamed, then the cache is rewritten by a
     * queued task. When the file cannot be deleted, the entry stays and UNKNOWN is reported.
     */
    public static void deleteProject(final ProjectSummary projectSummary, final Callback<Void, ProjectError> cb) {
        executor.submit(new Runnable() {
            @Override public void run() {
                if (!isStorageUsable(cb)) return;
                refreshProjectsSilently();
                final ProjectSummary projectEntry = getProjects().get(projectSummary.file);
                if (checkEntryMissing(projectEntry, cb)) {
                    return;
                }
                if (!new File(getProjectsDir(), projectEntry.file).delete()) {
                    cb.onError(UNKNOWN);
                    return;
                }
                getProjects().remove(projectEntry.file);
                ProjectListenerRegistry.notifyProjectRenamed(projectEntry);
                persistCache();
                cb.onSuccess(null);
            }
        });
    }

    /**
     * Exact match against each entry's modified time, over a copy taken under the map's lock.
     */
    public static Boolean hasProjectWithTime(final Long time) {
        final List<ProjectSummary> projects;
        synchronized (projectsByName) {
            projects = new ArrayList<>(projectsByName.values());
        }
        for (ProjectSummary p : projects) if (p.getModified() == time) return true;
        return false;
    }

    public static boolean checkFileNotEmpty(final File tempFile, final Callback<?, ProjectError> cb) {
        return reportEmptyFile(tempFile, cb);
    }

    /**
     * Returns true, after reporting, when the file has zero length. The error is DISK_FULL when
     * the file's volume reports no available bytes; otherwise it is PROJECT_CORRUPTED.
     */
    public static boolean reportEmptyFile(File tempFile, Callback<?, ProjectError> result) {
        if (tempFile.length() == 0) {
            final long available = StorageUtils.getAvailableBytes(tempFile.getAbsolutePath());
            if (available > 0) {
                result.onError(PROJECT_CORRUPTED);
            } else {
                StringUtils.reportFreeSpace(available);
                result.onError(DISK_FULL);
            }
            return true;
        }
        return false;
    }

    /**
     * Storage check without the free-space test, used by read-only tasks.
     */
    public static boolean prepareProjectDir(final Callback<?, ProjectError> cb) {
        return ensureProjectDir(cb, false);
    }

    /**
     * Returns true when storage can be used. It needs external storage to be mounted and the
     * projects directory to exist or be creatable, and, when asked, at least MIN_FREE_SPACE bytes
     * available. Each failure reports exactly one error and returns false, and any Throwable
     * becomes UNKNOWN. On success it also ensures the no-media marker file and loads the cache
     * into an empty index.
     */
    public static boolean ensureProjectDir(final Callback<?, ProjectError> cb, final boolean checkDiskSpace) {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cb.onError(FOLDER_MISSING);
                return false;
            }

            final File projectDir = projectsDir;
            if (!projectDir.exists()) {
                if (!projectDir.mkdirs()) {
                    cb.onError(FOLDER_MISSING);
                    return false;
                }
            }
            // Also catches a path that exists as a plain file rather than a directory.
            if (!projectDir.isDirectory() || !projectDir.exists()) {
                cb.onError(FOLDER_MISSING);
                return false;
            }
            if (checkDiskSpace) {
                final long freeSpace = StorageUtils.getAvailableBytes(projectDir.getAbsolutePath());
                if (freeSpace < MIN_FREE_SPACE) {
                    cb.onError(DISK_FULL);
                    return false;
                }
            }
            FileUtils.createNoMediaFile(projectDir);
            readCacheFile(cb);
            return true;
        } catch (final Throwable error) {
            Log.e(TAG, "Cannot ensure project directory", error);
            cb.onError(UNKNOWN);
            return false;
        }
    }

    /**
     * Fills the index from ".cache" only while the index is empty. Once any entry exists,
     * including one added by createNewProject, the cache is not read again. An unreadable cache
     * reports PROJECT_PERMISSION, but ensureProjectDir still returns true afterwards. A cache
     * holding an empty array is deleted. Parse failures are only logged, leaving whatever entries
     * were added before the failure.
     */
    public static void readCacheFile(final Callback<?, ProjectError> cb) {
        if (projectsByName.size() > 0) {
            return; // was read
        }
        final File cacheFile = new File(projectsDir, ".cache");
        if (!cacheFile.exists()) {
            return; // cache file missing
        }
        if (!cacheFile.canRead()) {
            cb.onError(PROJECT_PERMISSION);
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(cacheFile));
            final Gson gson = new GsonBuilder().create();
            final ProjectSummary[] list = gson.fromJson(reader, ProjectSummary[].class);
            if (list.length == 0) {
                cacheFile.delete();
            } else {
                for (final ProjectSummary info : list) {
                    projectsByName.put(info.file, info);
                }
            }
        } catch (final Exception error) {
            Log.e(TAG, "Cannot read projects meta-data from cache", error);
        } finally {
            IoUtils.close(reader);
        }
    }

    /**
     * Both refresh helpers rescan with empty-file deletion enabled.
     */
    public static boolean refreshProjectsSilently() {
        return refreshProjects();
    }

    public static boolean refreshProjects() {
        return scanProjects(true);
    }

    /**
     * Same as prepareProjectDir: no free-space check.
     */
    public static boolean isStorageUsable(final Callback<?, ProjectError> cb) {
        return prepareProjectDir(cb);
    }

    /**
     * Lets callers choose whether empty project files are deleted during the rescan.
     */
    public static boolean syncProjects(final boolean removeEmpty) {
        return scanProjects(removeEmpty);
    }

    /**
     * Returns the shared map itself, not a copy, so changes made through it affect the index
     * directly.
     */
    public static Map<String, ProjectSummary> getProjects() {
        return projectsByName;
    }

    public static File getProjectsDir() {
        return projectsDir;
    }

    /**
     * Only queues the cache write; the file is rewritten after the calling task finishes.
     */
    public static void persistCache() {
        saveCache();
    }

}
