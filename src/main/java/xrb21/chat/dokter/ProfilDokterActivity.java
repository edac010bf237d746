/*
 * Shows the profile of the doctor whose id arrives in the launching intent's "idUser" extra.
 * onCreate binds the views, then ambilData posts device, token and session user id to the
 * getDokter endpoint through GetDataAsynTask. The task parses the JSON reply off the UI thread
 * into the static dokter field and canRate. Its onPostExecute then either fills the views through
 * isiData or shows an alert. The rating button's visibility is first set from the session level in
 * initView and then replaced by the server's canRate once data arrives.
 */
package xrb21.chat.dokter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.models.Dokter;
import xrb21.chat.dokter.utility.Constant;

public class ProfilDokterActivity extends FragmentActivity{
    
    private GoogleMap map;
    private MarkerOptions markerOptions;
    private LatLng posisiAwal;
    private TextView tvNama,tvSpesialis,tvSip,tvKlinik,tvJamJaga,tvPrakter,tvCountRatting;
    private ImageView ivPic,ivEdit,ivEditRating;
    private String errorMsg;
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
    private RatingBar ratingDokter;
    private SessionManager sesi;
    private ArrayList<NameValuePair> dataPost;
    /**
     * canRate holds the reply's "canRate" text; it stays null until a "true" reply with at least
     * one data item is parsed, which onPostExecute checks before calling isiData.
     */
    private String idUser,canRate,jumlahRate;
    /**
     * Public and static, so the last loaded doctor outlives this instance; it is written on the
     * background thread and overwritten by every data item parsed.
     */
    public static Dokter dokter;
    private String sdcardPath = Environment.getExternalStorageDirectory().toString() + "/pictures/chatdokter/";
    private boolean getPosisi = false,getGolDarah = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_profil_dokter);
		sesi = new SessionManager(this);
		initView();
		// getExtras() returns null when the intent carries no extras, so this activity must be
		// started with an "idUser" extra; it is read before ambilData because the request URL is
		// built from it.
		idUser = getIntent().getExtras().getString("idUser");
		ambilData();
	}
	
	private void initView(){
		tvNama = (TextView)findViewById(R.id.tvDokterProfileNama);
		tvSpesialis = (TextView)findViewById(R.id.tvDokterSpesialis);
		tvSip = (TextView)findViewById(R.id.tvDokterSip);
		tvKlinik = (TextView)findViewById(R.id.tvDokterKlinik);
		tvJamJaga = (TextView)findViewById(R.id.tvDokterKlinikJaga);
		tvPrakter = (TextView)findViewById(R.id.tvDokterTempatPraktek);
		tvCountRatting = (TextView)findViewById(R.id.tvRatingCount);
		ivPic = (ImageView)findViewById(R.id.ivDokterPic);
		ivEdit = (ImageView)findViewById(R.id.ivDokterProfileEdit);
		ivEdit.setVisibility(View.GONE);
		ivEditRating = (ImageView)findViewById(R.id.ivEditRating);
		ivEditRating.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(buttonClick);
				Intent i = new Intent(getBaseContext(), RateActivity.class);
				i.putExtra("idDokter", idUser);
				// NO_HISTORY keeps RateActivity off the back stack once the user leaves it, and
				// CLEAR_TOP reuses an existing instance by clearing activities above it.
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivity(i);
			}
		});
		// Only session level "3" shows the rating button at first; isiData later sets its
		// visibility again from canRate.
		if(sesi.getLevel().equals("3")){
			ivEditRating.setVisibility(View.VISIBLE);
		}else{
			ivEditRating.setVisibility(View.GONE);
		}
		ratingDokter = (RatingBar)findViewById(R.id.ratingbarDokter);
	}
	
	private void ambilData(){
		// The doctor id is appended to the path, e.g. idUser "17" gives Constant.URL +
		// "getDokter/17".
		String url = Constant.URL + "getDokter/"+idUser;
		
		// The capacity hint of 2 is exceeded by the three pairs below; ArrayList grows as needed.
		dataPost = new ArrayList<NameValuePair>(2);
		try{
			dataPost.add(new BasicNameValuePair("f_device", RbHelper.getDeviceUUID(getBaseContext())));
			dataPost.add(new BasicNameValuePair("f_token", sesi.getToken()));
			dataPost.add(new BasicNameValuePair("f_user", sesi.getIdUser()));
			
			GetDataAsynTask asyntask = new GetDataAsynTask();
	    	// dataPost is a field read later by doInBackground, so it has to be filled before the
	    	// task starts; the url becomes the task's first parameter.
	    	RbHelper.startMyTask(asyntask, url);
		}catch(Exception e){
			e.printStackTrace();
			RbHelper.pesan(getBaseContext(), "Terjadi Error, Silahkan cek koneksi Anda");
		}
	}
	
	/**
	 * Runs on the UI thread only after the task has set both dokter and canRate.
	 */
	private void isiData(){
		tvNama.setText(dokter.getUserNama());
		tvSpesialis.setText(dokter.getDokterSpesialist());
		tvSip.setText(dokter.getDokterSip());
		tvKlinik.setText(dokter.getKlinikNama());
		tvJamJaga.setText(dokter.getKlinikJaga());
		tvPrakter.setText(dokter.getKlinikAlamat());
		RbHelper.pre("jumlah ratting "+dokter.getRating());
		// RatingBar takes a float, so the double average is narrowed, e.g. 4.25 shows as 4.25
		// stars.
		ratingDokter.setRating((float)dokter.getRating());
		tvCountRatting.setText(String.valueOf(dokter.getCountRate()));
		
		UrlImageViewHelper.setUrlDrawable(ivPic, Constant.SERVER + "img/foto/"+dokter.getUserPic(), R.drawable.pic_dokter);
		// Any canRate value other than exactly "true" hides the rating button.
		if(canRate.equals("true")){
			ivEditRating.setVisibility(View.VISIBLE);
		}else{
			ivEditRating.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Public with a single View parameter, as layout onClick attributes require; it opens
	 * MapActivity with getPosisi false and isMe 1 and puts no coordinates in the intent.
	 */
	public void onMapKlik(View v){
        Intent i = new Intent(getBaseContext(),MapActivity.class);
        
        i.putExtra("getPosisi", false);
        i.putExtra("isMe", 1);
        startActivity(i);
    }
	
	private class GetDataAsynTask extends AsyncTask<String, String, String>{

	    	/**
	    	 * Shadows the activity's errorMsg; it stays null when the reply says "true", so the
	    	 * alert gets null text if a "true" reply had an empty data array.
	    	 */
	    	private String errorMsg;
	    	JSONParser jParser ;
	    	JSONObject jRespon;
	    	
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				jParser = new JSONParser();
				// Shows the loading indicator before the request; onPostExecute hides it whatever
				// the outcome.
				jParser.loadingIn(ProfilDokterActivity.this);
			}
			@Override
			protected String doInBackground(String... params) {
				String url = params[0];
				String result = "false";
				try {
					// Blocking network call, allowed here because doInBackground runs off the UI
					// thread.
					jRespon = jParser.sendData(dataPost,url);
					result = jRespon.getString("result");
					if(result.equalsIgnoreCase("true")){ 
						JSONArray jArray = jRespon.getJSONArray("data");
						//parsing json object
						for(int i=0; i< jArray.length(); i++){
							// Each element replaces dokter, so only the last entry of "data" is
							// kept; canRate and rating are read from the top-level response, not
							// from the entry.
							JSONObject jObject = jArray.getJSONObject(i);
							canRate = jRespon.getString("canRate");
							dokter = new Dokter();
							dokter.setIdDokter(jObject.getString("id_dokter"));
							dokter.setDokterSpesialist(jObject.getString("dokter_spesialisasi"));
							dokter.setDokterSip(jObject.getString("dokter_sip"));
							dokter.setDokterStatus(jObject.getString("dokter_status"));
							dokter.setUserId(jObject.getString("id_user"));
							dokter.setUserNama(jObject.getString("user_nama"));
							dokter.setUserUsername(jObject.getString("user_username"));
							dokter.setUserLevel(jObject.getString("user_level"));
							dokter.setUserAlamat(jObject.getString("user_alamat"));
							dokter.setUserKota(jObject.getString("user_kota"));
							dokter.setUserKelamin(jObject.getString("user_kelamin"));
							dokter.setUserEmail(jObject.getString("user_email"));
							dokter.setUserPic(jObject.getString("user_foto"));
							dokter.setKlinikNama(jObject.getString("klinik_nama"));
							dokter.setKlinikAlamat(jObject.getString("klinik_alamat"));
							dokter.setKlinikJaga(jObject.getString("klinik_jadwaljaga"));
							dokter.setKlinikLat(jObject.getString("klinik_latitude"));
							dokter.setKlinikLng(jObject.getString("klinik_longitude"));
							// "rating" is a string holding nested JSON, so it is parsed again,
							// e.g. {"jumlah":4.5,"count":12} gives rating 4.5 and count 12.
							String rat = jRespon.getString("rating");
							JSONObject jObj = new JSONObject(rat);
							dokter.setRating(jObj.getDouble("jumlah"));
							dokter.setCountRate(jObj.getInt("count"));
						}
					}else{
						// A missing "message" key throws here and the catch below replaces the
						// text with the connection message.
						errorMsg = jRespon.getString("message");
					} 
				}catch(JSONException e){
					// Any parse or network failure forces "false" so the UI shows the alert
					// instead of views filled from a half-built dokter.
					result = "false";
					errorMsg = "Bad Connection, silahkan coba kembali";
					e.printStackTrace();
				}catch (Exception e) {
					result= "false";
					errorMsg = "Bad Connection, silahkan coba kembali";
					e.printStackTrace();
				}	
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				jParser.loadingOut();
				// Both checks are needed: a "true" reply with an empty data array leaves canRate
				// null on a first load, and isiData would then throw on canRate.equals.
				if(result.equalsIgnoreCase("true") && canRate != null){
					isiData();
				}else {
					// Alert shown via the base context with the error text collected in
					// doInBackground.
					RbHelper.alert(getBaseContext(), "Informasi", errorMsg, null);
				}
			}
	    }
 
}
