package app.core

import android.content.Context
import android.content.Intent
import app.res.drawable.StorageDirs
import app.asynctask.DebugLog
import app.asynctask.ScopedStorageMigrateTask
import app.download2.DownloadNotifier
import app.download2.DownloadTask
import app.image.ZipExtractor
import app.project.ProjectManager
import app.timeline.Project
import app.timeline.MediaClip
import com.en.creative.video.editing.App
import com.en.creative.video.editing.R
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.IOException
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil

/**
 * Holds no per-instance state beyond its logger; getInstance hands out one shared instance.
 */
class DeeplinkHelper {

    private val logger = DebugLog(TAG, false)

    /**
     * Exposes the shared single-thread download executor, not the navigation one.
     */
    val executor: ExecutorService
        get() = downloadExecutor

    /**
     * A prefix mismatch calls back with null at once on the calling thread. A successful result
     * arrives later from navigateExecutor. The guid is resolved from the whole link, so "title" or
     * "transition" anywhere in it selects the default target.
     */
    fun navigateByDeeplink(context: Context, urlSchema: String, callback: (Intent?) -> Unit) {
        logger.log("try navigate by DeeplinkHelper")
        // url scheme should start with "acd://deeplink_project/"
        if (!urlSchema.startsWith("acd://deeplink_project/", true)) {
            callback.invoke(null)
            return
        }

        // Downloaded zips are opened with deleteZip = false and no config name, so the first
        // top-level JSON file, if any, drives navigation.
        if (isZipUrl(urlSchema)) {
            downloadProject(urlSchema) { file ->
                if (file != null && file.exists()) {
                    openSampleAsync(context, file, null, callback, resolveGuidType(urlSchema), deleteZip = false)
                } else {
                    callback.invoke(null)
                }
            }
        } else {
            // format as: acd://deeplink_project/{sampleFileName}/{configFileName}.
            val sampleFileName = urlSchema
                .removePrefix("acd://deeplink_project/")
                .substringBefore("/")
            val configFileName = urlSchema
                .removePrefix("acd://deeplink_project/")
                .substringAfter("/")
            // The asset copy runs on navigateExecutor. openSampleAsync then queues a second task
            // on the same one-thread executor, which runs after this one finishes.
            navigateExecutor.submit(Runnable {
                // nameWithoutExtension strips a trailing ".zip" from the sample name, because
                // copyAssetProject adds that extension itself.
                val file = copyAssetProject(File(sampleFileName).nameWithoutExtension)
                if (file == null) {
                    callback.invoke(null)
                    return@Runnable
                }
                openSampleAsync(
                    context,
                    file,
                    configFileName,
                    callback,
                    resolveGuidType(urlSchema)
                )
            })
        }
    }

    /**
     * Defaults to deleting the zip after extraction, which suits asset copies that can be
     * recreated from the bundle.
     */
    fun openSampleAsync(
        context: Context,
        file: File?,
        bConfigName: String?,
        callback: (Intent?) -> Unit,
        guid: GuidType? = null,
        deleteZip: Boolean = true,
    ) {
        try {
            navigateExecutor.submit(Runnable {
                // Any exception thrown while building the Intent is logged and turned into null,
                // so the callback below still runs.
                val intent = try {
                    buildSampleProjectIntent(
                        file = file,
                        deleteZip = deleteZip,
                        bConfigName = bConfigName,
                        guid = guid,
                        context = context,
                    )
                } catch (e: Exception) {
                    logger.log(e.localizedMessage)
                    null
                }
                callback.invoke(intent)
            })
        } catch (e: Exception) {
            logger.log(e.localizedMessage)
        }
    }

    /**
     * Returns null at each failing step: missing file, path outside the sample dir, unzip failure,
     * no .acdproj, a failed path conversion, or an incompatible build.
     */
    private fun buildSampleProjectIntent(
        file: File?,
        deleteZip: Boolean,
        bConfigName: String?,
        guid: GuidType?,
        context: Context,
    ): Intent? {
        if (file == null) {
            return null
        }
        // only files under StorageDirs.getDeepLinkSampleDir() can be extracted
        val filePath = file.absolutePath
        val deepLinkSampleDir = StorageDirs.getDeepLinkSampleDir().absolutePath
        // Absolute-path prefix test. Only archives inside the deep-link sample directory are
        // unzipped.
        if (!filePath.startsWith(deepLinkSampleDir)) {
            val deepLinkSampleRoot = StorageDirs.getDeepLinkSampleDir().absolutePath
            logger.log("sample project file should be stored under $deepLinkSampleRoot")
            return null
        }

        // Extracts into a sibling folder named after the archive, so "<sampleDir>/intro.zip"
        // unpacks to "<sampleDir>/intro".
        val deviceProjectUnzip = File(file.parentFile, file.nameWithoutExtension).apply {
            deleteOnExit()
            mkdir()
        }
        logger.log("prepare unzip sample project file, projectZipFile: $file, deviceProjectUnzip: $deviceProjectUnzip")

        val projectZipFile = file
        val sourceFolder = ZipExtractor.extractZipFile(deviceProjectUnzip, projectZipFile) ?: return null
        logger.log("unzip finish")

        // delete zip file after unzip
        if (deleteZip) {
            val isDelete = projectZipFile.delete()
            logger.log("delete zip file successfully:  $isDelete")
        }

        // The project file and the resource list both come from the top level of the extracted
        // folder only.
        val acdprojFileName = findProjectFile(sourceFolder) ?: return null
        val resFiles = listResourceFiles(sourceFolder)

        //to enforce scoped storage policies
        val movieEdit = convertProjectPaths(acdprojFileName, resFiles) ?: return null

        //copy assets from acdproj to local
        copyMotionGraphicsAssets(resFiles)

        touchCreateDate(movieEdit)

        movieEdit.name = App.getStringRes(R.string.demo_project)

        // Runs after the path rewrite and the asset move, so a rejected project still leaves those
        // changes on disk.
        if (!isBuildCompatible(movieEdit)) {
            logger.log("cann not open this sample project on old build")
            return null
        }

        // The save result is only logged. The Intent is built whether or not the save succeeded.
        val succ = ProjectManager.saveProjectSafely(acdprojFileName, movieEdit)
        logger.log("write movieEdit to file, operation succeed: $succ")

        val configFiles = listConfigFiles(sourceFolder, bConfigName)
        // A named config that does not exist also leads to the default navigation, because the
        // filter then yields an empty list.
        return if (configFiles.isEmpty()) {
            logger.log("no config file found, use default navigation to: $guid")
            return buildNavigationIntent(
                NavigationItemDeserializer.createItem(guid),
                file = sourceFolder,
                context = context
            )
        } else {
            parseConfigIntent(
                file = configFiles.first(),
                context = context
            )
        }
    }

    /**
     * Updates the create time in the project file to the current time.
     */
    private fun touchCreateDate(movieEdit: Project) {
        // Writes the current epoch milliseconds through setDuration.
        movieEdit.setDuration(System.currentTimeMillis())
        logger.log("update create date in project file to current time")
    }

    private fun isBuildCompatible(movieEdit: Project): Boolean {
        // Accepts only projects whose timestamp is at or below the fixed constant. Anything larger
        // makes buildSampleProjectIntent return null.
        return 20220926L >= movieEdit.timestamp
    }

    /**
     * Reports null through the callback if creating the local file or submitting the task throws.
     * Otherwise the listener reports the result.
     */
    private fun downloadProject(urlSchema: String, callback: (File?) -> Unit) {
        try {
            val link = urlSchema.removePrefix("acd://deeplink_project/")
            val projectFile = resolveDownloadFile(link)

            // Any earlier file with the same name is replaced by a fresh empty file before the
            // task writes into it.
            if (projectFile.exists()) {
                projectFile.delete()
            }
            projectFile.createNewFile()

            val listener = object : DownloadTask.DownloadListener {

                override fun onStart() {
                    logger.log("prepare download from: $link")
                }

                override fun onProgress(current: Long, max: Long) {
                    // For 512 of 2048 bytes this logs 25.0. The value is only logged and is not
                    // passed on.
                    val progress = ceil(current * 100f / max)
                    logger.log("progress: $progress")
                }

                override fun onError(e: Exception) {
                    logger.log("error when download from $link: $e")
                    callback.invoke(null)
                }

                override fun onComplete(file: File?) {
                    logger.log("download complete file: ${file?.absolutePath}")
                    callback.invoke(file)
                }

                override fun onFinish() {
                }

                override fun cancel() {
                    DownloadNotifier.notifyStart(this)
                }
            }

            // The link after the prefix is parsed as the download URI. Because the executor has
            // one thread, a second deeplink download waits for the first.
            downloadExecutor.submit(DownloadTask(URI.create(link), projectFile, listener))
        } catch (e: Exception) {
            logger.log(e.localizedMessage)
            callback.invoke(null)
        }
    }

    /**
     * The local name is the text after the last slash, so a link ending in ".../b.zip" saves to
     * "<sampleDir>/b.zip".
     */
    fun resolveDownloadFile(downloadLink: String) =
        File(StorageDirs.getDeepLinkSampleDir(), downloadLink.substringAfterLast("/"))

    fun resolveGuidType(guid: String): GuidType {
        // The checks are case-sensitive and run in order, so a string containing both "title" and
        // "transition" resolves to Title.
        return if (guid.isEmpty()) {
            GuidType.None
        } else if (guid.contains("title")) {
            GuidType.Title
        } else if (guid.contains("transition")) {
            GuidType.Transition
        } else {
            GuidType.None
        }
    }

    /**
     * Case-sensitive, so a link ending in ".ZIP" takes the asset route.
     */
    fun isZipUrl(urlSchema: String) = urlSchema.endsWith(".zip")

    /**
     * Reads "DeeplinkProject/<assetName>.zip" from the APK assets and writes it to
     * "<sampleDir>/<assetName>.zip".
     */
    private fun copyAssetProject(assetName: String): File? {
        logger.log("prepare copy project to device: $assetName.zip")
        val context = App.getContext()
        val assets = context.assets
        val assetsProject = "DeeplinkProject" + File.separator +  assetName + ".zip"

        val projectZipFile = File(StorageDirs.getDeepLinkSampleDir(), "$assetName.zip")

        try {
            // The asset is opened before the old copy is deleted, so a missing asset returns null
            // and leaves any existing file untouched.
            assets.open(assetsProject).use { asset ->
                projectZipFile.delete()
                val createFile = projectZipFile.createNewFile()
                if (createFile) {
                    projectZipFile.outputStream().use {
                        asset.copyTo(it)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return projectZipFile
    }

    /**
     * To enforce scoped storage policy, points the paths in the project file to the extracted resource files.
     */
    private fun convertProjectPaths(acdprojFileName: File, resFiles: Array<File>): Project? {
        logger.log("convert path in project file to enforce scoped storage policy")
        // Relocation has to succeed before the project is read. A failure aborts with null.
        if (!ScopedStorageMigrateTask.relocateProject(acdprojFileName, App.useCustomStorage)) {
            return null
        }
        val movieEdit = ProjectManager.readProject(acdprojFileName) ?: return null
        logger.log("start convert path in project file: ${acdprojFileName.name}, resource files in used: ")
        resFiles.forEach {
            logger.log(it.name)
        }

        // With no extracted resources, the project is returned exactly as relocateProject left it.
        if (resFiles.isEmpty()) {
           logger.log("no resource should to be converted")
            return movieEdit
        }

        // Only the clips of track 0 are matched against resource files.
        val tracks = movieEdit.getTrackClips(0)
        val trackCount = movieEdit.getClipCount(0)

        trackPath@ for (index in 0 until trackCount) {
            val orgPath = tracks[index].clip?.getTitle() ?: ""
            resPath@ for (file in resFiles) {
                // Each clip takes the first resource, in listing order, whose name ends its
                // recorded path and which is a regular file. For example, "/old/dir/a.mp4" becomes
                // the absolute path of the extracted "a.mp4".
                if (orgPath.endsWith(file.name) && file.isFile) {
                    tracks[index].clip?.setFilePath(file.absolutePath)
                    break@resPath
                }
            }
        }

        //convert reverse video path in time shift
        val convertedDir = File(StorageDirs.getBaseDir(), "converted")
        // Reverse-video paths are redirected only when the archive holds a top-level "converted"
        // directory. Without one they stay unchanged.
        val dir = resFiles.firstOrNull {
            it.name == "converted" && it.isDirectory
        }

        for (i in 0 until trackCount) {
            val clip = tracks[i].clip
            if (clip is MediaClip) {
                if (clip.hasTimeShifts()) {
                    clip.timeShifts.forEach { timeShift ->
                        if (timeShift.reverseVideoPath != null) {
                            var newPath: String? = null
                            if (dir != null) {
                                // move the file into the extracted "converted" folder
                                val orgPath = timeShift.reverseVideoPath
                                // For "/old/converted/r1.mp4" the parent is "/old/converted",
                                // which is replaced to give "<extracted>/converted/r1.mp4".
                                val parentDir = orgPath.substringBeforeLast("/")
                                newPath = timeShift.reverseVideoPath.replace(parentDir, dir.absolutePath)
                            }
                            if (newPath != null) {
                                timeShift.reverseVideoPath = newPath
                            }
                        }
                    }
                }
            }
        }
        logger.log("convert path finish")
        return movieEdit
    }

    /**
     * Returns every top-level entry except the .acdproj file and the JSON configs. An archive
     * without a project file yields an empty array.
     */
    private fun listResourceFiles(sourceFolder: File): Array<File> {
        val acdprojFileName = findProjectFile(sourceFolder)
        if (acdprojFileName != null) {
            val configFiles = listConfigFiles(sourceFolder)
            // Entries are excluded by file name alone, not by full path.
            val filter = configFiles?.let { ProjectFileFilter(it, acdprojFileName) }
            return sourceFolder.listFiles(filter)
        }
        return emptyArray()
    }

    /**
     * Only subdirectories of a top-level "motionGraphicsTitle" folder are handled.
     */
    private fun copyMotionGraphicsAssets(resFiles: Array<File>) {
        logger.log("start to copy assets to local")
        if (resFiles.isEmpty()) {
            logger.log("no asset need to be copied")
            return
        }

        val titleDir = resFiles.firstOrNull { dir ->
            dir.name == "motionGraphicsTitle" && dir.isDirectory
        }

        //copy mgt res to StorageDirs.getMotionGraphicsTitleDir()
        titleDir?.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                // renameTo moves the folder out of the extracted tree rather than copying it. Its
                // boolean result is not checked, so the log line below prints either way.
                file.renameTo(
                    File(StorageDirs.getMotionGraphicsTitleDir(), file.name)
                )
                logger.log("copy mgt ${file.name} to local")
            }
        }
    }

    /**
     * Without a name, all top-level ".json" files qualify. With one, only "<name>.json" does.
     */
    private fun listConfigFiles(sourceFolder: File, bConfigName: String? = null): List<File> {
        // Text before the first dot, so "title.json" and "title" both select "title.json".
        val configName = bConfigName?.substringBefore(".")
        var configFiles = sourceFolder.listFiles().filter { file ->
            file.extension == "json"
        }
        if (configName != null) {
            configFiles = configFiles.filter {
                it.name == "$configName.json"
            }
        }
        return configFiles
    }

    // the last matching file wins
    private fun findProjectFile(sourceFolder: File) =
        sourceFolder.listFiles().lastOrNull { it.name.endsWith(".acdproj") }

    private fun buildNavigationIntent(
        item: NavigationItem?,
        file: File,
        context: Context
    ): Intent? {
        return item?.createIntent(context, file)
    }

    /**
     * The registered NavigationItemDeserializer decides which concrete NavigationItem the JSON
     * produces.
     */
    private fun parseConfigIntent(file: File, context: Context): Intent? {
        logger.log("parsing config file")
        val gson = GsonBuilder()
            .registerTypeAdapter(NavigationItem::class.java, NavigationItemDeserializer())
            .create()
        val item = FileInputStream(file).bufferedReader().use { reader ->
            gson.fromJson(reader, NavigationItem::class.java)
        }
        // The config's own folder, which is the extracted root, is handed to the item as the base
        // for resolving its files.
        return item.createIntent(context, file.parentFile)
    }

    /**
     * A file filter to exclude files by filename that should not be converted.
     */
    private class ProjectFileFilter(
        private val configFiles: List<File>,
        private val projectFile: File,
    ) : FileFilter {

        /**
         * Rejects the project file and any file whose name matches a config. Everything else
         * counts as a resource.
         */
        override fun accept(pathname: File): Boolean {
            val isConfig = configFiles.any {
                it.name == pathname.name
            }
            return pathname.name != projectFile.name && !isConfig
        }
    }


    companion object {
        private var instance: DeeplinkHelper? = null
        private val TAG = javaClass.name
        /**
         * Both pools are static with one thread each, so they are shared by every DeeplinkHelper
         * and run tasks strictly in submission order.
         */
        private val downloadExecutor: ExecutorService = Executors.newFixedThreadPool(1)
        private val navigateExecutor: ExecutorService = Executors.newFixedThreadPool(1)

        @JvmStatic
        fun getInstance(): DeeplinkHelper {
            // Double-checked creation: the unsynchronized check skips the lock once the instance
            // exists.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = DeeplinkHelper()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Selects the default navigation target when the extracted archive has no matching JSON
     * config.
     */
    enum class GuidType {
        Title,
        Transition,
        None
    }
}
