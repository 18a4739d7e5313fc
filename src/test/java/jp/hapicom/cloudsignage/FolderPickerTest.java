/*
 * Drives the folder picker through its UI. It signs in, lists the root and opens a subfolder with
 * more than one page of children. It then waits for a thumbnail, chooses the folder and checks
 * what the settings page, the preferences and the manager hold afterwards. A second test pins the
 * order that FolderFirstComparator gives.
 */
package jp.hapicom.cloudsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.drive.sync.DriveFileItem;
import app.drive.sync.FolderFirstComparator;

/**
 * Choosing a Drive folder through the picker and the Drive stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {
    /**
     * Renders every row and describes it by name, a shared mark and whether it opens on click, so
     * order and clickability compare as plain strings.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            DriveFileItem item = (DriveFileItem) adapter.getItem(i);
            rows.add(item.name + (item.shared ? " shared" : "") + (row.isClickable() ? " opens" : ""));
        }
        return rows;
    }

    @Test
    public void chooseASubfolder() throws Exception {
        File mine = Files.createTempDirectory("mine").toFile();
        File shared = Files.createTempDirectory("shared").toFile();
        assertTrue(new File(mine, "Sub").mkdir() && new File(shared, "Team").mkdir());
        Files.copy(getClass().getResourceAsStream("/red.png"), new File(mine, "Sub/x.png").toPath());
        // More children than Drive's page of 100.
        for (int i = 100; i < 200; i++) {
            assertTrue(new File(mine, "Sub/y" + i + ".txt").createNewFile());
        }
        Files.copy(getClass().getResourceAsStream("/red.png"), new File(mine, "top.png").toPath());
        TestHost.drive(mine, shared);
        MainActivity activity = TestHost.launch().get();
        TestHost.run(100);
        TestHost.signIn(activity, "user@example.com");

        // Opens the picker, which lists the Drive root.
        activity.findViewById(R.id.folder_row).performClick();
        ListView list = activity.findViewById(R.id.folder_list);
        assertTrue(TestHost.await(() -> list.getAdapter() != null));
        // Folders come first and open, the shared folder sits beside the user's own, and the
        // top-level file does not open.
        assertEquals(Arrays.asList("Sub opens", "Team shared opens", "top.png"), rows(list));
        assertFalse(activity.findViewById(R.id.folder_choose_btn).isEnabled());

        list.getAdapter().getView(0, null, list).performClick();
        // x.png sorts before the y files by character code.
        assertTrue(TestHost.await(() -> list.getAdapter().getCount() == 101 && rows(list).get(0).equals("x.png")));
        View row = list.getAdapter().getView(0, null, list);
        // The thumbnail loads asynchronously, so the test waits until the row has a drawable.
        assertTrue(TestHost.await(() -> ((ImageView) row.findViewById(R.id.row_thumbnail)).getDrawable() != null));

        activity.findViewById(R.id.folder_choose_btn).performClick();
        TestHost.run(100);
        // Choosing returns to the settings page, which shows the folder's name.
        assertEquals("Sub", ((TextView) activity.findViewById(R.id.selected_folder_name)).getText().toString());
        assertTrue(activity.findViewById(R.id.signage_start_btn).isEnabled());
        assertEquals("Sub", RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getString("folder_name", ""));
        assertEquals(activity.openFolderId, activity.signage.folderId);
        assertNotNull(activity.signage.nextSyncTime);
    }

    @Test
    public void foldersFirstThenByCharacterCode() {
        String folder = "application/vnd.google-apps.folder";
        List<DriveFileItem> items = new ArrayList<>();
        for (String[] item : new String[][] {{"b.png", "image/png"}, {"Z", folder}, {"a.png", "image/png"}, {"B", folder}, {"C.png", "image/png"}}) {
            items.add(new DriveFileItem("", item[0], item[1], false, null, null, false));
        }
        items.sort(new FolderFirstComparator());
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item.name));
        // Folders come first, and each group is in character-code order, so uppercase sorts before
        // lowercase and C.png precedes a.png.
        assertEquals(Arrays.asList("B", "Z", "C.png", "a.png", "b.png"), names);
    }
}
