/*
 * Runs audio playback as an Android service around one MediaPlayer, driven by a track list passed
 * in the start intent. onStartCommand stores the list, index and source label in static fields,
 * broadcasts the start, posts a foreground notification with playback buttons and begins
 * asynchronous preparation. Next and previous buttons go through changeTrack, and onCompletion
 * repeats the same steps itself: move the index, broadcast, rebuild the player, refresh the
 * notification. Button taps come back as broadcasts to playerReceiver, which onCreate registers,
 * onDestroy unregisters, and which acts only on intents carrying this instance's control token.
 * Bound clients reach the instance through PlayerBinder for pause, seek and position queries.
 */
package com.obrerix.musicstreaming.mp3play.frech.blackm.siboy;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class PlayerService extends Service implements  MediaPlayer.OnPreparedListener , MediaPlayer.OnCompletionListener {

    /**
     * Shared by the playback methods and null before the first start and after release or
     * onDestroy, so currentPositions, seekPosition and mPausePlay must only be called once a track
     * has been started.
     */
    public static MediaPlayer mediaPlayer = null;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Milliseconds reported by the most recently prepared player; it keeps the previous track's
     * value (0 before any) until the next preparation finishes, and MediaPlayer reports -1 when
     * the length is unknown.
     */
    public static int duration =0;
    /**
     * Index into songArray; it must stay within 0..size-1, since every use passes it straight to
     * songArray.get.
     */
    public static int currentSelected;
    /**
     * Source label from the start intent: "offline" keeps track URLs unencoded and "main" makes
     * track changes pick a random index. It must be non-null because it is compared with equals.
     */
    public static String currentActivity;
    RemoteViews contentView;
    NotificationCompat.Builder notificationBuilder;
    /**
     * The five notify actions are the filter registered in onCreate and the actions of the
     * notification buttons built in setListeners.
     */
    public static final String NOTIFY_CLOSE = "com.obrerix.musicstreaming.mp3play.frech.blackm.siboy.PlayerServicemusicplayer.close";
    public static final String NOTIFY_PAUSE = "com.obrerix.musicstreaming.mp3play.frech.blackm.siboy.PlayerServicemusicplayer.pause";
    public static final String NOTIFY_PLAY = "com.obrerix.musicstreaming.mp3play.frech.blackm.siboy.PlayerServicemusicplayer.play";
    public static final String NOTIFY_NEXT = "com.obrerix.musicstreaming.mp3play.frech.blackm.siboy.PlayerServicemusicplayer.next";
    public static final String NOTIFY_PREVIOUS = "com.obrerix.musicstreaming.mp3play.frech.blackm.siboy.PlayerServicemusicplayer.previous";
    public static final String ACTION_PLAY_COMPLETED = "com.obrerix.musicstreaming.mp3play.frech.blackm.siboy.PlayerService.ACTION_PLAY_COMPLETED";
    public static final String INTENT_BASE_NAME = "com.obrerix.musicstreaming.mp3play.frech.blackm.siboy.PlayerService";

    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";

    private static final String EXTRA_CONTROL_TOKEN = INTENT_BASE_NAME + ".CONTROL_TOKEN";
    /**
     * Fresh random value for each service instance; controlIntent puts it into every button intent
     * and onReceive drops any broadcast without an equal value, so only this instance's buttons
     * are acted on.
     */
    private final String controlToken = UUID.randomUUID().toString();

    /**
     * URL of the track being played, with spaces encoded unless the source label is "offline".
     */
    public static String track_url_start;
    public static String trackID;

    final IBinder mBinder = new PlayerBinder();

    /**
     * Local binder: getService hands bound clients in the same process this service instance
     * directly, with no IPC.
     */
    public class PlayerBinder extends Binder {
       PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if(mp==this.mediaPlayer) {
            mediaPlayer.start();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Precondition: the intent carries a serializable "SONGS" list, a non-null "ACTIVITY"
        // label and a "SELECTED" index inside that list (0 when absent).
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0 );
        currentActivity = intent.getStringExtra("ACTIVITY");

        // Drops the previous foreground notification before noti posts the one for this track.
        stopForeground(true);

        // A track URL such as "my song.mp3" becomes "my%20song.mp3"; for "offline" the path is
        // then reset to the raw value.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // setPackage limits delivery of the start broadcast to receivers in this app.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.setPackage(getPackageName());
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        noti(songArray, currentSelected);

        // The old player is released before a new one is created, so two tracks never play over
        // each other.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if(!mediaPlayer.isPlaying()) {
            try {
                // A failure in setDataSource or prepareAsync is swallowed, leaving the new player
                // unstarted with no error reported.
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                // Starts playback and records the length only once asynchronous preparation has
                // finished.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        mp.start();
                        duration = mp.getDuration();


                    }
                });

            }catch (Exception e){

            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    public BroadcastReceiver playerReceiver = new BroadcastReceiver (){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action or without this instance's token are ignored.
            if(intent.getAction() == null || !controlToken.equals(intent.getStringExtra(EXTRA_CONTROL_TOKEN))){
                return;
            }
            // PLAY and PAUSE both call pauseTrack, which toggles according to the player's real
            // state; the branches differ only in which of the two buttons they show.
            if(intent.getAction().equals(NOTIFY_PLAY)){
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                // Posting again under the same id 5 replaces the visible notification, so the
                // changed views appear.
                startForeground(5,notificationBuilder.build());
            }
            else if(intent.getAction().equals(NOTIFY_PAUSE)){
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5,notificationBuilder.build());
            }

            else if(intent.getAction().equals(NOTIFY_NEXT)){
                // Wraps around: with 5 songs, index 4 goes to 0; otherwise the index rises by one.
                if(currentSelected == (songArray.size()-1)){
                    currentSelected = 0;
                }else {
                    currentSelected = ++currentSelected;
                }
                // changeTrack may replace the index with a random one for "main", so the name is
                // read from currentSelected afterwards to match the track actually chosen.
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5,notificationBuilder.build());
            }
            else if(intent.getAction().equals(NOTIFY_CLOSE)){
                // Ends the whole process at once, so onDestroy's release and unregister steps are
                // not reached.
                System.exit(0);
            }
            else if(intent.getAction().equals(NOTIFY_PREVIOUS)){
                // wrap around to the last track when going back from the first one
                if(currentSelected <= 0){
                    currentSelected = songArray.size()-1;
                }else {
                    currentSelected = --currentSelected;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5,notificationBuilder.build());
            }
        }
    };

    /**
     * Toggles playback through mPausePlay and shows the matching icon on PreviewActivity's shared
     * button when one exists: the pause image while playing, the play image while paused. It does
     * nothing when no player exists.
     */
    public  void pauseTrack(){

        Drawable drawable;
        if(mediaPlayer != null) {
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {
                Resources res = getResources();
                // The theme-aware getDrawable overload exists only from API 21; older versions use
                // the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse,getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if(PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys,getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if(PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Switches to the track at position, or to a random track when the source label is "main". It
     * broadcasts the change with the chosen track's id and lyrics, replaces the player and starts
     * asynchronous preparation.
     */
    public  void changeTrack(int position){
         currentSelected = position;

        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.setPackage(getPackageName());
        intent.putExtra("SELECT", position);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);

        // The old player is stopped and released before being replaced, freeing its native
        // resources.
        if (  mediaPlayer != null   ){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }


        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if(!mediaPlayer.isPlaying()) {
            try {

                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        duration = mp.getDuration();
                    }
                });

            }catch (Exception e){

            }
        }

        // notificationBuilder is null until noti() has run once, so this refresh is skipped before
        // the first start. noti() also points the notification's tap at the new track.
        if(notificationBuilder != null) {
            noti(songArray, currentSelected);
        }
    }

    /**
     * Returns false after pausing and true after resuming, so the caller can pick the icon from
     * the new state.
     */
    public boolean mPausePlay(int position) {
        boolean result;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            result = false;
        }
        else {
            // pauseTrack passes the current position, so resuming continues from the paused spot.
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            result = true;
        }
        return result;
    }

    /**
     * Starts playback even if the player was paused; requires a non-null player.
     */
    public void seekPosition(int seek){
        mediaPlayer.seekTo(seek);
        mediaPlayer.start();
    }

    /**
     * Reads the length saved by the last onPrepared callback, not the live player.
     */
    public int maxDurations(){
        return duration;
    }

    /**
     * Requires a non-null player; the value is the playback position in milliseconds.
     */
    public int currentPositions(){
        return  mediaPlayer.getCurrentPosition();
    }

    /**
     * Called when a track ends: it advances with wrap-around (with 3 songs, index 2 goes to 0) and
     * plays the next track with the same steps as changeTrack.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {


        if(currentSelected == (songArray.size()-1)){
            currentSelected = 0;
        }else {
            currentSelected = currentSelected + 1;
        }

        // For "main" the random pick replaces the step computed just above.
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.setPackage(getPackageName());
        // Unlike changeTrack, this broadcast carries the index actually chosen, after any random
        // pick.
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());

        sendBroadcast(intent);

        if (  mediaPlayer != null   ){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
        if(!mediaPlayer.isPlaying()) {
            try {

                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        duration = mp.getDuration();
                    }
                });

            }catch (Exception e){

            }
        }

        // Called without a null check on notificationBuilder; completion can only happen after
        // onStartCommand has already run noti.
        noti(songArray, currentSelected);

    }
    /**
     * Stops only a playing player, then releases it and clears the shared reference so later null
     * checks see no player.
     */
    private void release(){

        if (mediaPlayer != null){
            if ( mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Frees the player and unregisters the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {

        if (  mediaPlayer != null   ){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per instance for the five notification actions; onReceive further
        // filters them by token.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        registerReceiver(playerReceiver, intentFilter);
    }


    /**
     * Builds and posts the foreground notification for the track at position. Tapping it opens
     * PreviewActivity with that index and its lyrics.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int position){


        Intent intent = new Intent(PlayerService.this, PreviewActivity.class);
        intent.putExtra("SELECT", position);
        intent.putExtra("LYRICS", searchArray.get(position).getTrackLyrics());
        intent.putExtra("NOTI", "notification");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the tap always opens the latest track.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A new RemoteViews is inflated from the layout on every call, so play/pause visibility
        // set earlier by the receiver returns to the layout's defaults.
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

         notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);

       notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(position).getTrackName());

        setListeners(contentView);

        startForeground(5,notificationBuilder.build());

    }


    /**
     * Binds each button of the notification layout to a broadcast built by controlIntent.
     */
    public void setListeners(RemoteViews view){

        try {

            Intent previous = controlIntent(NOTIFY_PREVIOUS);
            // All five PendingIntents use request code 0 but differ in action, so they stay
            // distinct; FLAG_UPDATE_CURRENT refreshes the token extra in ones left from earlier.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),0,previous,PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous,pendingIntent);

            Intent close = controlIntent(NOTIFY_CLOSE);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),0,close,PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close,pendingIntent);


            Intent pause = controlIntent(NOTIFY_PAUSE);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),0,pause,PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause,pendingIntent);

            Intent next = controlIntent(NOTIFY_NEXT);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),0,next,PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next,pendingIntent);

            Intent play = controlIntent(NOTIFY_PLAY);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),0,play,PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play,pendingIntent);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The explicit package keeps the broadcast inside this app, and the token lets onReceive
     * recognise it.
     */
    private Intent controlIntent(String action){
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CONTROL_TOKEN, controlToken);
        return intent;
    }






}
