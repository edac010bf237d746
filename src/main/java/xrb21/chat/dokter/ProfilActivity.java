package xrb21.chat.dokter;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.Constant;

/**
 * A patient's profile, opened from the chat header with the extra "idUser".
 */
public class ProfilActivity extends Activity {

    private TextView tvNama, tvUsername, tvAlamat, tvBerat, tvDarah, tvKelamin, tvKota, tvTinggi,
            tvTTL, tvRiwayat;
    private ImageView ivPic;
    private SessionManager sesi;
    private ArrayList<NameValuePair> dataPost;
    private String idUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_profil);
        sesi = new SessionManager(this);
        idUser = getIntent().getStringExtra("idUser");
        initView();
        ambilData();
    }

    private void initView() {
        tvNama = (TextView) findViewById(R.id.tvProfilNama);
        tvUsername = (TextView) findViewById(R.id.tvProfilUsername);
        tvAlamat = (TextView) findViewById(R.id.tvDokterSpesialis);
        tvBerat = (TextView) findViewById(R.id.tvProfilBB);
        tvDarah = (TextView) findViewById(R.id.tvProfilDrah);
        tvKelamin = (TextView) findViewById(R.id.tvProfilKelamin);
        tvKota = (TextView) findViewById(R.id.tvDokterKlinikJaga);
        tvTinggi = (TextView) findViewById(R.id.tvProfilTinggiBadan);
        tvTTL = (TextView) findViewById(R.id.tvProfilTtl);
        tvRiwayat = (TextView) findViewById(R.id.tvProfilPenyakit);
        ivPic = (ImageView) findViewById(R.id.ivDokterPic);
        findViewById(R.id.ivProfilEdit).setVisibility(View.GONE);
    }

    private void ambilData() {
        String url = Constant.URL + "getDataUser/" + idUser;
        dataPost = new ArrayList<NameValuePair>(2);
        dataPost.add(new BasicNameValuePair("f_device", RbHelper.getDeviceUUID(getBaseContext())));
        dataPost.add(new BasicNameValuePair("f_token", sesi.getToken()));
        RbHelper.startMyTask(new GetDataAsynTask(), url);
    }

    private class GetDataAsynTask extends AsyncTask<String, String, String> {
        JSONParser jParser;
        JSONObject jObj;
        String pesan;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            jParser = new JSONParser();
            jParser.loadingIn(ProfilActivity.this);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "false";
            try {
                JSONObject jRespon = jParser.sendData(dataPost, params[0]);
                RbHelper.log(jRespon.toString());
                result = jRespon.getString("result");
                if (result.equalsIgnoreCase("true")) {
                    jObj = jRespon.getJSONArray("data").getJSONObject(0);
                } else {
                    pesan = jRespon.getString("message");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "false";
                pesan = "Terjadi Error, Silahkan cek koneksi Anda";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            jParser.loadingOut();
            if (result.equalsIgnoreCase("true")) {
                tvNama.setText(jObj.optString("user_nama"));
                tvUsername.setText(jObj.optString("user_username"));
                tvAlamat.setText(jObj.optString("user_alamat"));
                tvBerat.setText(jObj.optString("pasien_beratBadan") + " Kg");
                tvDarah.setText(jObj.optString("pasien_golDarah"));
                tvKelamin.setText(jObj.optString("user_kelamin"));
                tvKota.setText(jObj.optString("user_kota"));
                tvTinggi.setText(jObj.optString("pasien_tinggiBadan") + " m");
                tvTTL.setText(jObj.optString("pasien_tempatlahir") + ", "
                        + jObj.optString("pasien_tanggalLahir"));
                tvRiwayat.setText(jObj.optString("pasien_riwayatPenyakit"));
                UrlImageViewHelper.setUrlDrawable(ivPic,
                        Constant.SERVER + "img/foto/" + jObj.optString("user_foto"),
                        R.drawable.user_profil);
            } else {
                RbHelper.pesan(getBaseContext(), pesan);
            }
        }
    }
}
