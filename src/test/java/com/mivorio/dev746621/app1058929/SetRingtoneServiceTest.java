/*
 * Starts SetRingtoneService for an asset track and checks that the default ringtone then points at
 * a media store row marked as a ringtone and not an alarm, whose file lies in external storage's
 * ringtones directory and holds the asset's bytes. A second request, for a live stream as the
 * notification sound, must broadcast ERROR and leave that sound unset.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.mivorio.dev746621.app1058929.AudioItem.TrackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and broadcast actions of the service share this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev746621.app1058929.SetRingtoneService.";
    /**
     * The service reads the track from this asset folder joined with the item's URI, as the byte
     * comparison below checks.
     */
    private static final String FOLDER = "Audio615365/playlist_1058929_746621_615365";

    private final Application app = RuntimeEnvironment.getApplication();

    // As the screens build it.
    private Intent setAs(AudioItem item, int ringtoneType) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        // The type takes RingtoneManager's constants: 1 is TYPE_RINGTONE and 2 is
        // TYPE_NOTIFICATION.
        intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        return intent;
    }

    @Test
    public void setsAnAssetTrackAsTheRingtoneAndRefusesALiveStream() throws Exception {
        Broadcasts broadcasts = Broadcasts.listen(app, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        ServiceHost host = new ServiceHost(app);
        // An ASSET item whose URI is a file name inside FOLDER.
        host.start(setAs(new AudioItem(TrackType.ASSET, "first_light.mp3", "First Light", "", null, null, null), 1));
        broadcasts.await(PREFIX + "RINGTONE_SET");

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        File file;
        // Column 0 is the stored file path; columns 1 and 2 are the ringtone and alarm flags.
        try (Cursor row = app.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            file = new File(row.getString(0));
            assertEquals(Arrays.asList(1, 0), Arrays.asList(row.getInt(1), row.getInt(2)));
        }
        // The copy goes straight into the public ringtones directory, not a subfolder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), file.getParentFile());
        try (InputStream in = app.getAssets().open(FOLDER + "/first_light.mp3")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }

        broadcasts.received.clear();
        // A LIVE item at a local address; asked for as the notification sound, it must be refused
        // with ERROR.
        host.start(setAs(new AudioItem(TrackType.LIVE, "http://127.0.0.1:1/live.mp3", "Live", "", null, null, null), 2));
        broadcasts.await(PREFIX + "ERROR");
        // The ERROR leaves no default notification sound set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
