/*
 * Runs the Drive sync end to end under Robolectric, with local directories that TestHost serves as
 * the user's Drive and as the shared files. It then checks the rules underneath. These are how
 * buildSchedule turns items into one-second playlist pairs, how DriveListingHandler compares a
 * listing with the cache, where the next sync slot falls, and when syncRunnable may start. Cached
 * files are named by modified-time stamp plus the Drive name. A changed file therefore gets a new
 * name, and old and new copies can coexist while playback holds the old schedule.
 */
package app.drive.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.util.Pair;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.hapicom.cloudsignage.MainActivity;
import jp.hapicom.cloudsignage.TestHost;

/**
 * The sync against the Drive stand-in, and the rules that it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sorted, so the directory compares as a set whatever order the listing returns.
     */
    private TreeSet<String> filesDir() {
        return new TreeSet<>(Arrays.asList(context.getFilesDir().list()));
    }

    /**
     * Collects the second element of every pair into a sorted set.
     */
    private static TreeSet<String> keys(List<Pair<String, String>> playlist) {
        TreeSet<String> keys = new TreeSet<>();
        playlist.forEach(entry -> keys.add(entry.second));
        return keys;
    }

    @Test
    public void syncMirrorsTheFolderAndFollowsItsChanges() throws Exception {
        java.io.File mine = Files.createTempDirectory("mine").toFile();
        java.io.File a = new java.io.File(mine, "a.png");
        java.io.File b = new java.io.File(mine, "b.png");
        java.io.File v = new java.io.File(mine, "v.mp4");
        Files.copy(getClass().getResourceAsStream("/red.png"), a.toPath());
        Files.copy(getClass().getResourceAsStream("/blue.png"), b.toPath());
        Files.write(v.toPath(), new byte[] {1, 2, 3});
        for (java.io.File file : new java.io.File[] {a, b, v}) {
            // All three files share one modified time, so their cached names share one stamp
            // prefix.
            assertTrue(file.setLastModified(1700000000000L));
        }
        // A shared file in the trash is not synced.
        java.io.File shared = Files.createTempDirectory("shared").toFile();
        assertTrue(new java.io.File(shared, ".trash").mkdir());
        Files.copy(getClass().getResourceAsStream("/red.png"), new java.io.File(shared, ".trash/t.png").toPath());
        TestHost.drive(mine, shared);
        // Stored before launch so the activity's manager starts with this folder.
        context.getSharedPreferences("config", 0).edit().putString("folder_id", "root").putString("folder_name", "My Drive").commit();
        MainActivity activity = TestHost.launch().get();
        DriveSignageManager signage = activity.signage;
        String stamp = signage.dateFormat.format(1700000000000L);
        // Three bytes are not a playable video, so a 2500 ms length is registered with the shadow
        // retriever under the cached path.
        ShadowMediaMetadataRetriever.addMetadata(new java.io.File(context.getFilesDir(), stamp + ".v.mp4").getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        TestHost.run(100);
        TestHost.signIn(activity, "user@example.com");

        // 25 is the total that the default display and fade times give for two images and the
        // 3-second video.
        assertTrue(TestHost.await(() -> signage.playlist.size() == 25));
        assertEquals(new TreeSet<>(Arrays.asList(stamp + ".a.png", stamp + ".b.png", stamp + ".v.mp4")), filesDir());
        assertEquals(new TreeSet<>(Arrays.asList("a.png", "b.png", "v.mp4")), keys(signage.playlist));
        // The stored slot equals a freshly computed one, which shows the sync set the next whole
        // interval.
        assertEquals(signage.nextSyncTime, signage.nextSyncTime());

        // a.png gets new content and a new time, and b.png is deleted; a past nextSyncTime makes
        // the next check due.
        Files.copy(getClass().getResourceAsStream("/blue.png"), a.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue(a.setLastModified(1700000600000L) && b.delete());
        signage.nextSyncTime = Calendar.getInstance();
        signage.nextSyncTime.add(Calendar.SECOND, -1);
        // While the signage plays, the new schedule waits and the files in use stay.
        signage.scheduleLocked = true;
        // Advances the main looper 30 seconds so the sync task sees the due slot and starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        String newStamp = signage.dateFormat.format(1700000600000L);
        assertTrue(TestHost.await(() -> !signage.syncing && signage.scheduleReady));
        // While locked, the old and new copies of a.png, the deleted b.png and the video all stay
        // on disk, and the playlist still names b.png.
        assertEquals(new TreeSet<>(Arrays.asList(stamp + ".a.png", stamp + ".b.png", newStamp + ".a.png", stamp + ".v.mp4")), filesDir());
        assertEquals(new TreeSet<>(Arrays.asList("a.png", "b.png", "v.mp4")), keys(signage.playlist));
        // Leaving applies the waiting schedule, which deletes the old a.png and the b.png files.
        activity.leaveSignage();
        assertEquals(new TreeSet<>(Arrays.asList(newStamp + ".a.png", stamp + ".v.mp4")), filesDir());
        assertEquals(new TreeSet<>(Arrays.asList("a.png", "v.mp4")), keys(signage.playlist));
        // The new cached copy has the size of a.png's replaced content.
        assertEquals(Files.size(a.toPath()), new java.io.File(context.getFilesDir(), newStamp + ".a.png").length());

        // A restart plays what is cached, the video for its length.
        DriveSignageManager restarted = new DriveSignageManager(context);
        assertEquals(new TreeSet<>(Arrays.asList("a.png", "v.mp4")), keys(restarted.playlist));
        // 2500 ms rounds up to 3 seconds, which replaces the 8-second image time.
        assertEquals(3, restarted.cachedFiles.get("v.mp4").displayCount(8));
    }

    private SignageItem item(String name) {
        // A cached PNG item; no file is needed, because only video items are probed on
        // construction.
        return new SignageItem(context, "", name, "20240101000000." + name, "image/png", true);
    }

    @Test
    public void buildScheduleShapes() {
        DriveSignageManager manager = new DriveSignageManager(context);
        assertTrue(manager.playlist.isEmpty());
        manager.displaySeconds = 2;
        manager.fadeInSeconds = 1;
        manager.fadeOutSeconds = 1;

        manager.newFiles.put("a", item("a"));
        manager.buildSchedule();
        String blank = "a#8EE922B87B524B09A2BCBA370F2605B4";
        // With display 2, fade in 1 and fade out 1, each item takes 4 slots: three that show it
        // and one with the empty key that fades it out.
        assertEquals(Arrays.asList(Pair.create("a", blank), Pair.create("a", blank), Pair.create("a", blank), Pair.create("", blank),
                Pair.create(blank, "a"), Pair.create(blank, "a"), Pair.create(blank, "a"), Pair.create("", "a")), manager.schedule);

        manager.newFiles.put("b", item("b"));
        manager.buildSchedule();
        // buildSchedule only marks the schedule ready; applySchedule swaps it in, clears the flag
        // and makes newFiles the cached map.
        assertTrue(manager.scheduleReady);
        assertEquals(Arrays.asList(Pair.create("a", "b"), Pair.create("a", "b"), Pair.create("a", "b"), Pair.create("", "b"),
                Pair.create("b", "a"), Pair.create("b", "a"), Pair.create("b", "a"), Pair.create("", "a")), manager.schedule);
        manager.applySchedule();
        assertFalse(manager.scheduleReady);
        assertSame(manager.newFiles, manager.cachedFiles);
    }

    private static File listed(String name, DateTime modified) {
        return new File().setId("id-" + name).setName(name).setMimeType("image/png").setModifiedTime(modified);
    }

    @Test
    public void listingDiffAndAPartialDownloadThatAppliesNothing() throws Exception {
        DriveSignageManager manager = new DriveSignageManager(context);
        SignageItem a = item("a.png");
        manager.newFiles = new TreeMap<>();
        manager.newFiles.put("a.png", a);
        manager.newFiles.put("c.png", item("c.png"));
        manager.buildSchedule();
        manager.applySchedule();
        ArrayList<Pair<String, String>> playlist = manager.playlist;
        assertTrue(new java.io.File(context.getFilesDir(), "20240101000000.c.png").createNewFile());
        DateTime stamp = new DateTime(manager.dateFormat.parse("20240101000000"));
        // A folder entry, which the handler leaves out of newFiles.
        File folder = listed("sub", stamp).setMimeType("application/vnd.google-apps.folder");

        // a.png is kept, b.png is new, the folder is skipped and c.png is gone; without a Drive
        // client b.png can't be downloaded, so nothing is applied or deleted.
        manager.syncing = true;
        new DriveListingHandler(manager).onSuccess(new FileList().setFiles(Arrays.asList(listed("a.png", stamp), listed("b.png", stamp), folder)));
        assertEquals(new TreeSet<>(Arrays.asList("a.png", "b.png")), new TreeSet<>(manager.newFiles.keySet()));
        assertSame(a, manager.newFiles.get("a.png"));
        // The download runs off the calling thread, so the test waits for syncing to clear.
        assertTrue(TestHost.await(() -> !manager.syncing));
        assertSame(playlist, manager.playlist);
        assertTrue(new java.io.File(context.getFilesDir(), "20240101000000.c.png").exists());
        assertNull(manager.lastSyncAttempt);

        // An unchanged listing downloads nothing and counts the slot as done.
        manager.cachedFiles.remove("c.png");
        manager.syncing = true;
        Calendar slot = manager.nextSyncTime;
        new DriveListingHandler(manager).onSuccess(new FileList().setFiles(Arrays.asList(listed("a.png", stamp))));
        // Nothing to download, so syncing clears before onSuccess returns.
        assertFalse(manager.syncing);
        assertSame(slot, manager.lastSyncAttempt);
    }

    @Test
    public void nextSyncTimeIsTheNextWholeInterval() {
        DriveSignageManager manager = new DriveSignageManager(context);
        long now = System.currentTimeMillis();
        long next = manager.nextSyncTime().getTimeInMillis();
        // 600000 ms is ten minutes; the slot lands on a multiple of it, after now and at most one
        // interval ahead.
        assertEquals(0, next % 600000);
        assertTrue(next > now && next <= now + 600000);
    }

    @Test
    public void syncTaskStartsOnlyWhenDueAndFree() {
        DriveSignageManager manager = new DriveSignageManager(context);
        manager.folderId = "f1";
        manager.syncRunnable.run();
        assertFalse("no slot yet", manager.syncing);
        manager.nextSyncTime = Calendar.getInstance();
        manager.nextSyncTime.add(Calendar.SECOND, -1);
        manager.scheduleReady = true;
        manager.syncRunnable.run();
        assertFalse("a schedule waits", manager.syncing);
        manager.scheduleReady = false;
        manager.folderId = "";
        manager.syncRunnable.run();
        assertFalse("no folder", manager.syncing);
        manager.folderId = "f1";
        manager.syncRunnable.run();
        assertTrue(manager.syncing);
    }
}
