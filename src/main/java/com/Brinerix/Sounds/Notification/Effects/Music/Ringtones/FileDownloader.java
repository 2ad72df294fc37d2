/*
 * Runs as an IntentService. onStartCommand records cancels at once on the main thread, and
 * onHandleIntent hands every other intent to download on the single worker thread. download checks
 * the shared static maps for a cancel before connecting, after publishing the connection, on each
 * read and on failure. A cancel therefore either stops the transfer between reads or disconnects a
 * read that is blocked. Every outcome goes out as a local broadcast built by answer, which copies
 * the request's extras so receivers can match each reply to its request.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file a request over HTTP to TO_PATH, one request after the other. The transfer
 * goes to TO_PATH plus ".part", which is renamed once complete, so a file at TO_PATH is always
 * whole. Each step is answered with a FileDownloader broadcast carrying all extras of the request.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Throttles progress broadcasts to at most one per 500 ms; the final count after the loop is
     * always sent.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /**
     * Used as both the connect and the read timeout, so a server that goes silent for 30 s ends
     * the transfer with an IOException.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * The time of the latest cancel of each URI. A request made at or before that time is
     * cancelled. Static, as a cancel may reach another instance than the one transferring.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * The connection of each running transfer, so a cancel can break off a read that waits for
     * data.
     */
    private static final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<>();

    /**
     * Set in onCreate; send depends on it, so no broadcast can go out before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel is taken here, on the main thread, as onHandleIntent would only see it after
        // the running transfer has ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // Without a TIMESTAMP extra the cancel time is now, which cancels every request
                // for this URI made up to this moment, queued ones included; a later request with
                // a newer timestamp is not affected.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                final HttpURLConnection connection = connections.get(uri);
                if (connection != null) {
                    // Disconnecting makes the worker's blocked read fail, and download's catch
                    // blocks turn that failure into CANCELLED.
                    connection.disconnect();
                }
            }
        }
        // super also queues the cancel intent, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand.
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            this.download(intent);
        }
    }

    private void download(final Intent request) {
        final String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A request sent without TIMESTAMP reads 0 here, so once any cancel for its URI has been
        // recorded it is always cancelled.
        final long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            // The message is built from the raw extras, so either value may appear as null.
            this.sendError(request, this.getString(R.string.download_error_failed, fromUri, toPath));
            return;
        }
        // Catches requests cancelled while they were still queued, before DOWNLOADING is ever
        // sent.
        if (isCancelled(fromUri, timestamp)) {
            this.send(this.answer("CANCELLED", request));
            return;
        }
        final File target = new File(toPath);
        // Without OVERWRITE a whole file already at the target is taken as the download.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            this.send(this.answer("DOWNLOADED", request));
            return;
        }
        // DOWNLOADING is sent before the directory and connection are set up, so every later
        // outcome for this request follows it.
        this.send(this.answer("DOWNLOADING", request));
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            final File dir = target.getParentFile();
            if (dir != null && !dir.exists()) {
                // A directory that cannot be made shows up later as a FileNotFoundException from
                // FileOutputStream, which is handled as an IOException.
                dir.mkdirs();
            }
            final URLConnection urlConnection = new URL(fromUri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                // A scheme that is not HTTP ends as a failed download whose message is the URI.
                throw new IOException(fromUri);
            }
            connection = (HttpURLConnection) urlConnection;
            // Published before any network I/O so that onStartCommand can disconnect it; finally
            // always removes it again.
            connections.put(fromUri, connection);
            // Checked after the connection is published, so a cancel arriving meanwhile is seen
            // either here or by onStartCommand.
            if (isCancelled(fromUri, timestamp)) {
                this.send(this.answer("CANCELLED", request));
                return;
            }
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The connection actually opens and the headers are read here; any code other than
            // 200, such as 204 or 206, ends as an error.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                this.sendError(request, this.getString(R.string.download_error_http, code, fromUri));
                return;
            }
            String mimeType = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mimeType != null && unacceptable != null) {
                // "text/html; charset=utf-8" is compared as "text/html".
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                // Only the response type is normalized, so list entries match only if they are
                // lower case and carry no parameters.
                if (unacceptable.contains(mimeType)) {
                    this.sendError(request, this.getString(R.string.download_error_mime_type, mimeType, fromUri));
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown or does not fit an int;
            // clamping makes 0 mean unknown both in the progress broadcasts and in the
            // completeness check.
            final long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            // Opened only after the header checks, so a rejected response leaves no part file.
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each chunk is written, so at most one buffer that arrives
                    // after a cancel is read and then discarded.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends progress; with
                    // chunks arriving 0, 300 and 600 ms after the first, progress goes out at the
                    // first and at the third.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        this.sendProgress(request, done, total);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            // A read broken off by a cancel may also end as if the data were complete.
            if (cancelled || isCancelled(fromUri, timestamp)) {
                // Removes the partial data, so a cancel leaves neither a part file nor a target.
                part.delete();
                this.send(this.answer("CANCELLED", request));
                return;
            }
            // Checked only when the length is known; for example, a Content-Length of 1000 with
            // the stream ending after 600 bytes fails with "600 of 1000 bytes".
            if (total > 0 && done < total) {
                throw new IOException(done + " of " + total + " bytes");
            }
            // Sends the final count even when the throttle skipped the last chunks, so receivers
            // see the full total before DOWNLOADED.
            this.sendProgress(request, done, total);
            if (!part.renameTo(target)) {
                // A failed rename is reported like any transfer failure, and the catch deletes the
                // part file.
                throw new IOException(part + " -> " + target);
            }
            this.send(this.answer("DOWNLOADED", request));
        }
        catch (IOException e) {
            // Runs for any IOException from connecting through renaming, so no part file is left
            // behind.
            part.delete();
            // A cancel breaks off the connection, which ends the read with an exception.
            if (isCancelled(fromUri, timestamp)) {
                this.send(this.answer("CANCELLED", request));
            }
            else {
                // getMessage may be null, which String.valueOf turns into the text "null".
                this.sendError(request, this.getString(R.string.download_error_failed, fromUri, String.valueOf(e.getMessage())));
            }
        }
        catch (RuntimeException e) {
            // Broken off while the answer's headers are read, HttpURLConnection may fail with a
            // RuntimeException instead.
            if (!isCancelled(fromUri, timestamp)) {
                // Any other runtime failure escapes onHandleIntent with no outcome broadcast for
                // this request, though finally still runs.
                throw e;
            }
            part.delete();
            this.send(this.answer("CANCELLED", request));
        }
        finally {
            // Runs on every path, including the early CANCELLED return, so a later cancel never
            // disconnects a connection that has already finished.
            connections.remove(fromUri);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(final String uri, final long timestamp) {
        final Long cancelTime = cancelTimes.get(uri);
        // A cancel recorded at or after the request's timestamp applies; for example, a cancel at
        // 1000 stops requests stamped 900 or 1000 but not 1001.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent answer(final String broadcast, final Intent request) {
        // The action is BROADCAST plus the outcome name, for example the prefix followed by
        // "FileDownloader.broadcast.DOWNLOADED".
        final Intent intent = new Intent(BROADCAST + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies FROM_URI, TO_PATH, TIMESTAMP and every other request extra, so receivers can tell
        // which request a reply belongs to.
        intent.putExtras(request);
        return intent;
    }

    private void sendProgress(final Intent request, final long done, final long total) {
        final Intent intent = this.answer("PROGRESS", request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        // A total of 0 means the size is unknown, so receivers cannot compute a percentage from
        // it.
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        this.send(intent);
    }

    private void sendError(final Intent request, final String message) {
        final Intent intent = this.answer("ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.send(intent);
    }

    private void send(final Intent intent) {
        this.broadcastManager.sendBroadcast(intent);
    }
}
