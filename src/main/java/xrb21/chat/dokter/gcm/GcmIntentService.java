/*
 * Handles incoming Google Cloud Messaging intents. For ordinary messages it waits briefly, parses
 * the JSON payload in the "message" extra, and acts on its isInsert code. Code "1" stores a new
 * chat through DBAdapter and posts a system notification; it then either broadcasts the raw
 * payload or, for image chats, downloads the picture and records the outcome in the row's status.
 * Code "2" sets a stored chat's status to "2", and code "3" broadcasts the "pesan" text. The
 * public static flags isChatPage and isChatPageKonsultasi choose which broadcast goes out.
 */
package xrb21.chat.dokter.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.ChatActivity;
import xrb21.chat.dokter.R;
import xrb21.chat.dokter.helpers.DBAdapter;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.models.Chat;
import xrb21.chat.dokter.utility.Constant;

@SuppressLint("NewApi")
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	private NotificationManager mNM;
	private int idNotif = 0;
	public int jumlahNotif;

	/**
	 * Intent actions for the broadcasts sent below; a receiver only gets them when it filters on
	 * the same string.
	 */
	public static final String TAKE_MESSAGE = "pesanBaru";
	public static final String TAKE_MESSAGE_WRITE = "pesanWriting status";
	public static final String TAKE_MESSAGE_KONSULTASI = "pesanBaruKonsultasiPage";
	/**
	 * Read in sendNotif: isChatPage wins when both are true, and the image download runs only
	 * while isChatPage is false.
	 */
	public static boolean isChatPage = false;
	public static boolean isChatPageKonsultasi = false;
	public static String idChatUser = "0";
	private SessionManager sesi;
	public static final String TAG = "GCM ChatDokter";

	/**
	 * Recreated for every payload and filled with at most one chat, so it only holds the latest
	 * message; being static, it is shared by every instance of the service.
	 */
	public static ArrayList<Chat> data;

	public GcmIntentService() {
		super("GcmIntentService");
		RbHelper.log("service jalan");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new SessionManager(getApplicationContext());
		Bundle extras = intent.getExtras();
		String msg = intent.getStringExtra("message");
		RbHelper.pre("gcm message" + msg);
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Three 500 ms sleeps, about 1.5 s in all, delay handling on the service's worker
				// thread; an interrupt only ends that one sleep early and is swallowed.
				for (int i = 0; i < 3; i++) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				sendNotif(msg);
			}
		}
		// Runs for every intent, including empty or non-message ones, and releases the wake lock
		// that came with the intent.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotif(String msg) {
		RbHelper.log("hasilnya : " + msg);
		data = new ArrayList<Chat>();
		try {
			JSONObject jObject = new JSONObject(msg);
			// getString throws JSONException on any missing key, which the catch below logs, so a
			// payload without isInsert does nothing.
			String isInsert = jObject.getString("isInsert");
			if (isInsert.equals("1")) {
				Chat x = new Chat();
				x.setIdChat(jObject.getString("id_chat"));
				x.setChatFrom(jObject.getString("chat_from"));
				x.setChatTo(jObject.getString("chat_to"));
				x.setChatTanggal(jObject.getString("chat_tanggal"));
				x.setChatIsi(jObject.getString("chat_isi"));
				x.setChatTanggal(jObject.getString("chat_tanggal"));
				x.setChatTipe(jObject.getString("chat_tipe"));
				x.setChatAttach(jObject.getString("chat_attach"));
				x.setChatStatus(jObject.getString("chat_status"));
				x.setChatFromNama(jObject.getString("user_nama"));
				x.setChatUserLevel(jObject.getString("user_level"));
				x.setChatRead("1");
				x.setChatNama(jObject.getString("user_nama"));
				x.setChatFoto(jObject.getString("user_foto"));
				data.add(x);
				// Always 1 here, since data received exactly one chat just above.
				jumlahNotif = data.size();
				DBAdapter db = new DBAdapter(getApplicationContext());
				db.open();
				for (int i = 0; i < data.size(); i++) {
					Chat s = data.get(i);
					idNotif += 1;
					String isi = s.getChatIsi();
					RbHelper.log("tipe chat : " + s.getChatTipe());
					// Media types get a placeholder notification text and, for types "1" and "3",
					// status "0" before insertion; downloadGambar later moves an image row to "1"
					// or "3". Any other type shows chat_isi as it is.
					if (s.getChatTipe().equals("1")) {
						isi = "image";
						s.setChatStatus("0");
					} else if (s.getChatTipe().equals("3")) {
						isi = "video";
						s.setChatStatus("0");
					} else if (s.getChatTipe().equals("2")) {
						isi = "emotions";
					}
					// The row is written before showNotification, so if Integer.parseInt on the
					// sender id fails there, the outer catch skips the broadcast and download but
					// the row stays stored.
					db.insertData(s);
					showNotification(s.getChatFromNama(), isi, s.getChatFrom(),
							s.getChatUserLevel());
					if (isChatPage) {
						messageReceived(s.getChatFrom(), msg);
					} else if (isChatPageKonsultasi) {
						messageReceivedKonsultasi(s.getChatFrom(), msg);
						if (s.getChatTipe().equals("1")) {
							downloadGambar(s.getChatIsi(), s.getIdChat(),
									"content_foto");
						} else if (s.getChatTipe().equals("3")) {
						} else {
						}
					} else {
						if (s.getChatTipe().equals("1")) {
							downloadGambar(s.getChatIsi(), s.getIdChat(),
									"content_foto");
						} else if (s.getChatTipe().equals("3")) {
						} else {
						}
					}
				}
				db.close();
			} else if (isInsert.equals("2")) {
				DBAdapter db = new DBAdapter(getApplicationContext());
				String idChat = jObject.getString("id_chat");
				db.open();
				db.updateDataStatus(idChat, "2");
				db.close();
			} else if (isInsert.equals("3")) {
				String pesan = jObject.getString("pesan");
				messageReceivedWrite(pesan);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void showNotification(String username, String msg, String idUser,
			String level) {
		mNM = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
		String title = username;
		// Texts shorter than 30 characters stay whole; a 45-character text, or one of exactly 30,
		// becomes its first 30 characters plus "...".
		String s = msg.length() < 30 ? msg : msg.substring(0, 30) + "...";
		Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
		intent.putExtra("idUser", idUser);
		intent.putExtra("userLevel", level);
		intent.putExtra("fromNotif", true);
		// one request code per user so each notification opens its own chat
		PendingIntent pIntent = PendingIntent.getActivity(
				getApplicationContext(), Integer.parseInt(idUser), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification mBuilder = new Notification.Builder(getApplicationContext()).
				setSmallIcon(R.drawable.ic_launcher).
				setContentTitle(title).
				setContentText(s).
				setContentIntent(pIntent).build();
		// Auto-cancel removes the notification once it is tapped; sound and vibration use the
		// system defaults.
		mBuilder.flags |= Notification.FLAG_AUTO_CANCEL;
		mBuilder.defaults |= Notification.DEFAULT_SOUND;
		mBuilder.defaults |= Notification.DEFAULT_VIBRATE;
		// A fixed id, so each new message replaces the previous notification instead of stacking.
		mNM.notify(321876, mBuilder);
	}

	/**
	 * Fetches the image into a temporary file, decodes it and hands the bitmap to
	 * RbHelper.saveFile, then records status "1" on success or "3" on failure; the callbacks run
	 * after this method returns.
	 */
	protected void downloadGambar(final String namaFile, final String idChat,
			final String folder) {
		// A name that isn't a single path segment is marked failed without any request, so it
		// cannot add path segments to the URL.
		if (!isPlainFileName(namaFile)) {
			updateStatusChat(idChat, "3");
			return;
		}
		// For example, namaFile "a.jpg" with folder "content_foto" gives SERVER +
		// "img/content_foto/a.jpg".
		String url = Constant.SERVER + "img/" + folder + "/" + namaFile;
		RbHelper.log("url img : " + url);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new FileAsyncHttpResponseHandler(getApplicationContext()) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (RbHelper.saveFile(b, namaFile, folder)) {
					RbHelper.log("simpan file berhasil");
					updateStatusChat(idChat, "1");
				} else {
					updateStatusChat(idChat, "3");
					RbHelper.log("simpan file gagal");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error,
					File file) {
				updateStatusChat(idChat, "3");
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int presentase = bytesWritten / totalSize;
			}

		});
	}

	/**
	 * True only for a non-empty name other than "." or ".." with no slash, backslash or NUL;
	 * "x.png" passes, while "../x.png" and "a/b.png" fail.
	 */
	private static boolean isPlainFileName(String nama) {
		return nama != null && nama.length() > 0 && !nama.equals(".")
				&& !nama.equals("..") && nama.indexOf('/') < 0
				&& nama.indexOf('\\') < 0 && nama.indexOf('\0') < 0;
	}

	/**
	 * Opens its own DBAdapter instead of relying on an open one; when no row matches this id_chat,
	 * the update returns false and an error text goes to RbHelper.pesan.
	 */
	protected void updateStatusChat(String idChat, String status) {
		DBAdapter db = new DBAdapter(getApplicationContext());
		db.open();
		RbHelper.log("id chat " + idChat);
		if (db.updateDataStatus(idChat, status)) {

		} else {
			RbHelper.pesan(getApplicationContext(), "Error Update Chat");
			db.close();
		}
		db.close();
	}

	/**
	 * Sends the sender id and the whole raw JSON payload rather than the parsed Chat, so receivers
	 * must parse it again.
	 */
	public void messageReceived(String from, String msg) {
		Intent i = new Intent(TAKE_MESSAGE);
		i.putExtra("chatFrom", from);
		i.putExtra("chatData", msg);
		sendBroadcast(i);
		Log.i("TAKE_MESSAGE broadcast sent by im service", "");
	}

	public void messageReceivedWrite(String pesan) {
		Intent i = new Intent(TAKE_MESSAGE_WRITE);
		i.putExtra("pesan", pesan);
		sendBroadcast(i);
	}

	/**
	 * Same extras as messageReceived, under the TAKE_MESSAGE_KONSULTASI action.
	 */
	public void messageReceivedKonsultasi(String from, String msg) {
		Intent i = new Intent(TAKE_MESSAGE_KONSULTASI);
		i.putExtra("chatFrom", from);
		i.putExtra("chatData", msg);
		sendBroadcast(i);
		Log.i("TAKE_MESSAGE broadcast sent by im service", "");
	}
}
