/*
 * Lists the signed-in user's chat conversations from the local SQLite store and lets the user open
 * or delete them. onCreateView wires the row handlers, loads the list through ambilData when the
 * device is online, and starts a Timer. The Timer keeps re-running ambilData on the UI thread, but
 * its ticks do nothing while onPause or onDestroyView have raised stopTImer. ambilData refills the
 * static dataChat list in place, and CustomAdapter holds that same list, so timer reloads only
 * need notifyDataSetChanged. Deleting goes from a long press through two dialogs to
 * HapusAsyncTask, which posts to the server and, on a "true" result, removes the local rows for
 * that conversation before reloading.
 */
package xrb21.chat.dokter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.DBAdapter;
import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.models.Chat;
import xrb21.chat.dokter.models.Dokter;
import xrb21.chat.dokter.models.Pasien;
import xrb21.chat.dokter.utility.Constant;

@SuppressLint("NewApi")
public class KonsultasiFragment_02 extends Fragment {
    private ListView lvDokter;
    public static ArrayList<Pasien> data2;
    public static ArrayList<Dokter> data;
    /**
     * Fades a tapped row from full opacity to 30%; shared by the click and long-click handlers.
     */
    private AlphaAnimation animateClick = new AlphaAnimation(1F, 0.3F);
    /**
     * Set while ambilData runs and cleared at its end; a timer tick skips its reload while it is
     * true, and onCreateView only loads when it is false.
     */
    private boolean isAmbilData = false;
    /**
     * Built by ambilData on a non-timer load and kept so later timer reloads can call
     * notifyDataSetChanged on it.
     */
    public CustomAdapter adapter;
    /**
     * Holds one Chat per conversation as filled by ambilData; ListView row positions index
     * straight into this list in both click handlers.
     */
    public static ArrayList<Chat> dataChat;
    private DBAdapter db;
    private SessionManager sesi;
    /**
     * The other party of the row last long-pressed. HapusAsyncTask.onPostExecute reads this field,
     * not the hapusDialog parameter, to choose which local rows to delete.
     */
    private String idUserChat;
    /**
     * True from onPause or onDestroyView until onResume; the timer task does nothing while it is
     * set.
     */
    private boolean stopTImer = false;
    /**
     * Becomes true on the first timer tick and is never reset, so from then on ambilData reuses
     * the attached adapter instead of building a new one.
     */
    public boolean isTimer = false;

    /**
     * Form fields for the delete request, filled by the Delete button just before HapusAsyncTask
     * starts and read in its doInBackground.
     */
    private ArrayList<NameValuePair> dataPost;
    private String errorMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dokter,
                container, false);
        lvDokter = (ListView) rootView.findViewById(R.id.lvCatatan);

        // Each view creation replaces the static lists with new empty ones.
        data2 = new ArrayList<Pasien>();
        data = new ArrayList<Dokter>();
        sesi = new SessionManager(getActivity());
        db = new DBAdapter(getActivity());
        dataChat = new ArrayList<Chat>();

        lvDokter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v,
                                    int posisi, long id) {
                v.startAnimation(animateClick);
                // The row's other party is whichever of chat_from or chat_to is not the signed-in
                // user; e.g. user 7 on a row from 7 to 12 opens the chat with 12.
                String idx = dataChat.get(posisi).getChatFrom();
                if (sesi.getIdUser().equals(idx)) {
                    idx = dataChat.get(posisi).getChatTo();
                }

                dokterDialog(idx, sesi.getLevel().equals("2") ? "3" : "2"); // a doctor's patient, a patient's doctor
            }
        });
        lvDokter.setOnItemLongClickListener(new AdapterView
                .OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v,
                                           int posisi, long id) {
                v.startAnimation(animateClick);
                RbHelper.pre("Long press");
                String namaChat = "";
                // the rows are dataChat's, as in onItemClick
                idUserChat = dataChat.get(posisi).getChatFrom();
                if (sesi.getIdUser().equals(idUserChat)) {
                    idUserChat = dataChat.get(posisi).getChatTo();
                }
                namaChat = dataChat.get(posisi).getChatNama();

                hapusDialog(idUserChat, namaChat);

                return true;
            }
        });



        // With no network the user gets a dialog and a message, KonsultasiActivity is started with
        // menuAktif 0, and no load happens here; the timer below is still started.
        if (!isOnline()) {
            alertMessageNoInternet();
            RbHelper.pesan(getActivity(),
                    "Silahkan Aktifkan Koneksi Internet Anda.");

            Intent i = new Intent(getActivity(), KonsultasiActivity.class);
            i.putExtra("menuAktif", 0);
            startActivity(i);

        } else {
            if (!isAmbilData) {
                isAmbilData = true;
                ambilData();
            }
        }
        // Runs on both paths; while a timer exists for this view the call does nothing.
        runTimer();
        return rootView;
    }

    private void ambilData() {
        db.open();
        // Only rows this user sent, skipping chat_status 9, grouped to one row per chat_to so each
        // recipient appears once, with groups ordered by id_chatx descending. sqlEscapeString
        // quotes the id, e.g. 7 becomes '7'.
        String query = "SELECT * FROM chat WHERE chat_status NOT IN (9) AND (chat_from = "
                + DatabaseUtils.sqlEscapeString(sesi.getIdUser())
                + ") GROUP BY chat_to ORDER BY id_chatx DESC;";
        Cursor cur = db.selectData(query);

        RbHelper.log("jumlah Data : " + String.valueOf(cur.getCount()));
        cur.moveToFirst();

        // Cleared in place rather than replaced, because the adapter holds this same list object.
        dataChat.clear();
        if (cur.getCount() > 0) {
            while (cur.isAfterLast() == false) {
                Chat c = new Chat();
                RbHelper.log("id Primary : "
                        + String.valueOf(cur.getInt(cur
                        .getColumnIndexOrThrow("id_chatx"))));
                c.setIdChat(cur.getString(cur.getColumnIndexOrThrow("id_chat")));
                c.setChatFrom(cur.getString(cur
                        .getColumnIndexOrThrow("chat_from")));
                c.setChatTo(cur.getString(cur.getColumnIndexOrThrow("chat_to")));

                c.setChatTanggal(cur.getString(cur
                        .getColumnIndexOrThrow("chat_tanggal")));
                // chat_isi
                c.setChatIsi(cur.getString(cur.getColumnIndexOrThrow("chat_isi")));
                c.setChatAttach(cur.getString(cur
                        .getColumnIndexOrThrow("chat_attach")));

                c.setChatStatus(cur.getString(cur
                        .getColumnIndexOrThrow("chat_status")));

                c.setChatTipe(cur.getString(cur.getColumnIndexOrThrow("chat_tipe")));
                c.setChatRead(cur.getString(cur.getColumnIndexOrThrow("chat_read")));
                c.setChatNama(cur.getString(cur.getColumnIndexOrThrow("chat_nama")));
                c.setChatFoto(cur.getString(cur.getColumnIndexOrThrow("chat_foto")));
                dataChat.add(c);
                cur.moveToNext();
            }
        }
        // Cursor and database are closed before the list is handed to the adapter.
        cur.close();
        db.close();
        // Timer reloads with an adapter already attached only notify. The first load, and a reload
        // after a delete before any timer tick, build a new adapter over dataChat.
        if (isTimer && lvDokter.getAdapter() != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new CustomAdapter(getActivity(), dataChat);
            lvDokter.setAdapter(adapter);
        }

        // Released last, so a timer tick that checks the flag during the load skips its reload.
        isAmbilData = false;

    }

    /**
     * Opens ChatActivity with the other party's id as idUser and the level as userLevel.
     */
    private void dokterDialog(String name, String level) {
        Intent i = new Intent(getActivity(), ChatActivity.class);
        i.putExtra("idUser", name);
        i.putExtra("userLevel", level);
        startActivity(i);
    }

    /**
     * Same as above but without a userLevel extra.
     */
    private void dokterDialog(String name) {
        Intent i = new Intent(getActivity(), ChatActivity.class);
        i.putExtra("idUser", name);
        startActivity(i);
    }

    /**
     * Returns chat_isi from the cursor DBAdapter gives for id and the signed-in user when
     * chat_read there is "1"; with no rows, or any other chat_read, it returns "0".
     */
    public String getLastChat(String id) {
        String last = "0";
        String idMe = sesi.getIdUser();
        db.open();
        Cursor cur = db.getDataByUserAndUser(id, idMe);
        if (cur.getCount() > 0) {
            String chatRead = String.valueOf(cur.getString(cur.getColumnIndexOrThrow("chat_read")));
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
     * Shows a one-item list; choosing "Hapus Chat" (index 0) opens a confirmation naming username,
     * and only its Delete button sends the request, while Tidak dismisses without change.
     */
    private void hapusDialog(final String idUserChat, final String username) {
        String[] pilihan = {"Hapus Chat"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setItems(pilihan, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        AlertDialog.Builder dialogz = new AlertDialog.Builder(
                                getActivity());
                        dialogz.setMessage("Hapus Chat dengan " + username + " ? ");
                        dialogz.setPositiveButton("Delete",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Builds the request to Constant.URL + "hapus" with the
                                        // device UUID, session token, own id and the other party's
                                        // id; the list grows past its initial capacity of 2 as the
                                        // four fields are added.
                                        String url = Constant.URL + "hapus";
                                        dataPost = new ArrayList<NameValuePair>(
                                                2);
                                        try {
                                            dataPost.add(new BasicNameValuePair(
                                                    "f_device", RbHelper
                                                    .getDeviceUUID(getActivity())));
                                            dataPost.add(new BasicNameValuePair(
                                                    "f_token", sesi.getToken()));
                                            dataPost.add(new BasicNameValuePair(
                                                    "f_idUser", sesi.getIdUser()));
                                            dataPost.add(new BasicNameValuePair(
                                                    "f_idUserChat", idUserChat));

                                        } catch (Exception e) {
                                        }
                                        Log.i("dataSend", "f_idUserChat=" + idUserChat);
                                        // The task reads the dataPost field, so it has to be
                                        // filled before execute.
                                        new HapusAsyncTask().execute(url);

                                    }
                                });
                        dialogz.setNegativeButton("Tidak",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogx,
                                                        int id) {
                                        dialogx.cancel();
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
     * True only when there is an active network that is connected or connecting; no active network
     * gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Not cancelable, so only the Tutup button closes it.
     */
    private void alertMessageNoInternet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                "Anda tidak terkoneksi dengan internet, Silahkan Aktifkan Internet Anda terlebih dahulu.")
                .setCancelable(false).setTitle("Informasi Internet")
                .setNegativeButton("Tutup", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Binds dataChat rows to list items: name, a preview of the message, bold or normal text
     * depending on chat_read, and a photo from the server.
     */
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Context context;
        private ArrayList<Chat> dataz;

        public CustomAdapter(Context c, ArrayList<Chat> data) {
            this.context = c;
            // Keeps the caller's list by reference, so refills of dataChat appear after
            // notifyDataSetChanged.
            dataz = data;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return dataz.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Chat; the click handlers read rows from dataChat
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
            // Reuses the recycled row when the ListView passes one in.
            if (view == null)
                vi = inflater.inflate(R.layout.lisview_item_dokter, null);

            TextView nama = (TextView) vi.findViewById(R.id.tvListDokterTitle);

            TextView Spesialisasi = (TextView) vi
                    .findViewById(R.id.tvListDokterSpesialist);
            ImageView ivPic = (ImageView) vi.findViewById(R.id.ivListDokterPic);
            ImageView ivStatus = (ImageView) vi
                    .findViewById(R.id.ivListDokterStatus);
            Chat x = dataz.get(position);

            nama.setText(x.getChatNama());
            String isi = x.getChatIsi();
            // Non-text messages show their type instead of the content
            if (x.getChatTipe().equals("1")) {
                isi = "image";
            } else if (x.getChatTipe().equals("3")) {
                isi = "video";
            } else if (x.getChatTipe().equals("2")) {
                isi = "emotions";
            }

            Spesialisasi.setText(isi);

            String read = "0";
            try {
                read = x.getChatRead();
                RbHelper.log("status read : " + x.getChatRead());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Rows whose chat_read is "1" are shown bold and all others in the default face;
                // both branches set the typeface so a recycled row never keeps the previous row's
                // style.
                if (read.equalsIgnoreCase("1")) {
                    Spesialisasi.setTypeface(Typeface.DEFAULT_BOLD);
                    nama.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    Spesialisasi.setTypeface(Typeface.DEFAULT);
                    nama.setTypeface(Typeface.DEFAULT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Loads the photo by file name under the server's img/foto/ path, with pic_dokter as
            // the default drawable.
            UrlImageViewHelper.setUrlDrawable(ivPic,
                    Constant.SERVER + "img/foto/" + x.getChatFoto(),
                    R.drawable.pic_dokter);

            return vi;

        }

    }

    // Periodically reloads the chat list, on the UI thread, while the fragment is resumed
    public void runTimer() {

        // Created once per view; onDestroyView cancels and nulls it so the next onCreateView
        // starts a new one.
        if (timer == null) {
            timer = new Timer();
            // First tick at once, then every LoginActivity.intervalChat milliseconds, on the
            // Timer's own thread.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (!stopTImer) {
                        try {
                            if (!isAmbilData) {
                                // Set before posting so ambilData takes the notify path.
                                isTimer = true;
                                // ambilData touches views and the adapter, so it is posted to the
                                // UI thread; any exception while posting is caught and logged.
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

    @Override
    public void onDestroyView() {
        // Stops ticks first, then cancels and drops the timer so runTimer creates a new one with
        // the next view.
        stopTImer = true;
        timer.cancel();
        timer = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Ticks keep firing while paused but do nothing; the timer itself is only cancelled in
        // onDestroyView.
        stopTImer = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        stopTImer = false;
    }

    public Timer timer;

    private class HapusAsyncTask extends AsyncTask<String, String, String> {
        JSONObject jRespon;
        JSONParser jParser = new JSONParser();

        public HapusAsyncTask() {
            // loadingIn runs at construction and loadingOut in onPostExecute, so they bracket the
            // whole request.
            jParser.loadingIn(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            // Stays "false" when the response has no "result" string.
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

            // Local rows are removed only when the server answered "true", in any letter case.
            if (result.equalsIgnoreCase("true")) {
                DBAdapter db = new DBAdapter(getActivity());
                db.open();
                String lawan = DatabaseUtils.sqlEscapeString(idUserChat);
                String saya = DatabaseUtils.sqlEscapeString(sesi.getIdUser());
                // Matches both directions of the conversation; e.g. other '12' and self '7' give
                // (chat_from = '12' AND chat_to = '7') OR (chat_to ='12' AND chat_from = '7').
                String kondisi = "(chat_from = " + lawan + " AND chat_to = " + saya + ") OR (chat_to =" + lawan + " AND chat_from = " + saya + ")";
                RbHelper.log(kondisi);
                if (db.deleteChat(kondisi)) {
                    RbHelper.pesan(getActivity(), "Delete Chat berhasil.");
                } else {
                    RbHelper.pesan(getActivity(), "Delete Chat berhasil..");
                }
            } else {
                RbHelper.pesan(getActivity(), "Delete History Chat Gagal");
            }
            // Reloads whatever the outcome, so the list shows what the local store now holds.
            ambilData();
        }

    }

}
