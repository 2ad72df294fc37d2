/*
 * Plays the screen's tracks through the real AudioService under Host, checking the service's state
 * and the controls together after taps, row clicks, row menu choices and simulated time. Every
 * action is followed by host.run, so intents the screen starts are handled before the asserts;
 * pass moves the main looper's clock so that tracks reach their end.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    private ActivityController<Audio477105> controller;
    private Audio477105 screen;
    private AudioService service;

    private void launch() {
        // The service exists before the screen, so the screen's bind reaches this instance.
        service = host.service(AudioService.class);
        controller = host.launch(Audio477105.class);
        screen = controller.get();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Clicks the row's own view, which goes through TrackViewHolder's listener and
        // getAdapterPosition.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void rowMenu(int group, int position) {
        // The item's group is the first argument, and its id is the row position.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, position, 0, "x"));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void pass(long ms) {
        // Advances the main looper's clock and runs what falls due, so pass(Host.MEDIA_DURATION)
        // takes a track to its end.
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String title(int position) {
        // Titles are read from the app's own array, so the rows are expected to follow its order.
        return screen.getResources().getStringArray(R.array.Audio477105_track_titles)[position];
    }

    private void assertPlaying(int position) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(position, service.getPlaylist().getCurrentIndex());
        assertEquals(title(position), text(R.id.track_title));
    }

    @Test
    public void rowTapPlaysTheTrackAndTheControlsFollow() {
        launch();
        tapRow(2);
        assertPlaying(2);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // MEDIA_DURATION is 3000 ms, which TimeFormat shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        // The ongoing notification opens the screen, marked as coming from it.
        Notification n = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio477105.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // A second of play before the pause gives the later position check something to measure.
        pass(1000);
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        pass(600);
        // 600 ms into the pause the current time is hidden, and after play it shows again.
        assertFalse(shown(R.id.time_current));
        tap(R.id.play);
        assertPlaying(2);
        assertTrue(shown(R.id.time_current));
        // Resuming keeps the paused position instead of starting over.
        assertTrue(service.getPosition() >= 1000);

        tap(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTracksEndMovesByTheRepeatAndShuffleModes() {
        launch();
        tapRow(3);
        pass(Host.MEDIA_DURATION);
        // In the starting repeat mode, the end of row 3 stops playback.
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        tap(R.id.indicator_repeat);
        tapRow(3);
        pass(Host.MEDIA_DURATION);
        // After one tap on repeat, the same row plays again and is under a second in.
        assertPlaying(3);
        assertTrue(service.getPosition() < 1000);
        tap(R.id.indicator_repeat);
        pass(Host.MEDIA_DURATION);
        // After a second tap, the end of row 3 wraps to row 0.
        assertPlaying(0);
        tap(R.id.indicator_shuffle);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        pass(Host.MEDIA_DURATION);
        // Shuffle follows shuffleOrder from the place of 0 and wraps, so for [2, 0, 3, 1] the next
        // track is 3.
        assertPlaying(order.get((order.indexOf(0) + 1) % order.size()));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndReachTheServiceAfterARestart() {
        launch();
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        // Two taps cycle the mode to ALL_TRACKS, as both the toast and the service show.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // The modes are stored under their enum names in this preferences file.
        SharedPreferences prefs = screen.getSharedPreferences("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", 0);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        // With the screen destroyed and the service dropped, the relaunch must read the modes back
        // from preferences.
        controller.pause().stop().destroy();
        host.stop(AudioService.class);
        launch();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void rowMenuActsOnTheServiceOnlyForItsCurrentTrack() {
        launch();
        tapRow(1);
        pass(1500);
        // An entry on row 0, which is not playing, leaves the service as it was; the same entry on
        // row 1 acts on it.
        rowMenu(16, 0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        rowMenu(16, 1);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        rowMenu(18, 1);
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        rowMenu(14, 1);
        assertPlaying(1);
        rowMenu(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    private void savePlaylist(String file, String type) throws Exception {
        // Row 0 is chime.wav and row 1 is the given file with its type; the screen then launches
        // on that playlist.
        TrackInfoTest.savePlaylist(host.app, new String[] {"chime.wav", file}, new String[] {"Soft Chime", "Gone"}, new String[] {"asset", type});
        launch();
    }

    @Test
    public void aRemoteTrackStreamsUnlessTheCacheHoldsItsCopy() throws Exception {
        String uri = "http://127.0.0.1:9/a.mp3";
        savePlaylist(uri, "remote");
        tapRow(1);
        // With no cached copy, the remote row streams.
        assertTrue(service.isStreaming());
        File copy = new File(screen.getFilesDir(), "a.mp3");
        copy.createNewFile();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setPath(uri, copy.getPath());
        // A path together with the merged mark makes the copy count as held, so the next play
        // reads the file.
        cache.setMerged(uri, true);
        // Stopping first means the next row tap starts a new play that consults the cache.
        tap(R.id.stop);
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aMissingAssetIsReportedInTheControls() throws Exception {
        savePlaylist("gone.wav", "asset");
        tapRow(1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // The missing file's name is formatted into playback_missing_asset and shown where the
        // title goes.
        assertEquals(screen.getString(R.string.playback_missing_asset, "gone.wav"), text(R.id.track_title));
    }
}
