/*
 * Reads its inputs as system properties. shared defaults to a fresh temp directory, seconds to 5
 * and out to screen.png, while folder and account have no default. It ends by printing the
 * absolute path of the saved PNG.
 */
package jp.hapicom.cloudsignage;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's start on this machine, where Robolectric is its host: the README's start command runs
 * it, the plain test run leaves it out. It serves -Dfolder through the Drive stand-in, puts
 * -Daccount on the device, launches MainActivity, lets its main looper run for -Dseconds and saves
 * the drawn screen as -Dout. It clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String shared = System.getProperty("shared", "");
        // An empty shared property serves a new, empty temp directory as the shared files.
        TestHost.drive(new File(System.getProperty("folder")),
                shared.isEmpty() ? Files.createTempDirectory("shared").toFile() : new File(shared));
        TestHost.addAccount(System.getProperty("account"));
        MainActivity activity = TestHost.launch().get();
        // seconds is converted to milliseconds for TestHost.run.
        TestHost.run(Long.parseLong(System.getProperty("seconds", "5")) * 1000);
        Bitmap bitmap = TestHost.draw(activity);
        try (FileOutputStream out = new FileOutputStream(System.getProperty("out", "screen.png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen as " + new File(System.getProperty("out", "screen.png")).getAbsolutePath());
    }
}
