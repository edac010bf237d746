package xrb21.chat.dokter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.Constant;

public class LoginActivity extends Activity {

    /**
     * Milliseconds between the reloads of the consultation lists (Timer period).
     */
    public static long intervalChat = 5000;

    private EditText txtHp, txtPassword;
    private Button btnLogin, btnDaftar, btnLupa;
    private ArrayList<NameValuePair> dataSend;
    private AlphaAnimation btnAnimasi = new AlphaAnimation(1F, 0.5F);
    private SessionManager sesi;
    public String pesan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sesi = new SessionManager(this);
        if (sesi.isLoggedIn()) {
            Intent i = new Intent(getBaseContext(), KonsultasiActivity.class);
            i.putExtra("menuAktif", 2);
            startActivity(i);
            finish();
            return;
        } else if (sesi.isRegister()) {
            startActivity(new Intent(getBaseContext(), VerifikasiActivity.class));
            finish();
            return;
        } else if (sesi.isReset()) {
            startActivity(new Intent(getBaseContext(), ResetPasswordVerifikasiActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        setupView();
    }

    private void setupView() {
        txtHp = (EditText) findViewById(R.id.txtLoginHp);
        txtPassword = (EditText) findViewById(R.id.txtLoginPassword);
        btnLogin = (Button) findViewById(R.id.btnLoginSubmit);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(btnAnimasi);
                submitLogin();
            }
        });
        btnDaftar = (Button) findViewById(R.id.btnLoginDaftar);
        btnDaftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(btnAnimasi);
                startActivity(new Intent(getBaseContext(), DaftarActivity.class));
            }
        });
        btnLupa = (Button) findViewById(R.id.btnLoginLupa);
        btnLupa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(btnAnimasi);
                startActivity(new Intent(getBaseContext(), ResetPasswordRequestActivity.class));
            }
        });
    }

    protected void submitLogin() {
        // Reset errors.
        txtHp.setError(null);
        txtPassword.setError(null);
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(txtPassword.getText().toString())) {
            txtPassword.setError("Password Harus diisi");
            focusView = txtPassword;
            cancel = true;
        }
        if (TextUtils.isEmpty(txtHp.getText().toString())) {
            txtHp.setError("Nomor Hp Harus diisi");
            focusView = txtHp;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            dataSend = new ArrayList<NameValuePair>();
            try {
                dataSend.add(new BasicNameValuePair("username", txtHp.getText().toString()));
                dataSend.add(new BasicNameValuePair("password", txtPassword.getText().toString()));
                dataSend.add(new BasicNameValuePair("device", RbHelper
                        .getDeviceUUID(getApplicationContext())));
            } catch (Exception e) {
                Log.e("error ", e.toString());
            }
            String url = Constant.URL + "login";
            new LoginAsynTask().execute(url);
        }
    }

    private class LoginAsynTask extends AsyncTask<String, String, String> {
        JSONParser jParser;
        JSONObject jsonRespon;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            jParser = new JSONParser();
            jParser.loadingIn(LoginActivity.this);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "false";
            String url = params[0];
            try {
                jsonRespon = jParser.sendData(dataSend, url);
                RbHelper.log(jsonRespon.toString());
                result = jsonRespon.getString("result");
                pesan = jsonRespon.getString("message");
                if (result.equalsIgnoreCase("true")) {
                    VerifikasiActivity.simpanSesi(sesi, jsonRespon);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = "false";
            } catch (Exception ex) {
                ex.printStackTrace();
                pesan = "bad connection, silahkan coba lagi";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            jParser.loadingOut();
            if (result.equalsIgnoreCase("true")) {
                RbHelper.pesan(getBaseContext(), pesan);
                Intent i = new Intent(getBaseContext(), KonsultasiActivity.class);
                i.putExtra("menuAktif", 2);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } else {
                RbHelper.alert(LoginActivity.this, "Informasi", pesan, null);
                txtHp.requestFocus();
            }
        }
    }
}
