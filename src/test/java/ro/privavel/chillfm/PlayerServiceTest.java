/*
 * Robolectric tests that start PlayerService with an ACTION_PLAY intent for a RadioApi stream.
 * They check the player, notification 12345 and its actions, broadcasts, receiver registration and
 * phone-call listening. Loading and playback move forward off the test thread and report back on
 * the main looper, so the tests poll with idleUntil instead of idling only once. Every test calls
 * play, which sets controller. The @After method needs controller to release any player still
 * held, so a stream does not keep loading into the next test.
 */
package ro.privavel.chillfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import radioapi.RadioApi;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * This is the stream_url the server gives for station 2, its only default station.
     */
    private static final Uri STREAM = Uri.parse("https://radio-api.example/chillfm/stream/2");
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The shadow records the listener and event flags the service registers. The call tests read
     * them back and fire a call state through them.
     */
    private final ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
    private ServiceController<PlayerService> controller;

    @BeforeClass
    public static void startRadioApi() throws Exception {
        RadioApi.start();
    }

    @Before
    public void simReady() {
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    @After
    public void stopLoading() {
        // Clearing the property brings back the default 60-second stream.
        System.clearProperty("radioapi.streamseconds");
        PlayerService service = controller.get();
        if (service.mMediaPlayer != null) {
            service.mMediaPlayer.release();
        }
    }

    /** Starts the service as ActivityMain2 does, and runs the main looper until it is playing. */
    private PlayerService play(Uri uri) {
        Intent intent = new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_PLAY).putExtra("URI", uri);
        // The service is created and then given the intent with flags 0 and startId 1, as a first
        // start would be.
        controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private PlayerService playing() {
        PlayerService service = play(STREAM);
        idleUntil(() -> service.mMediaPlayer.isPlaying());
        return service;
    }

    private static void idleUntil(BooleanSupplier condition) {
        // The deadline is 10,000 ms. Each round idles the main looper, then sleeps 20 ms so the
        // loader thread and the server can move on, giving about 500 rounds before the "timed out"
        // failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Notification notification() {
        return shadowOf(notifications).getNotification(12345);
    }

    private String button() {
        // Action 0's title is "Stop" while playing and "Play" after a pause or a call.
        return notification().actions[0].title.toString();
    }

    private boolean broadcast(String action) {
        // The search covers every broadcast the application has sent so far, not only the last
        // one.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private void tap(int action) throws Exception {
        notification().actions[action].actionIntent.send();
        // Idling after send lets the service handle the action's intent before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readyStreamPlaysInTheForeground() {
        PlayerService service = play(STREAM);
        // Exactly one registered receiver must be the service's own Receiver field.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver == service.Receiver).count());

        idleUntil(() -> notification() != null);
        assertTrue(broadcast("ro.privavel.digionline.ACTION_BUFFERING"));
        assertTrue(service.mMediaPlayer.isPlaying());
        assertEquals("Stop", button());
        assertSame(notification(), shadowOf(service).getLastForegroundNotification());
        // The same listener object must be registered, and only for call-state events.
        assertSame(service.phoneStateListener, telephony.getListener());
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, telephony.getEventFlags());
        assertTrue(broadcast("ro.privavel.digionline.ACTION_STOP_LOADING"));
    }

    @Test
    public void endOfStreamStopsTheService() {
        // A stream of 1 second is 4 chunks of 2000 bytes, after which the server closes it. The
        // test then waits for the service to stop itself.
        System.setProperty("radioapi.streamseconds", "1");
        play(STREAM);
        idleUntil(() -> shadowOf(app).getNextStoppedService() != null);
    }

    @Test
    public void playerErrorIsLogged() {
        // Station 9 is not served, so the stream request gets a 404. The test waits for an ERROR
        // log under tag "PlayerService" whose message is "-1".
        play(Uri.parse("https://radio-api.example/chillfm/stream/9"));
        idleUntil(() -> ShadowLog.getLogsForTag("PlayerService").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.equals("-1")));
    }

    @Test
    public void notificationControlsPauseResumeOpenAndClose() throws Exception {
        PlayerService service = playing();
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(ActivityMain2.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
        assertEquals("radio", open.getStringExtra("category"));

        // The first tap on action 0 releases the player rather than pausing it, so mMediaPlayer
        // becomes null.
        tap(0);
        assertNull(service.mMediaPlayer);
        assertEquals("Play", button());

        tap(0);
        // The second tap does not play directly. It asks for a new ACTION_PLAY start with the same
        // URI, and the test delivers that intent itself as startId 2.
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.ACTION_PLAY, restart.getAction());
        assertEquals(STREAM, restart.getParcelableExtra("URI"));
        assertEquals("Se încarcă Chill FM", notification().tickerText.toString());
        controller.withIntent(restart).startCommand(0, 2);
        idleUntil(() -> service.mMediaPlayer.isPlaying() && button().equals("Stop"));

        // Dismissing the notification sends the same PendingIntent as action 1, so a swipe and a
        // tap on action 1 both stop the service.
        assertSame(notification().deleteIntent, notification().actions[1].actionIntent);
        tap(1);
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notification());
    }

    @Test
    public void callReleasesThePlayer() {
        PlayerService service = playing();
        // A ringing call releases the player and turns the button back to "Play".
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(service.mMediaPlayer);
        assertEquals("Play", button());
    }

    @Test
    public void shutdownClearsReceiverPlayerNotificationAndCallListening() {
        PlayerService service = playing();
        controller.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertNull(service.mMediaPlayer);
        assertNull(notification());
        assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());

        // This service is destroyed while still loading, with no idling in between, so destroy
        // must also release a player that never reached the playing state.
        PlayerService buffering = play(STREAM);
        controller.destroy();
        assertNull(buffering.mMediaPlayer);
    }
}
