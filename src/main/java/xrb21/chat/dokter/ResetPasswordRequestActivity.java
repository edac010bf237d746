/*
 * First step of a password reset: the user enters a phone number that is checked locally and then
 * posted as the username, together with the device UUID. submitKlik validates and fills the shared
 * dataSend list, then runs VerifikasiAsynTask, which writes the server message into the shared
 * pesan field. On success it marks the session as resetting, stores the username and opens the
 * verification screen. The back button and the back key both clear the reset flag and return to
 * login. RequestAsynTask posts the same dataSend list and, on success, clears the register flag
 * while staying on this screen.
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

public class ResetPasswordRequestActivity extends Activity {
	/**
	 * Written by the background task and read in onPostExecute for the toast or alert.
	 */
	public String pesan;
	private ArrayList<NameValuePair> dataSend;
	private SessionManager sesi;
	/**
	 * Fades a tapped button from full to half opacity as click feedback.
	 */
	private AlphaAnimation btnAnimasi = new AlphaAnimation(1.0F, 0.5F);
	private EditText txtKode;
	private Button btnSubmit, btnRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password_request);
		setupView();
		// Created after setupView; this works because the listeners use sesi only when clicked.
		sesi = new SessionManager(this);
	}

	private void setupView() {
		txtKode = (EditText) findViewById(R.id.txtLoginHp);
		btnSubmit = (Button)findViewById(R.id.btnVerifikasiSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(btnAnimasi);
				submitKlik();
			}
		});
		btnRequest = (Button)findViewById(R.id.btnLupaBack);
		btnRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(btnAnimasi);
				// Both exits to login clear the reset flag, matching onBackPressed below.
				sesi.setIsReset(false);
				Intent i = new Intent(getBaseContext(), LoginActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		sesi.setIsReset(false);
		Intent i = new Intent(getBaseContext(), LoginActivity.class);
		startActivity(i);
		finish();
	}

	protected void submitKlik() {
		txtKode.setError(null);
		boolean cancel = false;
		View focusView = null;
		// Phone number must be present and at least 5 digits long.
		if (TextUtils.isEmpty(txtKode.getText().toString())) {
			txtKode.setError("Nomor Handphone Harus diisi.");
			focusView = txtKode;
			cancel = true;
		} else if (txtKode.length() < 5) {
			txtKode.setError("Minimal 5 digit angka.");
			focusView = txtKode;
			cancel = true;
		}
		if (cancel) {
			// Only set when a check failed, so focusView is non-null here.
			focusView.requestFocus();
		} else {
			dataSend = new ArrayList<NameValuePair>();
			try {
				// The phone number is sent under the "username" key; on success it is also stored
				// as the session username.
				dataSend.add(new BasicNameValuePair("username", txtKode
						.getText().toString()));
				dataSend.add(new BasicNameValuePair("device", RbHelper
						.getDeviceUUID(getApplicationContext())));
			} catch (Exception e) {
				Log.e("error ", e.toString());
			}
			RbHelper.pre(dataSend.toString());
			String url = Constant.URL + "requestResetPassword";
			new VerifikasiAsynTask().execute(url);
		}
	}

	private class VerifikasiAsynTask extends AsyncTask<String, String, String> {
		JSONParser jParser;
		JSONObject jsonRespon;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jParser = new JSONParser();
			jParser.loadingIn(ResetPasswordRequestActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			// Stays "false" when the request throws, which leads to the alert branch.
			String result = "false";
			try {
				jsonRespon = jParser.sendData(dataSend, url);
				RbHelper.log(jsonRespon.toString());
				result = jsonRespon.getString("result");
				// If "message" is missing after "result" was read, result keeps the server value
				// while pesan keeps its previous value.
				pesan = jsonRespon.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				pesan = "bad connection, silahkan coba lagi";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			jParser.loadingOut();
			if (result.equalsIgnoreCase("true")) {
				RbHelper.pesan(getApplicationContext(), pesan);
				// The reset flag and username are saved to the session before the verification
				// screen opens.
				sesi.setIsReset(true);
				sesi.setUsername(txtKode.getText().toString());
				Intent i = new Intent(getBaseContext(),
						ResetPasswordVerifikasiActivity.class);
				startActivity(i);
				finish();
			} else {
				RbHelper.alert(ResetPasswordRequestActivity.this, "Informasi", pesan, null);
				txtKode.requestFocus();
			}
		}
	}

	/**
	 * Posts dataSend to whatever URL it is given; on success it clears the register flag and shows
	 * the message, and on failure it shows an alert, refocusing the field in both cases.
	 */
	private class RequestAsynTask extends AsyncTask<String, String, String> {
		JSONParser jParser;
		JSONObject jRespon;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jParser = new JSONParser();
			jParser.loadingIn(ResetPasswordRequestActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String result = "false";
			// Unlike VerifikasiAsynTask, the send and log calls sit outside the try, so only JSON
			// errors are caught here.
			jRespon = jParser.sendData(dataSend, url);
			RbHelper.log(jRespon.toString());
			try {
				result = jRespon.getString("result");
				// Both branches read the same "message" key, so pesan is set the same way whatever
				// the result.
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
			if (result.equalsIgnoreCase("true")) {
				sesi.setIsRegister(false);
				RbHelper.pesan(getBaseContext(), pesan);
				txtKode.requestFocus();
			} else {
				RbHelper.alert(ResetPasswordRequestActivity.this, "Informasi", pesan, null);
				txtKode.requestFocus();
			}
		}
	}
}
