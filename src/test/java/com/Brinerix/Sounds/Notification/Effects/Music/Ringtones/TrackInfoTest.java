/*
 * Checks the track-info dialog and the share action reached from a track row's context menu.
 * Stream tests start a local HttpServer that serves only /7.html with a chosen status and body,
 * counting each request. They then save a one-track playlist aimed at that server, which the
 * screen loads instead of the bundled list. The server is stopped after every test. Dialog fields
 * are read through text(), which gives null for hidden views, so a missing section compares as
 * null.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private HttpServer server;
    /**
     * Counts hits on the stats page; the recreation test expects exactly one across both activity
     * instances.
     */
    private final AtomicInteger statsRequests = new AtomicInteger();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A SHOUTcast server on 127.0.0.1 whose 7.html answers with status and page. */
    private void liveStream(int status, String page) throws Exception {
        // Port 0 lets the system pick a free port, which the playlist URL then reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statsRequests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The body length is sent as a fixed content length before the body is written, and
            // the exchange is then closed.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html has a handler; the /stream path itself is never served.
        savePlaylist(host.app, new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"}, new String[] {"Radio"}, new String[] {"live"});
    }

    /** The screen's saved playlist, which it loads instead of the bundled one. */
    static void savePlaylist(Context context, String[] uris, String[] titles, String[] types) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio477105/playlist_0";
        builder.className = Audio477105.class.getName();
        // The description array has uris.length null entries, so every saved track has no
        // description.
        builder.setTracks(uris, titles, new String[uris.length], types);
        new Playlist.Loader(builder.build()).save(context, "Audio477105_playlist.json");
    }

    private View trackInfo(Audio477105 screen) {
        RingtoneTest.chooseFromRow(screen, 0, R.string.audio_context_menu_track_info);
        host.run();
        // The info action must have opened a dialog that is still showing when it is read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View info, int id) {
        TextView view = info.findViewById(id);
        // A hidden view counts as absent whatever text it holds.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledSoundShowsItsInfo() {
        Audio477105 screen = host.launch(Audio477105.class).get();
        View info = trackInfo(screen);
        assertEquals("Soft Chime", text(info, R.id.title_text));
        assertEquals("A gentle two-tone chime", text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsListenerStats() throws Exception {
        // The test expects 3 and 5 as the current-listener pair, 7 as the peak, 100 as the maximum
        // and 128 as the bitrate. Everything after the sixth comma, including its own comma,
        // becomes the song line under the track title.
        liveStream(200, "<html><body>3,1,7,100,5,128,Band - Song, Live</body></html>");
        Audio477105 screen = host.launch(Audio477105.class).get();
        View info = trackInfo(screen);
        String eol = System.getProperty("line.separator");
        // The track title, a blank line, then the song from the stats page.
        assertEquals("Radio" + eol + eol + "Band - Song, Live", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 3, 5)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_peak_listeners, 7)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(stats, stats.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void failedStatsPageIsNotAskedAgainAfterRecreation() throws Exception {
        // A 404 page gives no stats. After recreation the dialog still shows none, and the request
        // count of 1 shows that the failure was remembered instead of asked again.
        liveStream(404, "gone");
        ActivityController<Audio477105> controller = host.launch(Audio477105.class);
        assertEquals("Radio", text(trackInfo(controller.get()), R.id.title_text));
        controller.recreate();
        host.run();
        View info = trackInfo(controller.get());
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(1, statsRequests.get());
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio477105 screen = host.launch(Audio477105.class).get();
        String expected = screen.getString(R.string.listening_to, "Soft Chime");
        RingtoneTest.chooseFromRow(screen, 0, R.string.audio_context_menu_share);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Two ACTION_SEND activities are expected, one from the row's share entry and one from the
        // share menu item, and both must carry the same text.
        for (int i = 0; i < 2; i++) {
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("text/plain", sent.getType());
            assertEquals(expected, sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
