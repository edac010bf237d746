/*
 * Lets the user change their password. The save button runs updatePassword, which checks the three
 * fields in a fixed order and, when all pass, fills the dataLogin field with form pairs and starts
 * GetClientAsynTask. The task sends those pairs to the updatePassword endpoint through JSONParser
 * off the main thread. Back on the main thread it either logs the user out and opens
 * LoginActivity, or shows errorMsg in an alert. The activity and the task share dataLogin and
 * errorMsg, so dataLogin has to be filled before execute is called.
 */
package xrb21.chat.dokter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

public class GantiPasswordActivity extends Activity{
	
	private EditText txtPassword;
    private EditText txtNewPassword;
    private EditText txtNewPassword2;
    
    private Button btnPassword;

    private ArrayList<NameValuePair> dataLogin;
    
    private SessionManager sesi;
    public String errorMsg;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ganti_password);
				
		sesi = new SessionManager(this);		
		setupView();		
		// Runs after setupView because it writes into the fields that setupView binds.
		clearEdittext();
	}

	private void clearEdittext(){
		txtPassword.setText("");
		txtNewPassword.setText("");
		txtNewPassword2.setText("");
	}
	
	private void setupView(){
		txtPassword = (EditText) findViewById(R.id.txtProfilePasswordLama);
		txtNewPassword = (EditText) findViewById(R.id.txtProfilePasswordBaru);
		txtNewPassword2 = (EditText) findViewById(R.id.txtProfilePasswordBaru2);
		
		btnPassword = (Button) findViewById(R.id.btnProfilSimpan);
		btnPassword.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				updatePassword();				
			}
		});
	}

	protected void updatePassword() {
		// The checks run in this order and only the first failing one shows a message: a mismatch
		// reported by RbHelper.isCompare is checked even before the emptiness checks.
		if (RbHelper.isCompare(txtNewPassword, txtNewPassword2)) {
            RbHelper.pesan(getBaseContext(),"Ulangi password baru dengan password baru tidak sama");
        } else if (RbHelper.isEmpty(txtPassword)) {
            RbHelper.pesan(getBaseContext(),"Password Lama harus diisi");
        } else if (RbHelper.isEmpty(txtNewPassword)) {
            RbHelper.pesan(getBaseContext(),"Password Baru harus diisi");
        }  else if (RbHelper.isEmpty(txtNewPassword2)) {
            RbHelper.pesan(getBaseContext(),"Ulangi Password Baru harus diisi");
        }  else {
            String url = Constant.URL + "updatePassword/";
            dataLogin = new ArrayList<NameValuePair>();
            // Exceptions while building the pairs are dropped, and the request is still sent with
            // whichever pairs were added.
            try {
                dataLogin.add(new BasicNameValuePair("f_token", sesi.getToken()));
                dataLogin.add(new BasicNameValuePair("f_device", RbHelper.getDeviceUUID(getApplicationContext())));                
                dataLogin.add(new BasicNameValuePair("f_id",sesi.getIdUser()));
                dataLogin.add(new BasicNameValuePair("f_password",txtNewPassword.getText().toString()));
                dataLogin.add(new BasicNameValuePair("f_passwordLama",txtPassword.getText().toString()));
            } catch (Exception e) {
            }

            new GetClientAsynTask().execute(url);

        }
	}

	private class GetClientAsynTask extends AsyncTask<String, String, String> {

        JSONParser jParser = new JSONParser();
        JSONObject jRespon;

        public GetClientAsynTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paired with loadingOut in onPostExecute, which runs for both success and failure.
            jParser.loadingIn(GantiPasswordActivity.this);
        }

        protected String doInBackground(String... params) {
        	String url = params[0];
        	// Starts as "false", so a thrown exception or a missing result key leads onPostExecute
        	// into the error branch with the connection message.
        	String result = "false";
            try {

                jRespon = jParser.sendData(dataLogin, url);
                result = jRespon.getString("result");

                // A failed update reads its text from the "error" key; if that key is missing, the
                // JSONException branch below replaces it with the connection message.
                if (!result.equalsIgnoreCase("true"))
                	errorMsg = jRespon.getString("error");
                
            } catch (JSONException e) {
				e.printStackTrace();
                errorMsg = "bad connection, silahkan coba lagi";
			} catch (Exception e) {
                e.printStackTrace();
                errorMsg = "bad connection, silahkan coba lagi";
            }
			return result;
        }

        @Override
        protected void onPostExecute(String result) {            
            jParser.loadingOut();
            if (result.equalsIgnoreCase("true")) {
            	RbHelper.pesan(GantiPasswordActivity.this, "Ganti Password Berhasil, Silahkan Login kembali dengan password baru Anda");
            	clearEdittext();
            	// The fields are cleared and the session is ended before LoginActivity opens, so
            	// the user has to sign in with the new password.
            	sesi.logoutUser();
				Intent ii = new Intent(getBaseContext(), LoginActivity.class);
				startActivity(ii);
				finish();
            } else {
            	RbHelper.alert(GantiPasswordActivity.this, "Informasi", errorMsg, null);
            }
        }
    }

}
