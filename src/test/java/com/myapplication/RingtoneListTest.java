/*
 * Robolectric tests of the ringtone list of the second category: playing, setting a ringtone as
 * ringtone, notification or alarm, and the permission paths. Before each test the activity starts
 * and opens that category. Its list holds two bundled ringtones, a native ad item at index 2, and
 * two from the content server. Playing a bundled ringtone copies its asset into the app's files
 * folder, and playing a web one downloads it into the cache folder. Setting one writes a media
 * store row and points the system setting at it. Tests that stop the shared server start it again
 * in finally.
 */
package com.myapplication;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Process;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.MusicController;
import com.myapplication.launcher.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static com.myapplication.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneListTest extends AppTestSupport {
    /**
     * Index 0 is Guitar Intro, copied from assets; index 3 is Highway, the first server ringtone,
     * because the ad item takes index 2.
     */
    private static final int BUNDLED = 0, WEB = 3;
    private MainActivity activity;

    @Before
    public void openRock() throws Exception {
        newProcess(false);
        activity = start(true).get();
        click(row(activity, R.id.gridLayout, 1).findViewById(R.id.categoryImageView));
    }

    private ImageView playIcon(int position) {
        return row(activity, R.id.listLayout, position).findViewById(R.id.imagePlayRingtone);
    }

    /**
     * The resource id the drawable was created from, which tells play_btn from play_btn_sel.
     */
    private int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Where playing the first bundled ringtone of category 2 is expected to copy its asset.
     */
    private String bundledFile() {
        return MyListAdapter.getFilesFolderPath(activity) + "/category_2_song_1.mp3";
    }

    private String webFile() {
        return MyListAdapter.getCacheFolderPath(activity) + "/Highway.mp3";
    }

    private byte[] asset() throws Exception {
        try (InputStream in = activity.getAssets().open("songs/category_2_song_1.mp3")) {
            return in.readAllBytes();
        }
    }

    /**
     * The which argument picks the dialog item: 0 for ringtone, 1 for notification sound, 2 for
     * alarm. The matching system setting is then read as the Uri of the media row that became the
     * default.
     */
    private Uri setAs(int position, int which) {
        click(row(activity, R.id.listLayout, position).findViewById(R.id.imageSetAsRingtone));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set as", shadowOf(dialog).getTitle());
        shadowOf(dialog).clickOnItem(which);
        Host.settle();
        String type = which == 0 ? Settings.System.RINGTONE : which == 1 ? Settings.System.NOTIFICATION_SOUND : Settings.System.ALARM_ALERT;
        return Uri.parse(Settings.System.getString(activity.getContentResolver(), type));
    }

    @Test
    public void playBundledThenWebRingtone() throws Exception {
        String bundled = bundledFile();
        click(playIcon(BUNDLED));
        // The copied file must equal the asset byte for byte.
        assertArrayEquals(asset(), Files.readAllBytes(new File(bundled).toPath()));
        assertTrue(MusicController.getInstance(activity).isPlaying());
        assertEquals(R.drawable.play_btn_sel, icon(playIcon(BUNDLED)));

        String web = webFile();
        click(playIcon(WEB));
        // The downloaded file must equal the catalogue file the server reads, found relative to
        // the working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/catalogue/rock/Highway.mp3").toPath()), Files.readAllBytes(new File(web).toPath()));
        assertEquals(R.drawable.play_btn_sel, icon(playIcon(WEB)));
        // Starting a second ringtone resets the first row's icon, so only one row shows as
        // playing.
        assertEquals(R.drawable.play_btn, icon(playIcon(BUNDLED)));
        assertEquals(View.GONE, row(activity, R.id.listLayout, WEB).findViewById(R.id.progressBar).getVisibility());

        // Going back stops playback and resets the playing row's icon.
        activity.onBackPressed();
        Host.settle();
        assertFalse(MusicController.getInstance(activity).isPlaying());
        assertEquals(R.drawable.play_btn, icon(playIcon(WEB)));
    }

    @Test
    public void setWebRingtoneAndBundledAlarm() {
        // A row with the same title but another file is added first; after Highway is set, that
        // row keeps its path and has no is_ringtone value, so a row that only shares the title is
        // neither reused nor flagged.
        ContentValues song = new ContentValues();
        song.put("title", "Highway");
        song.put("_data", "/storage/emulated/0/Music/Highway.mp3");
        Uri other = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);

        Uri ringtone = setAs(WEB, 0);
        assertEquals("'Highway' is set as your ringtone.", ShadowToast.getTextOfLatestToast());
        try (Cursor row = activity.getContentResolver().query(other, new String[]{"_data", "is_ringtone"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("/storage/emulated/0/Music/Highway.mp3", row.getString(0));
            assertTrue(row.isNull(1));
        }
        // The row that the ringtone setting points to carries the title and the cached file's
        // path.
        try (Cursor row = activity.getContentResolver().query(ringtone, new String[]{"title", "_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Highway", row.getString(0));
            assertEquals(webFile(), row.getString(1));
        }

        Uri alarm = setAs(BUNDLED, 2);
        assertEquals("'Guitar Intro' is set as your alarm sound.", ShadowToast.getTextOfLatestToast());
        try (Cursor row = activity.getContentResolver().query(alarm, new String[]{"title", "_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Guitar Intro", row.getString(0));
            assertEquals(bundledFile(), row.getString(1));
        }

        // a second time the row is there: it is updated, and the same row becomes the default
        assertEquals(ringtone, setAs(WEB, 1));
    }

    @Test
    public void deniedStoragePermissionAskedAgainFromRationale() {
        // With storage denied, playing copies nothing and only records a permission request.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String bundled = bundledFile();
        click(playIcon(BUNDLED));
        assertFalse(new File(bundled).exists());
        Object asked = shadowOf(activity).getLastRequestedPermission();

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The result is fed by hand. With the rationale enabled, a denial shows the "Permission
        // denied" dialog, and its positive button asks again with a new request and the same code.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission denied", shadowOf(rationale).getTitle());
        click(rationale.getButton(AlertDialog.BUTTON_POSITIVE));
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app()).grantPermissions(storage[0]);
        // Once the permission is granted, the held-back play goes ahead: the asset is copied and
        // the row shows as playing.
        activity.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.settle();
        assertTrue(new File(bundled).exists());
        assertEquals(R.drawable.play_btn_sel, icon(playIcon(BUNDLED)));
    }

    @Test
    public void writeSettingsDeniedThenGrantedAndFailedDownload() throws Exception {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, choosing ringtone shows the settings message and
        // writes no ringtone setting.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        click(row(activity, R.id.listLayout, WEB).findViewById(R.id.imageSetAsRingtone));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.settle();
        assertEquals(activity.getString(R.string.permission_writesettings_ringtone_settings), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and the result arrives, the app completes the ringtone it held
        // back.
        activity.onActivityResult(103, Activity.RESULT_OK, null);
        assertNotNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        // Row 4, Thunder, needs a download; with the server stopped the app shows no_network and
        // leaves the play icon unselected and visible.
        server.stop();
        try {
            click(playIcon(4));
            assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.play_btn, icon(playIcon(4)));
            assertEquals(View.VISIBLE, playIcon(4).getVisibility());
        } finally {
            server = Host.startContentServer();
        }
    }
}
