/*
 * Lets the user send a star rating for the doctor whose id arrives in the launching intent's
 * "idDokter" extra. onKlik sends rating-button taps to sendData and cancel-button taps to
 * onBackPressed. sendData posts the device UUID, session token, user id, doctor id and rating
 * value with AsyncHttpClient, and shows a non-cancelable progress dialog from onStart until a
 * response arrives. On a "true" result it reopens the doctor's profile and finishes; otherwise it
 * handles an expired token by logging out, or shows the server message in an alert.
 */
package xrb21.chat.dokter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.Constant;

public class RateActivity extends Activity {
	private ProgressDialog pDialog;
	private RatingBar rating;
	/**
	 * Read once in onCreate; it is sent as f_idDokter and later handed back to the profile screen
	 * under the "idUser" key.
	 */
	private String idDokter;
	private SessionManager sesi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);
		Bundle ex = getIntent().getExtras();
		// getExtras() returns null when the intent carries no extras, so the launching intent must
		// supply "idDokter".
		idDokter = ex.getString("idDokter");
		rating = (RatingBar)findViewById(R.id.ratingRate);
		sesi = new SessionManager(RateActivity.this);
	}
	
	/**
	 * Click handler shared by the two buttons that dispatches on view id; a view with any other id
	 * does nothing.
	 */
	public void onKlik(View v){
		switch (v.getId()) {
		case R.id.btnRateRating:
			sendData();
			break;
		case R.id.btnRateBatal:
			onBackPressed();
			break;
		}
	}
	
	private void sendData(){
		String url = Constant.URL + "rateDokter";
    	AsyncHttpClient client = new AsyncHttpClient();
    	// Timeout is in milliseconds, so 10000 means 10 seconds.
    	client.setTimeout(10000);
    	RequestParams params = new RequestParams();
    	params.put("f_device", RbHelper.getDeviceUUID(getBaseContext()));
    	params.put("f_token", sesi.getToken());
    	params.put("f_idDokter", idDokter);
    	params.put("f_idUser", sesi.getIdUser());
    	// getRating() returns a float, so 4 stars is sent as "4.0" and 3.5 stars as "3.5".
    	params.put("f_value", String.valueOf(rating.getRating()));
    	client.post(url, params, new AsyncHttpResponseHandler() {
    		@Override
    		public void onStart() {
    			// The dialog is created here rather than in onCreate, so onSuccess and onFailure
    			// dismiss only the dialog for this request.
    			pDialog = new ProgressDialog(RateActivity.this);
    			pDialog.setMessage("Loading...");
    			pDialog.setIndeterminate(false);
    			pDialog.setCancelable(false);
    			pDialog.show();
            }
    		
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable throwable) {
            	if (pDialog != null){
        			if (pDialog != null) {
        				pDialog.dismiss();
        			}
        		}
            	// Any failure, including a non-2xx HTTP status, gets the same connection message.
            	RbHelper.pesan(getBaseContext(), "Terjadi Error, Silahkan cek koneksi Anda");
            }

			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] response) {
				if (pDialog != null){
        			if (pDialog != null) {
        				pDialog.dismiss();
        			}
        		}
				String respon = new String(response);
				RbHelper.log(respon);
				try {
					JSONObject jRespon = new JSONObject(respon);
					// A missing "result" or "message" key throws JSONException, which is only
					// logged below, so the dialog is gone but the user stays on this screen with
					// no message.
					if (jRespon.getString("result").equalsIgnoreCase("true")) {
						String pesan = jRespon.getString("message"); 
    			    	RbHelper.pesan(getBaseContext(), pesan);
    			    	Intent i = new Intent(getBaseContext(), ProfilDokterActivity.class);
						i.putExtra("idUser", idDokter);
						// CLEAR_TOP reuses an existing profile instance and removes activities
						// above it, and NO_HISTORY keeps the profile off the back stack once the
						// user leaves it.
						i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					} else {
						String pesan = jRespon.getString("message"); 
						// The session counts as expired only when the server message matches this
						// text exactly, ignoring case; then the session is cleared and the login
						// screen opened.
						if (pesan.equalsIgnoreCase("Sesi Token Salah, Silahkan Logout dan kemudian Login Kembali")) {
							RbHelper.pesan(getBaseContext(), "Sesi Token Anda Sudah Expired, Silahkan Login Kembali.");
							sesi.logoutUser();
							Intent ii = new Intent(getBaseContext(), LoginActivity.class);
			            	startActivity(ii);
			            	finish();
						} else {
							// Any other failure message is shown as-is in an information dialog.
							RbHelper.alert(getBaseContext(), "Informasi", pesan, null);
						}
					}
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data "+ e.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	});
	}
}
