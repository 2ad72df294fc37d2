/*
 * Exercises the context-menu actions that make a track the system ringtone, alarm or notification
 * sound, under Robolectric. LegacyMediaStore stands in for the media store, so inserted rows and
 * their file paths can be inspected. The helpers walk the flow the screen needs: pick the entry
 * from a row, confirm the dialog, come back from the write-settings screen, and answer the storage
 * permission request, running the host's pending work after each step. The tests check the copied
 * file, the inserted row and the resulting default URI, that a declined permission starts nothing,
 * and that a remote track is set only from its cached download.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio477105 screen;
    private LegacyMediaStore mediaStore;

    /** MediaStore as a legacy-storage app (targetSdk 28) has it; Robolectric's own refuses _data. */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Every insert lands here in order, and the other operations do nothing: delete and update
         * report 0 rows, and query gives null.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert yields
            // EXTERNAL_CONTENT_URI + "/1", which the tests expect as the default URI.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registers the provider under MediaStore's authority, so the screen's media-store inserts
        // reach rows.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        host = new Host();
    }

    private void open() {
        screen = host.launch(Audio477105.class).get();
        // The app may not write settings until the user allows it on the system screen.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
    }

    /**
     * Changes OP_WRITE_SETTINGS for this uid and package in the shadow AppOpsManager; MODE_ERRORED
     * stands for the user not yet allowing it.
     */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /** Long-presses the row and chooses the context-menu entry titled titleRes. */
    static void chooseFromRow(Audio477105 screen, int row, int titleRes) {
        // The row must already be laid out; otherwise findViewHolderForAdapterPosition gives null
        // and the call below fails.
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // Entries are matched by their shown title, and the first match is sent to the screen. If
        // no title matches, an AssertionError is thrown.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry");
    }

    /**
     * The latest dialog must be an AlertDialog, or the cast fails; the positive button stands for
     * the user agreeing.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** The system's write-settings screen: the user allows it and comes back. */
    private void allowWriteSettings() {
        // The screen must have opened the system write-settings screen for a result; if it did
        // not, this is null and the test fails here.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        // The op is allowed before the result comes back, and the result is RESULT_CANCELED, so
        // only the changed op mode can tell the screen that access was given.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
        host.run();
    }

    private void answerStorage(int requestCode, boolean grant) {
        // Each action uses its own request code: 1 for the ringtone and 3 for the alarm sound in
        // these tests.
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (grant) {
            // Granting on the shadow application first keeps a later permission check in line with
            // the granted result passed below.
            shadowOf(screen.getApplication()).grantPermissions(permissions);
        }
        screen.onRequestPermissionsResult(requestCode, permissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.run();
    }

    @Test
    public void ringtoneFromRowBecomesTheDefaultRingtone() throws Exception {
        // The order matters: choose, confirm, come back from settings, then grant storage with
        // request code 1.
        open();
        chooseFromRow(screen, 0, R.string.audio_context_menu_ringtone);
        confirm();
        allowWriteSettings();
        answerStorage(1, true);

        ContentValues row = mediaStore.rows.get(0);
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The copy sits in the public Ringtones folder under the asset's name, and its bytes must
        // equal the bundled chime.wav.
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.wav"), copy);
        try (InputStream asset = screen.getAssets().open("chime.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void declinedStoragePermissionDropsTheRequest() {
        open();
        // Write settings are allowed up front, so the alarm action skips the settings screen and
        // asks for storage straight away with code 3.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        chooseFromRow(screen, 1, R.string.audio_context_menu_alarm_sound);
        answerStorage(3, false);
        // With storage declined, no service starts and the default alarm stays unset.
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteTrackIsSetFromItsDownloadedCopyOnly() throws Exception {
        String url = "http://127.0.0.1:9/tone.wav";
        // A saved one-track playlist makes the screen list this remote URL instead of the bundled
        // tracks.
        TrackInfoTest.savePlaylist(host.app, new String[] {url}, new String[] {"Tone"}, new String[] {"remote"});
        open();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // The first attempt runs before any cached copy exists, and the order check at the end
        // expects it to end in ACTION_ERROR.
        chooseFromRow(screen, 0, R.string.audio_context_menu_notification_sound);
        host.run();
        // Once downloaded, the cache holds the copy.
        File download = new File(screen.getCacheDir(), "tone.wav");
        Files.write(download.toPath(), new byte[] {1, 2, 3});
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Both a cached path and the merged flag are set before the second attempt, which then
        // sets the sound from this file.
        cache.setPath(url, download.getPath());
        cache.setMerged(url, true);
        chooseFromRow(screen, 0, R.string.audio_context_menu_notification_sound);
        host.run();

        assertEquals(Arrays.asList(SetRingtoneService.ACTION_ERROR, SetRingtoneService.ACTION_RINGTONE_SET), results);
        // The notification copy takes the URL's file name and holds the cached bytes {1, 2, 3},
        // not anything fetched from the URL.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.wav");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)));
    }
}
