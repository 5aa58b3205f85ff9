/*
 * Provides the launch helper the service tests share, plus one runnable scenario that prints the
 * screen, the notification and the playback position once a second. launch wires binding and start
 * delivery by hand, so the preview screen gets the real service binder and the service receives
 * the exact start intent the screen built.
 */
package com.obrerix.musicstreaming.mp3play.frech.blackm.siboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, which stands in for Android here: a list screen's launch of
 * PreviewActivity with a playlist of three tracks, played by Robolectric's MediaPlayer stand-in.
 * Run it with mvn -q test -Dtest=PlayerStart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    /**
     * The host's part, which Robolectric leaves out: hands the screen the binder of the service it
     * binds, launches it, and delivers the start request that the screen made to the service.
     */
    static ActivityController<PreviewActivity> launch(ServiceController<PlayerService> service, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the service's own binder, so the bindService call in onCreate connects and the
        // screen's playerService becomes the created service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
        // setup takes the activity through create, start and resume; onCreate records a
        // startService call and a bind.
        ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        // Takes the first recorded start, which is the screen's request with the playlist, and
        // delivers it as startId 1; the service must already be created.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return screen;
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        songs.add(new ItemListTrack("t1", "Morning Song", "http://localhost/music/morning.mp3", "Wake up, wake up"));
        songs.add(new ItemListTrack("t2", "Evening Blues", "http://localhost/music/evening blues.mp3", "The sun goes down"));
        songs.add(new ItemListTrack("t3", "Night Drive", "http://localhost/music/night.mp3", "Empty roads"));
        for (ItemListTrack song : songs) {
            // Only the %20 form is registered, since stream URLs with spaces are played encoded;
            // each track lasts 180000 ms with a 300 ms preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getTrackUrl().replaceAll(" ", "%20")),
                    new ShadowMediaPlayer.MediaInfo(180000, 300));
        }

        // Created first so launch can hand its binder to the screen.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        Intent intent = new Intent(app, PreviewActivity.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", 1).putExtra("ACTIVITY", "search");
        PreviewActivity screen = launch(service, intent).get();

        // Each round advances the main looper by one second, so the 300 ms preparation completes
        // within the first round.
        for (int second = 1; second <= 3; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("screen: " + ((TextView) screen.findViewById(R.id.preview_track_name)).getText()
                    + " / " + ((TextView) screen.findViewById(R.id.preview_lyrics)).getText());
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
            System.out.println("playing: " + service.get().currentPositions() + " of " + service.get().maxDurations() + " ms");
        }
    }
}
