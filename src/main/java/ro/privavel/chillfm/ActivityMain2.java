/*
 * Main screen of the radio player: it builds a device identifier, puts it into the boot and stream
 * request URLs, and reads a minimum allowed version code from the boot response. A single button
 * then either blocks use with an update toast or toggles playback. Toggling starts or stops
 * PlayerService through an Intent carrying the stream URI, and the stream URL is fetched only once
 * it is needed. isPlaying, initialStage and playUrl are shared between the click listener and
 * setPlayPause, while service_intent links start_service to stop_service.
 */
package ro.privavel.chillfm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Formatter;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain2 extends AppCompatActivity {
    private static final String TAG = "ActivityMain2";
    private static final String TAG_DATA = "data";
    private static final String TAG_FEATURES = "features";
    private static final String TAG_ALLOWED_MIN_VERSION_CODE = "allowedminversioncode";
    private AppCompatButton button;
    /**
     * Timeouts applied by downloadUrl: 3000 ms to wait for data and 2000 ms to establish the
     * connection.
     */
    private int NET_READ_TIMEOUT_MILLIS = 3000;
    private int NET_CONNECT_TIMEOUT_MILLIS = 2000;
    /**
     * Both URL templates hold the literal placeholder IDDV, which onCreate replaces with the
     * device identifier before any request is made.
     */
    private String url_boot_string = "https://radio-api.example/chillfm/api/v1/boot.php?platform=Android&i=IDDV";
    private String url_stream_string = "https://radio-api.example/chillfm/api/v1/streams_r.php?action=getStream&id_radio=2&i=IDDV&st=ice&platform=Android";
    private String id = null;
    private static final String TAG_STREAM_URL = "stream_url";
    private static final String TAG_STREAM_ERR = "stream_err";
    /**
     * Stays 0 unless the boot response supplies a value, and a value of 0 lets every installed
     * versionCode pass the check in the click listener.
     */
    private long minversioncode = 0;
    private Intent service_intent;
    private int versionCode = 0;
    /**
     * Stays true until a stream response has yielded both fields; only then is playUrl set.
     */
    private boolean initialStage = true;
    private boolean playPause = false;
    private boolean isPlaying = false;
    private String playUrl = null;
    boolean serviceBound = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // Notification channels exist only from Android O, so older releases skip this and no
        // channel is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "ChillFM", "ChillFM", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(mChannel);
        }
        askForPermission(android.Manifest.permission.INTERNET, 1);
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The identifier must be built before the two replace calls, otherwise the URLs are sent
        // with IDDV still in them.
        id = getDeviceInfo();
        Log.d("ID: ", id);
        url_boot_string = url_boot_string.replace("IDDV", id);
        url_stream_string = url_stream_string.replace("IDDV", id);
        Log.d("ID: ", url_boot_string);
        Log.d("ID: ", url_stream_string);
        JSONParser jParser = new JSONParser();

        // Getting JSON from URL
        JSONObject json = jParser.getJSONFromUrl(url_boot_string);
        JSONObject features = null;
        // The value is read from data.features.allowedminversioncode as a string and then parsed;
        // a JSONException leaves minversioncode at 0.
        try {
            JSONObject data = json.getJSONObject(TAG_DATA);
            features = data.getJSONObject(TAG_FEATURES);
            minversioncode = Long.valueOf(features.getString(TAG_ALLOWED_MIN_VERSION_CODE));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, Long.toString(minversioncode));

        button = findViewById(R.id.playImageButton);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blocks playback when the installed versionCode is below the server minimum, e.g.
                // 5 < 7 shows the update toast and nothing is fetched or started.
                if (versionCode < minversioncode) {
                    Toast.makeText(getApplicationContext(), "Actualizati aplicatia pentru a o putea folosi", Toast.LENGTH_LONG).show();
                } else {
                    // The stream URL is fetched until an answer holds both fields; later presses
                    // reuse playUrl and just toggle playback.
                    if (initialStage) {
                        JSONObject json = new JSONParser().getJSONFromUrl(url_stream_string);
                        String stream_url = null;
                        String stream_err = null;
                        try {
                            stream_url = json.getString(TAG_STREAM_URL);
                            stream_err = json.getString(TAG_STREAM_ERR);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Returning here leaves initialStage true and playUrl unset, and no
                            // playback state changes.
                            return;
                        }
                        Log.d("URL", stream_url);
                        Log.d("ERR", stream_err);
                        Log.d("ERR LEN", Integer.toString(stream_err.length()));
                        Log.d("URL LEN", Integer.toString(stream_url.length()));
                        playUrl = stream_url;
                        initialStage = false;
                    }
                    // Flips the state: the first successful press has isPlaying false, so it
                    // passes true and starts the service; the next press stops it.
                    ActivityMain2.this.setPlayPause(!isPlaying);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedState, PersistableBundle persistentState)
    {
        super.onSaveInstanceState(savedState,persistentState);
        // The saved flag is read back in onRestoreInstanceState under the same "serviceStatus"
        // key.
        savedState.putBoolean("serviceStatus", serviceBound);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        serviceBound = savedInstanceState.getBoolean("serviceStatus");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
        }
    }

    private void start_service(Uri uriIn) {
        // A fresh intent is built on each start and kept in service_intent so that stop_service
        // can stop the service it started.
        service_intent = new Intent(this, PlayerService.class);
        service_intent.putExtra("URI",uriIn);
        service_intent.setAction("com.example.action.PLAY");
        startService(service_intent);

    }

    private void stop_service() {
        // Before the first start service_intent is null, so a stop request does nothing.
        if (service_intent != null) {
            stopService(service_intent);
        }
    }

    private void setPlayPause(boolean isPlayingIn) {
        // isPlaying is updated before the service call, so the next click toggles from this new
        // value.
        isPlaying = isPlayingIn;
        if (!isPlaying) {
            this.stop_service();
            button.setText("Asculta");
        } else {
            // playUrl must already be set by the click listener; the button label then shows the
            // opposite action.
            this.start_service(Uri.parse(playUrl));
            button.setText("Opreste");
        }
    }

    /**
     * Formats a millisecond count as m:ss-style text, and the hour field appears only when
     * nonzero.
     */
    private String stringForTime(int milliseconds)
    {
        StringBuilder mFormatBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        // For example, 3725000 ms gives 3725 s, so seconds 5, minutes 2 and hours 1 produce
        // "1:02:05", while 65000 ms gives "01:05".
        int totalSeconds = milliseconds / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Clears the builder before formatting; the builder is new here, so this has no effect.
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Builds the identifier from nine values joined by underscores: the build manufacturer, model,
     * product, serial, codename, release, SDK level, first install time and the APK file's
     * modification time.
     */
    private String getDeviceInfo() {
        String deviceInfo = new String();
        String manufacturer = Build.MANUFACTURER;
        String bmodel = Build.MODEL;
        String bproduct = Build.PRODUCT;
        String bserial = Build.SERIAL;
        String bcodename = Build.VERSION.CODENAME;
        String brelease = Build.VERSION.RELEASE;
        String bsdk = Integer.toString(Build.VERSION.SDK_INT);
        long installTime = 0;
        long updateTime = 0;
        PackageManager packageManager = getPackageManager();
        try {
            // If the package lookup fails, updateTime and installTime stay 0 and still appear in
            // the identifier as "0".
            String sourceDir = packageManager.getApplicationInfo("ro.privavel.chillfm", 0).sourceDir;
            File sourceFile = new File(sourceDir);
            updateTime = sourceFile.lastModified();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("ro.privavel.chillfm", 0);
            installTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Each part drops every run of characters other than letters, digits, dots and hyphens, so
        // "Pixel 3 XL" becomes "Pixel3XL" and underscores stay unambiguous as separators.
        deviceInfo = manufacturer.replaceAll("[^A-Za-z0-9.-]+", "") + "_" + bmodel.replaceAll("[^A-Za-z0-9.-]+", "") + "_" +
                bproduct.replaceAll("[^A-Za-z0-9.-]+", "") + "_" + bserial.replaceAll("[^A-Za-z0-9.-]+", "") + "_" +
                bcodename.replaceAll("[^A-Za-z0-9.-]+", "") + "_" + brelease.replaceAll("[^A-Za-z0-9.-]+", "") + "_" +
                bsdk.replaceAll("[^A-Za-z0-9.-]+", "") + "_" + Long.toString(installTime).replaceAll("[^A-Za-z0-9.-]+", "") + "_" +
                Long.toString(updateTime).replaceAll("[^A-Za-z0-9.-]+", "");
        return deviceInfo;
    }

    private void askForPermission(String permission, Integer requestCode) {


        // A request is made only when the permission is not yet granted, and both rationale
        // branches issue the same request.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads only the first entry, since askForPermission always requests a single permission.
        if (ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission granted", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the stream endpoint's response as UTF-8 text and logs it, and any exception is
     * only printed.
     */
    private void getJson() {
        StringWriter writer = new StringWriter();
        InputStream inputStream = null;
        try {
            inputStream = downloadUrl(new URL(url_stream_string));
            IOUtils.copy(inputStream,writer, StandardCharsets.UTF_8);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a failure the writer holds whatever was copied, possibly nothing, and that is what
        // gets logged.
        Log.d("GOGO",writer.toString());
    }

    /**
     * Opens a GET connection with the class timeouts and returns the response body stream after
     * connecting.
     */
    private InputStream downloadUrl(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(NET_READ_TIMEOUT_MILLIS);
        conn.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Relaxing the thread policy lets the connect below run on the calling thread without
        // StrictMode penalties.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        conn.connect();
        return conn.getInputStream();
    }
}
