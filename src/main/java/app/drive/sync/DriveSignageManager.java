/*
 * Holds the signage state shared by the sync classes and the settings screens. The constructor
 * loads settings from the "config" preferences, rebuilds items from the files already in app
 * storage and makes them the first playlist. A sync cycle runs SyncTask on a Handler, then runs
 * listing and downloading on single-thread executors. buildSchedule then fills schedule, and
 * applySchedule swaps it into playlist and makes newFiles the new cachedFiles. A schedule is a
 * list of (current, next) name pairs, with each item repeated according to its SignageItem counts.
 */
package app.drive.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.hapicom.cloudsignage.R;

public class DriveSignageManager {
    /**
     * Runs FileDownloader, so only one download run executes at a time.
     */
    public final Executor syncExecutor;
    /**
     * Runs the listing tasks created in listFiles.
     */
    public final Executor callbackExecutor;

    public String accountEmail;
    /**
     * Ten minutes; nextSyncTime rounds up to a multiple of this.
     */
    public final Integer syncIntervalSeconds;
    public Locale locale;
    /**
     * Produces the all-digit prefix of local file names; the prefix stripping in the constructor
     * relies on it being digits only.
     */
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    public String folderId;
    public String folderName;
    /**
     * Items of the sync in progress, keyed by Drive name; the TreeMap key order sets the playlist
     * order.
     */
    public TreeMap<String, SignageItem> newFiles;
    /**
     * Built by buildSchedule and waiting for applySchedule to make it the playlist.
     */
    public ArrayList<Pair<String, String>> schedule;
    public ArrayList<Pair<String, String>> playlist;
    /**
     * Items currently stored locally; after applySchedule it is the same map object as newFiles.
     */
    public TreeMap<String, SignageItem> cachedFiles;
    /**
     * Local files that a finished download replaced or removed. applySchedule deletes them.
     */
    public final ArrayList<String> filesToDelete = new ArrayList<>();

    public Integer displaySeconds;
    public Integer fadeInSeconds;
    public Integer fadeOutSeconds;
    public Integer rotation;
    public String scale;
    public Integer maxImagePixel;

    public long pendingDelay = 0;

    public Boolean pseudoSync;
    public Boolean autoStart;

    public Context context;
    public Drive driveService;

    public String progressText = "";

    /**
     * True from buildSchedule until applySchedule; while it is true, SyncTask starts no new sync.
     */
    public boolean scheduleReady = false;
    /**
     * When set, DownloadResultHandler builds a schedule but leaves applying it to someone else.
     */
    public boolean scheduleLocked = false;
    public Handler handler;
    /**
     * SyncTask starts a sync only once the current time is after this.
     */
    public Calendar nextSyncTime;
    public Calendar lastSyncAttempt = null;
    /**
     * Set while a listing or download is in flight, so SyncTask does not start a second one.
     */
    public boolean syncing = false;

    public Runnable syncRunnable = new SyncTask(this);

    public DriveSignageManager(Context context) {
        this.syncExecutor = Executors.newSingleThreadExecutor();
        this.callbackExecutor = Executors.newSingleThreadExecutor();
        this.syncIntervalSeconds = 10 * 60;

        this.accountEmail = "";

        this.context = context;

        // Missing keys fall back to the defaults given here, for example 8 display seconds and
        // scale "c".
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        this.folderId = prefs.getString("folder_id", "");
        this.folderName = prefs.getString("folder_name", "");
        this.displaySeconds = prefs.getInt("default_display_seconds", 8);
        this.fadeInSeconds = prefs.getInt("default_fade_in_seconds", 1);
        this.fadeOutSeconds = prefs.getInt("default_fade_out_seconds", 1);
        this.rotation = prefs.getInt("default_rotation", 0);
        this.scale = prefs.getString("default_scale", "c");
        this.accountEmail = prefs.getString("account_email", "");
        this.maxImagePixel = prefs.getInt("max_image_pixel", 5);
        this.pseudoSync = prefs.getBoolean("pseudo_sync", false);
        this.autoStart = prefs.getBoolean("auto_start", false);

        handler = new Handler();

        // Dates
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            this.locale = Resources.getSystem().getConfiguration().locale;
        }
        this.dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", this.locale);
        this.timeFormat = new SimpleDateFormat("HH:mm", this.locale);
        this.newFiles = new TreeMap<>();

        // Read cached files
        File cacheDir = this.context.getFilesDir();
        // listFiles returns null when the directory cannot be read; then no items load and the
        // first playlist is empty.
        File[] files = cacheDir.listFiles();
        if (files != null && files.length > 0) {
            for (File tmp: files) {
                String fileObjectName = tmp.getName();
                int extensionIndex = fileObjectName.lastIndexOf(".");
                String extension = "";
                if (extensionIndex >= 0) {
                    extension = fileObjectName.substring(extensionIndex + 1);
                }
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
                if (mimeType == null) {
                    mimeType = "image/*";
                }
                // Strips the digit prefix and its dot, for example 12345.a.jpg gives a.jpg. The
                // lazy +? still takes every digit because a dot must follow.
                String name = fileObjectName.replaceFirst("^[0-9]+?\\.", "");
                // Passes true where DriveListingHandler passes false for files still to be
                // downloaded.
                SignageItem item = new SignageItem(context, "", name, fileObjectName, mimeType, true);
                this.newFiles.put(name, item);
            }
        }
        // filesToDelete is still empty here, so applySchedule only installs the playlist and
        // cachedFiles.
        buildSchedule();
        applySchedule();
        for (Pair<String, String> pair : this.playlist) {
            Log.i("signageSchedule", pair.first + ": " + pair.second);
        }
    }

    /**
     * Swaps in the built schedule, and newFiles becomes cachedFiles as the same map object.
     * Clearing scheduleReady lets SyncTask run again. The files that no item uses now are deleted.
     */
    public void applySchedule() {
        this.playlist = this.schedule;
        this.cachedFiles = this.newFiles;
        scheduleReady = false;
        // Runs after the swap, so only names queued by a completed download are removed.
        for (String file : this.filesToDelete) {
            Log.i("GoogleDriveService", file + " deleted");
            this.context.deleteFile(file);
        }
        this.filesToDelete.clear();
    }
    /**
     * Forgets the chosen folder in memory and in preferences. With folderId empty, SyncTask starts
     * no further syncs.
     */
    public void clearFolder() {
        SharedPreferences prefs = this.context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.remove("folder_id");
        e.remove("folder_name");
        e.apply();
        this.folderId = "";
        this.folderName = "";
    }

    /**
     * Turns newFiles, in key order, into (showing, next) pairs. For each item there are
     * displayCount+fadeInCount pairs of (item, next), then fadeOutCount pairs of ("", next), and
     * the last item wraps around to the first. For example, keys a and b with counts 3, 1, 1 give
     * four (a,b), one ("",b), four (b,a) and one ("",a). An empty newFiles gives an empty schedule
     * that is still marked ready.
     */
    public void buildSchedule() {
        int c1, c2, c3;
        this.schedule = new ArrayList<>();
        Map.Entry<String, SignageItem> first = null;
        Map.Entry<String, SignageItem> prev = null;
        // prev lags one entry behind, so each pass emits the pairs of the previous item, whose
        // successor is now known.
        for (Map.Entry<String, SignageItem> item: newFiles.entrySet()) {
            if (first == null) {
                first = item;
            } else {
                c1 = prev.getValue().displayCount(this.displaySeconds);
                c2 = prev.getValue().fadeInCount(this.fadeInSeconds);
                c3 = prev.getValue().fadeOutCount(this.fadeOutSeconds);
                // Only c1 is decremented, so this adds c1+c2 pairs; with 3 and 1 it adds 4.
                while (c1 + c2 > 0) {
                    this.schedule.add(Pair.create(prev.getKey(), item.getKey()));
                    c1--;
                }
                while (c3 > 0) {
                    this.schedule.add(Pair.create("", item.getKey()));
                    c3--;
                }
            }
            prev = item;
        }
        if (first != null) {
            if (this.newFiles.size() == 1) {
                // A single item alternates with a blank slot
                String blankTag = first.getKey() + "#8EE922B87B524B09A2BCBA370F2605B4";
                // For example, one item x with counts 3, 1, 1 gives four (x, blank), one ("",
                // blank), four (blank, x) and one ("", x).
                c1 = first.getValue().displayCount(this.displaySeconds);
                c2 = first.getValue().fadeInCount(this.fadeInSeconds);
                c3 = first.getValue().fadeOutCount(this.fadeOutSeconds);
                for (int n = c1 + c2; n > 0; n--) {
                    this.schedule.add(Pair.create(first.getKey(), blankTag));
                }
                for (int n = c3; n > 0; n--) {
                    this.schedule.add(Pair.create("", blankTag));
                }
                while (c1 + c2 > 0) {
                    this.schedule.add(Pair.create(blankTag, first.getKey()));
                    c1--;
                }
                while (c3 > 0) {
                    this.schedule.add(Pair.create("", first.getKey()));
                    c3--;
                }
            } else {
                // Closes the loop: prev is now the last item, which hands over to the first.
                c1 = prev.getValue().displayCount(this.displaySeconds);
                c2 = prev.getValue().fadeInCount(this.fadeInSeconds);
                c3 = prev.getValue().fadeOutCount(this.fadeOutSeconds);
                while (c1 + c2 > 0) {
                    this.schedule.add(Pair.create(prev.getKey(), first.getKey()));
                    c1--;
                }
                while (c3 > 0) {
                    this.schedule.add(Pair.create("", first.getKey()));
                    c3--;
                }
            }
        }
        scheduleReady = true;
    }

    /**
     * Deletes the files in a directory, recurses into its subdirectories, then deletes the
     * directory itself. The returned value comes only from that final delete.
     */
    public final boolean deleteRecursively(File file) {
        Log.i("GoogleDriveService", "deleteTempFiles");
        Log.i("GoogleDriveService", file.getName());
        boolean result = false;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File childFile : files) {
                    if (childFile.isDirectory()) {
                        deleteRecursively(childFile);
                    } else {
                        result = childFile.delete();
                    }
                }
            }
        }
        result = file.delete();
        return result;
    }

    public String getAutoStartLabel() {
        if (this.autoStart) {
            return this.context.getString(R.string.settings_auto_start_on);
        } else {
            return this.context.getString(R.string.settings_auto_start_off);
        }
    }

    /**
     * Clears what a successful sign-in set: the saved email, the Drive client and the polling.
     */
    public void onSignInFailed() {
        this.context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove("account_email").apply();
        this.accountEmail = "";
        this.driveService = null;
        handler.removeCallbacks(syncRunnable);
    }

    public int getFadeIn() {
        return this.fadeInSeconds;
    }

    public int getFadeOut() {
        return this.fadeOutSeconds;
    }

    public int getRotation() {
        return this.rotation;
    }

    public String getPseudoSyncLabel() {
        if (this.pseudoSync) {
            return this.context.getString(R.string.settings_pseudo_sync_on);
        } else {
            return this.context.getString(R.string.settings_pseudo_sync_off);
        }
    }

    /**
     * Runs the listing on callbackExecutor. The id "root" also takes in items shared with the
     * account; any other id lists only that folder's children.
     */
    public Task<FileList> listFiles(String folderId) {
        if (folderId.equals("root")) {
            return Tasks.call(callbackExecutor, new RootFileListTask(this, folderId));
        } else {
            return Tasks.call(callbackExecutor, new FolderFileListTask(this, folderId));
        }
    }

    /**
     * Writes to preferences with apply, which saves in the background, and updates the field at
     * once.
     */
    public void setAutoStart(boolean autoStart) {
        SharedPreferences prefs = this.context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();

        e.putBoolean("auto_start", autoStart);
        e.apply();
        this.autoStart = autoStart;
    }

    public void setPseudoSync(boolean pseudo) {
        SharedPreferences prefs = this.context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();

        e.putBoolean("pseudo_sync", pseudo);
        e.apply();
        this.pseudoSync = pseudo;
    }

    /**
     * Restarts the polling loop. Any queued SyncTask is removed, and when a folder is set
     * nextSyncTime becomes now, so the run 10 ms later can sync at once.
     */
    public void scheduleSync() {
        handler.removeCallbacks(syncRunnable);
        if (!folderId.equals("")) {
            nextSyncTime = Calendar.getInstance();
        }
        handler.postDelayed(syncRunnable, 10);
    }

    /**
     * Rounds the current time up to the next multiple of syncIntervalSeconds since the epoch. For
     * example, with 600 s, 1250 s gives 1250 - 50 + 600 = 1800 s, and a time exactly on a
     * boundary, such as 1200 s, still moves a full interval ahead to 1800 s.
     */
    public final Calendar nextSyncTime() {
        Calendar nextSyncTime;
        Calendar now = Calendar.getInstance();
        long milliseconds = now.getTimeInMillis();
        milliseconds = milliseconds / 1000;
        milliseconds = (milliseconds - (milliseconds % syncIntervalSeconds) + syncIntervalSeconds) * 1000;
        nextSyncTime = Calendar.getInstance();
        nextSyncTime.setTimeInMillis(milliseconds);

        return nextSyncTime;
    }
}
