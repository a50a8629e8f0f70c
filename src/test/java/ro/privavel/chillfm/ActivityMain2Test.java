/*
 * Robolectric tests that drive ActivityMain2 against the local RadioApi server and check what it
 * requests, the button text, toasts and the PlayerService intents it starts or stops. The server
 * starts once per class. Each test sets its server behaviour through system properties, and these
 * are cleared after every test. The start helper empties the request log before the activity is
 * set up, so the tests can read requests by index. The last test checks JSONParser's empty-object
 * result for a failed request.
 */
package ro.privavel.chillfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import radioapi.RadioApi;

@RunWith(RobolectricTestRunner.class)
public class ActivityMain2Test {
    /**
     * This is the stream_url that streams_r.php builds for the default station 2 when the Host
     * header is radio-api.example. Tests compare the started service's "URI" extra against it.
     */
    private static final Uri STREAM = Uri.parse("https://radio-api.example/chillfm/stream/2");
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startRadioApi() throws Exception {
        // RadioApi.start returns at once if a server already exists, so every test class can call
        // it and they all share one server.
        RadioApi.start();
    }

    @After
    public void resetRadioApi() {
        // RadioApi reads these properties on each request, so clearing them restores the defaults:
        // no allowedminversioncode field, and station 2 as the only station.
        System.clearProperty("radioapi.minversioncode");
        System.clearProperty("radioapi.stations");
    }

    private ActivityMain2 start() {
        // The log is emptied before setup, so requests.get(0) is the first request the new
        // activity makes. The first test asserts that this request is boot.php.
        RadioApi.requests.clear();
        return Robolectric.setupActivity(ActivityMain2.class);
    }

    private Button button(ActivityMain2 activity) {
        return activity.findViewById(R.id.playImageButton);
    }

    private static String deviceId(String request) {
        // This returns null when the request has no "i" parameter.
        return Uri.parse(request).getQueryParameter("i");
    }

    private long streamRequests() {
        // The count shows whether a press fetched a stream URL again or reused one it already had.
        return RadioApi.requests.stream().filter(r -> r.contains("streams_r.php")).count();
    }

    @Test
    public void startShowsListenAndBootsWithTheDeviceId() {
        // The boot minimum equals the manifest's versionCode, so a press goes through only when
        // that versionCode was read.
        System.setProperty("radioapi.minversioncode", "1");
        ActivityMain2 activity = start();

        // Activity setup alone must have created the "ChillFM" notification channel and requested
        // INTERNET as its first permission.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ChillFM"));
        assertEquals(Manifest.permission.INTERNET,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Asculta", button(activity).getText().toString());
        assertTrue(button(activity).getClass().getName().endsWith("AppCompatButton"));
        String boot = RadioApi.requests.get(0);
        assertTrue(boot, boot.startsWith("/chillfm/api/v1/boot.php?platform=Android&i="));

        button(activity).performClick();
        String stream = RadioApi.requests.get(1);
        // The test checks that the literal "IDDV" appears in neither URL, and that both requests
        // carry the same non-empty "i" value.
        assertFalse(stream, (boot + stream).contains("IDDV"));
        assertFalse(deviceId(boot).isEmpty());
        assertEquals(deviceId(boot), deviceId(stream));
        // getNextStartedService removes the intent it returns from the shadow's queue.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void versionBelowTheMinimumIsToldToUpdate() {
        // The minimum of 2 is above the versionCode of 1 that the first test relies on. The press
        // must therefore toast the update message and must not fetch a stream or start the
        // service.
        System.setProperty("radioapi.minversioncode", "2");
        ActivityMain2 activity = start();

        button(activity).performClick();
        assertEquals("Actualizati aplicatia pentru a o putea folosi", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, streamRequests());
        assertEquals("Asculta", button(activity).getText().toString());
    }

    @Test
    public void listenStartsThePlayerServiceWithTheStream() {
        // This boot answer has no minimum: it stays 0.
        ActivityMain2 activity = start();
        // With no stream for the station, the answer has no stream_url: nothing starts, and the
        // next press asks again.
        System.setProperty("radioapi.stations", "1");
        // With only station 1 served, the streams_r.php answer has stream_err but no stream_url.
        button(activity).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Asculta", button(activity).getText().toString());
        // Station 2 is served again, so this press gets a stream_url. The count of 2 shows the
        // failed answer was not kept.
        System.clearProperty("radioapi.stations");

        button(activity).performClick();
        assertEquals(2, streamRequests());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals(PlayerService.ACTION_PLAY, started.getAction());
        assertEquals(STREAM, started.getParcelableExtra("URI"));
        assertEquals("Opreste", button(activity).getText().toString());
    }

    @Test
    public void laterPressesToggleWithTheSameStream() {
        ActivityMain2 activity = start();
        button(activity).performClick();
        // This drains the first start intent, so the check after the third press reads that
        // press's intent and not the first one.
        shadowOf(app).getNextStartedService();

        button(activity).performClick();
        assertEquals(PlayerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Asculta", button(activity).getText().toString());

        button(activity).performClick();
        assertEquals(STREAM, shadowOf(app).getNextStartedService().getParcelableExtra("URI"));
        assertEquals("Opreste", button(activity).getText().toString());
        // Start, stop and start again make only one streams_r.php request, so later presses reuse
        // the first URL.
        assertEquals(1, streamRequests());
    }

    @Test
    public void permissionAnswerIsToasted() {
        ActivityMain2 activity = start();
        String[] internet = {Manifest.permission.INTERNET};

        // The shadow's permission state is set to match before the callback is called directly
        // with request code 1.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        activity.onRequestPermissionsResult(1, internet, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        activity.onRequestPermissionsResult(1, internet, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRequestGivesAnEmptyObject() {
        // The server has no context for this path, so it answers 404. getInputStream then throws
        // an IOException, and getJSONFromUrl returns an empty object of length 0.
        assertEquals(0, new JSONParser().getJSONFromUrl("https://radio-api.example/chillfm/api/v1/none").length());
    }
}
