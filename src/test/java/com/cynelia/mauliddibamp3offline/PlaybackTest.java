/*
 * Robolectric tests drive Audio546855 through taps, menu items and context items, and read
 * AudioService state through Host.service. Rows 0, 1 and 2 hold Tone A, Tone C and Tone E.
 * Controls and times are checked after advance moves time forward. click always settles after
 * performing the click, so posted UI updates are applied before the assertions. The service can be
 * gone after a stop, so those checks accept null.
 */
package com.cynelia.mauliddibamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PlaybackTest extends AppTestBase {

    private static String text(Audio546855 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int visibility(Audio546855 screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Settling after the click lets the service and the screen handle the resulting commands
     * before any assertion runs.
     */
    private static void click(Audio546855 screen, int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    /**
     * Can return null once the service has stopped, which is why some checks accept null or
     * stopped.
     */
    private static AudioService service() {
        return Host.service(AudioService.class);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        tapRow(screen, 0);
        assertTrue(service().isPlaying());
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals(View.GONE, visibility(screen, R.id.play));
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        // Tone A lasts two seconds, giving a total of 0:02. After 1100 ms the current time reads
        // 0:01, and the seek bar counts milliseconds, so its progress is at least 1000.
        assertEquals("0:02", text(screen, R.id.time_total));
        advance(1100);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksTheTimeResetPositionGoesToTheStartPlayResumesAndStopResets() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        tapRow(screen, 1);
        advance(1100);
        // Pausing keeps the reached time of 0:01 and swaps the pause button back to play.
        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        // While paused, the current time blinks: it is hidden 500 ms later and shown again after
        // another 500 ms.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
        // Resetting from row 1's context menu moves the position to 0 but keeps the player paused.
        pickContext(screen, row(screen, 1), "Reset position");
        assertEquals(0, service().getCurrentPosition());
        assertTrue(service().isPaused());
        advance(1000);
        assertEquals("0:00", text(screen, R.id.time_current));

        // Playing resumes and stops the blinking, so the time is still visible one second later.
        click(screen, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        advance(1000);
        assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));

        // Stop leaves the service stopped or gone and resets the time and the seek bar to zero.
        pickOption(screen, R.id.stop);
        assertTrue(service() == null || service().isStopped());
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousMoveThePlayerOrElseTheList() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        tapRow(screen, 0);
        // From row 0, next goes to index 1 (Tone C) and previous returns to 0 without stopping
        // playback.
        click(screen, R.id.next);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals("Tone C", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());

        // The player takes another list: the buttons now move this list's current track.
        service().setPlaylist(new Playlist.Builder(app).build());
        // Two presses move the list's activated row from 0 to 2, while the service's new empty
        // list keeps index -1.
        click(screen, R.id.next);
        click(screen, R.id.next);
        assertTrue(row(screen, 2).isActivated());
        assertEquals(-1, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatAndShuffleModes() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        // With repeat off, the last track ending stops playback.
        tapRow(screen, 2);
        advance(TRACK_MILLIS + 200);
        assertTrue(service() == null || service().isStopped());

        click(screen, R.id.indicator_repeat); // ONE_TRACK
        // Under the one-track mode, the replayed row 2 starts again when it ends, staying at index
        // 2.
        tapRow(screen, 2);
        advance(TRACK_MILLIS + 200);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());

        // Under the all-tracks mode, the end of the last track wraps to index 0.
        click(screen, R.id.indicator_repeat); // ALL_TRACKS
        advance(TRACK_MILLIS);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());

        click(screen, R.id.indicator_shuffle);
        tapRow(screen, 1);
        // The expected index is the entry after 1 in the shuffled order, wrapping around: for
        // order [2,0,1], indexOf(1) is 2, (2+1)%3 is 0, so 2 is expected.
        List<Integer> order = service().getPlaylist().shuffledItems;
        int expected = order.get((order.indexOf(1) + 1) % order.size());
        advance(TRACK_MILLIS + 200);
        assertEquals(expected, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatSwitchWithToastsAndIconsAndSurviveARestart() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        // Each indicator tap toasts the new mode, and the repeat icon switches to its repeat-one
        // drawable.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The menu item sets all-tracks and the icon follows; single is picked again so the
        // restart has a non-default mode to restore.
        pickOption(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        pickOption(screen, R.id.repeat_mode_single);

        Audio546855 restarted = Host.launch(Audio546855.class).get();
        // onPrepareOptionsMenu is called on the toolbar's menu so the checked states reflect the
        // saved modes before they are read.
        restarted.onPrepareOptionsMenu(((android.support.v7.widget.Toolbar) restarted.findViewById(R.id.toolbar)).getMenu());
        assertTrue(optionsItem(restarted, R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsItem(restarted, R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) restarted.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // After shuffle is turned off through the menu, the indicator turns it on again,
        // confirming the two paths share one mode.
        pickOption(restarted, R.id.shuffle_mode_off);
        click(restarted, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingAndGoToCurrentTrackTellsThereIsNone() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        tapRow(screen, 0);
        // Sharing sends "Listening to " followed by the playing title.
        pickOption(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

        // The context share uses the title of the chosen row, Tone C, not the playing one.
        pickContext(screen, row(screen, 1), "Share");
        assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        pickOption(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatFailsToPrepareShowsTheError() {
        // With no media info for any source, preparing the track fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        Audio546855 screen = Host.launch(Audio546855.class).get();
        // Collects ERROR broadcasts sent from this point on.
        List<Intent> errors = record("com.cynelia.mauliddibamp3offline.broadcast.ERROR");
        tapRow(screen, 0);
        assertEquals(1, errors.size());
        String message = errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE");
        // The title view shows the same message the error broadcast carried.
        assertEquals(message, text(screen, R.id.track_title));
        assertTrue(service().isStopped());
    }

    @Test
    public void anInvalidTrackIndexIsRefused() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        List<Intent> states = record("com.cynelia.mauliddibamp3offline.broadcast.STATE_CHANGED");
        // Index 3 is past the last of the three tracks (0 to 2), so no state change is broadcast
        // and the player stays stopped.
        screen.startService(new Intent(service().getPlayAction(), null, screen, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 3));
        Host.settle();
        assertTrue(states.isEmpty());
        assertTrue(service().isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeksOnlyWhileThisPlaylistPlays() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        tapRow(screen, 0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // With fromUser true the service seeks, landing within 100 ms of 1500.
        listener.onProgressChanged(seekBar, 1500, true);
        Host.settle();
        assertTrue(Math.abs(service().getCurrentPosition() - 1500) < 100);

        Playlist other = new Playlist.Builder(app).build();
        // Once the service holds a different list, dragging is ignored and the position stays at
        // or beyond 1500.
        service().setPlaylist(other);
        listener.onProgressChanged(seekBar, 500, true);
        Host.settle();
        assertTrue(service().getCurrentPosition() >= 1500);
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItFirst() throws Exception {
        // The saved order puts Tone A at index 1, unlike the bundled order, so the title reveals
        // which list was played.
        savePlaylist(app, item("Audio546855/playlist_989130_856181_546855/tone_659.wav", "Tone E", AudioItem.Type.ASSET),
                item("Audio546855/playlist_989130_856181_546855/tone_440.wav", "Tone A", AudioItem.Type.ASSET));
        // As a finished download's autoplay intent starts the player while no screen is open.
        Intent load = Audio546855_PlaylistManager.createLoadIntent(app, "Audio546855_playlist.json");
        // The PLAY intent names the playlist and carries a PendingIntent for the manager's load.
        // The service must run that load before it plays index 1.
        app.startService(new Intent("com.cynelia.mauliddibamp3offline.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", Audio546855.class.getName())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        Host.settle();
        assertTrue(service().isPlaying());
        assertEquals("Tone A", service().getNowPlayingText());
    }

    @Test
    public void timesShowMinutesAndHours() {
        // Negative times clamp to 0:00. 65999 ms truncates to 65 s, giving 1:05. 3661000 ms is 1 h
        // 1 min 1 s, so an hours field appears.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
