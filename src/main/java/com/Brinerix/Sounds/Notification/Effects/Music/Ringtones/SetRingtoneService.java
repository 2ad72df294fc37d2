/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, the asset
 * folder and the sound type from the extras; setSound does the copy, the MediaStore entry and the
 * default change; and a local broadcast reports the outcome. directoryForType both checks the type
 * and picks the shared folder, so an unknown type stops the work before any file is touched. copy
 * owns and closes both streams it is given.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the bundled sound, or
 * the cache's downloaded copy of a remote track, is copied to the shared folder of that type,
 * added to MediaStore marked as that type, and set with RingtoneManager. Ends with a RINGTONE_SET
 * broadcast, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // getParcelableExtra returns null when the extra is absent, which setSound treats as
        // failure.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to -1, which directoryForType maps to null, so the request ends
        // with ERROR.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        boolean done;
        try {
            done = setSound(item, audioFolder, ringtoneType);
        } catch (IOException | RuntimeException e) {
            // A failed copy, a refused MediaStore insert or settings write.
            e.printStackTrace();
            done = false;
        }
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Receivers get this local broadcast only if their filter lists the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false for a refused request without throwing; exceptions from asset reads, the file
     * copy or the resolver go up to onHandleIntent.
     */
    private boolean setSound(AudioItem item, String audioFolder, int ringtoneType) throws IOException {
        String directoryName = directoryForType(ringtoneType);
        // Nothing is touched for a missing item, a live source or an unsupported type; each of
        // these gives ERROR.
        if (item == null || item.source.isLive() || directoryName == null) {
            return false;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // An existing folder is used as it is; otherwise mkdirs must create it, including missing
        // parents, or the request fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        InputStream in;
        String fileName;
        if (item.isAssetTrack()) {
            String path = item.uri;
            // A null or empty folder means the uri is the asset path itself; otherwise "sounds"
            // and "bell.mp3" become "sounds/bell.mp3".
            if (audioFolder != null && audioFolder.length() > 0) {
                path = audioFolder + "/" + path;
            }
            in = getAssets().open(path);
            fileName = AudioCacheService.fileNameOf(path);
        } else {
            // A remote track is set from its downloaded copy only.
            String cachedPath = AudioService.getCachedPath(item);
            if (cachedPath == null) {
                return false;
            }
            in = new FileInputStream(cachedPath);
            fileName = AudioCacheService.fileNameOf(cachedPath);
        }
        // FileOutputStream truncates an existing file of the same name, so setting a sound twice
        // overwrites the earlier copy.
        File target = new File(directory, fileName);
        copy(in, target);

        String path = target.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        // "bell.mp3" gives the extension "mp3" and takes its MIME type from the platform map; an
        // unknown extension leaves MIME_TYPE unset.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true, since only the three handled types get this far.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        // Setting the same sound again replaces its earlier entry. The file sits in the folder of
        // one type, so the entry belongs to this type only.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri soundUri = resolver.insert(contentUri, values);
        // A null uri from insert means no entry was made, so the default sound is left unchanged.
        if (soundUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
        return true;
    }

    /**
     * Maps the three RingtoneManager types to their shared folders; null marks any other value as
     * unsupported.
     */
    private static String directoryForType(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Closes out and then in even when a read or write throws; if the target cannot be opened, in
     * is still closed.
     */
    private static void copy(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
