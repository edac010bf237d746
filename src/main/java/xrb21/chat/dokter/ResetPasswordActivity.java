/*
 * Sets a new password for the logged-in user. The save button runs updatePassword, which checks
 * the two fields locally and then builds form pairs from the session (token, user id, username),
 * the device UUID and the new password. GetClientAsynTask posts those pairs through JSONParser on
 * a background thread and reads "result" and "error" into shared fields. On a "true" result the
 * session is logged out and the login screen opened, so the user must sign in with the new
 * password; otherwise the error text is shown in an alert.
 */
package xrb21.chat.dokter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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

public class ResetPasswordActivity extends Activity {
	private EditText txtNewPassword, txtNewPassword2;
	private Button btnPassword;
	/**
	 * Filled in updatePassword before the task starts and read by doInBackground, so it must be
	 * assigned before execute is called.
	 */
	private ArrayList<NameValuePair> dataLogin;
	/**
	 * Written on the background thread and read in onPostExecute; it holds the "error" value on
	 * success too, and that value becomes the success toast.
	 */
	public String errorMsg;
	private SessionManager sesi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		sesi = new SessionManager(this);
		setupView();
		clearEdittext();
	}
	
	private void clearEdittext(){
		txtNewPassword.setText("");
		txtNewPassword2.setText("");
	}
	
	private void setupView(){
		txtNewPassword = (EditText) findViewById(R.id.txtProfilePasswordBaru);
		txtNewPassword2 = (EditText) findViewById(R.id.txtProfilePasswordBaru2);
		btnPassword = (Button)findViewById(R.id.btnProfilSimpan);
		btnPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePassword();
			}
		});
	}
	
	protected void updatePassword(){
		// The match check runs first, so the empty-field messages appear only when isCompare
		// returns false for the two fields.
		if (RbHelper.isCompare(txtNewPassword,txtNewPassword2) == true){
			RbHelper.pesan(getBaseContext(), "Ulangi password baru dengan password baru tidak sama");
		} else if(RbHelper.isEmpty(txtNewPassword)==true){
			RbHelper.pesan(getBaseContext(), "Password Baru harus diisi");
		} else if(RbHelper.isEmpty(txtNewPassword2)==true){
			RbHelper.pesan(getBaseContext(), "Ulangi Password Baru harus diisi");
		} else {
			String url = Constant.URL + "resetPassword/";
			dataLogin= new ArrayList<NameValuePair>();
			try {
				dataLogin.add(new BasicNameValuePair("f_token", sesi.getToken()));
				dataLogin.add(new BasicNameValuePair("f_device", RbHelper.getDeviceUUID(getApplicationContext())));
				dataLogin.add(new BasicNameValuePair("f_id", sesi.getIdUser()));
				dataLogin.add(new BasicNameValuePair("f_username", sesi.getUsername()));
				dataLogin.add(new BasicNameValuePair("f_password", txtNewPassword.getText().toString()));
			} catch (Exception ne) {}
			new GetClientAsynTask().execute(url);
		}
	}

	private class GetClientAsynTask extends AsyncTask<String, String, String> {
		JSONObject jRespon;
		JSONParser jParser = new JSONParser();

		public GetClientAsynTask() {
			
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// loadingIn here is paired with loadingOut at the start of onPostExecute.
			jParser.loadingIn(ResetPasswordActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			// Defaults to "false" so any exception below leads to the alert branch in
			// onPostExecute.
			String result = "false";
			try {
				jRespon = jParser.sendData(dataLogin, url);
				// If "result" is present but "error" is missing, result keeps the server value
				// while errorMsg keeps its earlier value.
				result = jRespon.getString("result");
				errorMsg = jRespon.getString("error");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
				// Only non-JSON exceptions, such as a failed connection, replace errorMsg with the
				// fixed retry message.
				errorMsg = "bad connection, silahkan coba lagi";
			} return result;
		}

		protected void onPostExecute(String result) {
			jParser.loadingOut();
			if (result.equalsIgnoreCase("true")) {
				RbHelper.pesan(ResetPasswordActivity.this, errorMsg);
				clearEdittext();
				// After a successful change the session is cleared before the login screen opens,
				// and finish keeps this screen off the back stack.
				sesi.logoutUser();
				Intent ii = new Intent(getBaseContext(), LoginActivity.class);
            	startActivity(ii);
            	finish();
			} else {
				RbHelper.alert(ResetPasswordActivity.this, "Informasi", errorMsg, null);
			}
		}
	}

	
}
