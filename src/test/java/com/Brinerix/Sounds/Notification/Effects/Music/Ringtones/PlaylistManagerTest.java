/*
 * Drives the playlist manager service under Robolectric by building action intents, handing them
 * to the shared Host, and reading back the local broadcasts the manager answers with. A receiver
 * registered before every test collects those broadcasts in order. The send helper then reduces
 * the last one to its action suffix and STATUS extra, so a whole outcome compares as one string.
 * The tests cover loading a saved file that is missing, fresh or stale, expanding resource arrays
 * into a saved playlist, cancelling a pending load, and the Playlist's own advance rules under
 * repeat and shuffle.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share PREFIX, but EXTRA lacks its Audio477105 segment, so extra keys
     * come from a different root; the assertions pass only while both match the keys the manager
     * reads and writes.
     */
    private static final String PREFIX = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.";
    private static final String EXTRA = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    private static final String FILE = "Audio477105_playlist.json";
    private final Host host = new Host();
    /**
     * Filled by the receiver from listen and emptied by send, so it only ever holds broadcasts
     * from the current step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action the manager sends is dropped
        // here and never reaches send.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // A filter matches only if it holds every category the intent carries, so broadcasts sent
        // with the default category would be rejected without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Explicit intent aimed at the manager class. MAX_AGE_MILLISECS is 86400000 ms, one day,
        // and the stale case below relies on that limit.
        Intent i = new Intent(PREFIX + "action." + action, null, host.app, Audio477105_PlaylistManager.class);
        i.putExtra(EXTRA + "FILENAME", FILE);
        i.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return i;
    }

    /** Sends the intent, runs the manager and returns the last broadcast's name and STATUS. */
    private String send(Intent i) {
        // Cleared first so the last entry comes from this delivery; if the manager sends nothing,
        // get(-1) throws IndexOutOfBoundsException.
        broadcasts.clear();
        host.deliver(i, true);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // The extra 10 characters skip "broadcast.", so PREFIX + "broadcast.PLAYLIST_LOADED" with
        // no STATUS becomes "PLAYLIST_LOADED null".
        return last.getAction().substring(PREFIX.length() + 10) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadTellsMissingFreshAndStalePlaylistsApart() throws Exception {
        // Nothing has been saved under FILE yet, so the first load must report NOT_FOUND rather
        // than STALE.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(intent("LOAD")));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "saved";
        builder.setTracks(new String[] {"a.wav", "http://127.0.0.1/b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"asset", "remote"});
        new Playlist.Loader(builder.build()).save(host.app, FILE);
        assertEquals("PLAYLIST_LOADED null", send(intent("LOAD")));
        Playlist loaded = Audio477105_PlaylistManager.getCurrentPlaylist();
        assertEquals("saved", loaded.id);
        // The remote URI comes back unchanged, and its "remote" type makes the item cacheable.
        assertEquals("http://127.0.0.1/b.mp3", loaded.getUri(1));
        assertTrue(loaded.getItem(1).isCacheable());
        assertEquals(PlaylistStatus.FRESH, Audio477105_PlaylistManager.readStatus(host.app));

        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Rewinding the saved timestamp by two days puts it past the one-day MAX_AGE, so the same
        // file now loads as STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(intent("LOAD")));
    }

    @Test
    public void expandBuildsTheArraysAndSavesThem() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio477105/playlist_0";
        // The current playlist starts empty, carrying only the id; EXPAND must fill it from the
        // four arrays.
        Audio477105_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio477105_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio477105_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio477105_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio477105_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The running AudioService gets a playlist as well, and the size check further down shows
        // the expansion reaches the player too.
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(builder.build());
        assertEquals("PLAYLIST_SAVED null", send(expand));
        // EXPANDED is the first broadcast and SAVED the last, so saving happens after expansion
        // within one delivery.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio477105_PlaylistManager.readStatus(host.app));

        // What was saved reads back as the four arrays' tracks.
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(host.app, FILE);
        Playlist saved = new Playlist(loader, host.app, (byte) 0);
        Resources res = host.app.getResources();
        String[] files = res.getStringArray(R.array.Audio477105_track_files);
        String[] titles = res.getStringArray(R.array.Audio477105_track_titles);
        assertEquals("Audio477105/playlist_0", saved.id);
        assertEquals(files.length, saved.size());
        assertEquals(files.length, player.getPlaylist().size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], saved.getUri(i));
            // Every track taken from the bundled arrays must read back as an asset track.
            assertTrue(saved.getItem(i).isAssetTrack());
        }
        assertArrayEquals(titles, saved.titles.toArray());
        assertEquals(res.getStringArray(R.array.Audio477105_track_descriptions)[0], saved.getItem(0).description);
    }

    @Test
    public void cancelStopsTheNextLoad() {
        Audio477105_PlaylistManager manager = host.service(Audio477105_PlaylistManager.class);
        // CANCEL goes through onStartCommand, and LOAD is then handled directly, so the cancel is
        // already recorded when the load runs.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        broadcasts.clear();
        manager.onHandleIntent(intent("LOAD"));
        // Lets queued work finish before the broadcasts are read.
        host.settle();
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.setTracks(new String[] {"a", "b", "c"}, null, null, null);
        Playlist p = builder.build();
        p.setCurrent(2);
        // At the last index with no repeat, an automatic advance reports false and leaves the
        // index at 2.
        assertFalse(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 on an automatic advance, but a manual advance moves on and
        // wraps from 2 to 0.
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order [0,2,1] starting at track 0, the advances go 0→2→1 and then wrap to 0;
        // previous from the start of the order wraps back to its end, track 1.
        p.shuffleOrder = Arrays.asList(0, 2, 1);
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
    }
}
