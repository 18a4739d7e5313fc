/*
 * Describes one playlist file: its Drive id, its name, its local file name in the app's files
 * directory and its MIME type. It also turns the manager's second settings into per-item tick
 * counts. Only a video's display count differs from the setting: once prepareVideo has read it,
 * the length from the file's metadata, rounded up to whole seconds, replaces the image display
 * time.
 */
package app.drive.sync;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * One cached or to-be-downloaded Drive file of the playlist. Counts are in one-second ticks.
 */
public class SignageItem {
    public String id;
    public String name;
    public String fileName;
    public String mimeType;
    public boolean cached;
    /**
     * A video's length in whole seconds, read by prepareVideo; 0 until then.
     */
    public int videoSeconds = 0;

    public SignageItem(Context context, String id, String name, String fileName, String mimeType, boolean cached) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.cached = cached;
        // A video that is already on disk gets its length now; a new one after its download.
        if (cached && mimeType.startsWith("video")) {
            prepareVideo(context);
        }
    }

    /**
     * Reads the downloaded video's length, so that it shows for as long as it plays.
     */
    public void prepareVideo(Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(new File(context.getFilesDir(), this.fileName).getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // Rounds milliseconds up, so 2500 ms gives (2500 + 999) / 1000 = 3 seconds and a
                // video is never cut short; a clip under one second still counts as 1.
                this.videoSeconds = (int) ((Long.parseLong(duration) + 999) / 1000);
            }
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        } finally {
            try {
                // release runs on every path, and a failure inside it is swallowed so it can't
                // hide the result already read.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * An image shows for the display time, a video for its length.
     */
    public int displayCount(int displaySeconds) {
        return this.videoSeconds > 0 ? this.videoSeconds : displaySeconds;
    }

    public int fadeInCount(int fadeInSeconds) {
        return fadeInSeconds;
    }

    public int fadeOutCount(int fadeOutSeconds) {
        return fadeOutSeconds;
    }
}
