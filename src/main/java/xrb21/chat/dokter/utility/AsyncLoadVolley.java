/*
 * Sends one POST per beginTask call through a single Volley queue shared by every instance. The
 * constructor fixes the context and path. The listener and the field map are read when beginTask
 * runs, so both should be set first. The listener field is read again when a reply arrives, so
 * replacing or clearing it after beginTask changes who hears the outcome. Calling beginTask twice
 * sends two requests.
 */
package xrb21.chat.dokter.utility;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import xrb21.chat.dokter.utility.interfaces.OnAsyncTaskListener;

/**
 * Posts a map of form fields to Constant.URL + path with Volley. The listener hears onTaskBegin
 * before the request goes out, then onTaskComplete(true, reply text) or
 * onTaskComplete(false, error text) on the main thread.
 */
public class AsyncLoadVolley {
    /**
     * One queue for the whole app, so each screen does not start its own dispatcher threads.
     */
    private static RequestQueue requestQueue;

    private Context context;
    private String path;
    /**
     * Starts empty, so beginTask without setBasicNameValuePair posts a request with no form
     * fields.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private OnAsyncTaskListener listener;

    public AsyncLoadVolley(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public void setOnAsyncTaskListener(OnAsyncTaskListener listener) {
        this.listener = listener;
    }

    public void setBasicNameValuePair(Map<String, String> params) {
        this.params = params;
    }

    public void beginTask() {
        if (listener != null) {
            listener.onTaskBegin();
        }
        // Captured here so a later setBasicNameValuePair cannot change this request; the same map
        // object is used, not a copy of it.
        final Map<String, String> fields = params;
        StringRequest request = new StringRequest(Request.Method.POST, Constant.URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (listener != null) {
                            listener.onTaskComplete(true, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            // Only the error's toString reaches the listener, not a reply body or
                            // a status code.
                            listener.onTaskComplete(false, error.toString());
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return fields;
            }
        };
        getQueue(context).add(request);
    }

    private static synchronized RequestQueue getQueue(Context context) {
        if (requestQueue == null) {
            // The application context keeps this long-lived queue from holding on to whichever
            // screen asked first; synchronized stops two threads from each creating a queue.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
