/*
 * Confirms a newly registered account's verification code, or requests a new one, and then logs
 * the user in. The submit button checks the field, places the username, the code and the device
 * value in the shared dataSend list, and runs VerifikasiAsynTask against "verifikasi". The request
 * button posts just the username to "requestNewKode" through RequestAsynTask. On success,
 * simpanSesi writes the reply into the session on the background thread. onPostExecute then clears
 * the register flag and opens KonsultasiActivity with menuAktif set to 2. pesan carries the
 * server's message from the background thread to the UI.
 */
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

public class VerifikasiActivity extends Activity {

	private EditText txtKode;
	private Button btnSubmit, btnRequest;
	/**
	 * Rebuilt before each request and read by the task that is started right after it.
	 */
	private ArrayList<NameValuePair> dataSend;
	private AlphaAnimation btnAnimasi = new AlphaAnimation(1F, 0.5F);
	private SessionManager sesi;
	/**
	 * Set in doInBackground and shown in onPostExecute, as a toast on success or an alert on
	 * failure.
	 */
	public String pesan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verifikasi);
		setupView();
		sesi = new SessionManager(this);
	}

	private void setupView() {
		txtKode = (EditText) findViewById(R.id.txtVerifikasiKode);
		btnSubmit = (Button) findViewById(R.id.btnVerifikasiSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(btnAnimasi);
				submitKlik();
			}
		});
		btnRequest = (Button) findViewById(R.id.btnVerifikasiRequest);
		btnRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(btnAnimasi);

				// The new-code request carries only the username. A failure in getUsername is
				// logged, and the request is still sent with an empty list.
				dataSend = new ArrayList<NameValuePair>();
				try {
					dataSend.add(new BasicNameValuePair("username", sesi
							.getUsername()));
				} catch (Exception e) {
					Log.e("error ", e.toString());
				}
				RbHelper.pre(dataSend.toString());
				String url = Constant.URL + "requestNewKode";
				new RequestAsynTask().execute(url);

			}
		});
	}

	/**
	 * Runs the same local check as the reset screen: empty text is rejected, and so is text
	 * shorter than 5 characters, such as "123". Only input that passes builds a request and starts
	 * VerifikasiAsynTask.
	 */
	protected void submitKlik() {
		// Reset errors.
		txtKode.setError(null);

		boolean cancel = false;
		View focusView = null;

		// Check for a valid verification code.
		if (TextUtils.isEmpty(txtKode.getText().toString())) {
			txtKode.setError("Kode Verifikasi Harus diisi.");
			focusView = txtKode;
			cancel = true;
		} else if (txtKode.length() < 5) {
			txtKode.setError("Minimal 5 digit angka.");
			focusView = txtKode;
			cancel = true;
		}

		if (cancel) {
			// There was an error; focus the form field with the error.
			focusView.requestFocus();
		} else {
			// Kick off a background task to verify the code.

			dataSend = new ArrayList<NameValuePair>();
			// An exception while collecting the username or the device value is logged, and the
			// task still runs with the pairs added up to that point.
			try {
				dataSend.add(new BasicNameValuePair("username", sesi
						.getUsername()));
				dataSend.add(new BasicNameValuePair("verifikasi", txtKode
						.getText().toString()));
				dataSend.add(new BasicNameValuePair("device", RbHelper
						.getDeviceUUID(getApplicationContext())));
			} catch (Exception e) {
				Log.e("error ", e.toString());
			}
			RbHelper.pre(dataSend.toString());
			String url = Constant.URL + "verifikasi";
			new VerifikasiAsynTask().execute(url);
		}
	}

	private class RequestAsynTask extends AsyncTask<String, String, String> {
		JSONParser jParser;
		JSONObject jRespon;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jParser = new JSONParser();
			jParser.loadingIn(VerifikasiActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			String url = params[0];
			// Stays "false" if the "result" key cannot be read.
			result = "false";

			jRespon = jParser.sendData(dataSend, url);
			RbHelper.log(jRespon.toString());
			try {
				result = jRespon.getString("result");
				if (result.equalsIgnoreCase("true")) {
					pesan = jRespon.getString("message");
				} else {
					pesan = jRespon.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			jParser.loadingOut();
			// Success shows the server message briefly; failure shows an "Informasi" alert. Focus
			// goes back to the code field in both cases.
			if (result.equalsIgnoreCase("true")) {
				RbHelper.pesan(getBaseContext(), pesan);
				txtKode.requestFocus();

			} else {
				RbHelper.alert(VerifikasiActivity.this, "Informasi", pesan,
						null);
				txtKode.requestFocus();
			}

		}
	}

	/**
	 * Keeps the session from a login or verification reply: the account, and the doctor's
	 * or the patient's data by its level.
	 */
	static void simpanSesi(SessionManager sesi, JSONObject jsonRespon) throws JSONException {
		//simpan token
		String token = jsonRespon.getString("token");
		// Every key read from "data" must exist; a missing key throws JSONException up to the
		// caller.
		JSONObject jObj = jsonRespon.getJSONObject("data");
		// user_nama fills both the first and the tenth parameter of createLoginSession.
		sesi.createLoginSession(jObj.getString("user_nama"),
				token, jObj.getString("user_username"), jObj.getString("id_user"),
				jObj.getString("user_level"),
				jObj.getString("user_noAnggota"),
				jObj.getString("user_alamat"),
				jObj.getString("user_kota"),
				jObj.getString("user_kelamin"),
				jObj.getString("user_nama"),
				jObj.getString("user_email"),
				jObj.getString("user_foto"));
		String level = jObj.getString("user_level");
		// Levels are compared as strings. "2" also stores doctor data and "3" stores patient data;
		// any other level keeps only the account fields. The nested "dokter" object is read before
		// the isDokter check, so it must be present even when isDokter is false.
		if(level.equals("2")){
			JSONObject jObj1 = jsonRespon.getJSONObject("dokter");
			if(jsonRespon.getBoolean("isDokter")){
				sesi.dataDokter(jsonRespon.getBoolean("isDokter"),
						jObj1.getString("id_dokter"),
						jObj1.getString("dokter_spesialisasi"),
						jObj1.getString("dokter_sip"),
						jObj1.getString("klinik_nama"),
						jObj1.getString("klinik_alamat"),
						jObj1.getString("klinik_jadwaljaga"),
						jObj1.getString("klinik_latitude"),
						jObj1.getString("klinik_longitude"));
			}
			
		}else if(level.equals("3")){
			// As with the doctor branch, "pasien" must exist before isPasien is checked, and the
			// patient data is stored only when that flag is true.
			JSONObject jObj2 = jsonRespon.getJSONObject("pasien");
			if(jsonRespon.getBoolean("isPasien")){
				sesi.dataPasien(jsonRespon.getBoolean("isPasien"),
						jObj2.getString("id_pasien"),
						jObj2.getString("pasien_tempatlahir"),
						jObj2.getString("pasien_tanggalLahir"),
						jObj2.getString("pasien_tinggiBadan"),
						jObj2.getString("pasien_beratBadan"),
						jObj2.getString("pasien_golDarah"),
						jObj2.getString("pasien_riwayatPenyakit"));
			}
		}
	}

	private class VerifikasiAsynTask extends AsyncTask<String, String, String> {
		JSONParser jParser;
		JSONObject jsonRespon;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jParser = new JSONParser();
			jParser.loadingIn(VerifikasiActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			String url = params[0];
			result = "false";
			try {
				jsonRespon = jParser.sendData(dataSend, url);
				RbHelper.log(jsonRespon.toString());
				result = jsonRespon.getString("result");
				if (result.equalsIgnoreCase("true")) {
					pesan = jsonRespon.getString("message");
					// Runs on the background thread, so the session is written before
					// onPostExecute reads the result.
					simpanSesi(sesi, jsonRespon);
				} else {
					pesan = jsonRespon.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Needed because result may already be "true" when simpanSesi or a later read
				// throws; this forces the failure path.
				result = "false";
			} catch (Exception ex) {
				ex.printStackTrace();
				// Covers other exceptions, such as those from sendData or a null reply, by showing
				// a connection message. The result is still "false" if the exception came before
				// "result" was read.
				pesan = "bad connection, silahkan coba lagi";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			jParser.loadingOut();
			if (result.equalsIgnoreCase("true")) {
				sesi.setIsRegister(false);
				RbHelper.pesan(getBaseContext(), pesan);
				Intent i = new Intent(getBaseContext(),
						KonsultasiActivity.class);
				// Passes menuAktif = 2 as an extra for KonsultasiActivity.
				i.putExtra("menuAktif", 2);
				// NEW_TASK|CLEAR_TOP together with finish() keeps the verification screen out of
				// the back stack after login.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			} else {
				RbHelper.alert(VerifikasiActivity.this, "Informasi", pesan,
						null);
				txtKode.requestFocus();
			}
		}
	}
}
