/*
 * Drives the track cache end to end through the screen and a local HTTP server. Row menu entries
 * start AudioCacheService work, Host delivers the intents that follow, and the tests check the
 * cache's state, its files and its saved index file. The playlist rows are an asset followed by
 * three server paths, and each test picks its row by index; two latches hold the slow transfer
 * open partway through its body.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads of remote tracks through the row menu, into the cache the screen binds. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String INDEX = "audio_cache.dat";
    private static final String PREFIX = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.";
    private final Host host = new Host();
    /**
     * Filled with i cast to a byte, so a truncated copy fails assertArrayEquals on length and a
     * shifted one fails on content.
     */
    private final byte[] tone = new byte[20000];
    /**
     * slowStarted opens once the slow handler has flushed its first 9000 bytes, and slowRelease
     * lets it send the rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Audio477105 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Drops any map still held under the index name, as a new process would, so each test
        // starts from the index file alone.
        AudioCacheService.putCache(INDEX, null);
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The length is announced up front, so the client expects a 20000-byte body.
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Sends a first part, then holds the rest back until released.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, tone.length);
            OutputStream body = exchange.getResponseBody();
            body.write(tone, 0, 9000);
            body.flush();
            slowStarted.countDown();
            try {
                // tearDown also counts this down, so the handler thread never sits out the full 10
                // seconds after a test.
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(tone, 9000, tone.length - 9000);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The rows are 0 for the asset, 1 for tone, 2 for page and 3 for slow.
        TrackInfoTest.savePlaylist(host.app, new String[] {"chime.wav", base + "tone.mp3", base + "page.mp3", base + "slow.mp3"},
                new String[] {"Chime", "Tone", "Page", "Slow"}, new String[] {"asset", "remote", "remote", "remote"});
        screen = host.launch(Audio477105.class).get();
        // Taken after launch, so it is the same instance the screen bound.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Releases any slow handler still waiting before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private Intent cacheAction(String action, String filename) {
        // The action and extra names carry the package prefix.
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", filename);
    }

    private void choose(Audio477105 on, int row, int entry) {
        RingtoneTest.chooseFromRow(on, row, entry);
        // run delivers every intent the choice started and waits for each, so a quick download has
        // finished when choose returns.
        host.run();
    }

    @Test
    public void downloadIsKeptAcrossARestartAndDeleteRemovesIt() throws Exception {
        String url = base + "tone.mp3";
        choose(screen, 1, R.string.audio_context_menu_download);
        File copy = new File(cache.getFilePath(url));
        assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
        assertTrue(copy.getPath().startsWith(cache.getCacheDirectory()));
        assertTrue(cache.hasFile(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // This index file in the app's files dir is what survives the restart below.
        assertTrue(host.app.getFileStreamPath(INDEX).exists());

        // The process ends: the service goes and its maps with it; the screen opens again.
        host.stop(AudioCacheService.class);
        AudioCacheService.putCache(INDEX, null);
        // The fresh instance has only the index file to go on.
        cache = host.service(AudioCacheService.class);
        Audio477105 again = host.launch(Audio477105.class).get();
        assertTrue(cache.hasFile(url));
        assertEquals(copy.getPath(), cache.getFilePath(url));
        // download answers true for a file already held, and the new service never goes
        // foreground, so no transfer ran.
        assertTrue(cache.download(url));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        choose(again, 1, R.string.audio_context_menu_delete_download);
        assertFalse(copy.exists());
        assertFalse(cache.hasFile(url));
    }

    @Test
    public void downloadAndPlayPlaysTheCopy() {
        // Row 1 plays from the copy on disk, which is why the player is not streaming.
        choose(screen, 1, R.string.audio_context_menu_download_and_play);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertFalse(player.isStreaming());
        assertTrue(new File(cache.getFilePath(base + "tone.mp3")).exists());
    }

    @Test
    public void cancelStopsTheTransferAndLeavesNoFile() throws Exception {
        String url = base + "slow.mp3";
        RingtoneTest.chooseFromRow(screen, 3, R.string.audio_context_menu_download);
        // Delivered without waiting, so the transfer runs off the test thread and blocks on the
        // slow handler.
        host.deliver(shadowOf(host.app).getNextStartedService(), false);
        // The cancel is sent only after part of the body has arrived, so it interrupts a transfer
        // that is under way.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        choose(screen, 3, R.string.audio_context_menu_cancel_download);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(cache.hasFile(url));
        File target = new File(cache.getFilePath(url));
        assertFalse(target.exists());
        // Neither the target file nor a .part file beside it remains.
        assertFalse(new File(target.getPath() + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String url = base + "page.mp3";
        choose(screen, 2, R.string.audio_context_menu_download);
        // A 200 answer with an HTML type ends as ERROR, and no file is written.
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(cache.hasFile(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnIndex() throws Exception {
        String url = base + "slow.mp3";
        RingtoneTest.chooseFromRow(screen, 3, R.string.audio_context_menu_download);
        host.deliver(shadowOf(host.app).getNextStartedService(), false);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // The switch happens while the transfer is blocked partway through the body.
        cache.switchCache("other.dat", false);
        slowRelease.countDown();
        // Waits for FileDownloader to handle its intent now that the rest of the body has been
        // sent.
        host.finish(FileDownloader.class);
        host.run();
        // The active map, now other.dat, holds no entry for the url.
        assertFalse(cache.hasEntry(url));
        // The updater wrote it into audio_cache.dat: loaded again, it holds the finished file.
        AudioCacheService.putCache(INDEX, null);
        cache.switchCache(INDEX, false);
        host.run();
        assertTrue(cache.hasFile(url));
        assertArrayEquals(tone, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
    }

    @Test
    public void aLoadWaitsForTheSaveOfItsFileAndThenBecomesTheActiveCache() {
        // Queues an AudioCacheSaver intent for other.dat that nothing has delivered yet.
        cache.save("other.dat");
        host.deliver(cacheAction("LOAD_CACHE", "other.dat"), true);
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // While the save is pending, the load starts nothing of its own.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.deliver(save, true);
        host.run();
        // other.dat becomes currentFile only after the save has run.
        assertEquals("other.dat", cache.currentFile);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        String url = base + "tone.mp3";
        cache.save(INDEX);
        // The saver writes the map; its answer arrives after the change below.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        Thread.sleep(5);
        // The change lands after the saver took its copy, so the map must still count as changed
        // when ONLY_IF_CHANGED is asked.
        cache.setProgress(url, 10, CacheItem.CacheState.QUEUED);
        host.settle();
        host.deliver(cacheAction("SAVE_CACHE", INDEX).putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), true);
        host.run();
        // Reading the file back, rather than the map in memory, shows that the change reached
        // disk.
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath(INDEX), 8).hasEntry(url));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsGoneStillRemovesTheFile() {
        String url = base + "tone.mp3";
        choose(screen, 1, R.string.audio_context_menu_download);
        File copy = new File(cache.getFilePath(url));
        // The service is destroyed before its background work has run; settle then runs that work,
        // and the file still goes.
        assertTrue(cache.delete(url));
        host.stop(AudioCacheService.class);
        host.settle();
        assertFalse(copy.exists());
    }

    @Test
    public void pastItsCapacityTheMapDeletesTheEldestFile() throws Exception {
        File old = File.createTempFile("old", ".mp3");
        String[] deleted = new String[1];
        // Capacity 1, with a listener that records key and path when the deletion succeeded and
        // null otherwise.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted[0] = ok ? key + " " + path : null);
        map.setPath("a", old.getPath());
        // A second entry pushes the eldest out; the empty path points at no file.
        map.setPath("b", "");
        host.run();
        assertFalse(old.exists());
        assertEquals("a " + old.getPath(), deleted[0]);
        assertFalse(map.hasEntry("a"));
    }
}
