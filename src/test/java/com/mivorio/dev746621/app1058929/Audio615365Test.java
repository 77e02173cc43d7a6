/*
 * Drives the Audio615365 playlist screen against its playback and cache services under
 * Robolectric. open registers each asset track with ShadowMediaPlayer as 60 seconds long, starts
 * the services through AppStart's host and sets up the screen; close tears both down after each
 * test. The tests act through the screen's views, menus and context menus. They check the
 * services' state and what the screen shows, including after the activity is stopped and
 * restarted.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio615365Test extends AudioScreens<Audio615365> {

    @Before
    public void open() throws Exception {
        // The asset tracks, each 60 s long, to the player.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String file : app.getResources().getStringArray(R.array.Audio615365_track_files)) {
            // Opens each track as an asset descriptor, so the data source registered here matches
            // the one the player is handed.
            AssetFileDescriptor asset = app.getAssets().openFd("Audio615365/playlist_1058929_746621_615365/" + file);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            asset.close();
        }
        host = AppStart.host(app);
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audio615365.class).setup();
        screen = controller.get();
        // The screen can be used only once the service has loaded the playlist; await reports
        // whether that happened.
        assertTrue(host.await(() -> audio.getPlaylist() != null));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.destroyAll();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() {
        play(0);
        assertEquals("First Light", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        // Only the playing row shows its state.
        assertEquals("Playing", ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());
        assertFalse(row(1).findViewById(R.id.row_state).isShown());
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        // 2.5 s of play shows as "0:02", since the label drops the part-second.
        wait(2500);
        assertEquals("0:02", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.await(() -> true);
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused() && visible(R.id.play) && !visible(R.id.pause));
        // While paused the elapsed time blinks, so after 500 ms its visibility has flipped.
        boolean shown = visible(R.id.time_current);
        wait(500);
        assertEquals(!shown, visible(R.id.time_current));
        click(R.id.play);
        assertTrue(audio.isPlaying() && visible(R.id.time_current));

        // Track changes complete asynchronously, so each waits for playback before checking the
        // title.
        click(R.id.next);
        assertTrue(host.await(() -> audio.isPlaying()));
        assertEquals("Night Train", text(R.id.track_title));
        click(R.id.prev);
        assertTrue(host.await(() -> audio.isPlaying()));
        assertEquals("First Light", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        assertTrue(host.await(() -> audio.isStopped()));
        // Stopping resets the elapsed time and brings back the play button.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndSurviveARestart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Each tap on the repeat indicator moves to the next mode, from off through the current
        // song and all songs back to off.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // Leaves repeat on all songs, the state checked after the restart.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // Closing and reopening builds a new host and screen, so the checked menu items must come
        // from the stored modes.
        close();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTracksTags() {
        select(0, "Track info");
        // The dialog may appear only after a delay, so the test waits for it.
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("First Light", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Quiet Quartet", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Silent Mornings", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // The SHOUTcast line stays hidden for this track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsThePlayingOrTheSelectedTrack() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing played, the share text names no track.
        assertEquals("Listening to Mivorio", shared());
        play(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to First Light", shared());
        // A row's Share names that row's track even while another one plays.
        select(1, "Share");
        assertEquals("Listening to Night Train", shared());
    }

    @Test
    public void theRingtoneItemsStayOff() {
        List<String> titles = contextMenu(0);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertFalse(titles.contains("Set as ringtone") || titles.contains("Set as notification sound") || titles.contains("Set as alarm sound"));
        // Items of groups 1 to 3 go straight to the handler, and none of them starts a service or
        // opens another dialog.
        for (int group = 1; group <= 3; group++)
            screen.onContextItemSelected(new RoboMenu(screen).add(group, 0, Menu.NONE, "set"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(menu, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theContextMenuPausesStopsAndRewindsThePlayingTrack() {
        play(0);
        // Pause is offered only on the playing row.
        assertFalse(contextMenu(1).contains("Pause"));
        wait(5000);
        select(0, "Pause");
        assertTrue(audio.isPaused());
        assertEquals("Paused", ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());
        select(0, "Rewind to the start");
        assertEquals(0, audio.getPosition());
        // After the rewind the track is still paused, so its row offers Play.
        assertTrue(contextMenu(0).contains("Play"));
        select(0, "Stop");
        assertTrue(audio.isStopped());
    }

    @Test
    public void comingBackToTheScreenShowsWhatThePlayerDidWhileItWasAway() {
        play(1);
        // Stops the screen so the next commands reach the service while no screen is shown.
        controller.pause().stop();
        // Away from the screen, the player moves to the previous track and pauses.
        host.start(new Intent(audio.getPreviousAction(), null, app, AudioService.class));
        assertTrue(host.await(() -> audio.isPlaying()));
        host.start(new Intent(audio.getPauseAction(), null, app, AudioService.class));
        // The screen comes back and must pick up the service's current track and paused state.
        controller.restart().resume();
        assertTrue(host.await(() -> "First Light".equals(text(R.id.track_title))));
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        assertEquals("Paused", ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void theCacheIsSyncedWhileTheScreenIsStarted() throws Exception {
        controller.pause().stop();
        // A real file for one cache entry; the other entry points at a file that doesn't exist.
        File saved = File.createTempFile("first_light", ".mp3");
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        map.setPath("first_light.mp3", saved.getPath());
        map.setSaved("first_light.mp3", true);
        map.setPath("night_train.mp3", new File(saved.getParent(), "gone.mp3").getPath());
        map.setSaved("night_train.mp3", true);
        controller.restart().resume();
        // Resuming syncs the cache map with the disk: the entry whose file is gone is dropped, and
        // the one whose file exists stays.
        assertTrue(host.await(() -> !cache.isCached("night_train.mp3")));
        assertTrue(cache.isCached("first_light.mp3"));
        assertTrue(contextMenu(0).contains("Delete the saved file"));
        assertFalse(contextMenu(1).contains("Delete the saved file"));
        controller.pause().stop();
        // Stopping the screen unbinds both services.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // Brings the screen back so close in @After can pause, stop and destroy it.
        controller.restart().resume();
    }
}
