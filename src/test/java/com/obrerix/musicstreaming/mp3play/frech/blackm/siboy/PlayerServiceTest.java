/*
 * Drives PlayerService and PreviewActivity together under Robolectric and checks playback,
 * notification controls, broadcasts and cleanup. Each test builds a playlist whose durations are
 * registered with ShadowMediaPlayer, launches the preview screen through PlayerStart.launch, and
 * advances the main looper with idle so playback and broadcasts happen. It then inspects the
 * service's static player, the recorded broadcasts and the inflated notification. Notification
 * buttons are pressed by inflating the foreground notification's RemoteViews and clicking a view.
 */
package com.obrerix.musicstreaming.mp3play.frech.blackm.siboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PreviewActivity> screen;
    private ServiceController<PlayerService> service;

    /** Track i lasts 5 + i seconds. */
    private static ArrayList<ItemListTrack> playlist(String... urls) {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            songs.add(new ItemListTrack("id" + i, "Track " + i, urls[i], "Lyrics " + i));
            // Each duration is registered under the raw string and the %20-encoded form, so the
            // player has known media whichever form the service hands it. The tests expect streams
            // to be encoded and offline paths to stay raw.
            for (String url : new String[] {urls[i], urls[i].replaceAll(" ", "%20")}) {
                // Gives 5000 ms for track 0, 6000 ms for track 1 and 7000 ms for track 2, each
                // with no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000 + 1000 * i, 0));
            }
        }
        return songs;
    }

    private static ArrayList<ItemListTrack> streams() {
        // Track 0's URL contains a space so the encoding can be checked.
        return playlist("http://music.test/a b.mp3", "http://music.test/b.mp3", "http://music.test/c.mp3");
    }

    private PlayerService launch(ArrayList<ItemListTrack> songs, int selected, String mode) {
        Intent intent = new Intent(app, PreviewActivity.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", mode);
        // The service is created before the screen so its binder can be handed to the screen's
        // bindService.
        service = Robolectric.buildService(PlayerService.class).create();
        screen = PlayerStart.launch(service, intent);
        // 100 ms of looper time lets posted work, such as the PLAY_START broadcast, run before the
        // assertions.
        idle(100);
        return service.get();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private View notificationView() {
        // Inflates the last foreground notification's content view into real views, so text can be
        // read and buttons clicked.
        return shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, null);
    }

    private Intent tapIntent() {
        // Reads back the Intent wrapped in the notification's tap PendingIntent.
        return shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
    }

    private void press(int button) {
        notificationView().findViewById(button).performClick();
        // The click sends the button's broadcast, and the idle delivers it to the service's
        // receiver.
        idle(100);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String shownTrack() {
        return text(screen.get().getWindow().getDecorView(), R.id.preview_track_name);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric records every broadcast sent in the application during the test, in send
        // order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> found = broadcasts(action);
        // Throws IndexOutOfBoundsException when no broadcast with the action was sent, which fails
        // the test.
        return found.get(found.size() - 1);
    }

    private static void assertPlaying(String url) {
        // Compares against the DataSource form of the expected string, so an encoded path and a
        // raw path count as different.
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    private void assertNotificationShows(int shown, int hidden) {
        View view = notificationView();
        assertEquals(View.VISIBLE, view.findViewById(shown).getVisibility());
        assertEquals(View.GONE, view.findViewById(hidden).getVisibility());
    }

    private static int buttonImage() {
        // Identifies the drawable by the resource it was built from, which tells the playys and
        // pausse images apart.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        // The service keeps its playback state in static fields.
        PlayerService.duration = 0;
    }

    @Test
    public void startFromPreviewScreenPlaysSelectedTrackWithNotification() {
        PlayerService player = launch(streams(), 0, "search");

        assertEquals(0, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        // The foreground notification uses id 5.
        assertEquals(5, shadowOf(player).getLastForegroundNotificationId());
        assertEquals("Track 0", shadowOf(player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Track 0", text(notificationView(), R.id.player_song_name));
        assertPlaying("http://music.test/a%20b.mp3");
        // Track 0 was registered at 5000 ms.
        assertEquals(5000, player.maxDurations());
        assertEquals("Track 0", shownTrack());
    }

    @Test
    public void notificationPauseAndPlaySwapButtonsAndResumeWhereItPaused() {
        launch(streams(), 0, "search");
        // Two seconds in, so the paused position is past the start.
        idle(2000);

        press(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, buttonImage());
        assertNotificationShows(R.id.player_play, R.id.player_pause);
        // Taken after the pause and compared after resuming, to show playback did not restart from
        // zero.
        int pausedAt = PlayerService.mediaPlayer.getCurrentPosition();
        idle(1000);

        press(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, buttonImage());
        assertNotificationShows(R.id.player_pause, R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.getCurrentPosition() >= pausedAt);
    }

    @Test
    public void notificationNextAndPreviousWrapAroundAndReleaseTheOldPlayer() {
        // Starting at the last track makes next wrap around to 0.
        launch(streams(), 2, "search");
        MediaPlayer old = PlayerService.mediaPlayer;

        press(R.id.player_next);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("Lyrics 0", change.getStringExtra("LYRICS"));
        // END means the old player was released rather than reused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertPlaying("http://music.test/a%20b.mp3");
        assertEquals("Track 0", text(notificationView(), R.id.player_song_name));

        // Previous from 0 wraps back to 2, and a second previous gives 1.
        press(R.id.player_previous);
        assertPlaying("http://music.test/c.mp3");
        assertEquals("Track 2", text(notificationView(), R.id.player_song_name));
        press(R.id.player_previous);
        assertEquals(1, PlayerService.currentSelected);
    }

    @Test
    public void mainModePicksTheTrackAtRandomOnChangeAndOnTrackEnd() {
        PlayerService player = launch(streams(), 0, "main");
        Set<String> changed = new HashSet<>();
        Set<Integer> completed = new HashSet<>();
        // changeTrack(1) asks for position 1 every time, yet in main mode the track that plays is
        // random. Thirty rounds give each of the three ids a chance to appear from both changes
        // and completions.
        for (int i = 0; i < 30; i++) {
            player.changeTrack(1);
            idle(10);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            // SELECT keeps the asked position, while TRACKID and currentSelected follow the random
            // pick.
            assertEquals(1, change.getIntExtra("SELECT", -1));
            assertEquals("id" + PlayerService.currentSelected, change.getStringExtra("TRACKID"));
            assertEquals("Track " + PlayerService.currentSelected, shownTrack());
            changed.add(change.getStringExtra("TRACKID"));

            // Each completion starts from position 0, so a fixed successor would give one value
            // only and fail the size check of 3.
            PlayerService.currentSelected = 0;
            player.onCompletion(PlayerService.mediaPlayer);
            completed.add(lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED).getIntExtra("SELECT", -1));
        }
        assertEquals(3, changed.size());
        assertEquals(3, completed.size());
    }

    @Test
    public void notificationCloseAsksTheProcessToExitWithZero() {
        launch(streams(), 0, "search");
        SecurityManager previous = System.getSecurityManager();
        // The temporary security manager turns System.exit into an exception carrying the status,
        // so the test JVM keeps running. checkPermission is left empty so every other check
        // passes, including restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press(R.id.player_close);
            fail("close did not ask for an exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void trackEndAdvancesWithWrapAroundAndPlaysTheNextTrack() {
        launch(streams(), 2, "search");
        // Track 2 lasts 7000 ms, so 7100 ms of looper time passes its end, and the next track
        // wraps to 0.
        idle(7100);

        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertPlaying("http://music.test/a%20b.mp3");
    }

    @Test
    public void boundClientChangesPausesSeeksAndReadsPlayback() {
        launch(streams(), 0, "search");
        // Uses the reference the screen got through binding, the same path the app takes.
        PlayerService bound = screen.get().playerService;

        bound.changeTrack(1);
        idle(1000);
        assertPlaying("http://music.test/b.mp3");
        assertEquals(6000, bound.maxDurations());
        // Track 1 lasts 6000 ms; after 1000 ms of looper time its position is 1000.
        assertEquals(1000, bound.currentPositions());

        bound.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        // Seeking a paused player resumes it, and 500 ms later the position is 3000 + 500 = 3500.
        bound.seekPosition(3000);
        idle(500);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(3500, bound.currentPositions());
    }

    @Test
    public void notificationTapOpensPreviewAtThePlayingTrackWithoutRestart() {
        launch(streams(), 0, "search");
        // The launch idle of 100 ms plus 5000 ms passes track 0's 5000 ms, so track 1 plays and
        // the tap intent carries its lyrics; next then moves to track 2.
        idle(5000);
        assertEquals("Lyrics 1", tapIntent().getStringExtra("LYRICS"));
        press(R.id.player_next);
        Intent tap = tapIntent();
        assertEquals("notification", tap.getStringExtra("NOTI"));

        // Opens a second preview from the tap intent; it takes the NOTI branch and reads the
        // service's list.
        View opened = Robolectric.buildActivity(PreviewActivity.class, tap).setup().get().getWindow().getDecorView();
        assertEquals("Track 2", text(opened, R.id.preview_track_name));
        assertEquals("Lyrics 2", text(opened, R.id.preview_lyrics));
        // Binding is recorded as a start too; a restart would carry the playlist.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.hasExtra("SONGS"));
        }
    }

    @Test
    public void previewButtonTogglesPlaybackAndScreenFollowsTheTrack() {
        launch(streams(), 0, "search");
        // The first click pauses and the second resumes.
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        press(R.id.player_next);
        assertEquals("Track 1", shownTrack());
        assertEquals("Lyrics 1", text(screen.get().getWindow().getDecorView(), R.id.preview_lyrics));
        // Track 1 lasts 6000 ms, so 6100 ms later it has ended and the screen follows
        // PLAY_COMPLETED to track 2.
        idle(6100);
        assertEquals("Track 2", shownTrack());

        screen.destroy();
        assertNull(PreviewActivity.playPauseButton);
    }

    @Test
    public void controlBroadcastsWithoutTheTokenOrActionChangeNothing() {
        PlayerService player = launch(streams(), 0, "search");
        press(R.id.player_pause);
        // The pause broadcast from the notification carries the valid token; the copies below
        // alter it.
        Intent control = lastBroadcast(PlayerService.NOTIFY_PAUSE);

        // Three control attempts must all be ignored: a next with no token, a play with a forged
        // token, and the real token with no action delivered straight to the receiver.
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(control).setAction(PlayerService.NOTIFY_PLAY)
                .putExtra(PlayerService.INTENT_BASE_NAME + ".CONTROL_TOKEN", "forged"));
        player.playerReceiver.onReceive(app, new Intent(control).setAction(null));
        idle(100);

        // Still at track 0, still paused, and no change broadcast.
        assertEquals(0, PlayerService.currentSelected);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertTrue(broadcasts(PlayerService.ACTION_PLAY_CHANGE).isEmpty());
    }

    @Test
    public void secondStartPlaysOnlyTheNewTrackAndControlsActOnce() {
        launch(streams(), 0, "search");
        idle(3000);
        MediaPlayer first = PlayerService.mediaPlayer;

        // A second start request with startId 2, selecting track 2 from a fresh copy of the list.
        service.withIntent(new Intent(app, PlayerService.class).putExtra("SONGS", streams())
                .putExtra("SELECTED", 2).putExtra("ACTIVITY", "search")).startCommand(0, 2);
        idle(3000);
        // By now 100 + 3000 + 3000 = 6100 ms have passed since track 0 began, more than its 5000
        // ms, so an unreleased first player would have sent a completion.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(broadcasts(PlayerService.ACTION_PLAY_COMPLETED).isEmpty());

        press(R.id.player_next);
        assertEquals(0, PlayerService.currentSelected);
        // Next wraps 2 to 0, and exactly one change broadcast shows a single receiver handled it.
        assertEquals(1, broadcasts(PlayerService.ACTION_PLAY_CHANGE).size());
    }

    @Test
    public void offlinePathsArePlayedRawOnStartTrackEndAndChange() {
        // Offline paths with spaces must reach the player unencoded.
        launch(playlist("/music/a b.mp3", "/music/c d.mp3"), 0, "offline");
        assertPlaying("/music/a b.mp3");
        // Track 0 lasts 5000 ms, so 5100 ms later the second path plays; next then wraps back to
        // the first.
        idle(5100);
        assertPlaying("/music/c d.mp3");
        press(R.id.player_next);
        assertPlaying("/music/a b.mp3");
    }

    @Test
    public void stoppingTheServiceReleasesThePlayerAndUnregistersTheReceiver() {
        PlayerService player = launch(streams(), 0, "search");
        MediaPlayer playing = PlayerService.mediaPlayer;
        service.destroy();
        // Cleared so the @After method does not destroy the service twice.
        service = null;

        // The static player is nulled, the old instance is in END, and the service's receiver is
        // no longer registered.
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getBroadcastReceiver() == player.playerReceiver));
    }
}
