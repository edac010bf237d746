/*
 * Registers a new user by name, phone number and password. The button validates the form in
 * submitDaftar, builds the POST fields in dataSend and runs a DaftarAsynTask against the daftar
 * endpoint. The task stores the server message in pesan. On success it records the phone as
 * username and sets the registered flag in SessionManager, then shows a dialog whose OK opens
 * VerifikasiActivity. A session already marked as registered sends the user straight to
 * verification on create, and Back goes to LoginActivity.
 */
package xrb21.chat.dokter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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

public class DaftarActivity extends Activity
{
	// Registration data sent to the server.
	private ArrayList<NameValuePair> dataSend;
	// UI references.
	private EditText txtNama, txtHp, txtPassword, txtRePassword;
	private Button btnDaftar;
	private AlphaAnimation btnAnimasi = new AlphaAnimation(1F, 0.5F);
	private SessionManager sesi;
	/**
	 * Written by the background task and read in onPostExecute; holds the server message or a
	 * connection-error text.
	 */
	public String pesan;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daftar);
		sesi = new SessionManager(this);
		setupView();
		// setupView runs first so the form is wired; a registered session then opens
		// VerifikasiActivity, leaving this screen beneath it.
		if (sesi.isRegister())
		{
			startActivity(new Intent(getBaseContext(), VerifikasiActivity.class));
		}
	}

	private void setupView()
	{
		txtNama = (EditText) findViewById(R.id.txtDaftarNama);
		txtHp = (EditText) findViewById(R.id.txtDaftarHp);
		txtPassword = (EditText) findViewById(R.id.txtDaftarPassword);
		txtRePassword = (EditText) findViewById(R.id.txtDaftarRepassword);
		btnDaftar = (Button) findViewById(R.id.btnDaftarSubmit);
		btnDaftar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.startAnimation(btnAnimasi);
				submitDaftar();
			}
		});
	}

	protected void submitDaftar()
	{
		// Reset errors.
		txtNama.setError(null);
		txtHp.setError(null);
		txtPassword.setError(null);
		txtRePassword.setError(null);
		boolean cancel = false;
		View focusView = null;

		// Checks run from the last field up to the first, and each failure overwrites focusView,
		// so the topmost invalid field gets focus. For example, with name and password both empty,
		// focus lands on name while both fields still show their errors.
		if (TextUtils.isEmpty(txtRePassword.getText().toString()))
		{
			txtRePassword.setError("Ulangi Password Harus diisi");
			focusView = txtRePassword;
			cancel = true;
		}
		else if (RbHelper.isCompare(txtPassword, txtRePassword))
		{
			// This error is set whenever RbHelper.isCompare returns true for the two password
			// fields.
			txtRePassword.setError("Ulangi Password Harus sama dengan password.");
			focusView = txtRePassword;
			cancel = true;
		}
		if (TextUtils.isEmpty(txtPassword.getText().toString()))
		{
			txtPassword.setError("Password Harus diisi");
			focusView = txtPassword;
			cancel = true;
		}
		else if (txtPassword.length() < 4)
		{
			// length() counts characters, so "abc" fails this check and "abcd" passes.
			txtPassword.setError("Password minimal 4 digit");
			focusView = txtPassword;
			cancel = true;
		}

		if (TextUtils.isEmpty(txtHp.getText().toString()))
		{
			txtHp.setError("Nomor Hp Harus diisi");
			focusView = txtHp;
			cancel = true;
		}

		if (TextUtils.isEmpty(txtNama.getText().toString()))
		{
			txtNama.setError("Nama Harus diisi");
			focusView = txtNama;
			cancel = true;
		}
		if (cancel)
		{
			// There was an error; don't attempt registration and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else
		{
			// kirim ke server
			dataSend = new ArrayList<NameValuePair>();
			// The daftar endpoint receives the fields username, password and nama; the phone
			// number goes as username, matching what onPostExecute later stores in the session.
			try
			{
				dataSend.add(new BasicNameValuePair("username", txtHp.getText()
						.toString()));
				dataSend.add(new BasicNameValuePair("password", txtPassword
						.getText().toString()));
				dataSend.add(new BasicNameValuePair("nama", txtNama.getText()
						.toString()));
			}
			catch (Exception e)
			{
				RbHelper.log("error " + e.toString());
			}
			String url = Constant.URL + "daftar";
			// dataSend is read on the task's background thread, so it is fully built before
			// execute is called.
			new DaftarAsynTask().execute(url);

		}
	}
	
	private class DaftarAsynTask extends AsyncTask<String, String, String> {
		JSONParser jParser;
		JSONObject jRespon;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			jParser = new JSONParser();
			jParser.loadingIn(DaftarActivity.this);
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Starts as "false", so any exception before the server result is read makes
			// onPostExecute take the failure branch.
			String result="false";
			String url = params[0];

			try
			{
				jRespon = jParser.sendData(dataSend,url);
				 RbHelper.log(jRespon.toString());
				result = jRespon.getString("result");
				// Both branches keep the server message; the outcome is carried by result, not by
				// pesan.
				if (result.equalsIgnoreCase("true"))
				{
					pesan = jRespon.getString("message");
				}
				else
				{
					pesan = jRespon.getString("message");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				pesan = "bad connection, silahkan coba lagi";
			}
			catch (Exception e)
			{
				e.printStackTrace();
				pesan = "bad connection, silahkan coba lagi";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Closes the indicator opened in onPreExecute before any dialog appears.
			jParser.loadingOut();
			if (result.equalsIgnoreCase("true"))
			{
				// Reads the phone field again at completion time, so the stored username is
				// whatever the field holds at that moment.
				sesi.setUsername(txtHp.getText().toString());
				sesi.setIsRegister(true);
				// Uses this class's alert rather than RbHelper's, so pressing OK continues to
				// verification.
				alert(DaftarActivity.this, "Informasi", pesan, null);
			}
			else
			{
				RbHelper.alert(DaftarActivity.this, "Informasi", pesan, null);
			}
		}
	}
	
	/**
	 * A null status shows no icon; true picks the success icon and false the error icon. The
	 * dialog cannot be cancelled, so OK is the only way out, and it always opens
	 * VerifikasiActivity.
	 */
	public void alert(Context context, String title, String message, Boolean status)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		// setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// Setting Icon to Dialog
		if (status != null)
			// Setting alert dialog icon
			alertDialog.setIcon((status) ? R.drawable.successicon : R.drawable.erroricon);
		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				startActivity(new Intent(getBaseContext(), VerifikasiActivity.class));
			}
		});

		// Showing Alert Message
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	@Override
	public void onBackPressed()
	{
		// Back starts LoginActivity instead of using the default behaviour; this activity is not
		// finished here.
		startActivity(new Intent(getBaseContext(), LoginActivity.class));
	}
}
