/*
 * Wraps a raw server reply string and reads JSON fields from it on demand. Each accessor parses
 * the stored string again, so the methods can be called in any order and none depends on another
 * having run first. Parse failures are logged through RbHelper and turned into fallback values
 * instead of exceptions.
 */
package xrb21.chat.dokter.utility;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.RbHelper;

public class AsyncResponse {

    private final static String TAG = "AsyncResponse";

    private String message = "";
    private String response;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private boolean success = false;
    private ArrayList<Map<String, String>> arrayList;

    public AsyncResponse(String response) {
        this.response = response;
    }

    /**
     * Reparses on every call; if the response is null or unparseable, success keeps its previous
     * value, which starts as false.
     */
    public boolean ifSuccess() {
        try {
            if(response != null) {
                jsonObject = new JSONObject(response);
                success =  jsonObject.getBoolean("success");
            }
        } catch (JSONException e) {
            RbHelper.log("Error parsing data success => " + e.toString());
        }
        return success;
    }

    public String getMessage() {
        try {
            if(response != null) {
                jsonObject = new JSONObject(response);
                // For a reply like {"success":true,"message":"ok"}, this returns "ok"; if the
                // message key is missing, the generic text below is used.
                message = jsonObject.getString("message");
            } else {
                message = "Some error occured. Please try again.";
            }
        } catch (JSONException e) {
            RbHelper.log("Error parsing data get message => " + e.toString());
            message = "Some error occured. Please try again.";
        }
        return message;
    }

    /**
     * Returns the whole parsed top-level object, or null when the response is null or not valid
     * JSON.
     */
    public JSONObject getData() {
        JSONObject jsonObject_data = null;
        try {
            if (response != null) {
                jsonObject = new JSONObject(response);
            } else {
                jsonObject = null;
            }
            jsonObject_data = jsonObject;
        } catch (JSONException e) {
            RbHelper.log("Error parsing data get data => " + e.toString());
            message = "Some error occured. Please try again.";
        }
        return jsonObject_data;
    }

    /**
     * Counts the entries in the data array; for example, {"data":[1,2]} gives 2. Any failure, such
     * as a missing key or a non-array value, yields 0.
     */
    public int getCount() {
        try {
            jsonArray = new JSONObject(response).getJSONArray(Constant.DATA);
        } catch (Exception e) {
            RbHelper.log("Error parsing data get count => " + e.toString());
            return 0;
        }
        return jsonArray.length();
    }

}
