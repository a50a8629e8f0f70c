/*
 * Plays one audio stream from a URI inside a started service and keeps a media notification in
 * step with it; the notification's buttons send broadcasts back to the service's own receiver. An
 * ACTION_PLAY start command stores the URI, creates the player if needed, and prepares the source
 * with playback held off. Reaching STATE_READY calls onPrepared, which starts playback, begins
 * call-state listening and broadcasts ACTION_STOP_LOADING, so the notification switches to its
 * pause form. The receiver, the player listener and the call listener reach shared state through
 * the static instance that onStartCommand sets. Pausing, or a call, releases the player; a later
 * play broadcast restarts the service with the stored URI.
 */
package ro.privavel.chillfm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.media.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class PlayerService extends Service {
    private static final String TAG = "MediaPlayerService";
    public static final String ACTION_PLAY = "com.example.action.PLAY";
    /**
     * Null means there is no usable player. The receiver and the call listener set it to null
     * after release, and the next start command then builds a fresh one.
     */
    public MyExoPlayer mMediaPlayer;
    public AudioPlayerBroadcastReceiver Receiver;
    /**
     * The last stream started. The receiver and start_play reuse it to restart playback after the
     * player was released, and onDestroy clears it.
     */
    public Uri uri = null;
    /**
     * Set by onDestroy so that the notification is cancelled only on the first teardown that finds
     * it false.
     */
    public boolean destroy = false;
    /**
     * Becomes true once a play or pause broadcast arrives. Buffering and loading-finished
     * broadcasts update the notification only after that, so a stream started by another path gets
     * no notification from them.
     */
    private boolean appInBackground;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The last start intent, kept so that destroy() can pass it to stopService.
     */
    private Intent intent;

    /**
     * Set on every start command. Until the first one, getInstance() returns null, and the
     * receiver's branches that check for that do nothing.
     */
    private static PlayerService sInstance;

    public static PlayerService getInstance() {
        return sInstance;
    }

    /**
     * Handles the actions registered in onStartCommand. It reads and writes the service's fields
     * through getInstance(), so it works only while a started instance exists.
     */
    public class AudioPlayerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("ro.privavel.digionline.ACTION_PLAY")) {
                appInBackground = true;
                if (getInstance() != null) {
                    Uri uri = getInstance().uri;
                    if (uri != null) {
                        // Restarts the service with the saved URI. onStartCommand rebuilds the
                        // player if it was released and prepares the stream again.
                        Intent serviceIntent = new Intent(context, PlayerService.class);
                        serviceIntent.putExtra("URI", uri);
                        serviceIntent.setAction(ACTION_PLAY);
                        context.startService(serviceIntent);
                        // Shows the pause button and a loading ticker at once. startForeground
                        // inside createNotification keeps the service in the foreground during
                        // preparation.
                        getInstance().createNotification("loading");
                    }
                }
            } else if (action.equalsIgnoreCase("ro.privavel.digionline.ACTION_PAUSE")) {
                appInBackground = true;
                if (getInstance() != null) {
                    // Acts only when a live player is actually playing; otherwise a pause tap
                    // leaves the player and the notification as they are.
                    if (getInstance().mMediaPlayer != null && getInstance().mMediaPlayer.getExoPlayer() != null && getInstance().mMediaPlayer.isPlaying()) {
                        // The listener is cleared before release so that no further callbacks
                        // arrive for a player that is about to become null.
                        getInstance().mMediaPlayer.setOnPreparedListener(null);
                        getInstance().mMediaPlayer.stop();
                        getInstance().mMediaPlayer.release();
                        getInstance().mMediaPlayer = null;
                        getInstance().createNotification("play");
                    }
                }
                TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Stops call-state listening under the same SIM-ready condition that onPrepared
                // uses to start it.
                if (mgr != null && mgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            } else if (action.equalsIgnoreCase("ro.privavel.digionline.ACTION_NEXT")) {
                // don't implement the action
            } else if (action.equalsIgnoreCase("ro.privavel.digionline.ACTION_STOP")) {
                // Goes through stopService, which leads to onDestroy. There the receiver is
                // unregistered and the player is released.
                getInstance().destroy();
                if(mMediaPlayer != null){
                    mMediaPlayer.setOnPreparedListener(null);
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                // Cancels the notification here as well, because onDestroy cancels it only while
                // its destroy flag is still false.
                notificationManager.cancel(12345);
            } else if (action.equalsIgnoreCase("ro.privavel.digionline.ACTION_BUFFERING")) {
                if (appInBackground) {
                    getInstance().createNotification("buffering");
                }
            } else if (action.equalsIgnoreCase("ro.privavel.digionline.ACTION_STOP_LOADING")) {
                if (appInBackground) {
                    getInstance().createNotification("pause");
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.intent = intent;
        sInstance = this;
        // Only ACTION_PLAY does any work; any other action just returns START_NOT_STICKY, so the
        // system does not recreate the service after killing it.
        if (intent.getAction().equals(ACTION_PLAY)) {
            Log.d(TAG, "enter if: onStartCommand");
            uri = (Uri) intent.getExtras().get("URI");
            // A player is built when there is none, or when the wrapper has no ExoPlayer inside;
            // otherwise the existing player is reused for the new URI.
            if (mMediaPlayer == null || mMediaPlayer != null && mMediaPlayer.getExoPlayer() == null) {
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                DefaultLoadControl loadControl = new DefaultLoadControl();
                mMediaPlayer = new MyExoPlayer(ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl));
            }
            try {
                // Drops any previous stream and listener before the new source is prepared on a
                // reused player.
                mMediaPlayer.stop();
                mMediaPlayer.setOnPreparedListener(null);
                // Measures bandwidth during playback. Can be null if not required.
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
// Produces DataSource instances through which media data is loaded.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                        Util.getUserAgent(this, "yourApplicationName"), bandwidthMeter);
// Produces Extractor instances for parsing the media data.
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
// This is the MediaSource representing the media to be played.
                ExtractorMediaSource audio = new ExtractorMediaSource.Factory(dataSourceFactory)
                        .setExtractorsFactory(extractorsFactory)
                        .createMediaSource(uri);
                // Keeps the prepared stream silent until STATE_READY, when onPrepared calls
                // start_play to turn playWhenReady on.
                mMediaPlayer.setPlayWhenReady(false);
                mMediaPlayer.prepare(audio);
                // Playback-state changes are the only events acted on. Buffering is broadcast to
                // the receiver, ready starts playback, and ended stops the service.
                mMediaPlayer.addListener(new ExoPlayer.EventListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        if (playbackState == ExoPlayer.STATE_BUFFERING) {
                            Intent buffering_intent = new Intent("ro.privavel.digionline.ACTION_BUFFERING");
                            // Request code 100 is shared with other broadcasts built here. Their
                            // PendingIntents stay separate because their intent actions differ.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(PlayerService.this, 100, buffering_intent, 0);
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        } else if (playbackState == ExoPlayer.STATE_READY) {
                            // STATE_READY can also come back after a rebuffer. start_play then
                            // changes nothing, because it turns playback on only when isPlaying()
                            // reports false.
                            onPrepared();
                        } else if (playbackState == ExoPlayer.STATE_ENDED) {
                            getInstance().destroy();
                        }
                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        // Errors are only logged; the service and the notification stay in
                        // whatever state they were in.
                        Log.e("PlayerService",error.rendererIndex+"");
                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }
                });

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // The receiver is registered once per service instance. onDestroy unregisters it and
            // sets it to null, so a new instance registers again.
            if (Receiver == null) {
                Receiver = new AudioPlayerBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addAction("ro.privavel.digionline.ACTION_PLAY");
                filter.addAction("ro.privavel.digionline.ACTION_PAUSE");
                filter.addAction("ro.privavel.digionline.ACTION_NEXT");
                filter.addAction("ro.privavel.digionline.ACTION_STOP");
                filter.addAction("ro.privavel.digionline.ACTION_BUFFERING");
                filter.addAction("ro.privavel.digionline.ACTION_STOP_LOADING");
                registerReceiver(Receiver, filter);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops this service through its last start intent; the teardown itself happens in onDestroy.
     */
    public void destroy() {
        Log.e("PlayerService", "destroy");
        stopService(intent);
    }

    @Override
    public void onDestroy() {
        Log.e("PlayerService", "onDestroy");
        // Any exception ends the teardown silently, so the steps after the failing one are
        // skipped.
        try {
            if (Receiver != null)
                unregisterReceiver(Receiver);
            Receiver = null;
            if (mMediaPlayer != null && mMediaPlayer.getExoPlayer() != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (!destroy) {
                destroy = true;
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(12345);
            }
            uri = null;
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null && mgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds and posts the notification for one of the states play, pause, buffering or loading.
     * play gives a Play button that broadcasts ACTION_PLAY; the other three give a Stop button
     * that broadcasts ACTION_PAUSE. Any other string leaves icon 0, empty text and a null action
     * on the first button.
     */
    public void createNotification(String action) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        PendingIntent playPauseAction = null;
        int icon = 0;
        String buttonText = "";
        String ticker;
        //Below, we create the intent which we want to launch whenever the play/pause button is hit.
        if (action.equals("play")) {
            playPauseAction = PendingIntent.getBroadcast(this, 100, new Intent("ro.privavel.digionline.ACTION_PLAY"), 0);
            icon = android.R.drawable.ic_media_play;
            buttonText = "Play";
        }
        if (action.equals("pause") || action.equals("buffering") || action.equals("loading")) {
            playPauseAction = PendingIntent.getBroadcast(this, 100, new Intent("ro.privavel.digionline.ACTION_PAUSE"), 0);
            icon = android.R.drawable.ic_media_pause;
            buttonText = "Stop";
        }

        //Notice how we aren't using an Activity, Service, or Receiver to handle the click on this button. Rather, we are using a Broadcast which will launch whichever of those guys is listening for it.
        PendingIntent closePlayerAction = PendingIntent.getBroadcast(this, 0, new Intent("ro.privavel.digionline.ACTION_STOP"), 0); //Here a Broadcast is being build, which will basically be picked up by any receiver listening for this action, anywhere in our Android device.
        //Here, we build the intent that will be launched back into our main activity whenever the user touches the notification.
        Intent launchIntent = new Intent(this, ActivityMain2.class);
        launchIntent.putExtra("category", "radio");
        PendingIntent previousAction = PendingIntent.getBroadcast(this, 100, new Intent("ro.privavel.digionline.ACTION_PREV"), 0);
        PendingIntent nextAction = PendingIntent.getBroadcast(this, 100, new Intent("ro.privavel.digionline.ACTION_NEXT"), 0);

        // Buffering and loading put a loading prefix on the ticker; every other state uses the
        // plain title.
        if (action.equals("buffering") || action.equals("loading")) {
            ticker = "Chill FM";
            ticker = "Se încarcă " + ticker;
        } else {
            ticker = "Chill FM";
        }
        // With SINGLE_TOP, tapping the notification while ActivityMain2 is already on top reuses
        // that activity instead of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                launchIntent, 0);
        //Finally, we have a multitude of properties which we use to set the many other aspects of our notification.
        Bitmap icon_img = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_chillfm);
        Bitmap scaledIcon;
        // Crops the launcher bitmap to a centred square along its longer side. For a 200×100 image
        // the crop starts at x = 100 − 50 = 50 and is 100×100. For 100×200 it starts at y = 50.
        if (icon_img.getWidth() >= icon_img.getHeight()) {
            scaledIcon = Bitmap.createBitmap(
                    icon_img,
                    icon_img.getWidth() / 2 - icon_img.getHeight() / 2,
                    0, icon_img.getHeight(), icon_img.getHeight());
        } else {
            scaledIcon = Bitmap.createBitmap(
                    icon_img,
                    0,
                    icon_img.getHeight() / 2 - icon_img.getWidth() / 2,
                    icon_img.getWidth(), icon_img.getWidth());
        }
        Notification notification = new android.support.v4.app.NotificationCompat.Builder(this, "ChillFM")
                .setTicker(ticker)
                .setContentTitle("Chill FM")
                .setSmallIcon(R.mipmap.ic_chillfm)
                .setContentIntent(contentIntent)
                .setDeleteIntent(closePlayerAction)
                .setOngoing(true)
                .setAutoCancel(false)
                .setColorized(true)
                .addAction(icon, buttonText, playPauseAction)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Închide", closePlayerAction)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1))
                .setLargeIcon(scaledIcon)
                .setPriority(android.support.v4.app.NotificationCompat.PRIORITY_MAX)
                .build();
        notificationManager.notify(12345, notification);
        // Uses the same id as notify, so a single notification is updated in place while the
        // service stays in the foreground.
        startForeground(12345, notification);
    }

    /**
     * Runs on each STATE_READY. The ACTION_STOP_LOADING broadcast makes the receiver show the
     * pause notification, but only once appInBackground is true.
     */
    public void onPrepared() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(mgr != null && mgr.getSimState()==TelephonyManager.SIM_STATE_READY) {
            // Call listening starts only when a SIM is ready, matching the condition used when
            // listening is turned off.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        PendingIntent pendingIntent_loading = null;
        start_play();
        pendingIntent_loading = PendingIntent.getBroadcast(PlayerService.this, 100, new Intent("ro.privavel.digionline.ACTION_STOP_LOADING"), 0);
        try {
            pendingIntent_loading.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has two paths. With no live player, it restarts the service with the stored URI and shows
     * loading. With a paused player, it sets playWhenReady and shows the pause notification.
     */
    private void start_play() {
        if (mMediaPlayer == null || mMediaPlayer != null && mMediaPlayer.getExoPlayer() == null) {
            if (PlayerService.getInstance() != null) {
                Uri uri = PlayerService.getInstance().uri;
                if (uri != null) {
                    Intent serviceIntent = new Intent(PlayerService.this, PlayerService.class);
                    serviceIntent.putExtra("URI", uri);
                    serviceIntent.setAction(PlayerService.ACTION_PLAY);
                    PlayerService.this.startService(serviceIntent);
                    PlayerService.getInstance().createNotification("loading");
                }
            }
        } else if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.setPlayWhenReady(true);
            createNotification("pause");
        }
    }

    /**
     * A ringing or answered call releases a playing player and shows the Play button. The idle
     * state only reaches super, so playback comes back only through the play broadcast.
     */
    public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mMediaPlayer != null && mMediaPlayer.getExoPlayer() != null && mMediaPlayer.isPlaying()) {
                    PlayerService.getInstance().mMediaPlayer.stop();
                    PlayerService.getInstance().mMediaPlayer.release();
                    PlayerService.getInstance().mMediaPlayer = null;
                    createNotification("play");
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
