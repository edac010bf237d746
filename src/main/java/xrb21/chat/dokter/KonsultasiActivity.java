package xrb21.chat.dokter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.Constant;

public class KonsultasiActivity extends Activity implements ActionBar.OnNavigationListener {

    private SessionManager sesi;
    private int menuAktif = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sesi = new SessionManager(this);
        if (!sesi.isLoggedIn()) {
            sesi.checkLogin();
            finish();
            return;
        }
        setContentView(R.layout.activity_konsultasi);

        tampilMenu(getIntent().getIntExtra("menuAktif", 2));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActionBar().getThemedContext(),
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.menu_konsultasi));
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, this);
        actionBar.setSelectedNavigationItem(menuAktif);

        registerGcm();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        tampilMenu(itemPosition);
        return true;
    }

    private void tampilMenu(int posisi) {
        if (posisi == menuAktif) {
            return;
        }
        Fragment fragment;
        switch (posisi) {
        case 0:
            if (sesi.getLevel().equals("2")) {
                fragment = new ProfilDokterFragment();
            } else {
                fragment = new ProfilFragment();
            }
            break;
        case 1:
            fragment = new ArtikelFragment();
            break;
        case 3:
            fragment = new DokterFragment();
            break;
        case 4:
            fragment = new SettingFragment();
            break;
        default:
            posisi = 2;
            fragment = new KonsultasiFragment_03();
            break;
        }
        menuAktif = posisi;
        getFragmentManager().beginTransaction()
                .replace(R.id.frameKonsultasi, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_password) {
            startActivity(new Intent(getBaseContext(), GantiPasswordActivity.class));
            return true;
        } else if (id == R.id.action_disclaimer) {
            startActivity(new Intent(getBaseContext(), DisclaimerActivity.class));
            return true;
        } else if (id == R.id.action_logout) {
            sesi.logoutUser();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private int getVersiAplikasi() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Paket tidak ditemukan: " + e);
        }
    }

    /**
     * Registers the device for pushes when it has no GCM id yet or the app was updated since.
     */
    private void registerGcm() {
        if (!sesi.isGcm() || sesi.getAppVersion() != getVersiAplikasi()) {
            RbHelper.startMyTask(new GcmAsynTask(), Constant.URL + "updateGcm");
        }
    }

    private class GcmAsynTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = "false";
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging
                        .getInstance(getApplicationContext());
                String regid = gcm.register(getString(R.string.gcm_sender_id));
                sesi.setGcm(regid);
                sesi.setIsGcm(true);
                sesi.setAppVersion(getVersiAplikasi());

                ArrayList<NameValuePair> dataSend = new ArrayList<NameValuePair>();
                dataSend.add(new BasicNameValuePair("f_device", RbHelper
                        .getDeviceUUID(getApplicationContext())));
                dataSend.add(new BasicNameValuePair("f_token", sesi.getToken()));
                dataSend.add(new BasicNameValuePair("f_idUser", sesi.getIdUser()));
                dataSend.add(new BasicNameValuePair("f_gcm", regid));
                JSONObject jRespon = new JSONParser().sendData(dataSend, params[0]);
                RbHelper.log("updateGcm " + jRespon);
                if (jRespon != null) {
                    result = jRespon.getString("result");
                }
            } catch (IOException e) {
                RbHelper.log("GCM register error " + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
