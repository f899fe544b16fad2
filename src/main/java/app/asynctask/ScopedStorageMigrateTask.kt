/*
 * Moves the app's external storage tree into the internal files directory as a background progress
 * task, then rewrites stored paths to match. doInBackground first checks a saved success flag and
 * the storage state. It then calls prepareMigration to size the tree, choose move or copy and load
 * the database rows, and migrateFolder to transfer files recursively. Finished transfers are
 * tracked in a MigrationStatus whose completed map is the same object as migratedFiles, and the
 * status is saved to migrate.txt so a later run can skip recorded files. convertProjects and
 * updateDbPaths then swap the external prefix for the custom storage prefix in project files and
 * database rows, and the companion relocateProject rewrites one project file in either direction.
 */
package app.asynctask

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Html
import app.audio.clip.SoundClip
import app.audio.recorder.AppPreferences
import app.database.DatabaseProvider
import app.database.record.FolderRecord
import app.database.record.ProjectRecord
import app.dialog.AlertDialogs
import app.project.ProjectManager
import app.res.drawable.StorageDirs
import app.text.layout.StorageUtils
import com.en.creative.video.editing.App
import com.en.creative.video.editing.R
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.logging.Logger

class ScopedStorageMigrateTask(private val context: Context?, val activity: Activity) : ProgressTask() {

    /**
     * Cleared by any failed transfer attempt or project conversion. Its final value is saved as
     * the success flag, so a false value keeps the next launch from skipping the migration.
     */
    private var noError: Boolean = true

    /**
     * Loaded from migrate.txt in doInBackground, or created fresh when that file is empty or
     * unreadable. It is serialized back to the same file after the transfer and by onPrepare.
     */
    private var migrationStatus: MigrationStatus? = null
    /**
     * Maps a source folder's absolute path to the names of files already transferred from it. It
     * is the same map object as migrationStatus.completed, so additions are saved along with the
     * status.
     */
    private var migratedFiles: HashMap<String, MutableSet<String>>? = null
    private var loggingEnabled = false

    private var showCompleteDialog = false

    private val logTag = "ScopeStorageMigrateTask"
    private val sha256Digest: MessageDigest = MessageDigest.getInstance("SHA-256")
    private val gson = Gson()
    private val logger = Logger.getLogger(logTag)

    /**
     * fileCount comes from the tree walk. movedCount counts every transfer attempt, whether or not
     * it succeeded. totalCount is the progress denominator, covering files, one extra step and
     * every database row.
     */
    private var fileCount = 0
    private var movedCount = 0
    private var totalCount = 0
    /**
     * Set by prepareMigration. True moves files and deletes emptied source directories; false
     * copies and leaves the sources in place.
     */
    private var useRename = true
    private var useMoveApi = true
    /**
     * Number of passes convertProjects makes over failing project files, counting the first pass.
     */
    private val maxRetries = 3

    /**
     * Database rows loaded by prepareMigration and rewritten by updateDbPaths. They stay null, and
     * are read as empty, when prepareMigration did not load them.
     */
    private var webstoreItems : List<ProjectRecord>? = null
    private var webstoreLegacyItems : List<ProjectRecord>? = null
    private var webstoreSubItems : List<FolderRecord>? = null
    private var soundItems: List<SoundClip>? = null

    /**
     * DebugLog receives the value loggingEnabled holds at initialization, so changing
     * loggingEnabled later does not switch taskLogger's logging.
     */
    private val taskLogger = DebugLog(logTag, loggingEnabled)

    /**
     * Safety margin added to the tree size when deciding whether there is room to copy.
     */
    private val maxMigrateBytes = 1024L * 1024L * 500L // 500 MB

    /**
     * Writes the current migration status to migrate.txt so completed transfers survive an
     * interruption. It does nothing until doInBackground has set migrationStatus, and any
     * serialization or write error is only printed.
     */
    override fun onPrepare() {
        taskLogger.log("[*]Update Migrate List")
        val _m = migrationStatus ?: return
        try {
            val jsonString = gson.toJson(_m, MigrationStatus::class.java)
            val migrationFile = File(StorageDirs.getFilesBaseDir(), "migrate.txt")
            taskLogger.log("migrate json: $jsonString")
            migrationFile.writeText(jsonString)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When the migration ran to the end, shows a completion dialog and delays the base completion
     * until the user dismisses it; otherwise it completes at once.
     */
    override fun onPostExecute(result: Void?) {
        if (showCompleteDialog) {
            AlertDialogs.MessageDialogBuilder(activity, Html.fromHtml(App.getStringRes(R.string.data_migration_complete_message)))
                    .setTitle(App.getStringRes(R.string.data_migration_title))
                    .setPositiveText(App.getStringRes(R.string.ok))
                    .setCancelOnTouchOutside(false)
                    .setDismissListener { super.onPostExecute(result) }
                    .showOnUiThread()
        } else {
            super.onPostExecute(result)
        }
    }

    /**
     * Changes every stored folder path and sound clip url that starts with the external app
     * directory so it starts with the custom storage path, saving each changed row through its
     * DAO. Both prefixes are forced to end in a separator, so "/ext/app" cannot match
     * "/ext/apple/x". With "/ext/app/" and "/int/files/", "/ext/app/p/1" becomes "/int/files/p/1".
     * String.replace changes every occurrence of the prefix, not only the leading one.
     */
    fun updateDbPaths() {
        var originalPath = App.getExternalAppDir()
        val sep: String = File.separator
        if (!originalPath.endsWith(sep)) {
            originalPath += sep
        }
        val targetPath = App.getCustomStoragePath().let {
            if (!it.endsWith(sep)) {
                it + sep
            } else {
                it
            }
        }
        val webstoreDao = DatabaseProvider.getSubItemDao()
        val clipDao = DatabaseProvider.getClipDao()
        val soundFxDao = DatabaseProvider.getSoundClipDao()

        // step runs across all four loops and is raised before the null check, so rows without a
        // path still advance progress. With 10 files moved and totalCount 21 from 10 rows, the
        // first row reports (10+1+1)/21, about 57%, and the last reports (10+1+10)/21, 100%.
        var step = 0
        val webstoreItems = webstoreItems.orEmpty()
        val webstoreLegacyItems = webstoreLegacyItems.orEmpty()
        val subItems = webstoreSubItems.orEmpty()
        val soundItems = soundItems.orEmpty()
        for (item in webstoreItems) {
            step += 1
            postProgress(((movedCount.toFloat() + 1 + step) / totalCount.toFloat() * 100.0f).toInt())
            val folderPath = item.folderPath ?: continue
            if (folderPath.startsWith(originalPath)) {
                val newFolderPath = folderPath.replace(originalPath, targetPath)
                taskLogger.log("[+]update item folderPath from $folderPath to $newFolderPath, item type: ${item.itemType}")
                item.folderPath = newFolderPath
                webstoreDao.saveItem(item)
            }
        }
        for (item in webstoreLegacyItems) {
            step += 1
            postProgress(((movedCount.toFloat() + 1 + step) / totalCount.toFloat() * 100.0f).toInt())
            val folderPath = item.folderPath ?: continue
            if (folderPath.startsWith(originalPath)) {
                val newFolderPath = folderPath.replace(originalPath, targetPath)
                taskLogger.log("[+]update item folderPath from $folderPath to $newFolderPath, item type: ${item.itemType}")
                item.folderPath = newFolderPath
                webstoreDao.saveItem(item)
            }
        }
        // Sub items are saved through the clip DAO, unlike the two project lists above.
        for (item in subItems) {
            step += 1
            postProgress(((movedCount.toFloat() + 1 + step) / totalCount.toFloat() * 100.0f).toInt())
            val folderPath = item.folderPath ?: continue
            if (folderPath.startsWith(originalPath)) {
                val newFolderPath = folderPath.replace(originalPath, targetPath)
                taskLogger.log("[+]update item folderPath from $folderPath to $newFolderPath, item type: ${item.itemType}")
                item.folderPath = newFolderPath
                clipDao.saveSubItem(item)
            }
        }
        // Sound clips keep their location in url rather than folderPath.
        for (item in soundItems) {
            step += 1
            postProgress(((movedCount.toFloat() + 1 + step) / totalCount.toFloat() * 100.0f).toInt())
            val localPath = item.url ?: continue
            if (localPath.startsWith(originalPath)) {
                val newLocalPath = localPath.replace(originalPath, targetPath)
                taskLogger.log("[+]update item localPath from $localPath to $newLocalPath, item type: ${item.type}")
                item.url = newLocalPath
                soundFxDao.saveItem(item)
            }
        }
    }

    /**
     * Walks the source tree to count files and bytes, picks move or copy from the free space, and
     * loads the database rows and totalCount. updateDbPaths and the progress figures rely on
     * these, so this must run before either. Returns false after an unreadable tree, showing the
     * error dialog and cancelling, or when the tree holds no files. Below Android O it skips all
     * of this and returns true, leaving the lists null and the counts at zero.
     */
    fun prepareMigration(folder: File) : Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val fsVisitor = FileSizeVisitor()
            try {
                Files.walkFileTree(folder.toPath(), fsVisitor)
            }  catch (e: IOException) {
                showErrorAndCancel()
                return false
            }
            fileCount = fsVisitor.fileCount
            val path = StorageDirs.getFilesBaseDir()
            val availableBytes = StorageUtils.getAvailableBytes(path.absolutePath)
            // move instead of copy when free space can't safely hold a full copy
            useRename = availableBytes <= maxMigrateBytes + fsVisitor.totalSize
            taskLogger.log("[*]Available space for ${folder.absolutePath}: $availableBytes Bytes")
            taskLogger.log("[*]Total file size in ACD: ${fsVisitor.totalSize} Bytes")
            if (useRename) {
                taskLogger.log("[*]use File.renameTo() or Files.move() to move files")
            } else {
                taskLogger.log("[*]use File.copyTo() to move files")
            }
            val webstoreDao = DatabaseProvider.getSubItemDao()
            val webstoreSubDao = DatabaseProvider.getClipDao()
            val soundFxDao = DatabaseProvider.getSoundClipDao()
            webstoreItems = webstoreDao.allItems
            webstoreLegacyItems = webstoreDao.getStickerItems()
            webstoreSubItems = webstoreSubDao.allSubItems
            soundItems = soundFxDao.loadBackgroundAndEffects()
            // The extra 1 matches the step posted after project conversion. Example: 10 files with
            // 3 project rows, 4 sub items, 1 sound clip and 2 legacy rows give 21.
            totalCount = fileCount + 1 +
                    (webstoreItems?.size ?: 0) +
                    (webstoreSubItems?.size ?: 0) +
                    (soundItems?.size ?: 0) +
                    (webstoreLegacyItems?.size ?: 0)
            taskLogger.log("[*]Total file count under ${folder.absolutePath} : $fileCount")
            // Returning false here leaves the success flag unsaved, so the check repeats on the
            // next launch.
            if (fileCount == 0) {
                taskLogger.log("[*]There's nothing need to be mirgated under ${folder.absolutePath}, since file count is 0")
                return false
            }
        }
        return true
    }

    /**
     * Runs the migration until the success flag is saved. It returns early, doing nothing, when
     * there is no context or the flag is already set. Early returns that save the flag stop later
     * attempts; those that don't let a later launch try again.
     */
    override fun doInBackground(vararg params: Void?): Void? {
        val ctx = context ?: run {
            noError = false
            return null
        }
        if(AppPreferences.getBooleanWithDefault("ScopedStorageMigrateSucceed", false, ctx)) {
            return null
        }
        taskLogger.log("[*]Check is Migration Possible")
        val isNewUser = AppPreferences.getBooleanWithDefault("IS_NEW_USER", true, ctx)
        // A new user on target SDK 30 or higher with scoped storage has nothing to bring over, so
        // the flag is saved with noError still true and nothing is moved.
        if (ctx.applicationInfo.targetSdkVersion >= 30 && isNewUser && StorageUtils.isScopedStorageEnabled()) {
            taskLogger.log("[*] New User on API 30, can't migrate!")
            AppPreferences.putBoolean3("ScopedStorageMigrateSucceed", noError, ctx)
            return null
        }
        // Without scoped storage the flag is left unset, so this check runs again on each launch.
        if (!StorageUtils.isScopedStorageEnabled()) {
            taskLogger.log("[*] Detect Android 10 and below, scoped storage is disable")
            return null
        }
        // No external tree means nothing to move, so the flag is saved and the check is not
        // repeated.
        if (!StorageDirs.getExternalBaseDir().exists()) {
            AppPreferences.putBoolean3("ScopedStorageMigrateSucceed", noError, ctx)
            taskLogger.log("[*] External root folder not exists, no need to migrate")
            return null
        }
        val startMilli = System.currentTimeMillis()
        val targetMigrateFolder = StorageDirs.getExternalBaseDir()
        if (!prepareMigration(targetMigrateFolder)) {
            return null
        }
        // An empty migrate.txt makes Gson return null, which leads to a fresh MigrationStatus
        // below. A parse error is printed and handled the same way.
        val file = File(StorageDirs.getFilesBaseDir(), "migrate.txt")
        if (!file.exists()) {
            file.createNewFile()
        }
        try {
            migrationStatus = file.bufferedReader().use { gson.fromJson(it, MigrationStatus::class.java) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (migrationStatus == null) {
            migrationStatus = MigrationStatus()
        }
        // Sharing the completed map means recordMigratedFile updates the very status that is
        // written back to migrate.txt.
        migratedFiles = migrationStatus?.completed
        if (migratedFiles == null) {
            migratedFiles = hashMapOf()
            migrationStatus?.completed = migratedFiles
        }
        try {
            taskLogger.log("[*]Show Migration List in JSON")
            val jsonString = gson.toJson(migrationStatus, MigrationStatus::class.java)
            taskLogger.log("json: $jsonString")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        taskLogger.log("[*]Move Task")
        // The status is written only after the whole tree is processed; onPrepare is the other
        // place that writes it.
        migrateFolder(StorageDirs.getExternalBaseDir().absoluteFile)
        try {
            taskLogger.log("[*]Update Migrate List")
            val jsonString = gson.toJson(migrationStatus, MigrationStatus::class.java)
            taskLogger.log("migrate json: $jsonString")
            file.writeText(jsonString)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        taskLogger.log("[*]Convert Internal Projects")
        // listFiles returns null for a missing or unreadable directory, which convertProjects
        // treats as nothing to convert.
        val internalProjects = StorageDirs.getInternalProjectsDir().listFiles()
        convertProjects(internalProjects, 0)
        // This is the extra step counted in totalCount.
        postProgress(((movedCount.toFloat() + 1) / totalCount.toFloat() * 100.0f).toInt())
        taskLogger.log("[*]Update DB path")
        updateDbPaths()
        val endMilli = System.currentTimeMillis()
        taskLogger.log("[*]Migrate Task Complete")
        taskLogger.log("[*]No error: $noError")
        taskLogger.log("[*]Migration elapsed milli: ${endMilli - startMilli}")
        if (loggingEnabled) {
            taskLogger.log("[*]Log file total elapsed time: ${taskLogger.totalTime}")
        }
        // The flag is saved even when noError is false, recording a failed run, and the completion
        // dialog is still shown.
        AppPreferences.putBoolean3("ScopedStorageMigrateSucceed", noError, ctx)
        showCompleteDialog = true
        return null
    }


    /**
     * Adds the file name under the source folder's absolute path, creating an insertion-ordered
     * set on first use. migrateFolder passes the source folder, so its lookups use the same key.
     * Nothing is recorded while migratedFiles is null.
     */
    fun recordMigratedFile(srcFile: File, targetFolder: File) {
        migratedFiles?.get(targetFolder.absolutePath)?.apply {
            add(srcFile.name)
        } ?: (LinkedHashSet<String>().apply {
            add(srcFile.name)
        }.apply {
            migratedFiles?.put(targetFolder.absolutePath, this)
        })
    }

    /**
     * Transfers one file, overwriting any existing target, and returns true when the file ended up
     * at the target. With preferRename on O and later it tries Files.move and falls back to
     * copyTo; otherwise it copies. Each failed attempt clears noError, including a first attempt
     * that copyTo then recovers, so a run with any fallback is saved as failed. After a copy the
     * source file stays in place.
     */
    fun copyOrMoveFile(srcFile: File, targetFile: File, preferRename: Boolean): Boolean {
        return if (preferRename) {
            if (useMoveApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Files.move(srcFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    onCopyComplete(srcFile)
                } catch (e: Exception) {
                    onCopyFailed(srcFile, targetFile, preferRename)
                    taskLogger.log("[-]step2.2: use copyTo to move file...")
                    try {
                        srcFile.copyTo(targetFile, true)
                        onCopyComplete(srcFile)
                    } catch (e: Exception) {
                        onCopyFailed(srcFile, targetFile, preferRename, e)
                    }
                }
            } else {
                if (!useMoveApi) {
                    targetFile.delete()
                    if (srcFile.renameTo(targetFile)) {
                        onCopyComplete(srcFile)
                    } else {
                        onCopyFailed(srcFile, targetFile, preferRename)
                        taskLogger.log("[-]step2.2: use copyTo to move file...")
                        try {
                            srcFile.copyTo(targetFile, true)
                            onCopyComplete(srcFile)
                        } catch (e: Exception) {
                            onCopyFailed(srcFile, targetFile, preferRename, e)
                        }
                    }
                } else {
                    try {
                        srcFile.copyTo(targetFile, true)
                        onCopyComplete(srcFile)
                    } catch (e: Exception) {
                        onCopyFailed(srcFile, targetFile, preferRename, e)
                    }
                }
            }
        } else {
            try {
                srcFile.copyTo(targetFile, true)
                onCopyComplete(srcFile)
            } catch (e: Exception) {
                onCopyFailed(srcFile, targetFile, preferRename, e)
            }
        }
    }

    /**
     * Always returns true, so callers can return its result as the transfer outcome.
     */
    private fun onCopyComplete(srcFile: File): Boolean {
        taskLogger.log("[+]step2.2: copy complete!")
        taskLogger.log("[+]step2.2: put file ${srcFile.name} into migrate list")
        return true
    }

    /**
     * Always returns false and clears noError. e is absent when a first move attempt fails before
     * a fallback, so the logged message then ends with null.
     */
    private fun onCopyFailed(srcFile: File, targetFile: File, preferRename: Boolean, e: Exception? = null): Boolean {
        noError = false
        if (preferRename) {
            taskLogger.log("[-]step2.2: copy fail!, attempt to rename ${srcFile.name} to ${targetFile.name}, ${e?.localizedMessage}")
        } else {
            taskLogger.log("[-]step2.2: copy fail!, attempt to copy ${srcFile.name} to ${targetFile.name}, ${e?.localizedMessage}")
        }
        return false
    }

    /**
     * Mirrors one source directory into the matching internal directory, found by swapping the
     * external base path for the files base path, and recurses into subdirectories. Names only in
     * the source are transferred. Names on both sides are transferred again unless the migrate
     * list already records them, so an interrupted run resumes without recopying. Returns early
     * when either directory cannot be listed.
     */
    fun migrateFolder(folder: File) {
        taskLogger.log("[+]step1: list all file/dir under folder: ${folder.absolutePath}")
        val set = folder.list()?.toSet() ?: return
        taskLogger.log("[+]step1.1: all files/folders: $set")
        taskLogger.log("[+]step2: copy external to internal")
        val s = folder.absolutePath.replace(StorageDirs.getExternalBaseDir().absolutePath, StorageDirs.getFilesBaseDir().absolutePath)
        taskLogger.log("[+]step2.1: to internalPath $s")
        val internalFolder = File(s)
        StorageDirs.ensureDir(internalFolder, false)
        val targetFiles = internalFolder.list()?.toSet() ?: return
        val commonFiles = set.intersect(targetFiles)
        val newFiles = set.subtract(targetFiles)
        taskLogger.log("[+]step2.2: prepare copy files...")
        first@ for (p in newFiles) {
            val f = File(folder, p)
            val targetF = File(internalFolder, p)
            taskLogger.log("[+]source: ${f.absolutePath}")
            taskLogger.log("[+]dest: ${targetF.absolutePath}")
            // Empty source directories are not recreated internally. In move mode they are deleted
            // along with emptied ones, and File.delete only succeeds on an empty directory, so a
            // directory with leftover files stays.
            if (f.isDirectory) {
                if (f.list()?.isNotEmpty() == true) {
                    StorageDirs.ensureDir(targetF, false)
                    migrateFolder(f)
                }
                if (useRename) {
                    val success = f.delete()
                    taskLogger.log("[+]remove directory: ${f.absolutePath}, successful: $success")
                }
                continue@first
            }

            taskLogger.log("[+]step2.2: copying file from ${f.absolutePath} to ${targetF.absolutePath}")
            // movedCount advances even when the transfer fails, so progress reflects attempts
            // rather than successes.
            val migrateResult = copyOrMoveFile(f, targetF, useRename)
            if (migrateResult) recordMigratedFile(f, folder)
            movedCount += 1
            taskLogger.log("[+]move file progress: $movedCount / $fileCount")
            postProgress(((movedCount.toFloat()) / totalCount.toFloat() * 100.0f).toInt())
        }
        // For a directory present on both sides, the recursion handles its contents, and in move
        // mode the source directory is removed once it is empty.
        first@ for (p in commonFiles) {
            taskLogger.log("[+]detect common file(folder): $p")
            val f = File(folder, p)
            val targetF = File(internalFolder, p)
            taskLogger.log("[+]source: ${f.absolutePath}")
            taskLogger.log("[+]dest: ${targetF.absolutePath}")
            if (f.isDirectory) {
                migrateFolder(f)
                if (useRename) {
                    val success = f.delete()
                    taskLogger.log("[+]remove directory: ${f.absolutePath}, successful: $success")
                }
                continue@first
            }
            taskLogger.log("[+]step2.2: same file detect, copy if need")
            taskLogger.log("[+]step2.2: check migrate list")
            // The lookup key is the source folder path, the same key recordMigratedFile stores
            // under.
            var migrateResult = migratedFiles?.get(folder.absolutePath)?.contains(f.name) == true
            if (!migrateResult) {
                taskLogger.log("[+]step2.2: file ${f.name} not in migrate list, do further check")
                taskLogger.log("[+]step2.2: file ${f.name} hasn't been migrated, migrate now")
                migrateResult = copyOrMoveFile(f, targetF, useRename)
            } else {
                taskLogger.log("[+]step2.2: file ${f.name} already migrated, no need to copy")
            }
            if (migrateResult) {
                taskLogger.log("[+]step2.2: put file ${f.name} into migrate list")
                recordMigratedFile(f, folder)
            }
            movedCount += 1
            taskLogger.log("[+]move file progress: $movedCount / $fileCount")
            postProgress(((movedCount.toFloat()) / totalCount.toFloat() * 100.0f).toInt())
        }
    }

    /**
     * Swaps the external prefix for the custom storage prefix in each .acdproj file among
     * projects. It writes to a temp file, which must pass ProjectManager.isReadableProject before
     * it overwrites the original. Projects with an unreadable temp file are retried by a recursive
     * call. failCount counts passes, so with maxRetries 3 a file is tried at most three times
     * (failCount 0, 1 and 2). Recursion stops once nothing failed, since an empty list returns at
     * once. Directories and other extensions are skipped.
     */
    fun convertProjects(projects: Array<File>?, failCount: Int) {
        var failCount = failCount
        if (projects.isNullOrEmpty()) return
        if (failCount > 0) taskLogger.log("[-]convert projects fail count: $failCount")
        if (failCount >= maxRetries) return
        val failList = arrayListOf<File>()
        for (project in projects) {
            if (project.isDirectory) continue
            if (project.extension == "acdproj") {
                taskLogger.log("[+]step2: replace external path with internal path define in project file")
                // The temp file sits beside the projects and is removed first, so appendText never
                // adds to stale content from an earlier run.
                val tmp = File(StorageDirs.getInternalProjectsDir(), project.name + "_tmp")
                if (tmp.exists()) {
                    taskLogger.log("[+]step2.1: temp project (${tmp.name}) exists, remove it")
                    tmp.delete()
                }
                taskLogger.log("[+]step2.2: create temp project (${tmp.name}) file for writing")
                tmp.createNewFile()
                var originalPath = App.getExternalAppDir()
                val sep: String = File.separator
                if (!originalPath.endsWith(sep)) {
                    originalPath += sep
                }
                val targetPath = App.getCustomStoragePath().let {
                    if (!it.endsWith(sep)) {
                        it + sep
                    } else {
                        it
                    }
                }
                // rewrite each line into the temp project with the internal root
                project.useLines {
                    // Every line, the last included, gets a trailing newline, so the rewritten
                    // file ends in one even if the original did not.
                    it.forEach { line ->
                        tmp.appendText(line.replace(originalPath, targetPath) + "\n")
                    }
                }
                taskLogger.log("[+]step2.3: make sure file integrity")
                if (ProjectManager.isReadableProject(tmp)) {
                    taskLogger.log("[+]step2.3: project is not corrupted")
                    var oldTmp = tmp
                    taskLogger.log("[+]step2.4: rename temp project to the original one")
                    try {
                        // A copy failure here marks the run as failed but does not retry the
                        // project, since only unreadable temp files go to failList.
                        tmp.copyTo(project, true)
                        oldTmp.delete()
                        taskLogger.log("[+]step2.4: complete rename, move to next project")
                    } catch (e: Exception) {
                        noError = false
                        taskLogger.log("[-]step2.4: fail rename ${oldTmp.name} to ${project.name}, error: $e, move to next project")
                    }
                } else {
                    noError = false
                    taskLogger.log("[-]step2.3: something went wrong with the temp project ${tmp.name}, add to fail list")
                    tmp.delete()
                    failList.add(project)
                    taskLogger.log("[-]step2.4: fail, move to next project")
                }
            }
        }
        failCount += 1
        convertProjects(failList.toTypedArray(), failCount)
    }

    /**
     * Shows an error dialog that finishes the activity when dismissed, then cancels the task;
     * prepareMigration calls it when the tree walk fails.
     */
    fun showErrorAndCancel() {
        AlertDialogs.MessageDialogBuilder(activity, App.getStringRes(R.string.more_error))
                .setTitle(App.getStringRes(R.string.data_migration_title))
                .setPositiveText(App.getStringRes(R.string.ok))
                .setCancelOnTouchOutside(false)
                .setDismissListener { activity.finish() }
                .showOnUiThread()
        cancel(true)
    }

    /**
     * Rewrites one project file's stored paths between the external app directory and the custom
     * storage path, independent of any migration run.
     */
    companion object ProjectRelocator {
        @JvmStatic
        fun relocateProject(project: File, toInternal: Boolean): Boolean {
            if (!project.exists()) return false

            val tmp = File(StorageDirs.getProjectsDir(), "${project.name}_tmp")
            // Removing a leftover temp file keeps appendText from adding to old content.
            if (tmp.exists()) {
                tmp.delete()
            }
            try {
                tmp.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            if (!tmp.exists()) return false
            var appDir = App.getExternalAppDir()
            val sep: String = File.separator
            if (!appDir.endsWith(sep)) {
                appDir += sep
            }
            val storagePath = App.getCustomStoragePath().let {
                if (!it.endsWith(sep)) {
                    it + sep
                } else {
                    it
                }
            }
            try {
                if (toInternal) {
                    project.forEachLine { line ->
                        tmp.appendText(line.replace(appDir, storagePath) + "\n")
                    }
                } else {
                    project.forEachLine {line ->
                        tmp.appendText(line.replace(storagePath, appDir) + "\n")
                    }
                }
            } catch (e: Exception) {
                return false
            }
            try {
                tmp.copyTo(project, true)
                tmp.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            return true
        }
    }
}
