/*
 * Runs on AsyncTask's background thread. It derives the stats page URL from the stream URL, reads
 * a capped and cancellable amount of that page, turns its HTML into text and parses it. The
 * result, which may be null, goes to the screen's callback on the main thread.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener stats of a live SHOUTcast stream from the 7.html page at the root of its
 * server. A null result means the page could not be had or read.
 */
public class UriInfoTask extends TrackInfoTask<String, ListenerStats> {

    /**
     * Applied separately to connecting and to each read, so a slow server can take longer than
     * this in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * 7.html is one short line. A server that sends its stream instead is read no further than
     * this.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    private final Audio477105.UriInfoCallback callback;

    public UriInfoTask(Audio477105.UriInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer with the page only when the client names itself a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String page = readPage(connection.getInputStream());
            // A cancel during the read ends the loop early, so the partial page is dropped here
            // instead of being parsed.
            if (isCancelled()) {
                return null;
            }
            // The stats are the text of the body; the song title may hold entities.
            return ListenerStats.parse(Html.fromHtml(page).toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The cap is checked before each read of up to 4096 bytes, so the page can end up to
            // 4095 bytes past it.
            while (out.size() < MAX_PAGE_BYTES && !isCancelled() && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // AsyncTask skips this method after a cancel, so the callback hears nothing for a
        // cancelled fetch.
        callback.onStats(stats);
    }
}
