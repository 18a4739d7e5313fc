/*
 * Downloads every uncached item of a newFiles map from Drive into app storage and returns how many
 * items are cached afterwards. Items already cached are counted first, so progressText starts at,
 * for example, 3/5. Each download is fetched into a randomly named temp file in the cache
 * directory, then copied under the item's local name, and video items get prepareVideo. A failed
 * item is logged and skipped, so the count falls short of the map size and DownloadResultHandler
 * leaves the schedule alone.
 */
package app.drive.sync;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class FileDownloader implements Callable {
    public final TreeMap<String, SignageItem> files;
    public final DriveSignageManager service;
    public FileDownloader(DriveSignageManager service, TreeMap<String, SignageItem> files) {
        this.service = service;
        this.files = files;
    }

    @Override
    public Object call() {
        Log.i("GoogleDriveService", "download start");

        Integer progress = 0;
        int total = this.files.size();
        for (SignageItem file : this.files.values()) {
            if (file.cached) {
                progress++;
            }
        }
        this.service.progressText = progress + "/" + total;
        for (SignageItem file: this.files.values()) {
            Log.i("GoogleDriveService", "download:" + file.name);
            if (file.cached) {
                continue;
            }
            boolean result = false;
            try {
                String fileObjectName = file.fileName;
                File tmpDir = this.service.context.getCacheDir();

                // The whole media file is fetched before the final local file is opened.
                File tmpFile = File.createTempFile(UUID.randomUUID().toString(), ".tmp", tmpDir);
                try (FileOutputStream tmpFos = new FileOutputStream(tmpFile)) {
                    this.service.driveService.files().get(file.id).executeMediaAndDownloadTo(tmpFos);
                }

                try (FileInputStream tmpFis = new FileInputStream(tmpFile);
                     FileOutputStream fos = this.service.context.openFileOutput(fileObjectName, Context.MODE_PRIVATE)) {
                    byte[] buf = new byte[1024];
                    int i = 0;
                    while((i = tmpFis.read(buf)) > 0) {
                        fos.write(buf, 0, i);
                    }
                }
                // A failure skips this, leaving the temp file for the cache-directory cleanup at
                // the start of SyncTask's next sync.
                tmpFile.delete();
                if (file.mimeType.startsWith("video")) {
                    file.prepareVideo(this.service.context);
                }
                // Set only after the copy and any video preparation, so a failed item is not
                // counted.
                file.cached = true;
                result = true;

                Log.i("file saved", fileObjectName);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (result) {
                progress++;
                this.service.progressText = progress + "/" + total;
            }
        }
        return progress;
    }
}
