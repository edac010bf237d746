/*
 * Tests the chat screen, the consultation lists and the local chat store against the shared
 * back-end stub. Helpers work on the store directly: simpan seeds a chat row, kolom reads one
 * column of a chat, and jumlah counts the rows matching a condition. chat opens ChatActivity for a
 * partner id, host puts a list fragment on a bare Activity, and list waits for a screen's list to
 * get its adapter. send types and sends a message, waits until the stub records it, then returns
 * its chat id. Most tests log in as PASIEN first, so requests carry user id 3.
 */
package xrb21.chat.dokter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import xrb21.chat.dokter.gcm.GcmIntentService;
import xrb21.chat.dokter.helpers.DBAdapter;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.models.Chat;

/** Doctors, consultations and the chat, the other consultation lists, DBAdapter's queries and the next chat id. */
public class ChatTest extends AppTest {

    /** Stands in for the device's MediaStore: any picked image Uri has the file {@code foto} as its _data. */
    public static class Galeri extends ContentProvider {
        /**
         * Static so a test can set the file before the pick's result arrives; every query reads
         * whatever the field holds at that moment.
         */
        static File foto;
        public boolean onCreate() { return true; }
        /**
         * The Uri, projection, selection and order are all ignored. Every query gets one row with
         * the file's path, so both the id lookup and the direct query in RealPathUtil find it.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {foto.getPath()});
            return c;
        }
        /**
         * Reported for every Uri, the video Uri included.
         */
        public String getType(Uri u) { return "image/jpeg"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ChatActivity chat(String idUser) {
        // Every chat is opened with userLevel "2", the same extra the doctor list passes when it
        // opens a chat.
        return open(ChatActivity.class, new Intent(app(), ChatActivity.class)
                .putExtra("idUser", idUser).putExtra("userLevel", "2"));
    }

    private static void simpan(String id, String from, String to, String isi, String status) {
        Chat c = new Chat();
        c.setIdChat(id); c.setChatFrom(from); c.setChatTo(to); c.setChatIsi(isi); c.setChatStatus(status);
        // Fixed values fill the columns declared NOT NULL, and chat_read "1" lets the
        // older-database test read that column back.
        c.setChatTipe("0"); c.setChatTanggal("2015-03-02 10:00:00"); c.setChatRead("1");
        DBAdapter db = new DBAdapter(app()).open();
        // insertData reports whether the row went in, so a failed seed stops the test here rather
        // than in a later count.
        assertTrue(db.insertData(c));
        db.close();
    }

    /** The column of the local chat with this id, or null. */
    private static String kolom(String idChat, String kolom) {
        DBAdapter db = new DBAdapter(app()).open();
        Cursor c = db.selectData("SELECT * FROM chat WHERE id_chat = '" + idChat + "'");
        // Null when no chat has that id; getColumnIndexOrThrow fails on a column name the table
        // lacks.
        String v = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(kolom)) : null;
        db.close();
        return v;
    }

    private static int jumlah() {
        // "1" as the WHERE clause is true for every row, so jumlah() counts all stored chats.
        return jumlah("1");
    }

    private static int jumlah(String where) {
        DBAdapter db = new DBAdapter(app()).open();
        int n = db.selectData("SELECT * FROM chat WHERE " + where).getCount();
        db.close();
        return n;
    }

    /** The section's list, once its rows have come. */
    private static ListView list(Activity a) throws Exception {
        // Both conditions must hold: the view can exist before its adapter is set, and getAdapter
        // would then return null.
        waitFor(() -> a.findViewById(R.id.lvCatatan) != null
                && ((ListView) a.findViewById(R.id.lvCatatan)).getAdapter() != null);
        return (ListView) a.findViewById(R.id.lvCatatan);
    }

    private static View row(ListView lv, int i) {
        // A fresh view built without a recycled one, so it reflects the adapter's data even when
        // the list has not been laid out.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvListDokterTitle)).getText().toString();
    }

    private static void longClick(ListView lv, int i, int item) {
        assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, i), i, i)); // no click follows
        // item is the index of the choice in the dialog's list, as in 0 for copy and 1 for resend
        // in chatCopiesAndResendsAFailedMessage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** A list that no section shows, on a plain screen. */
    private static ActivityController<Activity> host(Fragment f) {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        // commitNow attaches the fragment before returning, so its views exist by the time host
        // returns.
        c.get().getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return c;
    }

    private static long loads() {
        // Counts every getKonsultasi request so far; comparing two readings shows whether a reload
        // went out.
        return server.requests().stream().filter(r -> r.get("path").startsWith("/android/getKonsultasi")).count();
    }

    private static String send(ChatActivity a, String text) throws Exception {
        type(a, R.id.txtToolBoxMessage, text);
        click(a, R.id.btnToolBoxSend);
        // Both parts are checked: lastRequest is null until the first insertChat, and a previous
        // message's request may still be the last one.
        waitFor(() -> lastRequest("/android/insertChat") != null
                && text.equals(lastRequest("/android/insertChat").get("f_pesan")));
        // The chat id the app chose for this message, as it was sent to the stub.
        return lastRequest("/android/insertChat").get("f_idChat");
    }

    @Test
    public void doctorListOpensChat() throws Exception {
        login(PASIEN, PASIEN_PASS);
        Activity a = open(KonsultasiActivity.class,
                new Intent(app(), KonsultasiActivity.class).putExtra("menuAktif", 3));
        ListView lv = list(a);
        // The stub lists exactly these two doctors, in this order.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("dr. Andi Wijaya", title(row(lv, 0)));
        assertEquals("dr. Sari Lestari, Sp.A", title(row(lv, 1)));
        lv.performItemClick(row(lv, 1), 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        // The second doctor's row carries user id 2 and doctor id 1, the values the chat screen is
        // opened with.
        assertEquals("2", next.getStringExtra("idUser"));
        assertEquals("1", next.getStringExtra("idDokter"));
        assertEquals("2", next.getStringExtra("userLevel"));
    }

    @Test
    public void consultationListOpensAndDeletes() throws Exception {
        login(PASIEN, PASIEN_PASS);
        // Sending one message first gives PASIEN a consultation with user 2, so the list has that
        // row to open and delete.
        send(chat("2"), "konsultasi dok");
        Activity a = open(KonsultasiActivity.class,
                new Intent(app(), KonsultasiActivity.class).putExtra("menuAktif", 2));
        ListView lv = list(a);
        int i = 0;
        while (!"2".equals(KonsultasiFragment_03.data.get(i).getUserId())) i++;
        assertEquals("dr. Sari Lestari, Sp.A", title(row(lv, i)));
        lv.performItemClick(row(lv, i), i, i);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("idUser"));

        // n and k are taken before the delete: the row count before it, and how many list loads
        // the stub has seen.
        int n = lv.getAdapter().getCount();
        long k = loads();
        assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, i), i, i)); // no click follows
        // Item 0 of the long-press menu, followed by the confirm dialog's positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (lastRequest("/android/hapus") == null || jumlah() != 0) { // step by step, up to the reload
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Running one main-thread task at a time, rather than idling, stops as soon as the
            // delete is done, before the reload's rows could be applied.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        while (loads() == k && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(300); // the reload's reply is read on its own thread
        assertEquals(n, lv.getAdapter().getCount()); // its rows reach the list only on the UI thread
        // waitFor idles the main looper, which lets the reloaded rows in, leaving one row fewer.
        waitFor(() -> lv.getAdapter().getCount() == n - 1);
        Map<String, String> hapus = lastRequest("/android/hapus");
        // The delete request names both sides: the logged-in user 3 and the partner 2.
        assertEquals("3", hapus.get("f_idUser"));
        assertEquals("2", hapus.get("f_idUserChat"));
        // The stub no longer holds any chat from 3 to 2.
        for (Map<String, String> c : server.chats()) {
            assertFalse(c.get("chat_from").equals("3") && c.get("chat_to").equals("2"));
        }
    }

    @Test
    public void consultationListsTakeAPushBeforeTheirRowsAndAfterAPause() throws Exception {
        login(PASIEN, PASIEN_PASS);
        ActivityController<Activity> lama = host(new KonsultasiFragment()); // its getKonsultasi/ brings no rows here
        waitFor(() -> shadowOf(lama.get()).getNextStartedActivity() != null); // the failed load sends the user on
        lama.pause().resume(); // back from another screen
        // The static flag reads true once the list is back in front after the resume.
        assertTrue(GcmIntentService.isChatPageKonsultasi);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // opened offline: no rows
        open(KonsultasiActivity.class, new Intent(app(), KonsultasiActivity.class).putExtra("menuAktif", 2));
        // Restored before the broadcast, so the lists can load when they take the push.
        shadowOf(cm).setActiveNetworkInfo(online);
        // A TAKE_MESSAGE_KONSULTASI broadcast from user 2. No assertion follows, so the test
        // passes as long as handling it throws nothing.
        app().sendBroadcast(new Intent(GcmIntentService.TAKE_MESSAGE_KONSULTASI).putExtra("chatFrom", "2"));
        shadowOf(Looper.getMainLooper()).idle(); // both lists take it
    }

    /** KonsultasiFragment_02, the chats from the device's own store. */
    @Test
    public void chatListShowsANewChatAndDeletesItOnALongPress() throws Exception {
        login(PASIEN, PASIEN_PASS);
        ActivityController<Activity> c = host(new KonsultasiFragment_02()); // no chats yet
        send(chat("2"), "chat baru");
        ListView lv = list(c.get());
        waitFor(() -> lv.getAdapter().getCount() == 1); // on the timer's reload
        lv.performItemClick(row(lv, 0), 0, 0);
        assertEquals("2", shadowOf(c.get()).getNextStartedActivity().getStringExtra("userLevel")); // the header needs it
        longClick(lv, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the stored chat and the list's row must be gone.
        waitFor(() -> jumlah() == 0 && lv.getAdapter().getCount() == 0);
        assertEquals("2", lastRequest("/android/hapus").get("f_idUserChat"));
        String token = new SessionManager(app()).getToken();
        // No line logged under the "dataSend" tag contains the session token.
        assertFalse(ShadowLog.getLogsForTag("dataSend").stream().anyMatch(l -> l.msg.contains(token)));
        // Tears the host down, which ends the fragment before the next test.
        c.pause().stop().destroy();
    }

    /** KonsultasiFragment_01, the consultations refreshed on a timer. */
    @Test
    public void timedListOpenedOfflineShowsItsRowsAndRefreshesAfterAPause() throws Exception {
        login(PASIEN, PASIEN_PASS);
        send(chat("2"), "konsultasi dok");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // opened offline, online by the timer's load
        ActivityController<Activity> c = host(new KonsultasiFragment_01());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Rows show even though the fragment was created while the device was offline.
        assertTrue(list(c.get()).getAdapter().getCount() > 0);
        c.pause().resume(); // back from another screen
        // After the resume, a new getKonsultasi must reach the stub beyond the loads counted here.
        long k = loads();
        waitFor(() -> loads() > k);
        c.pause().stop().destroy();
    }

    @Test
    public void chatShowsHistorySendsTextTypingAndHeader() throws Exception {
        login(PASIEN, PASIEN_PASS);
        // A chat from user 1 to user 3, seeded straight into the store, which chat("1") must show
        // as its history.
        simpan("13-0000000001", "1", "3", "selamat pagi", "1");
        ListView riwayat = (ListView) chat("1").findViewById(R.id.lvChatData);
        // The history is in the list as soon as the screen opens, without waiting on the stub.
        assertEquals(1, riwayat.getAdapter().getCount());
        assertEquals("selamat pagi", ((TextView) row(riwayat, 0).findViewById(R.id.tvMessageContent)).getText().toString());

        ChatActivity a = chat("2");
        // The title sits in the action bar's custom view and changes once the partner's details
        // arrive.
        TextView title = (TextView) a.getActionBar().getCustomView().findViewById(R.id.tvListDokterTitle);
        waitFor(() -> title.getText().toString().equals("dr. Sari Lestari, Sp.A"));
        // Focusing the message box sends writeMessage/1 with the sender and receiver ids.
        a.findViewById(R.id.txtToolBoxMessage).requestFocus();
        waitFor(() -> lastRequest("/android/writeMessage/1") != null);
        assertEquals("3", lastRequest("/android/writeMessage/1").get("f_from"));
        assertEquals("2", lastRequest("/android/writeMessage/1").get("f_to"));

        String id = send(a, "halo dok");
        Map<String, String> r = lastRequest("/android/insertChat");
        assertEquals("3", r.get("f_from"));
        assertEquals("2", r.get("f_to"));
        assertEquals("0", r.get("f_tipe"));
        // For user 3 writing to user 2, the id is "32-" followed by ten digits.
        assertTrue(id, id.matches("32-\\d{10}"));
        assertEquals("halo dok", kolom(id, "chat_isi"));
        // Polled, since the stored status turns "1" after the send's reply is handled.
        waitFor(() -> "1".equals(kolom(id, "chat_status")));
        ListView lv = (ListView) a.findViewById(R.id.lvChatData);
        assertEquals(1, lv.getAdapter().getCount());
        // delivered: a redrawn row keeps its mark, and its long press offers no resend
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.ivStatus).getVisibility());
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
        // Only one choice is offered, whereas the failed message in
        // chatCopiesAndResendsAFailedMessage offers both copy and resend.
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        for (int i = 0; i < 10; i++) { // in a row: answers come while their rows are not laid out
            type(a, R.id.txtToolBoxMessage, "pesan " + i);
            click(a, R.id.btnToolBoxSend);
        }
        // 12 delivered rows: the seeded chat from user 1, "halo dok", and the ten messages sent in
        // the loop.
        waitFor(() -> jumlah("chat_status = '1'") == 12);
        shadowOf(a).clickMenuItem(android.R.id.home); // the action bar's Up
        assertTrue(a.isFinishing());
    }

    /** A second chat opened over the first (as from a push's notification) keeps its own list. */
    @Test
    public void twoOpenChatsKeepTheirOwnLists() throws Exception {
        login(PASIEN, PASIEN_PASS);
        ChatActivity a = chat("1");
        // b is opened over a, and only a sends.
        ChatActivity b = chat("2");
        send(a, "untuk dokter satu");
        waitFor(() -> jumlah("chat_status = '1'") == 1);
        // a shows its one message, while b, for partner 2, stays empty.
        assertEquals(1, ((ListView) a.findViewById(R.id.lvChatData)).getAdapter().getCount());
        assertEquals(0, ((ListView) b.findViewById(R.id.lvChatData)).getAdapter().getCount());
    }

    @Test
    public void chatCopiesAndResendsAFailedMessage() throws Exception {
        login(PASIEN, PASIEN_PASS);
        // Status "3" marks the failed message that this test copies and resends.
        simpan("32-0000000005", "3", "2", "tolong dok", "3");
        simpan("32-0000000004", "3", "2", "terhapus", "9");
        simpan("31-0000000001", "3", "1", "dokter lain", "1");
        ChatActivity a = chat("2");
        ListView lv = (ListView) a.findViewById(R.id.lvChatData);
        // A count of 1 shows that the status "9" row and the chat with partner 1 are both left
        // out.
        assertEquals(1, lv.getAdapter().getCount());

        longClick(lv, 0, 0);
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first choice copies the message text to the clipboard.
        assertEquals("tolong dok", cb.getPrimaryClip().getItemAt(0).getText().toString());

        longClick(lv, 0, 1);
        // The second choice resends; the wait ends when the stored status turns "1".
        waitFor(() -> "1".equals(kolom("32-0000000005", "chat_status")));
        Map<String, String> r = lastRequest("/android/insertChat");
        // The resend reuses the stored id, text and date rather than making new ones.
        assertEquals("32-0000000005", r.get("f_idChat"));
        assertEquals("tolong dok", r.get("f_pesan"));
        assertEquals(r.get("f_tanggal"), kolom("32-0000000005", "chat_tanggal"));
    }

    @Test
    public void chatSendsPhotosFromGalleryAndCameraAndAVideo() throws Exception {
        login(PASIEN, PASIEN_PASS);
        Robolectric.setupContentProvider(Galeri.class, "media");
        ChatActivity a = chat("2");
        // Set before the pick, since the result handler queries Galeri for the path.
        Galeri.foto = jpeg("galeri.jpg");
        click(a, R.id.btnToolBoxFace);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        terkirim("galeri.jpg");

        ((ViewGroup) a.findViewById(R.id.layoutToolBoxFunction)).getChildAt(2).performClick();
        Intent kamera = shadowOf(a).getNextStartedActivity();
        assertEquals(AmbilPhotoActivity.class.getName(), kamera.getComponent().getClassName());
        shadowOf(a).receiveResult(kamera, Activity.RESULT_OK,
                new Intent().putExtra("filePath", jpeg("kamera.jpg").getPath()));
        terkirim("kamera.jpg");

        // Written to a cache file and served back by Galeri; the stub's copy is later compared
        // with these bytes one for one.
        byte[] klip = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Galeri.foto = Files.write(new File(app().getCacheDir(), "klip.mp4").toPath(), klip).toFile();
        ((ViewGroup) a.findViewById(R.id.layoutToolBoxFunction)).getChildAt(1).performClick(); // Video
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        shadowOf(a).receiveResult(video, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/1")));
        // The sent file name ends with "_" and the original name, here "_klip.mp4".
        waitFor(() -> String.valueOf(lastRequest("/android/insertChat").get("f_nama_file")).endsWith("_klip.mp4"));
        Map<String, String> r = lastRequest("/android/insertChat");
        // Video goes out as type 3, and photos as type 1 (see terkirim).
        assertEquals("3", r.get("f_tipe"));
        // Downloads the file from the stub's img/content_video/ folder and compares it with what
        // was picked.
        assertArrayEquals(klip, new URL(server.url() + "img/content_video/" + r.get("f_nama_file")).openStream().readAllBytes());
    }

    private static File jpeg(String nama) throws Exception {
        File f = new File(app().getCacheDir(), nama);
        // An 8 by 8 RGB image written as a real JPEG, so the app can decode it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** The photo went out as a chat of type 1 and its file landed on the server under img/content_foto/. */
    private static void terkirim(String nama) throws Exception {
        // Waits until the last insertChat names this file, since an earlier photo's request may
        // still be the last one.
        waitFor(() -> lastRequest("/android/insertChat") != null
                && String.valueOf(lastRequest("/android/insertChat").get("f_nama_file")).endsWith("_" + nama));
        Map<String, String> r = lastRequest("/android/insertChat");
        assertEquals("1", r.get("f_tipe"));
        assertEquals("content_foto", r.get("f_folder"));
        // The upload landed on the stub under the folder and the name that the chat request gives.
        assertTrue(server.files().contains("content_foto/" + r.get("f_nama_file")));
        // The local row is stored with type 1 as well.
        assertEquals("1", kolom(r.get("f_idChat"), "chat_tipe"));
    }

    @Test
    public void dbAdapterFindsTheLatestChatWithAPartnerAndUpdatesOneStatus() {
        simpan("31-0000000001", "3", "1", "satu", "1");
        simpan("13-0000000001", "1", "3", "dua", "1");
        simpan("32-0000000001", "3", "2", "tiga", "1");
        DBAdapter db = new DBAdapter(app()).open();
        // The cursor is read without moveToFirst, so getDataByUserAndUser returns it already on
        // its row.
        Cursor c = db.getDataByUserAndUser("1", "3");
        // Of the two chats between users 1 and 3, both stamped with the same time, the later
        // insert "dua" is returned; "tiga", with partner 2, is not.
        assertEquals("dua", c.getString(c.getColumnIndexOrThrow("chat_isi")));
        c = db.getDataByUserAndUser("3", "1");
        // The order of the arguments does not matter.
        assertEquals("dua", c.getString(c.getColumnIndexOrThrow("chat_isi")));
        assertTrue(db.updateDataStatus("31-0000000001", "2"));
        // False when no row has the id.
        assertFalse(db.updateDataStatus("31-0000000009", "2"));
        db.close();
        assertEquals("2", kolom("31-0000000001", "chat_status"));
        // Only the named row changed.
        assertEquals("1", kolom("13-0000000001", "chat_status"));
    }

    /** An install whose database is still at version 2 (no chat_read, chat_nama, chat_foto) stores chats again. */
    @Test
    public void anOlderDatabaseGetsTheNewColumns() {
        // Builds the old schema by hand under the database name DBAdapter uses, then marks it as
        // version 2.
        SQLiteDatabase lama = app().openOrCreateDatabase("chat_dokter_db", 0, null);
        lama.execSQL("CREATE TABLE chat (id_chatx integer primary key, id_chat text not null, chat_from text not null,"
                + " chat_to text not null, chat_tanggal text not null, chat_attach text, chat_tipe text, chat_isi text,"
                + " chat_status string not null)");
        lama.execSQL("CREATE TABLE chat_temp (id_temp integer primary key, chat_msg text)");
        lama.setVersion(2);
        lama.close();
        // Opening through DBAdapter brings the old table up to date, so the insert with chat_read
        // succeeds.
        simpan("31-0000000001", "3", "1", "satu", "1");
        assertEquals("1", kolom("31-0000000001", "chat_read"));
    }

    /** The next id is the pair's hash, "-" and the last number plus one: the local last, else the server's. */
    @Test
    public void nextChatIdFollowsTheLocalThenTheServerLastId() throws Exception {
        login(PASIEN, PASIEN_PASS);
        // The last local id for this pair ends in 41.
        simpan("32-0000000041", "3", "2", "lama", "1");
        String pertama = send(chat("2"), "id lokal");
        // 41 plus 1 gives 42, zero-padded to ten digits.
        assertEquals("32-0000000042", pertama);

        DBAdapter db = new DBAdapter(app()).open();
        db.deleteAllChat(); // as on a new install: only the server knows the last id
        db.close();
        ChatActivity b = chat("2");
        // Reads the private hasilLastId by reflection; it holds "0" until the server's last id has
        // arrived.
        Field last = ChatActivity.class.getDeclaredField("hasilLastId");
        last.setAccessible(true);
        waitFor(() -> !"0".equals(last.get(b)));
        String kedua = send(b, "id server");
        // Plain string order works because both ids share the "32-" prefix and the ten-digit
        // padding.
        assertTrue(kedua + " after " + pertama, kedua.compareTo(pertama) > 0);
    }
}
