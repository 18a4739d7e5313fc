/*
 * Gives the tests what a device would: a local Drive server with its URL in "config", Google
 * accounts in the account manager, a launch through the main intent, and ways to move the main
 * looper on. run sleeps for real as it advances the fake clock, so work on other threads, such as
 * HTTP calls to the Drive server, can finish in the same span. await repeats run until a condition
 * holds. signIn needs an activity on the sign-in screen, and draw needs one that is laid out.
 */
package jp.hapicom.cloudsignage;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.DriveServer;

/**
 * The host's part, as a device would play it: the Drive stand-in and the "config" root URL that
 * points at it, a Google account on the device, the launcher's start and the main looper's time.
 */
public final class TestHost {
    private TestHost() {
    }

    public static DriveServer drive(File mine, File shared) throws IOException {
        DriveServer server = new DriveServer(mine, shared);
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
                .putString("drive_root_url", server.rootUrl()).commit();
        return server;
    }

    public static void addAccount(String email) {
        // The type "com.google" is what the account chooser's filter and the token stub look for.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    public static ActivityController<MainActivity> launch() {
        Intent intent = Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views are laid out for draw.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Signs in as a user does: the sign-in button, then the device's account chooser answers.
     */
    public static void signIn(MainActivity activity, String email) throws InterruptedException {
        // The account must be on the device before the chooser answers, or the token stub refuses
        // it.
        addAccount(email);
        activity.findViewById(R.id.signin_btn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chosen name goes in the extra that the sign-in stub reads. The result is matched to
        // the intent that the sign-in button started.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        // The outcome is ignored, so a sign-in that never reaches the settings fails later, at the
        // caller's own checks.
        await(() -> activity.findViewById(R.id.settings_value_rotation) != null);
    }

    /**
     * Draws the activity's window as the screen shows it.
     */
    public static Bitmap draw(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // Needs a laid-out view, because a bitmap with zero width or height can't be created.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Lets the main looper run, in step with the clock, for the given milliseconds.
     */
    public static void run(long millis) throws InterruptedException {
        // Steps of 20 ms, rounded up: run(100) takes five steps, while run(30) takes two, which is
        // 40 ms.
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 500 steps of 20 ms make the ten seconds. The last check is returned, not asserted.
        for (int t = 0; t < 500 && !condition.getAsBoolean(); t++) {
            run(20);
        }
        return condition.getAsBoolean();
    }
}
