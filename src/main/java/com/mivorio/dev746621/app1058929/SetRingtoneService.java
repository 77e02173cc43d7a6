/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item
 * and ringtone type from the intent. save copies the audio into the public folder for that type
 * and registers it in MediaStore, and the Uri it returns becomes the system default for that type.
 * copy moves the bytes from an app asset or a download. A request that returns normally ends in
 * one local broadcast: RINGTONE_SET when the default was set, ERROR otherwise. A screen can
 * therefore wait for a single answer.
 */
package com.mivorio.dev746621.app1058929;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Copies a track to the external storage and makes it the default ringtone, notification sound or alarm sound.
public class SetRingtoneService extends IntentService {
    /**
     * Intent extra with the AudioItem to save.
     */
    static final String AUDIO_ITEM = "com.mivorio.dev746621.app1058929.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset folder put before an asset item's uri; remote items don't use it.
     */
    static final String AUDIO_FOLDER = "com.mivorio.dev746621.app1058929.SetRingtoneService.AUDIO_FOLDER";
    // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    static final String RINGTONE_TYPE = "com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Local broadcast actions; a handled request sends exactly one of them.
     */
    static final String RINGTONE_SET = "com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev746621.app1058929.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Without the extra, the request sets the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure answer; only a non-null Uri from save turns it into RINGTONE_SET.
        String action = ERROR;
        // Live items are refused, as a stream has no file to copy.
        if (item != null && !item.type.isLive()) {
            try {
                Uri uri = save(item, intent.getStringExtra(AUDIO_FOLDER), type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = RINGTONE_SET;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    // Copies the track into the folder of its type and registers it in MediaStore; returns its MediaStore Uri.
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm have their own public folders; any other int, including an
        // unknown one, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file takes the last path segment of the item's uri as its name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one of the three flags is true for the three known types; an unknown type sets
        // none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // Before Android 10 the app writes the file itself and gives MediaStore its absolute path
        // in DATA.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // mkdirs also returns false when the folder exists, so its result isn't used. A folder
            // that can't be made shows up as the FileOutputStream's IOException.
            file.getParentFile().mkdirs();
            // copy takes over the stream and closes it.
            copy(item, folder, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // From Android 10 on, MediaStore makes the file and the app writes it through the provider.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // The row is inserted first. A null Uri skips the copy and is returned as is, which
        // onHandleIntent turns into ERROR.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try {
                copy(item, folder, resolver.openOutputStream(uri));
            } catch (IOException e) {
                // Removes the half-written entry so no broken sound stays listed, then rethrows so
                // the request ends in ERROR.
                resolver.delete(uri, null, null);
                throw e;
            }
        }
        return uri;
    }

    // An asset from the playlist's folder, or a remote file.
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // Example: folder "podcasts" and uri "a.mp3" give the asset path "podcasts/a.mp3"; a null
        // or empty folder leaves the uri alone. Remote items open item.uri and never this path.
        String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        // Both streams are resources of this try, so the output is closed even when opening the
        // input fails.
        try (OutputStream to = out; InputStream in = item.isAsset() ? getAssets().open(path)
                : DownloadHelper.openConnection(item.uri, null, null, 30000, 60000).getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at the end of the input.
            while ((n = in.read(buffer)) != -1)
                to.write(buffer, 0, n);
        }
    }
}
