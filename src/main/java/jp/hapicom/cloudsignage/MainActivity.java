/*
 * Runs the whole app in one activity by swapping layouts: page_signin while signing in,
 * page_settings filled by SignInSuccessListener, page_folder for browsing Drive folders and
 * page_signage for playback. A DriveSignageManager holds the settings, the playlist and the sync
 * state that every page reads. Playback is a one-second ticker on a main-looper handler. Each tick
 * reposts itself until another layout has replaced the signage frame. At that point leaveSignage
 * stops it and applies any schedule that was held back.
 */
package jp.hapicom.cloudsignage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.drive.sync.AutoStartClickListener;
import app.drive.sync.DriveFileItem;
import app.drive.sync.DriveSignageManager;
import app.drive.sync.FolderFirstComparator;
import app.drive.sync.FolderListAdapter;
import app.drive.sync.LabelArrayFormatter;
import app.drive.sync.PseudoSyncChoiceListener;
import app.drive.sync.ResetFlagTask;
import app.drive.sync.RotationClickListener;
import app.drive.sync.ScaleChoiceListener;
import app.drive.sync.SignInFailureListener;
import app.drive.sync.SignInSuccessListener;
import app.drive.sync.SignOutCompleteListener;
import app.drive.sync.SignageItem;
import app.drive.sync.StartupRunnable;
import app.drive.sync.ValueArrayFormatter;
import ui.widget.picker.SettingsNumberPicker;

/**
 * The app's one activity: sign-in, settings, the folder picker and the signage itself.
 */
public class MainActivity extends Activity {
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int SIGN_IN = 1;

    public DriveSignageManager signage;
    /**
     * True for a few seconds after a tap on the signage shows the info; ResetFlagTask clears it.
     */
    public boolean infoExpanded = false;
    /**
     * True when this start went straight to the signage: the sign-in then keeps the screen.
     */
    public boolean autoStart = false;

    public GoogleSignInClient signInClient;
    /**
     * Posts to the main looper, so tick and ResetFlagTask run on the UI thread that owns the
     * views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rows of the open folder in sorted order; onFolderRowClick indexes into this list, so it must
     * be the same list the adapter was given.
     */
    public ArrayList<DriveFileItem> folderItems = new ArrayList<>();
    /**
     * Written only in a listing's success callback, so onChooseFolderClick always saves the folder
     * whose rows are on screen.
     */
    public String openFolderId;
    public String openFolderName;
    /**
     * The playlist entry shown now, and the key whose item the screen shows ("" while faded out).
     */
    public int position;
    public String shownKey;
    /**
     * A single shared instance, so that removeCallbacks(ticker) can cancel every tick that has
     * been posted.
     */
    public final Runnable ticker = this::tick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signage = new DriveSignageManager(this);
        signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN);
        setContentView(R.layout.page_signin);
        // folderId must be non-null here. With auto start on and a folder chosen, StartupRunnable
        // runs after onCreate returns; otherwise a silent sign-in begins at once.
        if (signage.autoStart && !signage.folderId.equals("")) {
            autoStart = true;
            handler.post(new StartupRunnable(this));
        } else {
            startSignIn();
        }
    }

    public void startSignIn() {
        findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
        // silentSignIn completes without any UI when an account is already signed in; either
        // outcome reaches the listeners attached in listen.
        listen(signInClient.silentSignIn());
    }

    public void listen(Task<GoogleSignInAccount> task) {
        task.addOnSuccessListener(new SignInSuccessListener(this));
        // The exception is ignored, and SignInFailureListener is handed the failed task through
        // onComplete.
        task.addOnFailureListener(exception -> new SignInFailureListener(this).onComplete(task));
    }

    public void onSignInClick(View view) {
        // Hiding the button stops a second tap from launching another sign-in intent while the
        // first one is open.
        view.setVisibility(View.INVISIBLE);
        findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
        startActivityForResult(signInClient.getSignInIntent(), SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SIGN_IN) {
            // Any result other than RESULT_OK passes null instead of the data, so only an OK
            // result can yield an account.
            listen(GoogleSignIn.getSignedInAccountFromIntent(resultCode == RESULT_OK ? data : null));
        }
    }

    /**
     * Fills page_settings for the signed-in account, as the sign-in does.
     */
    public void showSettings() {
        // Reuses the sign-in success path with the cached account instead of signing in again.
        new SignInSuccessListener(this).onSuccess(GoogleSignIn.getLastSignedInAccount(this));
    }

    public void onSignOutClick(View view) {
        findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
        // The wait view covers the page until SignOutCompleteListener replaces the layout.
        signInClient.signOut().addOnCompleteListener(new SignOutCompleteListener(this));
    }

    public void onFolderClick(View view) {
        setContentView(R.layout.page_folder);
        // Starts at the Drive root with an empty path label; the choose button is disabled there.
        openFolder("root", "");
    }

    /**
     * Lists the folder and shows it; a failed listing leaves the picker as it was.
     */
    public void openFolder(String id, String name) {
        signage.listFiles(id).addOnSuccessListener(list -> {
            openFolderId = id;
            openFolderName = name;
            folderItems = new ArrayList<>();
            // The listing holds folders and files alike; a missing boolean counts as false, and a
            // missing thumbnail link gives a null Uri.
            for (File file : list.getFiles()) {
                String thumbnail = file.getThumbnailLink();
                folderItems.add(new DriveFileItem(file.getId(), file.getName(), file.getMimeType(),
                        Boolean.TRUE.equals(file.getHasThumbnail()), thumbnail == null ? null : Uri.parse(thumbnail),
                        file.getModifiedTime(), Boolean.TRUE.equals(file.getShared())));
            }
            // Folders first, then by character code; for example B, Z, C.png, a.png, b.png.
            Collections.sort(folderItems, new FolderFirstComparator());
            ((TextView) findViewById(R.id.folder_path)).setText(name);
            ((ListView) findViewById(R.id.folder_list)).setAdapter(new FolderListAdapter(this, R.layout.folder_list_row, folderItems));
            // The root itself can't be chosen, only a folder beneath it.
            findViewById(R.id.folder_choose_btn).setEnabled(!id.equals("root"));
        }).addOnFailureListener(exception -> Toast.makeText(this, R.string.folder_list_failed, Toast.LENGTH_SHORT).show());
    }

    public void onFolderRowClick(View view) {
        // The row carries its index as text in row_position, and that index is mapped back to
        // folderItems.
        DriveFileItem item = folderItems.get(Integer.parseInt(((TextView) view.findViewById(R.id.row_position)).getText().toString()));
        openFolder(item.id, item.name);
    }

    public void onChooseFolderClick(View view) {
        // Stored under config so a restart finds the folder. The manager's fields are also set
        // directly, because apply writes asynchronously.
        getSharedPreferences("config", MODE_PRIVATE).edit()
                .putString("folder_id", openFolderId).putString("folder_name", openFolderName).apply();
        signage.folderId = openFolderId;
        signage.folderName = openFolderName;
        showSettings();
    }

    public void onRotationClick(View view) {
        // Rotation values are numeric strings in degrees; the picker shows the strings and the
        // listener is given the parsed integers.
        String[] values = getResources().getStringArray(R.array.rotation_values);
        ArrayList<Integer> rotations = new ArrayList<>();
        for (String value : values) {
            rotations.add(Integer.valueOf(value));
        }
        // indexOf returns -1 for a rotation not in the list, and picker clamps that to the first
        // entry.
        SettingsNumberPicker np = picker(new ValueArrayFormatter(values), values.length, rotations.indexOf(signage.rotation));
        showPicker(R.string.settings_rotation, np, new RotationClickListener(this, rotations, np));
    }

    public void onScaleClick(View view) {
        ArrayList<String> choices = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.scale_values)));
        String[] labels = getResources().getStringArray(R.array.scale_labels);
        // The choices are scale codes matched against signage.scale; an unknown code also falls
        // back to entry 0.
        SettingsNumberPicker np = picker(new LabelArrayFormatter(labels), labels.length, choices.indexOf(signage.scale));
        showPicker(R.string.settings_scale, np, new ScaleChoiceListener(this, choices, np, labels));
    }

    public void onAutoStartClick(View view) {
        String[] labels = getResources().getStringArray(R.array.auto_start_labels);
        // Index 1 means on and index 0 means off, so auto_start_labels must list the off label
        // first.
        SettingsNumberPicker np = picker(new LabelArrayFormatter(labels), labels.length, signage.autoStart ? 1 : 0);
        showPicker(R.string.settings_auto_start, np, new AutoStartClickListener(this, np, labels));
    }

    public void onPseudoSyncClick(View view) {
        String[] labels = getResources().getStringArray(R.array.pseudo_sync_labels);
        // Uses the same on-is-1 mapping as auto start, so pseudo_sync_labels must also list off
        // first.
        SettingsNumberPicker np = picker(new LabelArrayFormatter(labels), labels.length, signage.pseudoSync ? 1 : 0);
        showPicker(R.string.settings_pseudo_sync, np, new PseudoSyncChoiceListener(this, np, labels));
    }

    /**
     * Builds a picker over 0..count-1; count must be at least 1, and a negative start value
     * becomes 0.
     */
    public SettingsNumberPicker picker(NumberPicker.Formatter formatter, int count, int value) {
        SettingsNumberPicker np = new SettingsNumberPicker(this);
        np.setMinValue(0);
        np.setMaxValue(count - 1);
        np.setFormatter(formatter);
        np.setValue(Math.max(value, 0));
        return np;
    }

    /**
     * Cancel only dismisses the dialog; OK runs the listener, which was built around this same np.
     */
    public void showPicker(int title, SettingsNumberPicker np, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(this).setTitle(title).setView(np)
                .setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void onStartClick(View view) {
        showSignage();
    }

    /**
     * Shows the signage page and plays the playlist one entry a second. A schedule that a sync
     * builds meanwhile is held back until the playlist wraps.
     */
    public void showSignage() {
        setContentView(R.layout.page_signage);
        View frame = findViewById(R.id.signage_frame);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // At 90 or 270 degrees the frame takes the screen's height as its width and the screen's
        // width as its height, so once turned it fills the screen. For example, a 1920x1080 screen
        // gets a 1080x1920 frame turned on its side.
        boolean sideways = signage.rotation % 180 != 0;
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                sideways ? metrics.heightPixels : ViewGroup.LayoutParams.MATCH_PARENT,
                sideways ? metrics.widthPixels : ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        frame.setRotation(signage.rotation);
        // Locked before the first tick, so a sync that finishes during playback can't replace the
        // files in use.
        signage.scheduleLocked = true;
        // -1 makes the first plain tick move to entry 0; a null shownKey never equals a key, so
        // the first entry is always drawn.
        position = -1;
        shownKey = null;
        // Drops any earlier ticker first, so that calling showSignage again doesn't run two
        // tickers.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    public void leaveSignage() {
        handler.removeCallbacks(ticker);
        // Unlocked before the check, so a schedule that was held back is applied once playback
        // stops.
        signage.scheduleLocked = false;
        if (signage.scheduleReady) {
            signage.applySchedule();
        }
    }

    public int nextPosition() {
        if (signage.pseudoSync) {
            // The wall clock picks the entry, so screens that play the same folder agree.
            return (int) (System.currentTimeMillis() / 1000 % Math.max(signage.playlist.size(), 1));
        }
        return position + 1;
    }

    public void tick() {
        View frame = findViewById(R.id.signage_frame);
        if (frame == null) {
            // Another page has replaced the signage.
            leaveSignage();
            return;
        }
        // The next tick is queued before this tick's work, so ticks stay one second apart.
        handler.postDelayed(ticker, 1000);
        // The label follows infoExpanded on every tick, so it hides on the first tick after
        // ResetFlagTask clears the flag.
        findViewById(R.id.signage_info).setVisibility(infoExpanded ? View.VISIBLE : View.GONE);
        int next = nextPosition();
        // The first test catches the end of a plain playlist, or an empty one where next is 0. The
        // second catches pseudo sync wrapping: with 25 entries, position 24 and next 0, so 0 < 24.
        if (next >= signage.playlist.size() || next < position) {
            // The playlist wraps: a schedule held back while playing is applied now.
            if (signage.scheduleReady) {
                signage.applySchedule();
            }
            // After a new schedule is applied, pseudo sync recomputes against its size; plain play
            // starts again at 0.
            next = signage.pseudoSync ? nextPosition() : 0;
        }
        position = next;
        // Each entry's first element is the key shown now. An empty key, and likewise an empty
        // playlist, means fade out.
        String key = signage.playlist.isEmpty() ? "" : signage.playlist.get(position).first;
        // Only a change of key redraws, so an item held over several ticks keeps playing rather
        // than restarting every second.
        if (!key.equals(shownKey)) {
            shownKey = key;
            if (key.isEmpty()) {
                frame.animate().alpha(0f).setDuration(signage.fadeOutSeconds * 1000L);
            } else {
                // A key with no cached item yields null, which show draws as a blank frame.
                show(frame, signage.cachedFiles.get(key));
            }
        }
    }

    /**
     * Fades the item in; a key that names no item, such as a lone item's blank tag, shows blank.
     */
    public void show(View frame, SignageItem item) {
        ImageView image = findViewById(R.id.signage_image);
        VideoView video = findViewById(R.id.signage_video);
        image.setVisibility(View.GONE);
        // Stops the previous video before any new item is shown, so a hidden video never keeps
        // playing.
        video.stopPlayback();
        video.setVisibility(View.GONE);
        // Cancels any fade still running before starting from fully transparent.
        frame.animate().cancel();
        frame.setAlpha(0f);
        frame.animate().alpha(1f).setDuration(signage.fadeInSeconds * 1000L);
        if (item == null) {
            return;
        }
        String path = new java.io.File(getFilesDir(), item.fileName).getPath();
        if (item.mimeType.startsWith("video")) {
            video.setVisibility(View.VISIBLE);
            video.setVideoPath(path);
            video.start();
        } else {
            // Scale code "f" fits the whole image inside the frame; any other code crops it to
            // fill the frame.
            image.setScaleType(signage.scale.equals("f") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(decode(path));
            image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes the image at a power-of-two reduction that fits within maxImagePixel megapixels.
     */
    public Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles inSampleSize until the reduced area fits, since each doubling quarters the pixel
        // count. For example, 4000x3000 is 12 MP; with maxImagePixel 2, 12 > 2 at 1 and 12 > 8 at
        // 2, but 12 <= 32 at 4, so the image is decoded at a quarter of each side.
        while ((long) options.outWidth * options.outHeight
                > signage.maxImagePixel * 1000000L * options.inSampleSize * options.inSampleSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A tap shows the info; a second tap while it shows goes back to the settings.
     */
    public void onSignageTap(View view) {
        // Leaving first stops the ticker; clearing autoStart keeps a later sign-in from holding
        // the signage screen.
        if (infoExpanded) {
            leaveSignage();
            autoStart = false;
            showSettings();
            return;
        }
        infoExpanded = true;
        TextView info = findViewById(R.id.signage_info);
        // nextSyncTime is null until a sync slot has been set, and it is shown as a dash then.
        info.setText(getString(R.string.signage_info, signage.accountEmail, signage.folderName, signage.progressText,
                signage.nextSyncTime == null ? "-" : signage.timeFormat.format(signage.nextSyncTime.getTime())));
        info.setVisibility(View.VISIBLE);
        // Clears the flag after three seconds, so only a second tap inside that window returns to
        // the settings.
        handler.postDelayed(new ResetFlagTask(this), 3000);
    }
}
