/*
 * Lists the logged-in user's chat partners and keeps the list refreshed by polling a server. When
 * the session level is "2" it fetches Pasien rows from getKonsultasiPasien, otherwise Dokter rows
 * from getKonsultasiDokter, and shows them through CustomAdapter2 or CustomAdapter. onCreateView
 * wires a tap to open ChatActivity and a long press to a delete flow, runs one fetch if online,
 * then starts a Timer that repeats the fetch every LoginActivity.intervalChat ms. The isAmbilData
 * flag keeps fetches from overlapping, and stopTImer silences polling between onPause and
 * onResume. Each row shows the last local message from getLastChat in bold when there is one.
 */
package xrb21.chat.dokter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.DBAdapter;
import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.models.Dokter;
import xrb21.chat.dokter.models.Pasien;
import xrb21.chat.dokter.utility.Constant;

@SuppressLint("NewApi")
public class KonsultasiFragment_01 extends Fragment {

	/**
	 * Static lists recreated on every onCreateView and refilled only on the UI thread in
	 * onPostExecute. Click handlers index them by list position, so their order must match what
	 * the active adapter renders; only the one matching the session level is filled.
	 */
	public static ArrayList<Dokter> data;
	public static ArrayList<Pasien> data2;
	public CustomAdapter adapter;
	public CustomAdapter2 adapter2;
	private ListView lvDokter;
	/**
	 * Fades a touched row from full to 30% opacity as tap feedback.
	 */
	private AlphaAnimation animateClick = new AlphaAnimation(1.0f, 0.3f);
	/**
	 * isAmbilData is true from the moment a fetch is requested until onPostExecute's finally, so
	 * timer ticks skip while one is pending. stopTImer makes ticks no-ops while the fragment is
	 * paused.
	 */
	private boolean isAmbilData = false, stopTImer = false;
	/**
	 * Set true by the first timer-triggered fetch; from then on fetches show no loading indicator,
	 * do not surface non-token errors and update the existing adapter in place.
	 */
	public boolean isTimer = false;
	/**
	 * Shared POST body rebuilt by ambilData and by the delete confirmation. GetDataAsynTask reads
	 * this field when its background work runs, while HapusAsyncTask captures it at construction.
	 */
	private ArrayList<NameValuePair> dataPost;
	/**
	 * idUserChat is set by the long-press handler and read later by HapusAsyncTask to build the
	 * local delete condition.
	 */
	private String errorMsg,idUserChat;
	public Timer timer;
	private SessionManager sesi;
	private DBAdapter db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dokter, container,
				false);

		lvDokter = (ListView) rootView.findViewById(R.id.lvCatatan);
		data2 = new ArrayList<Pasien>();
		data = new ArrayList<Dokter>();
		sesi = new SessionManager(getActivity());
		db = new DBAdapter(getActivity());

		lvDokter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int posisi, long id) {
				v.startAnimation(animateClick);
				// Level "2" rows come from data2, all others from data; this must match the branch
				// the adapters and GetDataAsynTask use.
				if(sesi.getLevel().equals("2")){
					dokterDialog(data2.get(posisi).getUserId(),data2.get(posisi).getUserLevel());
				}else{
					dokterDialog(data.get(posisi).getUserId(),data.get(posisi).getUserLevel());
				}
			}
		});
		lvDokter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int posisi,
					long id) {
				v.startAnimation(animateClick);
				String userLevel,username=null;
				RbHelper.pre( "Long press");
				if (sesi.getLevel().equals("2")) {
					idUserChat=data2.get(posisi).getUserId();
					userLevel=data2.get(posisi).getUserLevel();
					username=data2.get(posisi).getUserNama();
				} else {
					idUserChat=data.get(posisi).getUserId();
					userLevel=data.get(posisi).getUserLevel();
					username=data.get(posisi).getUserNama();
				}
				hapusDialog(idUserChat,username);
				return true;
			}
		});
		// Offline: warn with a dialog and a toast and start KonsultasiActivity with menuAktif 0;
		// no fetch is started here, but the timer below is still created.
		if(!isOnline()){
			alertMessageNoInternet();
			RbHelper.pesan(getActivity(),"Silahkan Aktifkan Koneksi Internet Anda.");
			Intent i = new Intent(getActivity(), KonsultasiActivity.class);
			i.putExtra("menuAktif", 0);
			startActivity(i);
		}else if(!isAmbilData){
			isAmbilData=true;
			ambilData();
		}
		runTimer();
		return rootView;
	}

	/**
	 * Appends the user id to the level-specific endpoint, posts device UUID, token and id_user,
	 * and hands off to GetDataAsynTask. Example: level "1", id "12" gives Constant.URL +
	 * "getKonsultasiDokter/12".
	 */
	private void ambilData() {
		String url;
		if (sesi.getLevel().equals("2")) {
			url = Constant.URL + "getKonsultasiPasien/" + sesi.getIdUser();
		} else {
			url = Constant.URL + "getKonsultasiDokter/" + sesi.getIdUser();
		}
		dataPost = new ArrayList<NameValuePair>(3);
		try {
			dataPost.add(new BasicNameValuePair("f_device", RbHelper.getDeviceUUID(getActivity())));
			dataPost.add(new BasicNameValuePair("f_token", sesi.getToken()));
			dataPost.add(new BasicNameValuePair("id_user", sesi.getIdUser()));
			new GetDataAsynTask().execute(url);
		} catch (Exception e) {
			e.printStackTrace();
			RbHelper.pesan(getActivity(),"Terjadi Error, Silahkan cek koneksi Anda");
		}
	}

	/**
	 * Opens ChatActivity for the tapped partner, passing id and level as the extras "idUser" and
	 * "userLevel".
	 */
	private void dokterDialog(String id, String level) {
		Intent i = new Intent(getActivity(), ChatActivity.class);
		i.putExtra("idUser", id);
		i.putExtra("userLevel", level);
		startActivity(i);
	}

	/**
	 * Returns chat_isi from the cursor for this partner and the current user when its chat_read is
	 * "1", otherwise "0". Adapters treat any non-"0" value as text to show, so a message whose
	 * text is exactly "0" looks like none. Opens and closes the database on every call, once per
	 * bound row.
	 */
	public String getLastChat(String id) {
		String last = "0";
		String idMe = sesi.getIdUser();
		db.open();
		Cursor cur = db.getDataByUserAndUser(id, idMe);
		if (cur.getCount() > 0) {
			String chatRead = String.valueOf(cur.getString(cur
					.getColumnIndexOrThrow("chat_read")));
			String xPesan = cur.getString(cur
					.getColumnIndexOrThrow("chat_isi"));
			if (chatRead.equals("1")) {
				last = xPesan;
			} else {
				last = "0";
			}
		}
		cur.close();
		db.close();
		return last;
	}
	/**
	 * Two-step delete: a one-item option list, then a confirmation. Confirming posts device,
	 * token, own id and partner id to the "hapus" endpoint via HapusAsyncTask. The parameter
	 * shadows the field; both hold the same value because the long-press handler sets the field
	 * before calling here.
	 */
	private void hapusDialog(final String idUserChat,final String username) {
		String[] pilihan = { "Hapus Chat" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setItems(pilihan, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				switch (which) {
				case 0:
					AlertDialog.Builder dialogz = new AlertDialog.Builder(getActivity());
					dialogz.setMessage("Hapus Chat dengan "+username+" ? ");
					dialogz.setPositiveButton("Delete",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									String url = Constant.URL + "hapus";
									dataPost = new ArrayList<NameValuePair>(2);
									try {
										dataPost.add(new BasicNameValuePair(
												"f_device", RbHelper
														.getDeviceUUID(getActivity())));
										dataPost.add(new BasicNameValuePair(
												"f_token", sesi
														.getToken()));
										dataPost.add(new BasicNameValuePair(
												"f_idUser", sesi.getIdUser()));
										dataPost.add(new BasicNameValuePair(
												"f_idUserChat", idUserChat));
									} catch (Exception e) {
									}
									new HapusAsyncTask().execute(url);
								}
							});
					dialogz.setNegativeButton("Tidak",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					dialogz.show();
					break;
				default:
					break;
				}
			}
		});
		builder.show();
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String sqlEscape(String value) {
		// Null passes through unchanged; for example a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Deletes a conversation on the server, then locally, then refreshes the list. The constructor
	 * runs on the UI thread and shows the loading indicator.
	 */
	private class HapusAsyncTask extends AsyncTask<String, String, String> {

		JSONObject jRespon;
		JSONParser jParser;
		ArrayList<NameValuePair> dataKirim = dataPost;

		public HapusAsyncTask() {
			jParser = new JSONParser();
			jParser.loadingIn(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... url) {
			String result = "false";
			// result stays "false" when the response has no "result" key.
			jRespon = jParser.sendData(dataKirim, url[0]);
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
			// Only a case-insensitive "true" from the server removes local rows; either branch
			// ends by refetching the list.
			if (result.equalsIgnoreCase("true")) {
				DBAdapter db = new DBAdapter(
						getActivity());
				db.open();
				// Matches messages in both directions between the two users. Example: partner 7,
				// self 3 gives (chat_from = '7' AND chat_to = '3') OR (chat_to ='7' AND chat_from
				// = '3').
				String kondisi="(chat_from = '" + sqlEscape(idUserChat)
						+ "' AND chat_to = '" + sqlEscape(sesi.getIdUser()) + "') OR (chat_to ='"
						+ sqlEscape(idUserChat)
						+ "' AND chat_from = '" + sqlEscape(sesi.getIdUser()) + "')";
				RbHelper.log(kondisi);
				if (db.deleteChat(kondisi)) {
					RbHelper.pesan(getActivity(),
							"Delete Chat berhasil.");
				} else {
					RbHelper.pesan(getActivity(), "Delete Chat berhasil..");
				}
			} else {
				RbHelper.pesan(getActivity(),
						"Delete History Chat Gagal");
			}
			// Calls ambilData without checking isAmbilData, so this refresh can run alongside a
			// timer fetch.
			ambilData();
		}
	}
	/**
	 * True only when an active network exists and is connected or connecting; a null active
	 * network counts as offline.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
	/**
	 * Not cancelable by back or outside touch; only the Tutup button closes it.
	 */
	private void alertMessageNoInternet() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(
				"Anda tidak terkoneksi dengan internet, Silahkan Aktifkan Internet Anda terlebih dahulu.")
				.setCancelable(false)
				.setTitle("Informasi Internet")
				.setNegativeButton("Tutup", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Binds Dokter rows. getItem returns the position rather than the row object, so callers read
	 * the shared lists directly.
	 */
	private class CustomAdapter extends BaseAdapter {

		private Context c;
		private ArrayList<Dokter> dataz;
		private LayoutInflater inflater =null;

		public CustomAdapter(Context c, ArrayList<Dokter> data) {
			this.c = c;
			this.dataz = data;
			inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return dataz.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View vi=view;
			if(view==null)
				vi = inflater.inflate(R.layout.lisview_item_dokter, null);

			TextView nama = (TextView) vi.findViewById(R.id.tvListDokterTitle);
			TextView Spesialisasi = (TextView) vi.findViewById(R.id.tvListDokterSpesialist);
			ImageView ivPic = (ImageView) vi.findViewById(R.id.ivListDokterPic);
			ImageView ivStatus = (ImageView) vi.findViewById(R.id.ivListDokterStatus);

			Dokter x = dataz.get(position);
			nama.setText(x.getUserNama());
			String lastChat =getLastChat(x.getUserId());
			// Non-"0" shows the last message in bold; otherwise the specialisation in normal type.
			// Both typefaces are set in each branch because a recycled view may still carry the
			// bold style.
			if(!lastChat.equalsIgnoreCase("0")){
				Spesialisasi.setText(lastChat);
				Spesialisasi.setTypeface(Typeface.DEFAULT_BOLD);
				nama.setTypeface(Typeface.DEFAULT_BOLD);
			}else{
				Spesialisasi.setTypeface(Typeface.DEFAULT);
				nama.setTypeface(Typeface.DEFAULT);

				Spesialisasi.setText(x.getDokterSpesialist());
			}
			// Loads the photo from the server's img/foto/ folder, with pic_dokter as the
			// placeholder.
			UrlImageViewHelper.setUrlDrawable(ivPic,Constant.SERVER + "img/foto/" + x.getUserPic(),R.drawable.pic_dokter);

			// Only an online value of "1" picks the on icon; any other value shows the off icon.
			if(x.getUserOnline().equalsIgnoreCase("1")){
				UrlImageViewHelper.setUrlDrawable(ivStatus,"", R.drawable.icon_status_on);
			}else{
				UrlImageViewHelper.setUrlDrawable(ivStatus,"", R.drawable.icon_status_off); 
			}

			return vi;
		}

	}

	/**
	 * Binds Pasien rows into the same item layout as CustomAdapter.
	 */
	private class CustomAdapter2 extends BaseAdapter {

		private Context c;
		private ArrayList<Pasien> dataz;
		private LayoutInflater inflater = null;

		public CustomAdapter2(Context c, ArrayList<Pasien> data) {
			this.c = c;
			this.dataz = data;
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return dataz.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View vi = view;
			if (view == null)
				vi = inflater.inflate(R.layout.lisview_item_dokter, null);

			TextView nama = (TextView) vi.findViewById(R.id.tvListDokterTitle);
			TextView Spesialisasi = (TextView) vi.findViewById(R.id.tvListDokterSpesialist);
			ImageView ivPic = (ImageView) vi.findViewById(R.id.ivListDokterPic);
			ImageView ivStatus = (ImageView) vi.findViewById(R.id.ivListDokterStatus);

			final Pasien x = dataz.get(position);
			nama.setText(x.getUserNama());
			
			String lastChat =getLastChat(x.getUserId());
			if(!lastChat.equalsIgnoreCase("0")){
				Spesialisasi.setText(lastChat);
				Spesialisasi.setTypeface(Typeface.DEFAULT_BOLD);
				nama.setTypeface(Typeface.DEFAULT_BOLD);
				// Visibility is set in both branches because recycled views keep the previous
				// row's state; without a last message, the second line holds user_kelamin but
				// stays hidden.
				Spesialisasi.setVisibility(View.VISIBLE);
			}else{
				Spesialisasi.setTypeface(Typeface.DEFAULT);
				nama.setTypeface(Typeface.DEFAULT);
				Spesialisasi.setText(x.getUserKelamin());
				Spesialisasi.setVisibility(View.GONE);
			}

			UrlImageViewHelper.setUrlDrawable(ivPic,Constant.SERVER + "img/foto/" + x.getUserPic(),R.drawable.pic_dokter);

			if(x.getUserOnline().equalsIgnoreCase("1")){
				UrlImageViewHelper.setUrlDrawable(ivStatus,"", R.drawable.icon_status_on);
			}else{
				UrlImageViewHelper.setUrlDrawable(ivStatus,"", R.drawable.icon_status_off);
			}
			return vi;
		}

	}

	/**
	 * Fetches the partner list. Rows are parsed off the UI thread into hasil or hasil2 and copied
	 * into the shared static lists only in onPostExecute.
	 */
	private class GetDataAsynTask extends AsyncTask<String, String, String> {

		JSONObject jRespon;
		JSONParser jParser = new JSONParser();
		ArrayList<Dokter> hasil = new ArrayList<Dokter>();
		ArrayList<Pasien> hasil2 = new ArrayList<Pasien>();

		public GetDataAsynTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only a user-visible fetch shows the loading indicator; polling stays silent.
			if(!isTimer){
				jParser.loadingIn(getActivity());
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String result = "false";
			try {
				// Reads the dataPost field at run time, so it sends whatever body was built last.
				jRespon = jParser.sendData(dataPost, url);
				result = jRespon.getString("result");
				if (result.equalsIgnoreCase("true")) {
					JSONArray jArray = jRespon.getJSONArray("data");
					JSONObject jObject;
					// Level decides which JSON shape to parse; Dokter rows also carry id_dokter
					// and dokter_spesialisasi. A missing key throws and fails the whole fetch.
					if (sesi.getLevel().equals("2")) {
						for (int i = 0; i < jArray.length(); i++) {
							jObject = jArray.getJSONObject(i);
							Pasien x = new Pasien();
							x.setUserId(jObject.getString("id_user"));
							x.setUserNama(jObject.getString("user_nama"));
							x.setUserUsername(jObject.getString("user_username"));
							x.setUserLevel(jObject.getString("user_level"));
							x.setUserKelamin(jObject.getString("user_kelamin"));
							x.setUserPic(jObject.getString("user_foto"));
							x.setUserOnline(jObject.getString("online"));
							hasil2.add(x);
						}

					} else {
						for (int i = 0; i < jArray.length(); i++) {
							jObject = jArray.getJSONObject(i);
							Dokter x = new Dokter();
							x.setIdDokter(jObject.getString("id_dokter"));
							x.setDokterSpesialist(jObject.getString("dokter_spesialisasi"));
							x.setUserId(jObject.getString("id_user"));
							x.setUserNama(jObject.getString("user_nama"));
							x.setUserUsername(jObject.getString("user_username"));
							x.setUserLevel(jObject.getString("user_level"));
							x.setUserKelamin(jObject.getString("user_kelamin"));
							x.setUserPic(jObject.getString("user_foto"));
							x.setUserOnline(jObject.getString("online"));
							hasil.add(x);
						}
					}
				} else {
					// A non-"true" result keeps the server's message so onPostExecute can check
					// for the expired-token text.
					errorMsg = jRespon.getString("message");
				}
			} catch (JSONException e) {
				result = "false";
				RbHelper.error(e);
				errorMsg = "Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 080000000000. "
						+ e.getMessage();
			} catch (NullPointerException e) {
				result = "false";
				errorMsg = "Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 080000000000.";
				RbHelper.error(e);
				e.printStackTrace();
			} catch (Exception e) {
				result = "false";
				errorMsg = "Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 080000000000.";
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
					if (sesi.getLevel().equals("2")) {
						data2.clear();
						data2.addAll(hasil2);
					} else {
						data.clear();
						data.addAll(hasil);
					}
					// The first load, or any load while the list has no adapter, creates and sets
					// a new adapter. Later timer loads only notify the existing one, keeping the
					// scroll position. Example: initial fetch has isTimer false and calls
					// setAdapter; the next tick has isTimer true and calls notifyDataSetChanged.
					if (isTimer && lvDokter.getAdapter() != null) {
						if (sesi.getLevel().equals("2")) {
							adapter2.notifyDataSetChanged();
						} else {
							adapter.notifyDataSetChanged();
						}
					} else {
						if (sesi.getLevel().equals("2")) {
							adapter2 = new CustomAdapter2(getActivity(), data2);
							lvDokter.setAdapter(adapter2);
						} else {
							adapter = new CustomAdapter(getActivity(), data);
							lvDokter.setAdapter(adapter);
						}
					}
				} else {
					// error dari server
					if (errorMsg.equalsIgnoreCase("Sesi Token Salah, Silahkan Logout dan kemudian Login Kembali")) {
						RbHelper.pesan(getActivity(),"Sesi Token Anda Sudah Expired, Silahkan Login Kembali.");
						sesi.logoutUser();
						Intent ii = new Intent(getActivity(),LoginActivity.class);
						startActivity(ii);
						getActivity().finish();
					} else {
						// Other errors appear only on non-timer fetches, which reopen
						// KonsultasiActivity with menuAktif 3.
						if(!isTimer){
							RbHelper.pesan(getActivity(),
									"Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 080000000000.");
							Intent i = new Intent(getActivity(),
									KonsultasiActivity.class);
							i.putExtra("menuAktif", 3);
							startActivity(i);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				// Clearing the flag here, even after a swallowed exception, lets the next tick
				// fetch again; if it stayed true, polling would stop.
				isAmbilData=false;
			}

		}

	}
	/**
	 * Starts polling once per timer lifetime: the first run comes immediately, then every
	 * LoginActivity.intervalChat ms. Ticks run on the Timer thread, so the fetch is posted to the
	 * UI thread. isAmbilData is set before posting, so a later tick cannot queue a second fetch.
	 * If the fragment is detached, getActivity() returns null and the resulting exception is
	 * caught here.
	 */
	public void runTimer(){
		if(timer==null){
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					if(!stopTImer){
						try {
							if(!isAmbilData){
								isAmbilData=true;
								isTimer=true;
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										ambilData();
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			    }
			}, 0, LoginActivity.intervalChat);
		}
	}	
	/**
	 * Cancels and clears the timer so the next onCreateView's runTimer builds a fresh one.
	 */
	@Override
	public void onDestroyView() {
		stopTImer=true;
		timer.cancel();
		timer=null;
		super.onDestroyView();
	}
	@Override
	public void onPause() {
		stopTImer=true;
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		stopTImer=false;
	}
}
