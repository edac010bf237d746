/*
 * Lists the signed-in user's chat partners and keeps the list current while the page is visible.
 * onCreateView checks connectivity, then posts the session credentials to getKonsultasi and copies
 * the returned users into the shared static list. CustomAdapter draws that list, and each row
 * shows the partner's last message from the local DBAdapter. A tap opens ChatActivity; a long
 * press deletes the conversation on the server, then locally, then reloads the list. While the
 * fragment is resumed, a broadcast receiver sets isTimer and re-notifies the adapter, so later
 * refreshes run silently.
 */
package xrb21.chat.dokter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.gcm.GcmIntentService;
import xrb21.chat.dokter.helpers.DBAdapter;
import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.models.User;
import xrb21.chat.dokter.utility.Constant;

@SuppressLint("NewApi")
public class KonsultasiFragment extends Fragment {

	/**
	 * Request form fields shared by the fetch and the delete paths. Each path rebuilds it just
	 * before starting its task, and doInBackground reads it on the worker thread.
	 */
	private ArrayList<NameValuePair> dataPost;
	/**
	 * The adapter holds this same list reference, so clearing and refilling it in onPostExecute is
	 * what changes the visible rows.
	 */
	public static ArrayList<User> data;
	public CustomAdapter adapter;
	private ListView lvDokter;
	private String errorMsg;
	
	/**
	 * Fades a tapped row from full to 30% opacity as touch feedback.
	 */
	private AlphaAnimation animateClick = new AlphaAnimation(1.0f, 0.3f);
	/**
	 * Guards against overlapping fetches. It is set before ambilData in onCreateView and cleared
	 * in the task's finally block, and the receiver skips refreshes while it is true.
	 */
	private boolean isAmbilData = false;
	
	private SessionManager sesi;
	
	/**
	 * Set on long press and read again by HapusAsyncTask.onPostExecute to build the local delete
	 * condition after the dialogs close.
	 */
	private String idUserChat;
	private DBAdapter db;
	private boolean stopTImer = false;
	public Timer timer ;
	/**
	 * Set to true by the receiver and not reset in this class. Once true, fetches show no loading
	 * dialog, reuse the existing adapter and suppress the error redirect.
	 */
	public boolean isTimer = false;

	
	// CONSTRUCTOR
	public KonsultasiFragment() {
	}

	// ON CREATE VIEW
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dokter, container,
				false);
		lvDokter = (ListView) rootView.findViewById(R.id.lvCatatan);
		data = new ArrayList<User>();
		sesi = new SessionManager(getActivity());
		db = new DBAdapter(getActivity());

		lvDokter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int posisi,
					long id) {	
				v.startAnimation(animateClick);
				// Passes the partner's id and level to ChatActivity as the "idUser" and
				// "userLevel" extras.
				dokterDialog(data.get(posisi).getUserId(), data.get(posisi).getUserLevel());
					
			}
			
		});
		
		lvDokter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v,
					int posisi, long id) {
				v.startAnimation(animateClick);
				RbHelper.pre("Long press");
				
				// Kept in a field as well as passed on, because the delete task reads it after the
				// request completes.
				idUserChat = data.get(posisi).getUserId();
				String namaChat = data.get(posisi).getUserNama();
				hapusDialog(idUserChat, namaChat); 	
				return true;
			}
			
		});
		
		
		// When offline, no fetch happens: the dialog and a toast appear and KonsultasiActivity
		// restarts with menuAktif 0.
		if (!isOnline()) {
			alertMessageNoInternet();
			RbHelper.pesan(getActivity(),"Silahkan Aktifkan Koneksi Internet Anda.");
			Intent i = new Intent(getActivity(), KonsultasiActivity.class);
			i.putExtra("menuAktif", 0);
			startActivity(i);
		} else {
			if (!isAmbilData) {
				isAmbilData = true;
				ambilData();
			}
		}
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		//YANG BERFUNGSI UNTUK MENDAPATKAN PESAN SECARA REALTIME
		GcmIntentService.isChatPageKonsultasi = true;
		IntentFilter i = new IntentFilter();
		i.addAction("pesanBaruKonsultasiPage");		
		getActivity().registerReceiver(messageReceiver, i);
	}

	// AMBIL DATA KONSULTASI
	private void ambilData() {
		// The user id goes both into the URL path and into the posted id_user field.
		String url = Constant.URL + "getKonsultasi/" + sesi.getIdUser();
		dataPost = new ArrayList<NameValuePair>(3);
		
		try {
			dataPost.add(new BasicNameValuePair("f_device", RbHelper
					.getDeviceUUID(getActivity())));
			dataPost.add(new BasicNameValuePair("f_token", sesi.getToken()));
			dataPost.add(new BasicNameValuePair("id_user", sesi.getIdUser()));
			dataPost.add(new BasicNameValuePair("f_level", sesi.getLevel()));
			// The task runs asynchronously, and isAmbilData is only cleared when it finishes.
			new GetDataAsynTask().execute(url);
		} catch (Exception e) {
			e.printStackTrace();
			RbHelper.pesan(getActivity(), "Terjadi Error, Silahkan cek koneksi Anda");
		}
	}
	
	private void dokterDialog(String id, String level) {
		Intent i = new Intent(getActivity(), ChatActivity.class);
		i.putExtra("idUser", id);
		i.putExtra("userLevel", level);
		startActivity(i);
		
	}
	
	/**
	 * Reads the newest local row between the partner and the current user and returns an empty
	 * string when there is none. Type codes 1, 2 and 3 replace the text with "image", "emotions"
	 * and "video". For example, a chat_read of "1" and type "1" yields "xrb21image". The database
	 * is opened and closed on every call, and every row render makes one call.
	 */
	public String getLastChat(String id) {
		String last = "";
		String idMe = sesi.getIdUser();
		db.open();
		Cursor cur = db.getDataByUserAndUser(id, idMe);
		if (cur.getCount() > 0) {
			String chatRead = String.valueOf(cur.getString(cur.getColumnIndexOrThrow("chat_read")));
			String xPesan = cur.getString(cur.getColumnIndexOrThrow("chat_isi"));
			String tipePesan = cur.getString(cur.getColumnIndexOrThrow("chat_tipe"));
			
			if (tipePesan.equals("1")) {
				xPesan = "image";
			} else if (tipePesan.equals("3")) {
				xPesan = "video";
			} else if (tipePesan.equals("2")) {
				xPesan = "emotions";
			}
			// "xrb21" prefix marks the chat for bold display in the list
			if (chatRead.equals("1")) {
				last = "xrb21"+xPesan;
			} else {
				last = xPesan;
			}
		}	
		cur.close();
		db.close();
		
		return last;
	}
	
	/**
	 * Runs two dialogs: a one-item list, then a confirmation. Delete posts five fields to the
	 * "hapus" endpoint through HapusAsyncTask, and "Tidak" only dismisses.
	 */
	private void hapusDialog(final String idUserChat, final String username) {
		String [] pilihan = {"Hapus Chat"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// add a list
		builder.setCancelable(true);
		
		builder.setItems(pilihan, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which) {
		        case 0: 
		      	   AlertDialog.Builder dialogz = new AlertDialog.Builder(
							getActivity());
		      	   dialogz.setMessage("Hapus Chat dengan "+username+" ? ");
					dialogz.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							String url = Constant.URL + "hapus";
									
							dataPost = new ArrayList<NameValuePair>(2);
									
							try {
								dataPost.add(new BasicNameValuePair("f_device", RbHelper.getDeviceUUID(getActivity())));
								dataPost.add(new BasicNameValuePair("f_token", sesi.getToken()));
								dataPost.add(new BasicNameValuePair("f_idUser", sesi.getIdUser()));
								dataPost.add(new BasicNameValuePair("f_level", sesi.getLevel()));
								dataPost.add(new BasicNameValuePair("f_idUserChat", idUserChat));
							} catch (Exception e) {
							}
							Log.i("dataSend", "f_idUserChat=" + idUserChat);
							new HapusAsyncTask().execute(url);
						}
					});
					dialogz.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
					dialogz.show();
					break;
		        }
		    }
		});
		builder.show();
	}
	
	
	/**
	 * Returns true for a network that is connected or still connecting, and false when there is no
	 * active network info.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * The dialog is not cancelable, so only the "Tutup" button closes it.
	 */
	private void alertMessageNoInternet() {
		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	        builder.setMessage("Anda tidak terkoneksi dengan internet, Silahkan Aktifkan Internet Anda terlebih dahulu.")
	               .setCancelable(false)
	               .setTitle("Informasi Internet")
	               .setNegativeButton("Tutup", new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	 AlertDialog alert = builder.create();
	        alert.show();

	}

	
	// SUB CLASS DATA
	private class GetDataAsynTask extends AsyncTask<String, String, String> {

		JSONParser jParser = new JSONParser();
		JSONObject jRespon;
		/**
		 * Filled on the worker thread and copied into the shared list only in onPostExecute.
		 */
		ArrayList<User> hasil = new ArrayList<User>();

		public GetDataAsynTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Refreshes triggered by the receiver run without the loading dialog.
			if (!isTimer)
				jParser.loadingIn(getActivity());
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String result;
			try {
				jRespon = jParser.sendData(dataPost, url);
				result = jRespon.getString("result");
				Log.i("JSON", jRespon.toString());
				// "true" is compared case-insensitively. Any other value keeps the server's
				// message for onPostExecute, and any exception forces "false" with a generic
				// message.
				if (result.equalsIgnoreCase("true")) {
					JSONArray jArray = jRespon.getJSONArray("data");
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = jArray.getJSONObject(i);
						
						User x = new User();
						x.setUserId(jObject.getString("id_user"));
						x.setUserNama(jObject.getString("user_nama"));
						x.setUserUsername(jObject.getString("user_username"));
						x.setUserLevel(jObject.getString("user_level"));
						x.setUserKelamin(jObject.getString("user_kelamin"));
						x.setUserPic(jObject.getString("user_foto"));
						x.setUserOnline(jObject.getString("online"));
						
						RbHelper.log("chat tanggal : "+jObject.getString("tanggal"));
						
						hasil.add(x);
						
					}
				} else {
					errorMsg = jRespon.getString("message");
				}
			} catch (JSONException e) {
				result = "false";
				RbHelper.error(e);
				errorMsg = "Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 081200000000. "
						+ e.getMessage();
			} catch (NullPointerException e) {
				result = "false";
				errorMsg = "Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 081200000000.";
				RbHelper.error(e);
				e.printStackTrace();
			} catch (Exception e) {
				result = "false";
				errorMsg = "Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 081200000000.";
				RbHelper.error(e);
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			jParser.loadingOut();
			
			try {
				if (result.equalsIgnoreCase("true")) {
					// the list reads these rows on the UI thread, so they change here
					data.clear();
					data.addAll(hasil);
					// The first load creates the adapter and attaches it; later refreshes only
					// notify the existing one.
					if (isTimer) {
						adapter.notifyDataSetChanged();
					} else {
						adapter = new CustomAdapter(getActivity(), data);
						lvDokter.setAdapter(adapter);
					}
					
					

				} else {
					// This exact server message logs the session out, opens LoginActivity and
					// finishes the host activity.
					if (errorMsg
							.equalsIgnoreCase("Sesi Token Salah, Silahkan Logout dan kemudian Login Kembali")) {
						RbHelper.pesan(getActivity(),
								"Sesi Token Anda Sudah Expired, Silahkan Login Kembali.");
						sesi.logoutUser();
						Intent ii = new Intent(getActivity(),
								LoginActivity.class);
						startActivity(ii);
						getActivity().finish();
					} else {
						// Other errors show the message and reopen KonsultasiActivity with
						// menuAktif 3, but only on non-refresh loads.
						if (!isTimer) {
							RbHelper.pesan(getActivity(), errorMsg);
							Intent i = new Intent(getActivity(),
									KonsultasiActivity.class);
							i.putExtra("menuAktif", 3);
							startActivity(i);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared even after an exception, so the receiver can trigger refreshes again.
				isAmbilData = false;
			}

		}

	}

	// CUSTOM ADAPTER
	private class CustomAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<User> dataz;
		private LayoutInflater inflater = null;

		public CustomAdapter(Context c, ArrayList<User> data) {
			this.context = c;
			this.dataz = data;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return dataz.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a User; the click handlers index the shared list
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View vi = view;
			// Inflates a row layout only when the list offers no recycled view.
			if (view == null)
				vi = inflater.inflate(R.layout.lisview_item_dokter, null);
			TextView nama = (TextView) vi.findViewById(R.id.tvListDokterTitle);
			TextView Spesialisasi = (TextView) vi
					.findViewById(R.id.tvListDokterSpesialist);
			ImageView ivPic = (ImageView) vi
					.findViewById(R.id.ivListDokterPic);
			ImageView ivStatus= (ImageView) vi
					.findViewById(R.id.ivListDokterStatus);

			User x = dataz.get(position);
			nama.setText(x.getUserNama());

			// Each row render queries the local database for its partner.
			String lastChat = getLastChat(x.getUserId());
			// A last chat shorter than five characters makes substring throw. That includes the
			// empty string returned when no local row exists. The catch then shows the text as it
			// is, in normal type.
			try {
				RbHelper.log("chat terakhir : "+lastChat.substring(0, 5));
				
				if (lastChat.substring(0, 5).equalsIgnoreCase("xrb21")) {
					String pesan = lastChat.substring(5,lastChat.length());
					
					
					// Long previews are cut to 35 characters plus "...". For example, a
					// 50-character message shows its first 35 characters followed by the dots.
					if (pesan.length() > 35) {
						pesan =pesan.substring(0, 35)+"...";
					}
					
					Spesialisasi.setText(pesan);
					Spesialisasi.setTypeface(Typeface.DEFAULT_BOLD);
					nama.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					Spesialisasi.setTypeface(Typeface.DEFAULT);
					nama.setTypeface(Typeface.DEFAULT);
					String pesan = lastChat;
					
					
					if (pesan.length() > 35) {
						pesan =pesan.substring(0, 35)+"...";
					}
					Spesialisasi.setText(pesan);
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				Spesialisasi.setTypeface(Typeface.DEFAULT);
				nama.setTypeface(Typeface.DEFAULT);
				Spesialisasi.setText(lastChat);
			}
			
			UrlImageViewHelper.setUrlDrawable(ivPic,
					Constant.SERVER + "img/foto/" + x.getUserPic(), R.drawable.pic_dokter);

			
			// An empty URL makes the helper show the given drawable, so the status icon is the on
			// or off resource chosen by the "1" flag.
			if (x.getUserOnline().equalsIgnoreCase("1")) {
				UrlImageViewHelper.setUrlDrawable(ivStatus,
						"", R.drawable.icon_status_on);
			}else {
				UrlImageViewHelper.setUrlDrawable(ivStatus,
						"", R.drawable.icon_status_off);
			}
			
			return vi;
		}

	}

	private class HapusAsyncTask extends AsyncTask<String, String, String> {

		JSONParser jParser = new JSONParser();
		JSONObject jRespon;

		public HapusAsyncTask() {
			// The loading dialog appears when the task is constructed, which happens on the UI
			// thread in the confirmation handler.
			jParser.loadingIn(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String result = "false";
			jRespon = jParser.sendData(dataPost, url);
			try {
				result = jRespon.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			jParser.loadingOut();
			// On success, rows in both directions between the two ids are deleted locally.
			if (result.equalsIgnoreCase("true")) {
				
				DBAdapter db = new DBAdapter(getActivity());
			
				db.open();
				// Ids are spliced into a quoted WHERE string, so any quote is doubled first. For
				// example, O'Brien becomes O''Brien.
				String chatId = escapeSql(idUserChat);
				String myId = escapeSql(sesi.getIdUser());
				String kondisi = "(chat_from = '"+chatId+"' AND chat_to = '"+myId+"') OR (chat_to ='"+chatId+"' AND chat_from = '"+myId+"')";
				RbHelper.log(kondisi);
				
				if (db.deleteChat(kondisi)) {
					RbHelper.pesan(getActivity(), "Delete Chat berhasil.");
					
				} else {
					RbHelper.pesan(getActivity(), "Delete Chat berhasil..");
				}
				db.close();
				
				
				
			} else {
				RbHelper.pesan(getActivity(), "Delete History Chat Gagal");
				
			}
			
			// Reloads after both outcomes, without going through the isAmbilData guard.
			ambilData();
		}
	}
	
	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A null input is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Clears the page flag when the view is torn down, as well as in onPause.
			GcmIntentService.isChatPageKonsultasi = false;
		} catch (Exception e) {
		}
		
	}
	
	
	
	@Override
	public void onPause() {
		try {
			// Errors from unregistering, such as a receiver that was never registered, are
			// ignored.
			getActivity().unregisterReceiver(messageReceiver);
			GcmIntentService.isChatPageKonsultasi = false;
		} catch (Exception e) {
		}
		
		super.onPause();
	}
	

	/**
	 * Makes no server call. It refills the list with the same users and notifies the adapter, so
	 * each row re-reads its last chat from the local database.
	 */
	private void ambilDataRefresh() {
		ArrayList<User> dataTemp = new ArrayList<User>();
		dataTemp.addAll(data);
		data.clear();
		data.addAll(dataTemp);
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads the chatFrom and chatData extras but does not use them. It refreshes only when no
	 * fetch is running and the list already has an adapter.
	 */
	public class messageReceivedKonsultasi extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle extra = intent.getExtras();
			extra.getString("chatFrom");
			extra.getString("chatData");
			
			RbHelper.log("message received konsultasi");
			if (!isAmbilData && lvDokter.getAdapter() != null) {
				isTimer = true;
				ambilDataRefresh();
			}
		}
	}
	/**
	 * One instance is created with the fragment, and that same object is registered in onResume
	 * and unregistered in onPause.
	 */
	private messageReceivedKonsultasi messageReceiver = new messageReceivedKonsultasi();	

}
