/*
 * Fetches the doctor list from the server, shows it in a ListView and opens a chat screen when a
 * row is tapped. onCreateView wires the row click listener and then calls ambilData, which posts
 * the device UUID and session token asynchronously, shows a blocking progress dialog, parses the
 * JSON reply into the static data list and binds a CustomAdapter to it. The click listener and the
 * adapter both index into data, so they depend on a successful load having filled it. A server
 * message about a bad session token logs the user out and opens the login screen; other failures
 * show a message or alert.
 */
package xrb21.chat.dokter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.models.Dokter;
import xrb21.chat.dokter.utility.Constant;

@SuppressLint("NewApi")
public class DokterFragment extends Fragment{
	/**
	 * Shared by every instance of this fragment and replaced on each successful load. It holds
	 * only the entries kept after filtering, so adapter positions match it directly.
	 */
	public static ArrayList<Dokter> data;
	/**
	 * Created in onStart and dismissed in both onSuccess and onFailure, so it stays up until the
	 * request ends.
	 */
	private ProgressDialog pDialog;
	private ListView lvDokter;
	
	/**
	 * Request body that GetDataAsynTask passes to sendData; ambilData sets it to a new empty list
	 * with capacity 2.
	 */
	private ArrayList<NameValuePair> dataPost;
	private SessionManager sesi;
	/**
	 * One instance is reused for every tap; it fades the tapped row from full opacity to 30%.
	 */
	private AlphaAnimation animateClick = new AlphaAnimation(1.0F, 0.3F);
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dokter, container, false);
        lvDokter = (ListView) rootView.findViewById(R.id.lvCatatan);
        
        sesi = new SessionManager(getActivity());
        
        // The position maps straight into data because the adapter shows that same list. Example:
        // if the server returns three doctors and the second is the logged-in user, data holds
        // two, and position 1 is the server's third entry.
        lvDokter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int posisi,long id) {
				v.startAnimation(animateClick);
				Dokter d = data.get(posisi);
				
				Intent i = new Intent(getActivity(), ChatActivity.class);
				// dokterDialog passes the same three extras to ChatActivity.
				i.putExtra("idDokter", d.getIdDokter());
				i.putExtra("idUser", d.getUserId());
				i.putExtra("userLevel", d.getUserLevel());
				startActivity(i);
				
			}
		});
        // The list is reloaded each time the fragment's view is created.
        ambilData();
        return rootView;
    }
	
	private void ambilData(){
		String url = Constant.URL + "getDokter/";
		AsyncHttpClient client = new AsyncHttpClient();
		// Timeout is in milliseconds, so 10 seconds.
		client.setTimeout(10000);
        RequestParams params = new RequestParams();
        dataPost = new ArrayList<NameValuePair>(2);
        // Any exception while building the params or starting the request shows the connection
        // error instead of crashing.
        try {
        	params.put("f_device", RbHelper.getDeviceUUID(getActivity()));
			params.put("f_token", sesi.getToken());
			client.post(url, params, new AsyncHttpResponseHandler(){
				@Override
				public void onStart() {
					super.onStart();
					 // onStart runs before the request is sent. The dialog cannot be cancelled, so
					 // the user waits until onSuccess or onFailure closes it.
					 pDialog = new ProgressDialog(getActivity());
					 pDialog.setMessage("Loading...");
					 pDialog.setIndeterminate(false);
					 pDialog.setCancelable(false);
					 pDialog.show();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] error, Throwable arg3) {
					try{
						// error can be null when there is no response body. new String(null) then
						// throws, and the catch keeps that from skipping the dialog dismissal
						// below.
						String err = new String(error); 
						RbHelper.log(err);
					}catch(Exception e){
						e.printStackTrace();
					}
					if(pDialog != null)
						pDialog.dismiss();
					RbHelper.pesan(getActivity(), "Terjadi Error, Silahkan cek koneksi Anda");
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] response) {
					if(pDialog != null)
						pDialog.dismiss();
					// Decoded with the platform default charset.
					String respon = new String(response); 
					RbHelper.log(respon);
					
					try {
						JSONObject jRespon = new JSONObject(respon);
						// The flag is read as a string and compared ignoring case, so "true" and
						// "TRUE" both count as success.
						if(jRespon.getString("result").equalsIgnoreCase("true")){
							JSONArray jArray = jRespon.getJSONArray("data");
							// A new list on each success keeps repeated loads from adding
							// duplicate entries.
							data = new ArrayList<Dokter>();
		
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jObject = jArray.getJSONObject(i); 
								Dokter x = new Dokter();
								
								// getString throws JSONException when a key is missing. One bad
								// entry therefore drops the whole list and shows the connection
								// error.
								x.setIdDokter(jObject.getString("id_dokter"));
								x.setDokterSpesialist(jObject.getString("dokter_spesialisasi"));
								x.setDokterSip(jObject.getString("dokter_sip"));
								x.setDokterStatus(jObject.getString("dokter_status"));
								x.setUserId(jObject.getString("id_user"));
								x.setUserNama(jObject.getString("user_nama"));
								x.setUserUsername(jObject.getString("user_username"));
								x.setUserLevel(jObject.getString("user_level"));
								x.setUserAlamat(jObject.getString("user_alamat"));
								x.setUserKota(jObject.getString("user_kota"));
								x.setUserKelamin(jObject.getString("user_kelamin"));
								x.setUserEmail(jObject.getString("user_email"));
								x.setUserPic(jObject.getString("user_foto"));
								// The adapter treats an online value of "1" as online.
								x.setUserOnline(jObject.getString("online"));
								
								// skip the logged-in user's own entry
								if(!x.getUserId().equals(sesi.getIdUser())){
									data.add(x);
								}
							}
							CustomAdapter adapter = new CustomAdapter(getActivity(), data);
							lvDokter.setAdapter(adapter);
						
						}else{
							String errorMsg = jRespon.getString("message");
							// Only this exact server message triggers logout and the login screen.
							// Any other message is shown in an alert.
							if(errorMsg.equalsIgnoreCase("Sesi Token Salah, Silahkan Logout dan kemudian Login Kembali")){
								RbHelper.pesan(getActivity(), "Sesi Token Anda Sudah Expired, Silahkan Login Kembali.");
								sesi.logoutUser();
								Intent ii = new Intent(getActivity(), LoginActivity.class);
								startActivity(ii);
							}else{
								RbHelper.alert(getActivity(), "Informasi", errorMsg, null);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						RbHelper.pesan(getActivity(), "Terjadi Error, Silahkan cek koneksi Anda");
					}
						
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			RbHelper.pesan(getActivity(), "Terjadi Error, Silahkan cek koneksi Anda");
		}
	}
	
	/**
	 * Shows a two-item menu. Index 0 opens ChatActivity and index 1 opens ProfilDokterActivity,
	 * each with the same three extras.
	 */
	private void dokterDialog(final Dokter d){
		String[] pilihan = new String[] {"Chat","Profile Dokter"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setItems(pilihan,
			     new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			        	 switch (which) {
						case 0:
							Intent i = new Intent(getActivity(), ChatActivity.class);
							i.putExtra("idDokter", d.getIdDokter());
							i.putExtra("idUser", d.getUserId());
							i.putExtra("userLevel", d.getUserLevel());
							startActivity(i);
							break;
						case 1:
							Intent ii = new Intent(getActivity(), ProfilDokterActivity.class);
							ii.putExtra("idDokter", d.getIdDokter());
							ii.putExtra("idUser", d.getUserId());
							ii.putExtra("userLevel", d.getUserLevel());
							startActivity(ii);
							break;
						}
			         }
			  });
		builder.show();
	}
	
	/**
	 * Another loader that runs JSONParser.sendData with dataPost on a background thread, posting
	 * to the URL passed as the first argument. It fills data with the same filtering, except that
	 * it does not read the online field. It returns the result string to onPostExecute, which
	 * binds the adapter or handles the error.
	 */
	private class GetDataAsynTask extends AsyncTask<String, String, String> {
		private String errorMsg;
		JSONObject jRespon;
		JSONParser jParser = new JSONParser();

		public GetDataAsynTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jParser.loadingIn(getActivity());
		}

		protected String doInBackground(String... params) {
			String url = params[0];
			// Defaults to "false", so a missing or malformed result sends onPostExecute down the
			// error branch.
			String result = "false";
			
			jRespon = jParser.sendData(dataPost, url);
			try {
				result = jRespon.getString("result");
				if(result.equalsIgnoreCase("true")){
					JSONArray jArray = jRespon.getJSONArray("data");
					data = new ArrayList<Dokter>();
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = jArray.getJSONObject(i); 
						Dokter x = new Dokter();
						
						x.setIdDokter(jObject.getString("id_dokter"));
						x.setDokterSpesialist(jObject.getString("dokter_spesialisasi"));
						x.setDokterSip(jObject.getString("dokter_sip"));
						x.setDokterStatus(jObject.getString("dokter_status"));
						x.setUserId(jObject.getString("id_user"));
						x.setUserNama(jObject.getString("user_nama"));
						x.setUserUsername(jObject.getString("user_username"));
						x.setUserLevel(jObject.getString("user_level"));
						x.setUserAlamat(jObject.getString("user_alamat"));
						x.setUserKota(jObject.getString("user_kota"));
						x.setUserKelamin(jObject.getString("user_kelamin"));
						x.setUserEmail(jObject.getString("user_email"));
						x.setUserPic(jObject.getString("user_foto"));
						
						if(!x.getUserId().equals(sesi.getIdUser())){
							data.add(x);
						}
					}
				}else{
					errorMsg = jRespon.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Runs on the UI thread, so it can set the adapter and start activities.
		 */
		protected void onPostExecute(String result) {
			jParser.loadingOut();
			if (result.equalsIgnoreCase("true")) {
				CustomAdapter adapter = new CustomAdapter(getActivity(), data);
				lvDokter.setAdapter(adapter);
				
			} else {
				if(errorMsg.equalsIgnoreCase("Sesi Token Salah, Silahkan Logout dan kemudian Login Kembali")){
					RbHelper.pesan(getActivity(), "Sesi Token Anda Sudah Expired, Silahkan Login Kembali.");
					sesi.logoutUser();
					Intent ii = new Intent(getActivity(), LoginActivity.class);
					startActivity(ii);
				}else{
					RbHelper.alert(getActivity(), "Informasi", errorMsg, null);
				}
				
			}
		}
	}
	
	 /**
	  * Holds a reference to the list it was given, not a copy, so it shows whatever data held at
	  * bind time.
	  */
	 private class CustomAdapter extends BaseAdapter {
		 
	    private Context context;
	    private ArrayList<Dokter> dataz;
	    private LayoutInflater inflater=null;
	   
	    public CustomAdapter(Context c,ArrayList<Dokter> data) {
	        context= c;
	        dataz = data;
	        inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	 
	    public int getCount() {
	        return dataz.size();
	    }
	 
	    /**
	     * Returns the position rather than the Dokter. Callers look up entries through data.get
	     * instead.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	 
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    public View getView(int position, View view, ViewGroup parent) {
	        // Reuses a recycled row view when one is offered and inflates a new row only when none
	        // is.
	        View vi = view;
	        if(view==null)
	            vi = inflater.inflate(R.layout.lisview_item_dokter, null);
	        
	        TextView nama = (TextView)vi.findViewById(R.id.tvListDokterTitle);
	        TextView Spesialisasi = (TextView)vi.findViewById(R.id.tvListDokterSpesialist);
	        ImageView ivPic = (ImageView)vi.findViewById(R.id.ivListDokterPic);
	        ImageView ivStatus = (ImageView)vi.findViewById(R.id.ivListDokterStatus);
	        
	        Dokter x = dataz.get(position);
	        nama.setText(x.getUserNama());
	        Spesialisasi.setText(x.getDokterSpesialist());
	        
	        // The photo URL is Constant.SERVER + "img/foto/" + the stored file name, with
	        // pic_dokter as the default drawable.
	        UrlImageViewHelper.setUrlDrawable(ivPic, Constant.SERVER + "img/foto/"+x.getUserPic(), R.drawable.pic_dokter);
	       
	        // An online flag of "1" shows the on icon, and any other value shows the off icon.
	        if(x.getUserOnline().equalsIgnoreCase("1")){
	        	UrlImageViewHelper.setUrlDrawable(ivStatus, "", R.drawable.icon_status_on);
	        }else{
	        	UrlImageViewHelper.setUrlDrawable(ivStatus, "", R.drawable.icon_status_off);
	        }
	            
	        return vi;
	    }
	}
}
