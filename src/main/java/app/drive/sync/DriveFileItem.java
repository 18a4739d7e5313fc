/*
 * Holds one Drive entry as listed in the folder picker: its id, name, MIME type, thumbnail and
 * shared flag.
 */
package app.drive.sync;

import android.net.Uri;

import com.google.api.client.util.DateTime;

public class DriveFileItem {
    public String id;
    public String name;
    public String mimeType;
    public boolean hasThumbnail;
    /**
     * FolderListAdapter reads this only when hasThumbnail is true.
     */
    public Uri thumbnailUri;
    /**
     * Shared folders get their own icon in FolderListAdapter.
     */
    public boolean shared;
    public DriveFileItem(String id, String name, String mimeType, boolean hasThumbnail, Uri thumbnail, DateTime modifiedTime, boolean shared) {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
        this.hasThumbnail = hasThumbnail;
        // Without a thumbnail, thumbnailUri stays null. The modifiedTime argument is never stored.
        if (hasThumbnail) {
            this.thumbnailUri = thumbnail;
        }
        this.shared = shared;
    }
}
