/*
 * Shows the signed-in doctor's own profile inside a fragment. Name, specialty, clinic details and
 * photo come straight from values cached in SessionManager. ambilRating then posts device and
 * token to getRatingDokter for the session user id through GetDataAsynTask. Its onPostExecute
 * writes the average and count into the rating views or shows a message. initView has to bind the
 * views before ambilData, which writes into them at once.
 */
package xrb21.chat.dokter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.models.Dokter;
import xrb21.chat.dokter.utility.Constant;

@SuppressLint("NewApi") 
public class ProfilDokterFragment extends Fragment{
    
    private TextView tvNama,tvSpesialis,tvSip,tvKlinik,tvJamJaga,tvPrakter,tvCountRatting;
    private ImageView ivPic,ivEdit;
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
    private RatingBar ratingDokter;
    private SessionManager sesi;
    /**
     * Holds only the rating and count; written on the background thread and read in onPostExecute.
     */
    private Dokter dokter;
    private ArrayList<NameValuePair> dataPost;
    private String sdcardPath = Environment.getExternalStorageDirectory().toString() + "/pictures/chatdokter/";
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_profil_dokter2, container, false);
        sesi = new SessionManager(getActivity());
        initView(rootView);
        // Runs after sesi and the views exist, since it reads the session and writes into the
        // views immediately.
        ambilData();
        return rootView;
    }
    
    private void initView(View v){
    	tvNama = (TextView)v.findViewById(R.id.tvDokterProfileNama);
		tvSpesialis = (TextView)v.findViewById(R.id.tvDokterSpesialis);
		tvSip = (TextView)v.findViewById(R.id.tvDokterSip);
		tvKlinik = (TextView)v.findViewById(R.id.tvDokterKlinik);
		tvJamJaga = (TextView)v.findViewById(R.id.tvDokterKlinikJaga);
		tvPrakter = (TextView)v.findViewById(R.id.tvDokterTempatPraktek);
		ivPic = (ImageView)v.findViewById(R.id.ivDokterPic);
		ivEdit = (ImageView)v.findViewById(R.id.ivDokterProfileEdit);
		// The edit icon opens EditProfileDokterActivity with the same fade feedback used
		// elsewhere.
		ivEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(buttonClick);
				Intent i = new Intent(getActivity(), EditProfileDokterActivity.class);
				startActivity(i);
			}
		});
		ratingDokter = (RatingBar)v.findViewById(R.id.ratingbarDokter);
		tvCountRatting = (TextView)v.findViewById(R.id.tvRatingCount);
    }
    
    private void ambilData(){
    	tvNama.setText(sesi.getNama());
		tvSpesialis.setText(sesi.getSpesialis());
		tvSip.setText(sesi.getSip());
		tvKlinik.setText(sesi.getKlinikNama());
		tvJamJaga.setText(sesi.getKlinikJaga());
		tvPrakter.setText(sesi.getKlinikAlamat());
		
		File imgFile = RbHelper.getFile(sesi.getFoto());
		Uri uriFoto = Uri.fromFile(imgFile);
		RbHelper.log("foto : " + Constant.SERVER + "img/foto/"+sesi.getFoto());
		// The photo is loaded by file name from Constant.SERVER + "img/foto/", with user_profil as
		// the default drawable.
		UrlImageViewHelper.setUrlDrawable(ivPic, Constant.SERVER + "img/foto/"+sesi.getFoto(), R.drawable.user_profil);
		ambilRating();
    }
    
    private void ambilRating(){
    	String url = Constant.URL + "getRatingDokter/"+sesi.getIdUser();
		
		// Only device and token are posted; the doctor's id travels in the URL path.
		dataPost = new ArrayList<NameValuePair>(2);
		try{
			dataPost.add(new BasicNameValuePair("f_device", RbHelper.getDeviceUUID(getActivity())));
			dataPost.add(new BasicNameValuePair("f_token", sesi.getToken()));
			
			GetDataAsynTask asyntask = new GetDataAsynTask();
	    	RbHelper.startMyTask(asyntask, url);
		}catch(Exception e){
			e.printStackTrace();
			RbHelper.pesan(getActivity(), "Terjadi Error, Silahkan cek koneksi Anda");
		}
	}
    
    private class GetDataAsynTask extends AsyncTask<String, String, String>{

    	JSONParser jParser ;
    	JSONObject jRespon;
    	private String errorMsg;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jParser = new JSONParser();
			// Shows the loading indicator on the hosting activity; onPostExecute hides it on both
			// outcomes.
			jParser.loadingIn(getActivity());
		}
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String result = "false";
			try {
				jRespon = jParser.sendData(dataPost,url);
				result = jRespon.getString("result");
				if(result.equalsIgnoreCase("true")){ 
					dokter = new Dokter();
		             // The rating arrives as a JSON string and is parsed again, e.g.
		             // {"jumlah":3.5,"count":4} gives 3.5 stars and a count of "4".
		             String rat = jRespon.getString("rating");
		             JSONObject jObj = new JSONObject(rat);
		             dokter.setRating(jObj.getDouble("jumlah"));
		             dokter.setCountRate(jObj.getInt("count")); 
				}else{
					errorMsg = jRespon.getString("message");
				} 
			}catch(JSONException e){
				e.printStackTrace();
				// Parse or network failures force "false" so onPostExecute shows the message
				// instead of reading a partly filled dokter.
				result= "false";
				errorMsg = "Bad Connection, silahkan coba kembali";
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
			// errorMsg is always set on the failure path, either from the server's "message" or
			// from the catch blocks.
			if(result.equalsIgnoreCase("true")){
				ratingDokter.setRating((float)dokter.getRating());
				tvCountRatting.setText(String.valueOf(dokter.getCountRate()));
			}else {
				RbHelper.pesan(getActivity(), errorMsg);
			}
		}
    }
    
}
