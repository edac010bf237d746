/*
 * Lets a user in the password-reset flow confirm a reset code or ask for a fresh one. The submit
 * button checks the code field and posts the username, the code and the value from
 * RbHelper.getDeviceUUID to the verifikasiResetPassword endpoint through VerifikasiAsynTask. The
 * request button posts only the username to requestNewKodeResetPassword through RequestAsynTask.
 * Both tasks read the shared dataSend list, which is built just before execute, and write the
 * server's message into pesan for onPostExecute to show. A successful verification stores the
 * returned user id in the session and moves on to ResetPasswordActivity; the back button and the
 * cancel menu clear the reset flag and open LoginActivity.
 */
package xrb21.chat.dokter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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

public class ResetPasswordVerifikasiActivity extends Activity {

	private EditText txtKode;
	private Button btnSubmit, btnRequest, btnBack;
	/**
	 * Request parameters built on the UI thread right before each task starts. The running task
	 * reads whatever list this field holds when it calls sendData, so a newer click replaces the
	 * parameters of an older request.
	 */
	private ArrayList<NameValuePair> dataSend;
	/**
	 * One fade from fully opaque to half alpha, shared by every button as click feedback.
	 */
	private AlphaAnimation btnAnimasi = new AlphaAnimation(1F, 0.5F);
	private SessionManager sesi;
	/**
	 * Written in doInBackground and read in onPostExecute: pesan holds the server's message text,
	 * and idUser holds the id returned by a successful verification.
	 */
	public String pesan, idUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password_verifikasi);
		setupView();
		// sesi is created after setupView, but it is used only inside click listeners, and those
		// cannot fire before onCreate returns.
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

				// A fresh list with only the username asks for a new code. If getUsername throws,
				// the error is logged and the request still goes out with an empty list.
				dataSend = new ArrayList<NameValuePair>();
				try {
					dataSend.add(new BasicNameValuePair("username", sesi
							.getUsername()));
				} catch (Exception e) {
					Log.e("error ", e.toString());
				}
				RbHelper.pre(dataSend.toString());
				String url = Constant.URL + "requestNewKodeResetPassword";
				new RequestAsynTask().execute(url);

			}
		});
		btnBack = (Button) findViewById(R.id.btnLupaBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving the flow clears the session's reset flag, then opens LoginActivity
				// without finishing this activity.
				sesi.setIsReset(false);
				startActivity(new Intent(getApplicationContext(),
						LoginActivity.class));			}
		});
	}

	/**
	 * Checks the code locally before any network call. An empty field gets the "required" error;
	 * fewer than 5 characters gets the minimum error. For example, "1234" has length 4 and is
	 * rejected, while "12345" passes.
	 */
	protected void submitKlik() {
		// Reset errors.
		txtKode.setError(null);

		boolean cancel = false;
		View focusView = null;

		// Check for a valid reset code.
		if (TextUtils.isEmpty(txtKode.getText().toString())) {
			txtKode.setError("Kode Reset Harus diisi.");
			focusView = txtKode;
			cancel = true;
		} else if (txtKode.length() < 5) {
			txtKode.setError("Minimal 5 digit angka.");
			focusView = txtKode;
			cancel = true;
		}

		// focusView is non-null whenever cancel is true, because both error branches set the two
		// together.
		if (cancel) {
			// There was an error; focus the form field with the error.
			focusView.requestFocus();
		} else {
			// Kick off a background task to verify the reset code.

			dataSend = new ArrayList<NameValuePair>();
			// An exception from the session or the device lookup is logged, and the task still
			// runs with whatever pairs were added before it.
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
			String url = Constant.URL + "verifikasiResetPassword";
			new VerifikasiAsynTask().execute(url);
		}
	}

	/**
	 * Asks the server for a new reset code and reports its message.
	 */
	private class RequestAsynTask extends AsyncTask<String, String, String> {
		JSONParser jParser;
		JSONObject jRespon;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each run makes its own parser. loadingIn is called here and loadingOut in
			// onPostExecute, so the two calls always pair on the same instance.
			jParser = new JSONParser();
			jParser.loadingIn(ResetPasswordVerifikasiActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			String url = params[0];
			// Stays "false" when reading the "result" key throws, because the assignment at that
			// point never completes.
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
			// The server reports success as a string and the check ignores case, so "True" also
			// counts. Success shows the message through RbHelper.pesan and clears the session's
			// register flag. Failure shows an alert titled "Informasi". Either way, focus returns
			// to the code field.
			if (result.equalsIgnoreCase("true")) {
				sesi.setIsRegister(false);
				RbHelper.pesan(getBaseContext(), pesan);
				txtKode.requestFocus();

			} else {
				RbHelper.alert(ResetPasswordVerifikasiActivity.this,
						"Informasi", pesan, null);
				txtKode.requestFocus();
			}

		}
	}

	/**
	 * Verifies the entered reset code. On success it keeps the returned user id for the next
	 * screen.
	 */
	private class VerifikasiAsynTask extends AsyncTask<String, String, String> {
		JSONParser jParser;
		JSONObject jsonRespon;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jParser = new JSONParser();
			jParser.loadingIn(ResetPasswordVerifikasiActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			String url = params[0];
			result = "false";
			// The whole exchange sits inside try. A non-JSON exception, for example from a failed
			// connection, replaces pesan with the connection message; if it is thrown before
			// "result" is read, the result stays "false".
			try {
				jsonRespon = jParser.sendData(dataSend, url);
				RbHelper.log(jsonRespon.toString());
				result = jsonRespon.getString("result");
				if (result.equalsIgnoreCase("true")) {
					pesan = jsonRespon.getString("message");
					// iduser
					idUser = jsonRespon.getString("idUser");

				} else {
					pesan = jsonRespon.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
				pesan = "bad connection, silahkan coba lagi";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			jParser.loadingOut();
			// On success the reset flag is cleared and idUser is stored before
			// ResetPasswordActivity opens with NEW_TASK|CLEAR_TOP. finish() then removes this
			// screen, so Back does not return to code entry.
			if (result.equalsIgnoreCase("true")) {
				sesi.setIsReset(false);
				sesi.setIdUser(idUser);
				RbHelper.pesan(getBaseContext(), pesan);
				Intent i = new Intent(getBaseContext(),
						ResetPasswordActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			} else {
				RbHelper.alert(ResetPasswordVerifikasiActivity.this,
						"Informasi", pesan, null);
				txtKode.requestFocus();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// mengeset menu batal
		getMenuInflater().inflate(R.menu.batal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean dipilih;
		// Menu item yang dipilih
		switch (item.getItemId()) {
		// Same exit path as the back button: the reset flag is cleared, then LoginActivity opens.
		case R.id.menu_batal:
			sesi.setIsReset(false);
			// membuat perpindahan activity menggunakan intent
			Intent i = new Intent(getBaseContext(), LoginActivity.class);
			startActivity(i);
			dipilih = true;
			break;

		default:
			// Any other item falls through to the default handling, and its return value is passed
			// on.
			dipilih = super.onOptionsItemSelected(item);
		}
		return dipilih;
	}

}
