package xrb21.chat.dokter.utility.services;

import android.app.IntentService;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.AsyncResponse;
import xrb21.chat.dokter.utility.Constant;

/**
 * Uploads a photo in the background: the file at the Constant.PATH extra goes to uploadFoto as
 * multipart "userfile" named by the Constant.NAME extra, with the Constant.VALUE extra and the
 * session's device, token and user id. The outcome is only logged.
 */
public class LoadImageService extends IntentService {

    public LoadImageService() {
        super("LoadImageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(Constant.NAME);
        String path = intent.getStringExtra(Constant.PATH);
        SessionManager sesi = new SessionManager(getApplicationContext());

        RequestParams params = new RequestParams();
        try {
            params.put("userfile", new File(path), "image/jpeg", name);
        } catch (FileNotFoundException e) {
            RbHelper.log("upload foto: file tidak ada " + path);
            return;
        }
        params.put("f_nama_file", name);
        params.put("f_value", intent.getStringExtra(Constant.VALUE));
        params.put("f_device", RbHelper.getDeviceUUID(getApplicationContext()));
        params.put("f_token", sesi.getToken());
        params.put("f_idUser", sesi.getIdUser());

        // SyncHttpClient runs the request and its callbacks on this worker thread.
        new SyncHttpClient().post(Constant.URL + "uploadFoto", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                lapor(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                lapor(responseString);
            }
        });
    }

    private void lapor(String reply) {
        AsyncResponse response = new AsyncResponse(reply);
        if (response.ifSuccess()) {
            RbHelper.log("upload foto berhasil: " + response.getMessage());
        } else {
            RbHelper.log("upload foto gagal: " + response.getMessage());
        }
    }
}
