package xrb21.chat.dokter.helpers;

import android.app.ProgressDialog;
import android.content.Context;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts form fields to the server and reads its JSON reply. sendData blocks, so it runs on an
 * AsyncTask thread; loadingIn and loadingOut show and hide the "Loading..." dialog on the main
 * thread around it.
 */
public class JSONParser {
    private ProgressDialog pDialog;

    public void loadingIn(Context context) {
        pDialog = new ProgressDialog(context);
        pDialog.setMessage("Loading...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void loadingOut() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Posts with no fields.
     */
    public JSONObject sendData(String url) {
        return sendData(new ArrayList<NameValuePair>(), url);
    }

    /**
     * Posts params form-encoded (UTF-8) to url. Returns the reply as a JSONObject, or null when
     * the request fails or the reply is not a JSON object.
     */
    public JSONObject sendData(List<NameValuePair> params, String url) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair p : params) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(p.getName(), "UTF-8"));
                body.append('=');
                if (p.getValue() != null) {
                    body.append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
            }
            byte[] data = body.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                reply.append(line).append('\n');
            }
            reader.close();
            return new JSONObject(reply.toString());
        } catch (Exception e) {
            RbHelper.error(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
