/*
 * Orders Drive entries with folders first and by name within each group, so folder "b" comes
 * before file "a". Name comparison uses String.compareTo, which is case-sensitive.
 */
package app.drive.sync;

import java.util.Comparator;

public class FolderFirstComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        DriveFileItem item1 = (DriveFileItem)o1;
        DriveFileItem item2 = (DriveFileItem)o2;
        if(item1.mimeType.equals("application/vnd.google-apps.folder")) {
            if(!item2.mimeType.equals("application/vnd.google-apps.folder")) {
                return -1;
            }
        } else {
            if(item2.mimeType.equals("application/vnd.google-apps.folder")) {
                return 1;
            }
        }
        return item1.name.compareTo(item2.name);
    }
}
