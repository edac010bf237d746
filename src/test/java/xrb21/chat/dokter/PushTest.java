/*
 * Runs three push and chat scenarios under Robolectric against the back end that AppTest provides,
 * with one device standing in for both users by logging out and in. The first test captures the
 * photo push the server sends for the patient's chat. It then wipes the doctor's local data and
 * replays that push through push(), checking the stored row, the fetched file, the refreshed list
 * and the notification. The second test pushes a new message, a typing notice and a status change
 * into an open chat. The third test stores a photo chat directly and opens it in
 * ImageViewActivity.
 */
package xrb21.chat.dokter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import xrb21.chat.dokter.gcm.GcmIntentService;
import xrb21.chat.dokter.helpers.DBAdapter;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.helpers.TouchImageView;
import xrb21.chat.dokter.models.Chat;

/** A push (GcmBroadcastReceiver → GcmIntentService), and a chat photo in ImageViewActivity. */
public class PushTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // no chat page or consultation list is open yet (statics outlive a test)
        GcmIntentService.isChatPage = false;
        GcmIntentService.isChatPageKonsultasi = false;
    }

    @Test
    public void photoPushIsStoredFetchedNotifiedAndRefreshesTheList() throws Exception {
        // the doctor's device registers for pushes
        login(DOKTER, DOKTER_PASS);
        // Counts taken now let later waits skip earlier requests and pushes, so only ones caused
        // after this point can match.
        int n = server.requests().size(), p = server.pushes().size();
        ActivityController<KonsultasiActivity> utama = Robolectric.buildActivity(KonsultasiActivity.class).setup();
        // The doctor's device has registered once its updateGcm request reaches the server, before
        // the patient sends anything.
        waitFor(() -> server.requests().stream().skip(n).anyMatch(r -> r.get("path").equals("/android/updateGcm")));
        utama.pause().stop().destroy();
        // the patient, on another device, sends a photo from the camera
        new SessionManager(app).logoutUser();
        login(PASIEN, PASIEN_PASS);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("idUser", "1").putExtra("userLevel", "2")).setup();
        File foto = foto(new File(app.getCacheDir(), "kamera.jpg"));
        ((ViewGroup) chat.get().findViewById(R.id.layoutToolBoxFunction)).getChildAt(2).performClick(); // Camera
        // Answers the camera screen the click started with a result carrying the written file's
        // path, as if a photo had been taken.
        shadowOf(chat.get()).receiveResult(shadowOf(chat.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("filePath", foto.getPath()));
        // Matches the push addressed to user "1", the id the patient's chat was opened with, whose
        // message JSON has isInsert "1", the new-chat kind.
        Predicate<Map<String, String>> chatKeDokter = m -> m.get("to").equals("1") && m.get("message").contains("\"isInsert\":\"1\"");
        waitFor(() -> server.pushes().stream().skip(p).anyMatch(chatKeDokter));
        chat.pause().stop().destroy();
        String message = server.pushes().stream().skip(p).filter(chatKeDokter).findFirst().get().get("message");
        JSONObject pesan = new JSONObject(message);
        // For a photo chat, chat_isi holds the file name that RbHelper.getFile resolves under
        // "content_foto".
        String idChat = pesan.getString("id_chat"), nama = pesan.getString("chat_isi");
        // the doctor's device, with its consultation list open, gets the push
        new SessionManager(app).logoutUser();
        // With the database and the file gone, the later checks can pass only if handling the push
        // stores the row and fetches the photo itself.
        app.deleteDatabase("chat_dokter_db"); // it holds none of the patient's rows or files
        RbHelper.getFile(nama, "content_foto").delete();
        login(DOKTER, DOKTER_PASS);
        ActivityController<KonsultasiActivity> daftar = Robolectric.buildActivity(KonsultasiActivity.class).setup();
        daftar.pause().resume(); // back from another screen
        ListView list = daftar.get().findViewById(R.id.lvCatatan);
        // Waits for the list's first load, so the refresh checked below comes after it and is
        // caused by the push.
        waitFor(() -> list.getChildCount() > 0);
        push(message);
        // Exactly one row with the pushed chat_status "1" means the chat was stored once.
        waitFor(() -> rows(idChat, "chat_status").equals(List.of("1")));
        assertTrue(RbHelper.getFile(nama, "content_foto").exists());
        // The first row shows the photo's name, so the open list was refreshed with the new chat.
        assertEquals(nama, ((TextView) list.getChildAt(0).findViewById(R.id.tvListDokterSpesialist)).getText().toString());
        Notification notif = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(321876);
        // The title is the sender's name, and a photo chat shows "image" rather than its file
        // name.
        assertEquals("Budi Santoso", notif.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("image", notif.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is what tapping the notification starts: the chat with the sender, user
        // "3".
        Intent buka = shadowOf(notif.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), buka.getComponent().getClassName());
        assertEquals("3", buka.getStringExtra("idUser"));
    }

    @Test
    public void pushesToAnOpenChatShowTheChatMarkItReadAndShowTyping() throws Exception {
        login(DOKTER, DOKTER_PASS);
        ChatActivity chat = open(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("idUser", "3").putExtra("userLevel", "3"));
        TextView subtitle = chat.getActionBar().getCustomView().findViewById(R.id.tvListDokterSpesialist);
        // Waiting for the initial "Last seen" subtitle means the later change to the typing text
        // comes from the push, not from the chat's own load.
        waitFor(() -> subtitle.getText().toString().startsWith("Last seen"));
        ListView lv = chat.findViewById(R.id.lvChatData);
        // A per-run id keeps rows left in the database by other tests from matching rows().
        String id = "31-" + System.nanoTime();
        push("{\"isInsert\":\"1\",\"id_chat\":\"" + id + "\",\"chat_from\":\"3\",\"chat_to\":\"1\",\"chat_tanggal\":"
                + "\"2015-03-02 10:00:00\",\"chat_isi\":\"Dok, saya demam\",\"chat_attach\":\"\",\"chat_status\":\"1\","
                + "\"chat_tipe\":\"0\",\"user_nama\":\"Budi Santoso\",\"user_level\":\"3\",\"user_foto\":\"\"}");
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // shown and stored once, read with the chat open: its notification is gone
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(List.of("0"), rows(id, "chat_read"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        // An isInsert "3" push carries only a text, which the open chat shows as its subtitle.
        push("{\"isInsert\":\"3\",\"pesan\":\"sedang mengetik...\"}");
        waitFor(() -> subtitle.getText().toString().equals("sedang mengetik..."));
        // An isInsert "2" push names a stored chat and sets its chat_status to "2".
        push("{\"isInsert\":\"2\",\"id_chat\":\"" + id + "\"}");
        waitFor(() -> rows(id, "chat_status").equals(List.of("2")));
    }

    @Test
    public void chatPhotoOpensFromTheChatInImageView() throws Exception {
        login(DOKTER, DOKTER_PASS);
        String nama = "foto_" + System.nanoTime() + ".jpg";
        foto(RbHelper.getFile(nama, "content_foto")); // fetched to the device, where ImageViewActivity looks first
        Chat c = new Chat(); // a received photo chat
        c.setIdChat("31-" + System.nanoTime());
        c.setChatFrom("3");
        c.setChatTo("1");
        c.setChatTanggal("2015-03-02 10:00:00");
        c.setChatIsi(nama);
        // Type "1" marks a photo chat, whose chat_isi is the file name written above.
        c.setChatTipe("1");
        c.setChatStatus("1");
        // The row is stored before the chat opens, so the chat lists it from the database.
        DBAdapter db = new DBAdapter(app).open();
        db.insertData(c);
        db.close();
        ChatActivity chat = open(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("idUser", "3").putExtra("userLevel", "3"));
        ListView lv = chat.findViewById(R.id.lvChatData);
        lv.performItemClick(null, 0, 0);
        // Builds the activity from the intent the row click started, since Robolectric only
        // records started activities.
        ImageViewActivity layar = open(ImageViewActivity.class, shadowOf(chat).getNextStartedActivity());
        TouchImageView iv = layar.findViewById(R.id.ivImageView);
        // A width of 64 shows the bitmap came from the file foto() wrote.
        waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 64);
    }

    /** Delivers a GCM message as the system does: the RECEIVE broadcast, then the service it starts. */
    private void push(String message) {
        // The package name as category matches how the system addresses a GCM RECEIVE broadcast to
        // this app.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", message), null);
        // Runs the queued broadcast so the receiver has started the service before the next line
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without running them, so the service is built from
        // the receiver's intent and given one start command.
        Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
    }

    /** A 64x48 JPEG at f. */
    private static File foto(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The 64-pixel width is the value the photo test checks after loading.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The column's value in each stored chat row with this id. */
    private List<String> rows(String idChat, String column) {
        DBAdapter db = new DBAdapter(app).open();
        // An empty list means no stored row has that id yet, which keeps the waitFor conditions
        // waiting.
        Cursor c = db.selectData("SELECT " + column + " FROM chat WHERE id_chat = '" + idChat + "'");
        List<String> l = new ArrayList<>();
        while (c.moveToNext()) {
            l.add(c.getString(0));
        }
        db.close();
        return l;
    }
}
