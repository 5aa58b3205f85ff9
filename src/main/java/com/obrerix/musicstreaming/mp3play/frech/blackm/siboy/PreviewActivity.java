/*
 * Displays the current track's name and lyrics and keeps them in step with PlayerService. onCreate
 * either forwards the playlist to the service in a start request or, when opened from the
 * notification, reuses the service's static list. It then registers a receiver for the service's
 * start, change and completion broadcasts, and binds to the service so the button can reach it.
 * The receiver maps each broadcast back to a list position and redraws through showTrack;
 * onDestroy undoes the registration, the binding and the static button.
 */
package com.obrerix.musicstreaming.mp3play.frech.blackm.siboy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the playing track's name and lyrics with a play/pause button. Launched with a playlist
 * (SONGS, SELECTED, ACTIVITY) it starts PlayerService; opened from the notification (NOTI) it only
 * shows the track that plays.
 */
public class PreviewActivity extends Activity {

    /**
     * Static so code outside this screen can reach the button while a preview exists. It is null
     * before onCreate and after onDestroy, so readers must check for null.
     */
    public static ImageButton playPauseButton;

    ArrayList<ItemListTrack> songs;
    TextView trackName;
    TextView trackLyrics;
    /**
     * Null until onServiceConnected runs and again after a disconnect; the click handler skips the
     * call while it is null, so an early tap does nothing.
     */
    PlayerService playerService;

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the in-process binder that PlayerService returns.
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAY_START carries the played position directly; every other action, completion
            // included, falls through to the lookup by id below.
            if (PlayerService.ACTION_PLAY_START.equals(intent.getAction())) {
                showTrack(intent.getIntExtra("SELECT", 0));
                return;
            }
            // PLAY_CHANGE's SELECT is the position asked for, which "main" mode replaces by a
            // random one: TRACKID names the track that plays.
            String trackId = intent.getStringExtra("TRACKID");
            // The loop does not stop at a match, so with duplicate ids the last one is shown; an
            // unknown or missing id leaves the screen unchanged.
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getTrackId().equals(trackId)) {
                    showTrack(i);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        playPauseButton = (ImageButton) findViewById(R.id.preview_play_pause);
        trackName = (TextView) findViewById(R.id.preview_track_name);
        trackLyrics = (TextView) findViewById(R.id.preview_lyrics);

        Intent intent = getIntent();
        // A missing NOTI extra means a list screen launched this activity with a playlist; any
        // value means a notification tap, which must not restart playback.
        if (intent.getStringExtra("NOTI") == null) {
            songs = (ArrayList<ItemListTrack>) intent.getSerializableExtra("SONGS");
            Intent start = new Intent(this, PlayerService.class);
            start.putExtra("SONGS", songs);
            // With no SELECTED extra, both the service and the screen start at position 0.
            start.putExtra("SELECTED", intent.getIntExtra("SELECTED", 0));
            start.putExtra("ACTIVITY", intent.getStringExtra("ACTIVITY"));
            startService(start);
            // Drawn at once from the same list, so the screen is filled even before the receiver
            // below is registered.
            showTrack(intent.getIntExtra("SELECTED", 0));
        } else {
            // Reads the list the service keeps in a static field, so this branch relies on the
            // service having started earlier in the same process; SELECT names the playing
            // position.
            songs = PlayerService.songArray;
            showTrack(intent.getIntExtra("SELECT", 0));
        }

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    // The same call serves pause and resume; the tests show a second tap resuming
                    // playback.
                    playerService.pauseTrack();
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.ACTION_PLAY_START);
        filter.addAction(PlayerService.ACTION_PLAY_CHANGE);
        filter.addAction(PlayerService.ACTION_PLAY_COMPLETED);
        // Registered after the first showTrack, so broadcasts sent before this point are not seen
        // here.
        registerReceiver(playReceiver, filter);
        bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Needs songs to be set and to hold the position, or get throws.
     */
    void showTrack(int position) {
        trackName.setText(songs.get(position).getTrackName());
        trackLyrics.setText(songs.get(position).getTrackLyrics());
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding; the static button is cleared so no stale
        // view outlives the screen.
        unregisterReceiver(playReceiver);
        unbindService(connection);
        playPauseButton = null;
        super.onDestroy();
    }
}
