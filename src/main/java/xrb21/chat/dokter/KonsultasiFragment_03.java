/*
 * Shows the signed-in user's list of consultation contacts: a session whose level is "2" lists
 * Pasien rows, and any other level lists Dokter rows. Both kinds are fetched from the server by
 * ambilData through GetDataAsynTask and kept in the static lists data2 and data. Tapping a row
 * opens ChatActivity for that contact. A long press offers to delete the conversation;
 * HapusAsyncTask sends the delete to the server, removes the matching local chat rows and fetches
 * the list again. While the fragment is resumed it registers a receiver and sets
 * GcmIntentService.isChatPageKonsultasi, and the shared flags isAmbilData and isTimer decide
 * whether a fetch may start and whether results replace or just refresh the adapter.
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
import android.database.DatabaseUtils;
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
import xrb21.chat.dokter.models.Dokter;
import xrb21.chat.dokter.models.Pasien;
import xrb21.chat.dokter.utility.Constant;

/**
 * Turns off lint's API-level check for the whole class.
 */
@SuppressLint("NewApi")
public class KonsultasiFragment_03 extends Fragment {

  /**
   * Gives the user id, token and level; a level equal to "2" selects the Pasien branch in every
   * method below.
   */
  private SessionManager sesi;
  private DBAdapter db;
  /**
   * One fade from full to 30% opacity, shared and replayed on every tapped or long-pressed row.
   */
  private AlphaAnimation animateClick = new AlphaAnimation(1F, 0.3F);
  /**
   * Request body for the next AsyncTask. Both ambilData and the delete confirmation overwrite it,
   * and the task reads it on its background thread, so whatever was assigned last before the task
   * runs is what gets sent.
   */
  private ArrayList<NameValuePair> dataPost;
  /**
   * Written in doInBackground and compared in onPostExecute to detect an expired session token.
   */
  private String errorMsg;
  /**
   * Static, so shared by every instance of this fragment. The adapters keep references to these
   * same list objects, which is why the lists are cleared and refilled in place rather than
   * reassigned after the first adapter is built.
   */
  public static ArrayList<Dokter> data;
  public static ArrayList<Pasien> data2;
  private ListView lvDokter;
  public CustomAdapter adapter;
  public CustomAdapter2 adapter2;
  /**
   * Contact chosen by the most recent long press; HapusAsyncTask reads this field after the server
   * replies to build the local delete condition.
   */
  private String idUserChat;
  /**
   * True while a fetch started from onCreateView is pending; cleared in
   * GetDataAsynTask.onPostExecute.
   */
  private boolean isAmbilData = false;
  private boolean stopTImer = false;
  /**
   * When true, fetches run without the loading dialog, refresh the existing adapter instead of
   * creating one, and show no error toast or redirect.
   */
  public boolean isTimer = false;
  public Timer timer;

  /**
   * The same instance is registered in onResume and unregistered in onPause, because unregistering
   * needs the exact registered object.
   */
  private messageReceivedKonsultasi messageReceiver = new messageReceivedKonsultasi();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_dokter, container, false);

    lvDokter = (ListView) rootView.findViewById(R.id.lvCatatan);

    // New empty lists are created on each view creation, so a position passed to the listeners
    // below indexes the list the current adapter was built from.
    data2 = new ArrayList<Pasien>();
    data = new ArrayList<Dokter>();
    sesi = new SessionManager(getActivity());
    db = new DBAdapter(getActivity());

    lvDokter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int posisi, long id) {
        v.startAnimation(animateClick);
        // The level picks which list the clicked position refers to, matching the adapter that was
        // set for that level.
        if (sesi.getLevel().equals("2")) {
          dokterDialog(data2.get(posisi).getUserId(),
                  data2.get(posisi).getUserLevel());
        } else {
          dokterDialog(data.get(posisi).getUserId(), data.get(posisi).getUserLevel());

        }
      }

    });

    lvDokter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      // Returning true consumes the long press, so the normal item click does not also open the
      // chat.
      public boolean onItemLongClick(AdapterView<?> parent, View v, int posisi, long id) {
        v.startAnimation(animateClick);
        String namaChat;
        RbHelper.pre("Long press");

        if (sesi.getLevel().equals("2")) {
          // Stored in the field as well as passed on, since HapusAsyncTask reads idUserChat later,
          // after the dialog has closed.
          idUserChat = data2.get(posisi).getUserId();
          String userLevel = data2.get(posisi).getUserLevel();
          namaChat = data2.get(posisi).getUserNama();
        } else {
          idUserChat = data.get(posisi).getUserId();
          String userLevel = data.get(posisi).getUserLevel();
          namaChat = data.get(posisi).getUserNama();
        }

        hapusDialog(idUserChat, namaChat);
        return true;
      }

    });
    // When offline, shows the dialog and a toast and restarts KonsultasiActivity on menu 0 without
    // fetching; the list then has no adapter, so the broadcast receiver will not refresh it.
    if (!isOnline()) {
      alertMessageNoInternet();
      RbHelper.pesan(getActivity(), "Silahkan Aktifkan Koneksi Internet Anda.");
      Intent i = new Intent(getActivity(), KonsultasiActivity.class);
      i.putExtra("menuAktif", 0);
      startActivity(i);
    } else {//end if connect online
      if (!isAmbilData) {
        // The flag is raised before the task starts so an incoming broadcast cannot start a
        // refresh while this first fetch is running.
        isAmbilData = true;
        ambilData();
      }
    }

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    //menandai halaman konsultasi sedang aktif
    GcmIntentService.isChatPageKonsultasi = true;

    //mengatur filter receiver
    IntentFilter i = new IntentFilter();
    // Only broadcasts with this action reach the receiver; registering here and unregistering in
    // onPause keeps one registration per resume.
    i.addAction("pesanBaruKonsultasiPage");
    getActivity().registerReceiver(messageReceiver, i);
  }

  /**
   * The endpoint depends on the level and has the user id appended to its path; the POST body
   * carries the device UUID, the token and the user id. If building the body throws, a toast is
   * shown and no task is started.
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
      RbHelper.pesan(getActivity(), "Terjadi Error, Silahkan cek koneksi Anda");
    }
  }

  /**
   * Hands the contact's id and level to ChatActivity as the extras "idUser" and "userLevel".
   */
  private void dokterDialog(String id, String level) {
    Intent i = new Intent(getActivity(), ChatActivity.class);
    i.putExtra("idUser", id);
    i.putExtra("userLevel", level);
    startActivity(i);
  }

  /**
   * Opens the local database, reads chat_read and chat_isi at the cursor's current position and
   * closes it again; it is called once per row drawn. It returns the message only when chat_read
   * is "1", otherwise "0". For example chat_read "1" with chat_isi "Halo" gives "Halo", and
   * chat_read "0" gives "0". Callers treat "0" as "no message to show", so a message whose text is
   * exactly "0" shows like no message.
   */
  public String getLastChat(String id) {
    String last = "0";
    String idMe = sesi.getIdUser();
    db.open();
    Cursor cur = db.getDataByUserAndUser(id, idMe);
    if (cur.getCount() > 0) {
      String chatRead = String.valueOf(cur.getString(cur.getColumnIndexOrThrow("chat_read")));
      String xPesan = cur.getString(cur.getColumnIndexOrThrow("chat_isi"));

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
   * Two steps: a one-item list whose "Hapus Chat" entry is index 0, then a confirmation; only the
   * Delete button starts HapusAsyncTask, and "Tidak" just closes the dialog.
   */
  private void hapusDialog(final String idUserChat, final String username) {
    final String[] pilihan = new String[]{"Hapus Chat"};
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setCancelable(true);
    builder.setItems(pilihan, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:
            AlertDialog.Builder dialogz = new AlertDialog.Builder(getActivity());
            dialogz.setMessage("Hapus Chat dengan " + username + " ? ");
            dialogz.setPositiveButton("Delete",
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          String url = Constant.URL + "hapus";
                          // The capacity of 2 is only a starting size; the list grows to hold the
                          // four pairs. Exceptions while building the pairs are swallowed, so the
                          // task still runs with whatever was added.
                          dataPost = new ArrayList<NameValuePair>(2);
                          try {
                            dataPost.add(new BasicNameValuePair("f_device", RbHelper.getDeviceUUID(getActivity())));
                            dataPost.add(new BasicNameValuePair("f_token", sesi.getToken()));
                            dataPost.add(new BasicNameValuePair("f_idUser", sesi.getIdUser()));
                            dataPost.add(new BasicNameValuePair("f_idUserChat", idUserChat));
                          } catch (Exception e) {}
                          Log.i("dataSend", "f_idUserChat=" + idUserChat);
                          new HapusAsyncTask().execute(url);
                      }
                    });
            dialogz.setNegativeButton("Tidak",
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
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

  /**
   * Parses rows into the task-local hasil and hasil2 on the background thread; the shared lists
   * change only in onPostExecute, so a failed parse leaves the displayed rows untouched.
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
      // The loading dialog appears only for fetches not started by the receiver path.
      if (!isTimer) {
        jParser.loadingIn(getActivity());
      }
    }

    @Override
    protected String doInBackground(String... params) {
      // Stays "false" unless the server's "result" field is read; every catch below resets it to
      // "false" and fills errorMsg.
      String result = "false";
      String url = params[0];

      try {
        jRespon = jParser.sendData(dataPost, url);
        result = jRespon.getString("result");
        if (result.equalsIgnoreCase("true")) {

          JSONArray jArray = jRespon.getJSONArray("data");
          // Pasien rows need no id_dokter or dokter_spesialisasi. Any key missing from a row
          // throws JSONException, which fails the whole fetch rather than skipping that row.
          if (sesi.getLevel().equals("2")) {
            for (int i = 0; i < jArray.length(); i++) {
              JSONObject jObject = jArray.getJSONObject(i);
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
              JSONObject jObject = jArray.getJSONObject(i);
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
          // A server-side failure keeps the server's message so onPostExecute can recognise the
          // expired-token text.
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
      // Called on every outcome, including timer fetches where loadingIn was never called.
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

          // The timer path assumes an adapter already exists and only notifies it; the first fetch
          // creates an adapter bound to the static list and sets it on the ListView.
          if (isTimer) {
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

        } else if (errorMsg.equalsIgnoreCase("Sesi Token Salah, Silahkan Logout dan kemudian Login Kembali")) {
          RbHelper.pesan(getActivity(), "Sesi Token Anda Sudah Expired, Silahkan Login Kembali.");
          sesi.logoutUser();
          Intent ii = new Intent(getActivity(), LoginActivity.class);
          startActivity(ii);
          getActivity().finish();
        } else {
          // Any other failure is reported only for non-timer fetches, with a toast and a restart
          // of KonsultasiActivity on menu 3.
          if (!isTimer) {
            RbHelper.pesan(getActivity(),
                    "Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 080000000000.");
            Intent i = new Intent(getActivity(), KonsultasiActivity.class);
            i.putExtra("menuAktif", 3);
            startActivity(i);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Cleared even when onPostExecute throws, so the receiver can refresh again afterwards.
        isAmbilData = false;
      }
    }
  }

  /**
   * Returns true only when there is an active network that is connected or connecting; having no
   * active network gives false.
   */
  public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    return false;
  }

  private void alertMessageNoInternet() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The dialog cannot be cancelled with back; only the "Tutup" button closes it.
    builder.setMessage("Anda tidak terkoneksi dengan internet, Silahkan Aktifkan Internet Anda terlebih dahulu.")
            .setCancelable(false)
            .setTitle("Informasi Internet")
            .setNegativeButton("Tutup", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /*
   * onDestroyView() merubah isChatPageKonsultasi = false
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    GcmIntentService.isChatPageKonsultasi = false;
  }

  /*
   * onPause() melepas receiver dan merubah isChatPageKonsultasi = false
   */
  @Override
  public void onPause() {
    // Unregisters before calling super, pairing with the registration in onResume.
    getActivity().unregisterReceiver(messageReceiver);
    GcmIntentService.isChatPageKonsultasi = false;
    super.onPause();
  }

  /**
   * Draws Dokter rows from the list object it was given, so changes to data appear after
   * notifyDataSetChanged. getItem returns the position itself, not the Dokter.
   */
  private class CustomAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    private ArrayList<Dokter> dataz;

    public CustomAdapter(Context c, ArrayList<Dokter> data) {
      context = c;
      dataz = data;

      inflater = (LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
      return dataz.size();
    }

    public Object getItem(int position) {
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
      View vi = view;
      // Reuses the recycled row and inflates a new one only when none is supplied.
      if (view == null) {
        vi = inflater.inflate(R.layout.lisview_item_dokter, null);
      }

      TextView nama = (TextView) vi.findViewById(R.id.tvListDokterTitle);
      TextView Spesialisasi = (TextView) vi.findViewById(R.id.tvListDokterSpesialist);
      ImageView ivPic = (ImageView) vi.findViewById(R.id.ivListDokterPic);
      ImageView ivStatus = (ImageView) vi.findViewById(R.id.ivListDokterStatus);

      Dokter x = dataz.get(position);
      nama.setText(x.getUserNama());

      String lastChat = getLastChat(x.getUserId());

      // A stored message replaces the specialty and makes both texts bold; otherwise the specialty
      // is shown in normal weight. The typeface is set in both branches because recycled rows keep
      // their previous style.
      if (!lastChat.equalsIgnoreCase("0")) {
        Spesialisasi.setText(lastChat);
        Spesialisasi.setTypeface(Typeface.DEFAULT_BOLD);
        nama.setTypeface(Typeface.DEFAULT_BOLD);
      } else {
        Spesialisasi.setTypeface(Typeface.DEFAULT);
        nama.setTypeface(Typeface.DEFAULT);
        Spesialisasi.setText(x.getDokterSpesialist());
      }

      // The photo URL is Constant.SERVER followed by "img/foto/" and the file name; pic_dokter is
      // the drawable given as the default.
      UrlImageViewHelper.setUrlDrawable(ivPic, Constant.SERVER + "img/foto/" + x.getUserPic(), R.drawable.pic_dokter);
      // "1" in any letter case shows the online icon and any other value shows the offline icon;
      // the empty URL passes only the drawable to show.
      if (x.getUserOnline().equalsIgnoreCase("1")) {
        UrlImageViewHelper.setUrlDrawable(ivStatus, "", R.drawable.icon_status_on);
      } else {
        UrlImageViewHelper.setUrlDrawable(ivStatus, "", R.drawable.icon_status_off);
      }

      return vi;
    }
  }

  /**
   * Draws Pasien rows in the same layout as CustomAdapter, but the subtitle shows only when a
   * stored message exists.
   */
  private class CustomAdapter2 extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    private ArrayList<Pasien> dataz;

    public CustomAdapter2(Context c, ArrayList<Pasien> data) {
      context = c;
      dataz = data;

      inflater = (LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
      return dataz.size();
    }

    public Object getItem(int position) {
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
      View vi = view;
      if (view == null) {
        vi = inflater.inflate(R.layout.lisview_item_dokter, null);
      }

      TextView nama = (TextView) vi.findViewById(R.id.tvListDokterTitle);
      TextView Spesialisasi = (TextView) vi.findViewById(R.id.tvListDokterSpesialist);
      ImageView ivPic = (ImageView) vi.findViewById(R.id.ivListDokterPic);
      ImageView ivStatus = (ImageView) vi.findViewById(R.id.ivListDokterStatus);

      Pasien x = dataz.get(position);
      nama.setText(x.getUserNama());

      String lastChat = getLastChat(x.getUserId());

      if (!lastChat.equalsIgnoreCase("0")) {
        Spesialisasi.setText(lastChat);
        Spesialisasi.setTypeface(Typeface.DEFAULT_BOLD);
        nama.setTypeface(Typeface.DEFAULT_BOLD);
        Spesialisasi.setVisibility(View.VISIBLE);
      } else {
        Spesialisasi.setTypeface(Typeface.DEFAULT);
        nama.setTypeface(Typeface.DEFAULT);
        Spesialisasi.setText(x.getUserKelamin());
        // The gender text is set but the view is hidden; visibility is set in both branches so
        // recycled rows do not keep the other state.
        Spesialisasi.setVisibility(View.GONE);
      }
      UrlImageViewHelper.setUrlDrawable(ivPic, Constant.SERVER + "img/foto/" + x.getUserPic(), R.drawable.pic_dokter);
      if (x.getUserOnline().equalsIgnoreCase("1")) {
        UrlImageViewHelper.setUrlDrawable(ivStatus, "", R.drawable.icon_status_on);
      } else {
        UrlImageViewHelper.setUrlDrawable(ivStatus, "", R.drawable.icon_status_off);
      }
      return vi;
    }
  }

  /**
   * The loading dialog opens in the constructor, which runs on the UI thread where the task is
   * created.
   */
  private class HapusAsyncTask extends AsyncTask<String, String, String> {

    JSONObject jRespon;
    JSONParser jParser = new JSONParser();

    public HapusAsyncTask() {
      jParser.loadingIn(getActivity());
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
      String result = "false";
      String url = params[0];
      // sendData is called outside the try; if the reply lacks "result", the JSONException leaves
      // result as "false".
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
      // On server success, deletes local messages in both directions between the two users.
      // sqlEscapeString wraps each id in quotes, so ids 7 and 3 give (chat_from = '7' AND chat_to
      // = '3') OR (chat_to ='7' AND chat_from = '3').
      if (result.equalsIgnoreCase("true")) { // hapus di server berhasil
        // Hard delete data
        DBAdapter db = new DBAdapter(getActivity());
        db.open();
        String chatLawan = DatabaseUtils.sqlEscapeString(idUserChat);
        String chatSaya = DatabaseUtils.sqlEscapeString(sesi.getIdUser());
        String kondisi = "(chat_from = " + chatLawan + " AND chat_to = " + chatSaya + ") OR (chat_to =" + chatLawan + " AND chat_from = " + chatSaya + ")";
        RbHelper.log(kondisi);
        if (db.deleteChat(kondisi)) {
          RbHelper.pesan(getActivity(), "Delete Chat berhasil.");
        } else {
          RbHelper.pesan(getActivity(), "Delete Chat berhasil..");
        }

      } else { // hapus di server gagal
        RbHelper.pesan(getActivity(), "Delete History Chat Gagal");
      }

      // The list is fetched again whatever the outcome; if a broadcast has already set isTimer,
      // this fetch shows no dialog and only notifies the existing adapter.
      ambilData();
    }
  }

  /*
   * Method untuk menyegarkan tampilan list dari data yang sudah ada
   */
  private void ambilDataRefresh() {
    // Re-adds the same rows in the same order and notifies the adapter without any network call;
    // each visible row redraws and reads its last message from the local database again.
    if (sesi.getLevel().equals("2")) {
      ArrayList<Dokter> dataTemp = new ArrayList<Dokter>();
      dataTemp.addAll(data);
      data.clear();
      data.addAll(dataTemp);
      adapter2.notifyDataSetChanged();
    } else {
      ArrayList<Pasien> data2Temp = new ArrayList<Pasien>();
      data2Temp.addAll(data2);
      data2.clear();
      data2.addAll(data2Temp);
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Refreshes the list from rows already held when a new-message broadcast arrives while the page
   * is resumed.
   */
  public class messageReceivedKonsultasi extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extra = intent.getExtras();
      String chatFrom = extra.getString("chatFrom");
      String chatData = extra.getString("chatData");

      RbHelper.log("message received konsultasi");
      // Refreshes only when no first fetch is pending and an adapter has been set. It also sets
      // isTimer, so later fetches, such as the one after a delete, stay silent and reuse the
      // adapter.
      if (!isAmbilData && lvDokter.getAdapter() != null) {
        isTimer = true;
        ambilDataRefresh();
      }
    }
  }
}
