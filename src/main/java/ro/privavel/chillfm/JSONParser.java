package ro.privavel.chillfm;

import android.os.StrictMode;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a URL and parses its body as a JSON object. A failed request or body gives an empty
 * object, so the callers' JSONException handling applies.
 */
public class JSONParser {
    private int NET_READ_TIMEOUT_MILLIS = 3000;
    private int NET_CONNECT_TIMEOUT_MILLIS = 2000;

    public JSONObject getJSONFromUrl(String url) {
        StringWriter writer = new StringWriter();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(NET_READ_TIMEOUT_MILLIS);
            conn.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // The callers run on the main thread.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            conn.connect();
            IOUtils.copy(conn.getInputStream(), writer, StandardCharsets.UTF_8);
            return new JSONObject(writer.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
}
