/*
 * Keeps one shared manager that signs a user in to Google Drive, builds the Drive client into a
 * static field and starts project tasks against it. Sign-in needs setActivity and setReadyListener
 * first; the activity must pass the result of request 1001 to handleSignInResult, which builds the
 * client and reports through the ready listener. Each started task is tracked by project name in
 * openNames, progressMap and tasks, which the task's listener updates as it starts, advances and
 * ends while a wake lock is held. The folder helpers page through Drive listings and create the
 * vendor folder and its child folder when they are missing.
 */
package app.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import app.project.ProjectSummary;
import app.dialog.AlertDialogs;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Lists;
import app.asynctask.DebugLog;
import app.image.WakeLockUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Signs in to Google Drive and runs project tasks against it.
 */
public class DriveManager {
    public static final String TAG = "e0";
    /**
     * Created on the first getInstance call, under the class lock.
     */
    public static DriveManager instance;
    /**
     * Shared Drive client, null until initDriveService runs; signIn takes its silent path only
     * once this is set.
     */
    public static Drive service;
    /**
     * Read by isNetworkAvailable, the sign-in calls and the dialogs, so it must be set before
     * signIn or loadProject.
     */
    public Activity activity;
    /**
     * Created by startSignIn through createWakeLock; each task's onStart acquires it and the
     * task's end callbacks release it.
     */
    public PowerManager.WakeLock wakeLock;
    public DebugLog logger = new DebugLog(TAG, false);
    /**
     * Names of projects with a running task; setOpen keeps each name at most once.
     */
    public List<String> openNames = new ArrayList<>();
    /**
     * Percent per name; an entry is dropped when progress reaches 100 or when the name is closed.
     */
    public Map<String, Integer> progressMap = new HashMap<>();
    public OnDriveReadyListener readyListener;
    /**
     * Started tasks keyed by project name; a later task for the same name replaces the earlier
     * entry.
     */
    public Map<String, UploadTask> tasks = new HashMap<>();
    /**
     * Single worker thread that loadProject hands to each task.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Application context used for the sign-in client and the credential; dialogs use the activity
     * instead.
     */
    public Context context = App.getAppContext();

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static synchronized DriveManager getInstance() {
        // The synchronized method keeps two first callers from each creating a manager.
        if (instance == null) {
            instance = new DriveManager();
        }
        return instance;
    }

    /**
     * Gets service.
     *
     * @return the service
     */
    public static Drive getDrive() {
        // Static, so DriveQueryTask reads the same client whether it calls through an instance or
        // the class; null before sign-in completes.
        return service;
    }

    /**
     * Sets activity.
     *
     * @param activity the activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Is the network available
     *
     * @return whether a network is connected or connecting
     */
    public boolean isNetworkAvailable() {
        // Throws if activity was never set, because the system service is looked up through it.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available; no active network gives false.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * Signs in, reusing the last signed-in account when the service already exists.
     */
    public void signIn() {
        // With a client already built and a remembered account, the client is rebuilt silently and
        // both the network check and the sign-in screen are skipped.
        if (service != null) {
            GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(context);
            if (gsa != null) {
                initDriveService(gsa);
                return;
            }
        }
        // Reached when no client exists or no account is remembered, and a fresh sign-in needs the
        // network.
        if (!isNetworkAvailable()) {
            new AlertDialogs.MessageDialogBuilder(activity, App.getStringRes(R.string.network_not_available)).showOnUiThread();
            return;
        }

        startSignIn();
    }

    public void startSignIn() {
        // The wake lock is only created here, not acquired.
        createWakeLock();
        // Asks for an ID token, the email and the full Drive scope, the same scope
        // initDriveService later gives the credential.
        GoogleSignInOptions signInOptins = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(context, signInOptins);

        // Signing out first clears the cached account, so the account chooser comes up each time;
        // the launch waits for the sign-out to finish and does not look at its outcome.
        client.signOut().addOnCompleteListener(activity, task -> launchSignIn(client, task));
    }

    private void launchSignIn(GoogleSignInClient client,
                              Task<Void> task) {
        Intent intent = client.getSignInIntent();
        // The activity must pass the result for request code 1001 to handleSignInResult.
        activity.startActivityForResult(intent, 1001);
    }

    public final void createWakeLock() {
        wakeLock = WakeLockUtil.newWakeLock(activity, "Google Drive");
    }

    /**
     * Handles the result intent of the sign-in activity.
     */
    public void handleSignInResult(Intent intent) {
        // Both listeners run once the sign-in task resolves; success builds the client, and
        // failure shows a dialog and reports false.
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(account -> onSignInSuccess(account))
                .addOnFailureListener(e -> onSignInFailure(e));
    }

    private void onSignInSuccess(GoogleSignInAccount account) {
        initDriveService(account);
    }

    private void onSignInFailure(Exception e) {
        Log.d(TAG, "exception = " + e);
        new AlertDialogs.MessageDialogBuilder(activity, App.getStringRes(R.string.network_server_not_available)).showOnUiThread();
        // Reports false so the listener set by setReadyListener learns that sign-in failed; a null
        // listener is skipped.
        if (readyListener != null) {
            readyListener.onReady(false);
        }
    }

    /**
     * The isOpen guard means that when both onSuccess and onComplete fire, the lock is released
     * and the name closed only once.
     */
    private void finishTask(String name) {
        if (isOpen(name)) {
            WakeLockUtil.release(wakeLock);
            setOpen(name, false);
        }
    }

    /**
     * Whether a task is open for the name.
     *
     * @param name the name
     * @return the boolean
     */
    public boolean isOpen(String name) {
        if (openNames.contains(name)) {
            return true;
        }
        return false;
    }

    /**
     * Set working view name.
     *
     * @param name          the name
     * @param isWorkingView the is working view
     */
    public void setOpen(String name, boolean isWorkingView) {
        // A null name is ignored both when opening and when closing.
        if (name == null) {
            return;
        }
        if (isWorkingView) {
            // Reopening an open name does nothing, so its progress is not reset here.
            if (openNames.contains(name)) {
                return;
            }
            openNames.add(name);
            progressMap.put(name, 0);
        } else {
            // Closing drops the name from all three structures, so getTask then gives null and
            // getProgress gives 0.
            openNames.remove(name);
            progressMap.remove(name);
            tasks.remove(name);
            // Called with a null exception on every close, normal completion included.
            LogHub.dispatchError(name, null);
        }
    }

    /**
     * Gets the working progress of the name
     *
     * @param name the name
     * @return the progress
     */
    public int getProgress(String name) {
        // Unknown names, and names whose progress reached 100, read as 0.
        if ((progressMap != null) && progressMap.containsKey(name)) {
            return progressMap.get(name);
        }
        return 0;
    }

    /**
     * Set progress.
     *
     * @param name     the name
     * @param progress the progress
     */
    public void setProgress(String name, int progress) {
        // 100 marks completion and removes the entry; any other value, even one above 100, is
        // stored. Example: setProgress("a", 40) makes getProgress("a") give 40, and a later
        // setProgress("a", 100) makes it give 0.
        if (progress == 100) {
            progressMap.remove(name);
        } else {
            progressMap.put(name, progress);
        }
    }

    /**
     * Told true once initDriveService has built the client and false when sign-in fails.
     */
    public interface OnDriveReadyListener {
        public void onReady(Boolean result);
    }

    /**
     * Init drive service.
     *
     * @param account the account
     */
    public void initDriveService(final GoogleSignInAccount account) {
        // Without a ready listener, a server-unavailable dialog is shown and no client is built.
        if (readyListener == null) {
            new AlertDialogs.MessageDialogBuilder(activity, App.getStringRes(R.string.network_server_not_available)).showOnUiThread();
            return;
        }

        logger.log("setGoogleDriveService, account: " + account.toString());
        // The credential asks for the same full Drive scope requested at sign-in and acts for the
        // signed-in account.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton("https://www.googleapis.com/auth/drive"));
        credential.setSelectedAccount(account.getAccount());
        logger.log("account name: " + credential.getSelectedAccountName() + ", scope: " + credential.getScope());

        // Replaces the static client seen by every getDrive caller, tasks started later included.
        service = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName("Creative Video Editing")
                .build();
        logger.log("app name: " + service.getApplicationName()
                + ", rootURL: " + service.getRootUrl()
                + ", service path: " + service.getServicePath()
        );
        // Runs only after the client is assigned, so the listener can use getDrive right away.
        readyListener.onReady(true);
    }

    /**
     * Sets ready listener.
     *
     * @param listener the listener
     */
    public void setReadyListener(OnDriveReadyListener listener) {
        this.readyListener = listener;
    }

    /**
     * Starts a task for the project on Drive.
     *
     * @param project  the project
     * @param activity the activity that shows the messages
     * @return the started task, or null when it cannot start
     */
    public UploadTask loadProject(final ProjectSummary project, final Activity activity) {
        // The dialog goes to the activity passed in, while isNetworkAvailable reads the activity
        // field.
        if (!isNetworkAvailable() && project != null) {
            new AlertDialogs.MessageDialogBuilder(activity, App.getStringRes(R.string.network_not_available)).showOnUiThread();
            return null;
        }
        // Projects whose version is above this constant are refused with a dialog, and no task
        // starts.
        if (20220926L < project.getVersion()) {
            new AlertDialogs.MessageDialogBuilder(activity, App.getStringRes(R.string.project_load_edit_new_version)).showOnUiThread();
            return null;
        }
        // onStart acquires the wake lock and opens the name; onSuccess, onComplete, onCancelled and
        // onFailure release it and close the name.
        DriveListener listener = new DriveListener() {
            @Override
            public void onStart() {
                // keep the device awake while the task runs
                WakeLockUtil.acquire(wakeLock);
                // Writing 0 after opening leaves progress at 0 even when the name was already open
                // and setOpen returned early.
                setOpen(project.getName(), true);
                setProgress(project.getName(), 0);
                LogHub.dispatchInfo(project.getName());
            }

            @Override
            public void onFileFound(java.io.File file, File driveFile) {
                // This forward and the ones in onProgressUpdate, onSuccess and onComplete reach
                // empty DriveCallbacks methods.
                DriveCallbacks.notifyFileFound(this, file, driveFile);
            }

            @Override
            public void onProgressUpdate(int progress, int total) {
                DriveCallbacks.notifyProgressChanged(this, progress, total);
            }

            @Override
            public void onSuccess(Object data) {
                DriveCallbacks.notifyResult(this, data);
                // finishTask runs after the forward; onComplete calls it too, and the isOpen check
                // turns the second call into a no-op.
                finishTask(project.getName());
            }

            @Override
            public void onComplete(Object result) {
                DriveCallbacks.notifyReady(this, result);
                finishTask(project.getName());
            }

            @Override
            public void onCancelled() {
                // release the wake lock when canceled
                WakeLockUtil.release(wakeLock);
                // setOpen already removed the progress entry, and setProgress with 100 removes it
                // again, so either way the name reads 0.
                setOpen(project.getName(), false);
                setProgress(project.getName(), 100);
                LogHub.dispatchDebug(project.getName());
            }

            @Override
            public void onFailure(Exception exception) {
                // release the wake lock
                WakeLockUtil.release(wakeLock);
                // No progress write follows, because setOpen has already removed the entry.
                setOpen(project.getName(), false);
                LogHub.dispatchError(project.getName(), exception);
            }

            @Override
            public void onStepProgress(int step, int progress, int total) {
                // only step 0 is tracked
                if (step == 0) {
                    // A value of 100 here drops the entry, so getProgress returns 0 while the name
                    // may still be open.
                    setProgress(project.getName(), progress);
                    LogHub.dispatchProgress(project.getName(), progress);
                }

            }

        };
        UploadTask task = new UploadTask(listener);
        task.setProject(project);
        task.setContext(context);
        // executor is set when the manager is built, so plain execute runs only if a caller
        // cleared the public field.
        if (executor != null) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
        // Stored after the task is started; a task already stored under this name is replaced.
        tasks.put(project.getName(), task);
        return task;
    }

    /**
     * Null for names with no stored task, closed names included.
     */
    public UploadTask getTask(String name) {
        if (tasks != null && tasks.containsKey(name)) {
            return tasks.get(name);
        }
        return null;
    }

    /**
     * Creates a folder, optionally under a parent, and asks Drive to return only the id; a failed
     * create is logged and gives an empty id string instead of an exception.
     */
    public String createFolder(String folderName, String parentFolderId) {
        if (parentFolderId != null) {
            logger.log("createFolder with name: " + folderName + ", parentFolderId: " + parentFolderId);
        } else {
            logger.log("createFolder with name: " + folderName + ", parentFolderId: null");
        }
        File metadata = new File();
        metadata.setName(folderName);
        metadata.setMimeType("application/vnd.google-apps.folder");

        // A null parent leaves parents unset, so Drive puts the folder in the user's root.
        if (parentFolderId != null) {
            metadata.setParents(Collections.singletonList(parentFolderId));
        }

        File folder = null;
        try {
            folder = service.files().create(metadata)
                    .setFields("id")
                    .execute();
        } catch (IOException e) {
            logger.log("createFolder exception: " + e.toString());
            e.printStackTrace();
        }

        if (folder != null) {
            logger.log("createFolder with folder id: " + folder.getId());
        }
        String folderId = "";
        if (folder != null) {
            folderId = folder.getId();
        }
        return folderId;
    }

    /**
     * Finds the child folder inside the vendor folder and creates it when no match exists; when
     * several match, the first one listed is used.
     */
    public String getCreativeVideoEditingFolderId() throws IOException {
        List<com.google.api.services.drive.model.File> files = Lists.newArrayList();
        String pageToken = null;
        do {
            // Each page's query calls getVendorFolderId, which runs its own Drive listing and may
            // create both folders first, so a newly created child is found by this listing.
            FileList fileList = service.files().list()
                    .setQ("mimeType='application/vnd.google-apps.folder' and name = 'Creative Video Editing' and '" + getVendorFolderId() + "' in parents and trashed = false")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, mimeType)")
                    .setPageToken(pageToken)
                    .execute();
            if (fileList.getFiles() != null) {
                files.addAll(fileList.getFiles());
            }
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);

        // Reached when no page lists a match; getVendorFolderId is queried again here for the
        // parent id.
        if (files.size() == 0) {
            logger.log("getCreative Video EditingFolderId with file size == 0");
            String creativeVideoEditingFolderId = createFolder("Creative Video Editing", getVendorFolderId());
            logger.log("getCreative Video EditingFolderId folderId: " + creativeVideoEditingFolderId);
            return creativeVideoEditingFolderId;
        } else {
            logger.log("getCreative Video EditingFolderId with file size > 0");
            return files.get(0).getId();
        }
    }

    /**
     * Pages through non-trashed folders with the vendor name directly under root.
     */
    public String getVendorFolderId() throws IOException {
        List<com.google.api.services.drive.model.File> files = Lists.newArrayList();
        String pageToken = null;
        do {
            FileList fileList = service.files().list()
                    .setQ("mimeType='application/vnd.google-apps.folder' and name = 'TorleTro' and 'root' in parents and trashed = false")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, mimeType)")
                    .setPageToken(pageToken)
                    .execute();
            if (fileList.getFiles() != null) {
                files.addAll(fileList.getFiles());
            }
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);

        // On a first run both folders are made here, the child under the new parent, so the
        // caller's own listing then finds the child.
        if (files.size() == 0) {
            logger.log("getVendorFolderId with file size == 0");
            String folderId = createFolder("TorleTro", null);
            // The child's id is discarded; only the parent's id is returned.
            createFolder("Creative Video Editing", folderId);
            logger.log("getVendorFolderId folderId: " + folderId);
            return folderId;
        } else {
            logger.log("getVendorFolderId with file size > 0");
            return files.get(0).getId();
        }
    }

}
