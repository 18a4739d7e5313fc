/*
 * Plays cached images in MainActivity with real drawing. It checks both the position and key that
 * the activity reports and the colour actually on screen. Images are copied from test resources
 * into the app's files folder under a timestamp prefix, so the activity starts with them cached
 * and without signing in; time then moves on through the main looper's clock alone. The tests
 * cover the display time, rotation and fitting, pseudo sync between two screens, a new schedule
 * that waits for the playlist to wrap, and the double tap that leaves the signage.
 */
package jp.hapicom.cloudsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import app.drive.sync.DownloadResultHandler;
import app.drive.sync.SignageItem;

/**
 * The signage plays the playlist, one entry a second, as the drawn screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Copies a test resource into the files folder under one fixed timestamp prefix, the form that
     * the activity loads as a cached file on start.
     */
    private void cache(String name, String resource) throws Exception {
        Files.copy(getClass().getResourceAsStream(resource), new File(context.getFilesDir(), "20240101000000." + name).toPath());
    }

    private static void play(double seconds) {
        // Moves only the main looper's fake clock, with no real sleep, unlike TestHost.run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /**
     * Plays until the condition holds. Here the host moves its clock on by a fade's length as the
     * fade starts, so a check waits for an entry rather than for a time.
     */
    private static void playUntil(BooleanSupplier condition) {
        // At most 400 steps of a tenth of a second, which is 40 seconds of play. The assertion
        // after the loop makes a timeout fail here.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            play(0.1);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The colour that the screen shows at a point: RED, BLUE or BLACK.
     */
    private static int pixel(MainActivity activity, int x, int y) {
        int pixel = TestHost.draw(activity).getPixel(x, y);
        // Red is tested first, so a pixel with both red and blue above 128 counts as RED. A pixel
        // with neither counts as BLACK, whatever else it holds.
        return Color.red(pixel) > 128 ? Color.RED : Color.blue(pixel) > 128 ? Color.BLUE : Color.BLACK;
    }

    @Test
    public void playsEachImageForTheDisplayTime() throws Exception {
        cache("a.png", "/red.png");
        cache("b.png", "/blue.png");
        MainActivity activity = TestHost.launch().get();
        activity.showSignage();
        playUntil(() -> "a.png".equals(activity.shownKey));
        // Every check samples the same point, so only the shown image changes between them.
        assertEquals(Color.RED, pixel(activity, 160, 235));
        // Entry 8 of the playlist still shows the first image; the second image follows later.
        playUntil(() -> activity.position == 8);
        assertEquals(Color.RED, pixel(activity, 160, 235));
        playUntil(() -> "b.png".equals(activity.shownKey));
        assertEquals(Color.BLUE, pixel(activity, 160, 235));
    }

    @Test
    public void aLoneImageTurnedAndFittedAlternatesWithBlank() throws Exception {
        cache("a.png", "/red.png");
        // Rotation 90 with scale "f", the value that the Fit choice stores.
        context.getSharedPreferences("config", 0).edit().putInt("default_rotation", 90).putString("default_scale", "f").commit();
        MainActivity activity = TestHost.launch().get();
        activity.showSignage();
        playUntil(() -> "a.png".equals(activity.shownKey));
        // Turned a quarter, the landscape image fills the screen's height but for thin bars at the
        // top and bottom: unturned, or cropped, the bars would differ.
        assertEquals(Color.BLACK, pixel(activity, 160, 5));
        assertEquals(Color.RED, pixel(activity, 160, 60));
        // With one file, the playlist also holds blank entries, keyed by the file name and a "#",
        // and these show black.
        playUntil(() -> activity.shownKey.startsWith("a.png#"));
        assertEquals(Color.BLACK, pixel(activity, 160, 235));
    }

    @Test
    public void pseudoSyncedScreensAgree() throws Exception {
        cache("a.png", "/red.png");
        cache("b.png", "/blue.png");
        // Set before either launch, so both activities start with pseudo sync on.
        context.getSharedPreferences("config", 0).edit().putBoolean("pseudo_sync", true).commit();
        MainActivity first = TestHost.launch().get();
        first.showSignage();
        // The second screen starts three seconds after the first.
        play(3);
        MainActivity second = TestHost.launch().get();
        second.showSignage();
        shadowOf(Looper.getMainLooper()).idle();
        // Stops the first screen's scheduled tick and runs one by hand, so both screens are read
        // at the same clock time. Equal positions then show that the position follows the clock
        // rather than each screen's start.
        first.handler.removeCallbacks(first.ticker);
        first.tick();
        assertEquals(first.position, second.position);
        assertEquals(first.shownKey, second.shownKey);
    }

    @Test
    public void aNewScheduleWaitsForTheWrap() throws Exception {
        cache("a.png", "/red.png");
        cache("b.png", "/blue.png");
        MainActivity activity = TestHost.launch().get();
        activity.showSignage();
        playUntil(() -> activity.position == 5);
        // The next schedule is the cached files plus c.png. The handler's success builds it but
        // must not swap it in yet.
        activity.signage.newFiles = new TreeMap<>(activity.signage.cachedFiles);
        activity.signage.newFiles.put("c.png", new SignageItem(context, "", "c.png", "1.c.png", "image/png", true));
        new DownloadResultHandler(activity.signage, new ArrayList<>()).onSuccess(3);
        // Still 20 entries, ten per file for two files, while scheduleReady marks the new schedule
        // as waiting.
        assertEquals(20, activity.signage.playlist.size());
        assertTrue(activity.signage.scheduleReady);
        playUntil(() -> activity.position == 18);
        assertEquals(20, activity.signage.playlist.size());
        // After the wrap the playlist holds 30 entries for three files, the waiting flag is
        // cleared and play has restarted near entry 0.
        playUntil(() -> activity.signage.playlist.size() == 30);
        assertFalse(activity.signage.scheduleReady);
        assertTrue(activity.position < 2);
    }

    @Test
    public void twoQuickTapsGoBackToTheSettings() throws Exception {
        MainActivity activity = TestHost.launch().get();
        TestHost.run(100);
        TestHost.signIn(activity, "user@example.com");
        activity.showSignage();
        View screen = activity.findViewById(R.id.signage_frame);
        ((View) screen.getParent()).performClick();
        assertTrue(activity.infoExpanded);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signage_info).getVisibility());
        // Four seconds later the info panel has closed by itself.
        play(4);
        assertFalse(activity.infoExpanded);
        assertEquals(View.GONE, activity.findViewById(R.id.signage_info).getVisibility());

        ((View) screen.getParent()).performClick();
        // One tap alone leaves the signage on screen.
        assertNotNull(activity.findViewById(R.id.signage_frame));
        play(1);
        ((View) screen.getParent()).performClick();
        // A second tap within a second goes back to the settings and releases the schedule lock.
        assertNull(activity.findViewById(R.id.signage_frame));
        assertNotNull(activity.findViewById(R.id.settings_value_rotation));
        assertFalse(activity.signage.scheduleLocked);
    }
}
