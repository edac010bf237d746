/*
 * Runs a one-to-one chat screen between the logged-in user from SessionManager and the partner
 * whose id arrives in the "idUser" extra. On start it rebuilds the conversation from the local
 * SQLite chat table into two parallel lists: data holds Chat rows and the adapter's list holds
 * Message rows. It also records each row's index by chat id in dataPosisi, with posisiData as the
 * next free index. Outgoing text, faces and media are shown at once, stored locally under an id
 * from getMaxId, then posted to the server; the reply or an HTTP failure sets the row's status
 * through updateView. Incoming messages arrive as "pesanBaru" broadcasts and are appended the same
 * way before any media is downloaded. Server callbacks know only a chat id, so data, the adapter
 * list and dataPosisi must stay in the same order, and each append has to advance posisiData.
 */
package xrb21.chat.dokter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jialin.chat.Message;
import com.jialin.chat.MessageAdapter;
import com.jialin.chat.MessageInputToolBox;
import com.jialin.chat.OnOperationListener;
import com.jialin.chat.Option;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.gcm.GcmIntentService;
import xrb21.chat.dokter.helpers.DBAdapter;
import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.RealPathUtil;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.models.Chat;
import xrb21.chat.dokter.models.User;
import xrb21.chat.dokter.utility.Constant;

@SuppressLint("NewApi")
public class ChatActivity extends ActionBarActivity {
	/**
	 * Custom action bar with the partner's name, last-seen text and photo, filled in later by
	 * ambilDataUser and replaced in the subtitle by typing-status broadcasts.
	 */
	private ActionBar actionbar;
	private TextView title, subtitle;
	private ListView lvChat;
	private ImageView ivPicChat;
	
	/**
	 * Created by ambilData, or by insertChatToDb if it is still null; its data list must hold one
	 * Message per Chat in data, in the same order.
	 */
	public MessageAdapter adapterChat;
	/**
	 * data holds one Chat per list row, so the index in data is the row position used by
	 * updateView, getProgressBar and the dialogs; dataNew is the batch that addPesanToMe is about
	 * to display.
	 */
	public ArrayList<Chat> data, dataNew, dataNewInsert;
	/**
	 * Maps id_chat to the row index in data; asynchronous callbacks carry only the id and use this
	 * map to find their row, and unboxing a missing id throws NullPointerException.
	 */
	private HashMap<String, Integer> dataPosisi;
	/**
	 * Fades from full to 30% opacity; it is played on the action bar view as click feedback.
	 */
	private AlphaAnimation animateClick = new AlphaAnimation(1F, 0.3F);

	protected String pesanChat;
	private DBAdapter db;
	private SessionManager sesi;
	/**
	 * idUserDokter is the chat partner's id from the "idUser" extra; levelUser decides whether the
	 * header opens ProfilDokterActivity or ProfilActivity.
	 */
	private String isAfter = "0", errorMsg, idUserDokter, levelUser;
	public Timer timer;
	private Context context;

	private boolean stopTImer = false, fromNotif = false;
	private String tanggalAktif = "";
	/**
	 * Holds the numeric suffix for chat ids: getMaxId overwrites it with the local maximum when
	 * one exists, ambilDataLastId may set it from the server, and after each getMaxId it holds the
	 * zero-padded suffix just issued.
	 */
	private String hasilLastId = "0";
	/**
	 * Next free row index; every append to data is paired with an increment, so it stays equal to
	 * data.size() while that pairing holds.
	 */
	private int posisiData = 0;
	private boolean getUpdateStatus = false, isGetToMe = false;

	private EditText editText;
	private MessageInputToolBox box;
	/**
	 * Form fields built by writeStatus and read by HistoryAsyncTask on its background thread.
	 */
	private ArrayList<NameValuePair> dataPost;
	/**
	 * Both receivers are created once and registered in onResume and unregistered in onPause, so
	 * each registration is matched by one unregistration.
	 */
	private MessageReceiver messageReceiver = new MessageReceiver();
	private MessageReceiverWrite messageReceiverWrite = new MessageReceiverWrite();

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to pick
	 * the media type and the folder.
	 */
	public static final int TAKE_PHOTO = 0;
	public static final int SELECT_PHOTO = 1;
	public static final int SELECT_VIDEO = 2;
	public static final int SELECT_AUDIO = 3;
	
	private ArrayList<NameValuePair> dataPostUser;
	private String tanggal;
	/**
	 * The list given to MessageAdapter; setStatus replaces entries by row position, so it must
	 * line up with data.
	 */
	private ArrayList<Message> messages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		sesi = new SessionManager(this);

		// A logged-out session is sent to LoginActivity, and the return skips all setup, because
		// nothing below works without a user id and token.
		if (!sesi.isLoggedIn()) {
			RbHelper.pesan(getBaseContext(),
					"Anda Sudah Logout, Silahkan Login Kembali dahulu");

			Intent ii = new Intent(getBaseContext(), LoginActivity.class);
			startActivity(ii);
			finish();
			return;
		}

		setContentView(R.layout.activity_chat);
		actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);

		// getExtras() must be non-null; the caller has to supply "idUser" and "userLevel", and a
		// missing "idUser" later fails in cekUserSama's equals call.
		idUserDokter = getIntent().getExtras().getString("idUser");
		levelUser = getIntent().getExtras().getString("userLevel");
		fromNotif = getIntent().getBooleanExtra("fromNotif", false);

		dataPosisi = new HashMap<String, Integer>();

		// Order matters: setupActionbar needs actionbar, initView must set lvChat before ambilData
		// uses it, and db is created before ambilData opens it.
		setupActionbar();
		initMessageInputToolBox();
		cekUserSama();
		initView();
		db = new DBAdapter(getBaseContext());

		// ambilDataUser and ambilDataLastId return at once and fill the header and hasilLastId
		// from their callbacks; ambilData reads the local table synchronously.
		ambilDataUser();
		ambilData();
		ambilDataLastId();
		Date now = new Date();

		// The static GcmIntentService fields tell the push service that this chat is open and with
		// whom; onPause resets them to false and "0".
		clearNotif();
		GcmIntentService.isChatPage = true;
		GcmIntentService.idChatUser = idUserDokter;
	}

	private void clearNotif() {
		// Cancels the notification posted under id 321876; the id must match the one used when it
		// was shown.
		NotificationManager notif = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notif.cancel(321876);
	}

	/**
	 * Focus on the message field reports "1" through writeStatus and losing focus reports "2", so
	 * the partner sees a typing indicator while the field is focused.
	 */
	private void initMessageInputToolBox() {
		box = (MessageInputToolBox) findViewById(R.id.messageInputToolBox);
		box.getMessageEditText().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							writeStatus("1");
						} else {
							writeStatus("2");
						}
					}
				});
		box.setOnOperationListener(new OnOperationListener() {
			@Override
			public void send(String content) {
				System.out.println("===============" + content);
				// Plain text is stored with tipe "0" and a face with tipe "2"; both go through the
				// text overload of insertChatToDb, so no file is uploaded.
				Message message = new Message(0, 0, content, true, true,
						RbHelper.tglDate(), "0");
				insertChatToDb(message, content, "0");

			}

			@Override
			public void selectedFace(String content) {
				System.out.println("face " + content);
				Message message = new Message(2, 1, content, true, true,
						RbHelper.tglDate(), "0");
				insertChatToDb(message, content, 2 + "");
			}

			@Override
			public void selectedFuncation(int index) {
				// The index is the position in functionData as added below: 0 is Gallery, 1 is
				// Video and 2 is Camera, because videoOption is added before takePhotoOption.
				switch (index) {
				case 0:
					Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
					intent1.setType("image/*");
					startActivityForResult(intent1, SELECT_PHOTO);
					break;
				case 1:
					Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
					intent2.setType("video/*");
					startActivityForResult(intent2, SELECT_VIDEO);
					break;

				case 2:
					Intent intent = new Intent(getBaseContext(),
							AmbilPhotoActivity.class);
					startActivityForResult(intent, TAKE_PHOTO);
					break;

				default:
					break;
				}
			}

		});
		List<Option> functionData = new ArrayList<Option>();

		Option galleryOption = new Option(this, "Gallery", R.drawable.gallery1);
		Option takePhotoOption = new Option(this, "Camera", R.drawable.take_photo);
		Option videoOption = new Option(this, "Video", R.drawable.gallery1);
		// Insertion order defines the indexes handled in selectedFuncation; reordering these adds
		// requires changing that switch too.
		functionData.add(galleryOption);
		functionData.add(videoOption);
		functionData.add(takePhotoOption);

		box.setFunctionData(functionData);
		// The face button is repurposed to open the image picker, the same as the Gallery option.
		box.faceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
				intent1.setType("image/*");
				startActivityForResult(intent1, SELECT_PHOTO);
			}
		});
	}

	/**
	 * Shows the message at once, then builds a Chat with status "0" and a fresh id from getMaxId
	 * and stores it. Only a successful local insert adds the row to data and dataPosisi and starts
	 * the upload. For example, with posisiData at 5 the new id maps to row 5 and posisiData
	 * becomes 6, so the server callback can find row 5 by its id.
	 */
	protected void insertChatToDb(Message message, String content, String tipe) {
		if (adapterChat == null) {
			messages = new ArrayList<Message>();
			messages.add(message);
			adapterChat = new MessageAdapter(ChatActivity.this, messages);
			lvChat.setAdapter(adapterChat);
			adapterChat.notifyDataSetChanged();
		} else {
			adapterChat.getData().add(message);
			adapterChat.notifyDataSetChanged();
			lvChat.setSelection(lvChat.getBottom());
		}
		scrrolToBottom();

		String tanggal = RbHelper.tglJamSekarang2();
		Chat c = new Chat();
		c.setChatFrom(sesi.getIdUser());
		c.setChatTo(idUserDokter);
		c.setChatTanggal(tanggal);
		c.setChatIsi(content);
		c.setChatStatus("0");
		c.setChatTipe(tipe);
		
		// The prefix is sender id followed by partner id; with sender "7" and partner "12" the
		// prefix is "712", and if the highest stored suffix is 3 the id becomes "712-0000000004".
		String idChat = getMaxId(sesi.getIdUser() + idUserDokter);
		c.setIdChat(idChat);

		db.open();
		if (db.insertData(c)) {
			data.add(c);
			dataPosisi.put(idChat, posisiData);
			posisiData++;
			insertChatToServer(idChat, content, tipe, tanggal, true);
		} else {
			RbHelper.log("insert Gagal");
		}
		db.close();
	}

	/**
	 * Media variant: it works like the text overload, but the upload sends the file from folder,
	 * and the row's progress bar is hidden first; the upload's onProgress shows it again once
	 * bytes start moving.
	 */
	protected void insertChatToDb(Message message, String content,
			String tipe, boolean upload, String folder) {
		if (adapterChat == null) {
			messages = new ArrayList<Message>();
			messages.add(message);
			adapterChat = new MessageAdapter(ChatActivity.this, messages);
			lvChat.setAdapter(adapterChat);
			adapterChat.notifyDataSetChanged();
		} else {
			adapterChat.getData().add(message);
			adapterChat.notifyDataSetChanged();
			lvChat.setSelection(lvChat.getBottom());
		}
		scrrolToBottom();

		String tanggal = RbHelper.tglJamSekarang2();
		Chat c = new Chat();
		c.setChatFrom(sesi.getIdUser());
		c.setChatTo(idUserDokter);
		c.setChatTanggal(tanggal);
		c.setChatIsi(content);
		c.setChatStatus("0");
		c.setChatTipe(tipe);

		String idChat = getMaxId(sesi.getIdUser() + idUserDokter);
		c.setIdChat(idChat);

		db.open();
		if (db.insertData(c)) {
			data.add(c);
			dataPosisi.put(idChat, posisiData);
			posisiData++;
			insertChatToServer(idChat, content, tipe, upload, folder, tanggal,
					true);
			// The position is read back from dataPosisi right after it was stored, so it equals
			// the posisiData value before the increment.
			final int posisi = dataPosisi.get(idChat);
			getProgressBar(posisi, 0, false, false);
		} else {
			RbHelper.log("insert Gagal");
		}
		db.close();
	}

	private void initView() {
		lvChat = (ListView) findViewById(R.id.lvChatData);
		// The click position indexes data directly, so it assumes data and the adapter rows line
		// up; only tipe 1 (image) rows react, and any exception, such as a non-numeric tipe, ends
		// in a short error message.
		lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int posisi,
					long arg3) {
				RbHelper.log("klik chat");
				try {
					Chat chat = data.get(posisi);
					if (Integer.parseInt(chat.getChatTipe()) == 1) {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(),
								ImageViewActivity.class);
						intent.putExtra("isiChat", chat.getChatIsi());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					RbHelper.pesan(getBaseContext(),
							"error event klik item");
				}
			}
		});

		// Touching the list closes the input toolbox and clears focus, which also sends the "2"
		// typing status; returning false leaves the event to the list for scrolling and clicks.
		lvChat.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				box.hide();
				box.getMessageEditText().clearFocus();
				return false;
			}
		});
		
		// Returning true consumes the long press, so the normal item click does not also fire.
		lvChat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> arg0,
	                View v, int posisi, long arg3) {
	            ActionDialogCopy(posisi);
	            return true;
	        }
	    });
	}

	private void setupActionbar() {
		View vi = LayoutInflater.from(this).inflate(R.layout.item_actionbar,
				null);

		title = (TextView) vi.findViewById(R.id.tvListDokterTitle);
		subtitle = (TextView) vi.findViewById(R.id.tvListDokterSpesialist);
		ivPicChat = (ImageView) vi.findViewById(R.id.ivListDokterPic);

		// levelUser is compared with "2" case-insensitively; a null extra would throw here on the
		// first tap.
		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(animateClick);
				if (levelUser.equalsIgnoreCase("2")) {
					Intent ii = new Intent(getBaseContext(),
							ProfilDokterActivity.class);
					ii.putExtra("idUser", idUserDokter);
					startActivity(ii);
				} else {
					Intent ii = new Intent(getBaseContext(),
							ProfilActivity.class);
					ii.putExtra("idUser", idUserDokter);
					startActivity(ii);
				}
			}
		});

		actionbar.setCustomView(vi);
	}

	/**
	 * If the partner id equals the user's own id, KonsultasiActivity is opened on menu 2; this
	 * activity is not finished and setup continues.
	 */
	private void cekUserSama() {
		if (idUserDokter.equals(sesi.getIdUser())) {
			Intent i = new Intent(getBaseContext(), KonsultasiActivity.class);
			i.putExtra("menuAktif", 2);
			startActivity(i);
		}
	}

	// Escapes a value for use inside a single-quoted SQL string literal
	private String sqlText(String value) {
		// String.valueOf turns null into the text "null" rather than throwing; "a'b" becomes
		// "a''b".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Rebuilds the conversation from the local table and replaces data, messages and the adapter.
	 * posisiData is not reset, so this relies on running once, in onCreate, before anything else
	 * is appended.
	 */
	@SuppressWarnings("deprecation")
	private void ambilData() {
		db.open();
		// Matches both directions between the two users, leaves out rows with chat_status 9, and
		// orders by id_chatx, the local row key, so rows appear in insertion order.
		String query = "SELECT * FROM chat "
				+ "WHERE chat_status NOT IN (9) AND ((chat_from = '"
				+ sqlText(idUserDokter) + "' AND chat_to = '" + sqlText(sesi.getIdUser())
				+ "') OR " + "(chat_to ='" + sqlText(idUserDokter)
				+ "' AND chat_from = '" + sqlText(sesi.getIdUser()) + "')) "
				+ "ORDER BY id_chatx ASC;";
		Cursor cur = db.selectData(query);
		RbHelper.log("jumlah Data : " + String.valueOf(cur.getCount()));
		// With an empty cursor the loop is skipped and an empty adapter is still created, so
		// adapterChat is non-null after this method.
		cur.moveToFirst();
		boolean isSend;
		data = new ArrayList<Chat>();
		messages = new ArrayList<Message>();
		if (cur.getCount() > 0) {
			while (!cur.isAfterLast()) {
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
				c.setChatIsi(cur.getString(cur.getColumnIndexOrThrow("chat_isi")));
				c.setChatAttach(cur.getString(cur.getColumnIndexOrThrow("chat_attach")));
				c.setChatStatus(cur.getString(cur.getColumnIndexOrThrow("chat_status")));
				c.setChatTipe(cur.getString(cur.getColumnIndexOrThrow("chat_tipe")));
				data.add(c);
				
				dataPosisi.put(c.getIdChat(), posisiData);
				posisiData++;
				// A row counts as sent when chat_from is the logged-in user; otherwise it is drawn
				// as received.
				if (c.getChatFrom().equals(sesi.getIdUser())) {
					isSend = true;
				} else {
					isSend = false;
				}
				
				String pesan = c.getChatIsi();
				// For an image row (tipe 1), a local copy in content_foto is shown when it exists;
				// otherwise the server path is used, for example "a.jpg" becomes Constant.SERVER +
				// "img/content_foto/a.jpg".
				if (Integer.parseInt(c.getChatTipe()) == 1) {
					File f = RbHelper.getFile(pesan, "content_foto");
					if (f.exists()) {
						pesan = f.toURI().toString();
					} else {
						pesan = Constant.SERVER + "img/content_foto/" + pesan;
					}
					RbHelper.pre("nama image file : " + pesan);
				}
				RbHelper.log("Tanggal sqlite " + c.getChatTanggal());
				
				// Integer.parseInt on tipe and status throws NumberFormatException for non-numeric
				// stored values, which would abort loading.
				Message m = new Message(
						Integer.parseInt(c.getChatTipe()),
						Integer.parseInt(c.getChatStatus()), pesan, isSend,
						true, RbHelper.tglDate(c.getChatTanggal()),
						c.getChatStatus());
				messages.add(m);
				
				cur.moveToNext();
			}
			// The database is closed before updateChatRead because that method opens it again
			// itself.
			db.close();
			// reset 0 chat_read
			updateChatRead();
		} else {
			db.close();
		}
		cur.close();
		// Setting a new adapter resets the list; scrrolToBottom then selects the last row once
		// layout has run.
		adapterChat = new MessageAdapter(ChatActivity.this, messages);
		lvChat.setAdapter(adapterChat);
		adapterChat.notifyDataSetChanged(); 
		lvChat.setSelection(lvChat.getBottom());

		scrrolToBottom();
	}

	private void ambilDataToMeStatus() {
		getUpdateStatus = true;
		String url = Constant.URL + "getChatToMeStatus/";
		try {

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			RequestParams params = new RequestParams();

			params.put("f_device", RbHelper.getDeviceUUID(this));
			params.put("f_token", sesi.getToken());
			params.put("f_from", sesi.getIdUser());
			params.put("f_to", idUserDokter);

			client.post(url, params, new AsyncHttpResponseHandler(
					Looper.getMainLooper()) {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] error, Throwable throwable) {
					getUpdateStatus = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {
					String respon = new String(response);

					RbHelper.log(respon);
					try {
						JSONObject jRespon = new JSONObject(respon);
						if (jRespon.getString("result").equalsIgnoreCase(
								"true")) {
							JSONArray jArray = jRespon.getJSONArray("data");

							ArrayList<String> dataNewStatus = new ArrayList<String>();
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jObject = jArray.getJSONObject(i);
								dataNewStatus.add(jObject
										.getString("id_chat"));
							}
							db.open();
							for (int j = 0; j < dataNewStatus.size(); j++) {
								String idChat = dataNewStatus.get(j);
								try {
									RbHelper.log(idChat);
									int posisinya = dataPosisi.get(idChat);

									if (db.updateDataStatus(idChat, "2")) {
										updateViewStatus(posisinya, "2",
												idChat);
									}
								} catch (Exception e) {
									RbHelper.log("id : " + idChat
											+ " tidak ada.");
								}
							}
							db.close();
						} else {
							errorMsg = jRespon.getString("message");
						}
					} catch (Exception e) {
						e.printStackTrace();
						getUpdateStatus = false;
						RbHelper.pesan(getBaseContext(),
								"Terjadi Error, Silahkan cek koneksi Anda");
					}
					getUpdateStatus = false;
				}
			});
		} catch (Exception e) {
			RbHelper.log("error get chat to me : " + e.toString());
			e.printStackTrace();
		}
		getUpdateStatus = false;
	}

	private void ambilDataToMe(final String folder) {
		String url = Constant.URL + "getChatToMe/" + isAfter;
		try {

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			RequestParams params = new RequestParams();

			params.put("f_device", RbHelper.getDeviceUUID(this));
			params.put("f_token", sesi.getToken());
			params.put("f_from", sesi.getIdUser());
			params.put("f_to", idUserDokter);

			client.post(url, params, new AsyncHttpResponseHandler(
					Looper.getMainLooper()) {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] error, Throwable throwable) {

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {
					String respon = new String(response);

					RbHelper.log(respon);
					try {
						JSONObject jRespon = new JSONObject(respon);
						String result = jRespon.getString("result");
						if (result.equalsIgnoreCase("true")) {
							JSONArray jArray = jRespon.getJSONArray("data");
							dataNew = new ArrayList<Chat>();
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jObject = jArray.getJSONObject(i);
								Chat x = new Chat();
								x.setIdChat(jObject.getString("id_chat"));
								x.setChatFrom(jObject.getString("chat_from"));
								x.setChatTo(jObject.getString("chat_to"));
								String tgl = jObject.getString("chat_tanggal");
								x.setChatTanggal(tgl);
								x.setChatIsi(jObject.getString("chat_isi"));
								x.setChatAttach(jObject
										.getString("chat_attach"));
								x.setChatStatus(jObject
										.getString("chat_status"));
								x.setChatTipe(jObject.getString("chat_tipe"));

								dataNew.add(x);
								data.add(x);
								int posisinya = posisiData;
								dataPosisi.put(x.getIdChat(), posisiData);
								posisiData++;
								String namaFile = x.getChatIsi();
								String tipe = x.getChatTipe();
								String idChat = x.getIdChat();
								String isi = x.getChatIsi();

								if (Integer.parseInt(x.getChatTipe()) == 1) {
									downloadGambar(posisinya, namaFile, tipe,
											idChat, folder);
								} else if (Integer.parseInt(x.getChatTipe()) == 3) {
									downloadVideo(posisinya, namaFile, tipe,
											idChat, folder);
								} else {
									updateView(posisinya, "1", idChat);
								}

							}
							addPesanToMe();
						} else {
							String errorMsg = jRespon.getString("message");
						}
					} catch (Exception e) {
						e.printStackTrace();
						RbHelper.pesan(getBaseContext(),
								"Terjadi Error, Silahkan cek koneksi Anda");
					}
				}
			});
		} catch (Exception e) {
			RbHelper.log("error get chat to me : " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fetches a received image into folder and shows it in its row. An unsafe name marks the row
	 * failed ("3") without any request. A successful download is decoded, saved through
	 * RbHelper.saveFile and marked "1"; a save or HTTP failure marks "3". The progress bar is
	 * hidden on every outcome.
	 */
	protected void downloadGambar(final int posisinya, final String namaFile,
			final String tipe, final String idChat, final String folder) {

		if (!isPlainFileName(namaFile)) {
			updateView(posisinya, "3", idChat);
			return;
		}
		// For example, folder "content_foto" and name "a.jpg" give Constant.SERVER +
		// "img/content_foto/a.jpg".
		String url = Constant.SERVER + "img/" + folder + "/" + namaFile;
		RbHelper.log("url img : " + url);
		AsyncHttpClient clientx = new AsyncHttpClient();
		clientx.setTimeout(10000);
		// FileAsyncHttpResponseHandler stores the body in a temporary file, and response points to
		// it; the bitmap is decoded from that file.
		clientx.get(url, new FileAsyncHttpResponseHandler(this) {
			@SuppressLint("NewApi")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					File response) {

				getProgressBar(posisinya, 0, false, false);

				Bitmap bitmap = BitmapFactory.decodeFile(response
						.getAbsolutePath());
				if (RbHelper.saveFile(bitmap, namaFile, folder)) {
					RbHelper.log("simpan file berhasil");
					updateView(posisinya, "1", idChat, namaFile, folder);
				} else {
					updateView(posisinya, "3", idChat);
					RbHelper.log("simpan file gagal");
				}

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, Throwable arg2,
					File arg3) {
				getProgressBar(posisinya, 0, false, false);

				updateView(posisinya, "3", idChat);
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Progress is shown as a percentage; for example, 512 of 2048 bytes sets the bar
				// to 25.
				getProgressBar(posisinya, persen(bytesWritten, totalSize), true, true);
			}
		});
	}

	/**
	 * Like downloadGambar, but the body is kept in memory as bytes and saved unchanged, because a
	 * video is not decoded into a bitmap.
	 */
	protected void downloadVideo(final int posisinya, final String namaFile,
			final String tipe, final String idChat, final String folder) {

		if (!isPlainFileName(namaFile)) {
			updateView(posisinya, "3", idChat);
			return;
		}
		String url = Constant.SERVER + "img/" + folder + "/" + namaFile;
		RbHelper.log("url video : " + url);
		AsyncHttpClient clientx = new AsyncHttpClient();
		clientx.setTimeout(10000);
		clientx.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				getProgressBar(posisinya, persen(bytesWritten, totalSize), true, true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] error, Throwable throwable) {
				getProgressBar(posisinya, 0, false, false);
				updateView(posisinya, "3", idChat);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				getProgressBar(posisinya, 0, false, false);
				if (RbHelper.saveFile(response, namaFile, folder)) {
					RbHelper.log("simpan file berhasil");
					updateView(posisinya, "1", idChat, namaFile, folder);
				} else {
					updateView(posisinya, "3", idChat);
					RbHelper.log("simpan file gagal");
				}

			}
		});
	}

	/**
	 * Loads the partner's profile for the header. Only the last element of the "data" array is
	 * used. With an empty array, user stays null, the exception falls into the catch, and the
	 * connection error text is shown.
	 */
	private void ambilDataUser() {
		String url = Constant.URL + "getDataUser/" + idUserDokter;

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		params.put("f_device", RbHelper.getDeviceUUID(this));
		params.put("f_token", sesi.getToken());

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] error, Throwable throwable) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				User user = null;
				String respon = new String(response);

				RbHelper.log(respon);
				try {
					JSONObject jRespon = new JSONObject(respon);
					if (jRespon.getString("result").equalsIgnoreCase("true")) {
						JSONArray jArray = jRespon.getJSONArray("data");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObj = jArray.getJSONObject(i);

							user = new User();
							user.setUserUsername(jObj
									.getString("user_username"));
							user.setUserNama(jObj.getString("user_nama"));
							user.setUserKelamin(jObj.getString("user_kelamin"));
							user.setUserPic(jObj.getString("user_foto"));
							user.setLastSeen(jObj.getString("lihat"));

						}
						title.setText(user.getUserNama());
						subtitle.setText("Last seen " + user.getLastSeen());

						// The photo is loaded from the server's img/foto folder, with pic_dokter
						// shown until it arrives or if it fails.
						UrlImageViewHelper.setUrlDrawable(
								ivPicChat,
								Constant.SERVER + "img/foto/"
										+ user.getUserPic(),
								R.drawable.pic_dokter);
					} else {
						String errorMsg = jRespon.getString("message");
						RbHelper.pesan(getBaseContext(), errorMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					RbHelper.pesan(getBaseContext(),
							"Terjadi Error, Silahkan cek koneksi Anda");
				}
			}
		});
	}

	/**
	 * Posts a text message, or resends any message without a file when isInsert is false. A failed
	 * HTTP call, a "false" result or an unreadable reply marks the row "3". On success, the row
	 * takes the status returned by the server.
	 */
	private void insertChatToServer(final String idChat, final String pesan,
			final String tipeChat, final String tanggal, final boolean isInsert) {
		String url = Constant.URL + "insertChat/";
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		try {
			params.put("f_device", RbHelper.getDeviceUUID(this));
			params.put("f_token", sesi.getToken());
			params.put("f_from", sesi.getIdUser());
			params.put("f_to", idUserDokter);
			params.put("f_idChat", idChat);
			params.put("f_pesan", pesan);
			params.put("f_tipe", tipeChat);
			params.put("f_tanggal", tanggal);

			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onRetry(int retryNo) {

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] error, Throwable throwable) {
					// The row is found by the local id; the callback runs after insertChatToDb has
					// already stored it in dataPosisi.
					int posisi = dataPosisi.get(idChat);
					RbHelper.pre("posisi " + posisi);
					updateView(posisi, "3", idChat);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {

					String respon = new String(response);

					RbHelper.log(respon);
					String idChatx = idChat;
					try {
						JSONObject jRespon = new JSONObject(respon);
						if (jRespon.getString("result").equalsIgnoreCase(
								"false")) {
							String errorMsg = jRespon.getString("message");
							RbHelper.pesan(getBaseContext(), errorMsg);
							int posisi = dataPosisi.get(idChatx);
							RbHelper.pre("posisi " + posisi);
							updateView(posisi, "3", idChatx);
						} else {
							// From here the server's lastId is used for the lookup and the status
							// update, so it has to equal an id already in dataPosisi.
							idChatx = jRespon.getString("lastId");
							String status = jRespon.getString("status");
							// On a resend, the stored date is replaced with the time of the new
							// attempt, matching the f_tanggal just sent.
							if (!isInsert) {
								db = new DBAdapter(ChatActivity.this);
								db.open();
								db.updateTanggal(idChatx, tanggal);
								db.close();
							}
							int posisi = dataPosisi.get(idChatx);
							RbHelper.pre("posisi " + posisi);
							updateView(posisi, status, idChatx);
						}
					} catch (JSONException e) {
						e.printStackTrace();

						int posisi = dataPosisi.get(idChatx);
						RbHelper.pre("posisi " + posisi);
						updateView(posisi, "3", idChatx);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			RbHelper.pesan(this,
					"Terjadi Error, Silahkan cek koneksi Anda");

			// Reached if building or starting the request throws; the row is marked failed, the
			// same as an HTTP failure.
			final int posisi = dataPosisi.get(idChat);
			RbHelper.pre("posisi " + posisi);
			updateView(posisi, "3", idChat);
		}
	}

	/**
	 * Posts a message together with its file from folder when upload is true. The row position is
	 * fixed before the request, so progress and result callbacks update the same row even if the
	 * server returns a different id. A successful reply marks the row "1" regardless of any status
	 * field.
	 */
	@SuppressWarnings("deprecation")
	private void insertChatToServer(final String idChat, final String pesan,
			final String tipeChat, boolean upload, String folder,
			final String tanggal, final boolean isInsert) {

		String url = Constant.URL + "insertChat/";
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		// Unboxing throws if idChat was never recorded, so callers must add the row to dataPosisi
		// first.
		final int posisiChat = dataPosisi.get(idChat);

		try {
			params.put("f_device", RbHelper.getDeviceUUID(this));
			params.put("f_token", sesi.getToken());
			params.put("f_from", sesi.getIdUser());
			params.put("f_to", idUserDokter);
			params.put("f_idChat", idChat);
			params.put("f_pesan", pesan);
			params.put("f_tipe", tipeChat);
			params.put("f_tanggal", tanggal);
			params.put("f_upload", tanggal);
			if (upload) {
				try {
					File f = RbHelper.getFile(pesan, folder);
					RbHelper.log(f.toString());
					// The third argument is the content type, taken from the file name's last
					// three characters; "x_photo.jpg" gives "jpg". A name shorter than three
					// characters throws, the inner catch logs it, and the request is sent without
					// the file.
					params.put("userfile", f,
							pesan.substring(pesan.length() - 3, pesan.length()));
					params.put("f_nama_file", pesan);
					params.put("f_folder", folder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onRetry(int retryNo) {

				}

				// Upload progress drives the same row progress bar as downloads, as a whole
				// percentage.
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					RbHelper.log(" total size : " + totalSize
							+ ", proses upload : " + bytesWritten);
					getProgressBar(posisiChat, persen(bytesWritten, totalSize), true, true);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] error, Throwable throwable) {
					getProgressBar(posisiChat, 0, false, false);
					updateView(posisiChat, "3", idChat);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {

					String respon = new String(response);

					RbHelper.log(respon);
					String idChatx = idChat;
					try {
						JSONObject jRespon = new JSONObject(respon);
						if (jRespon.getString("result").equalsIgnoreCase(
								"false")) {
							String errorMsg = jRespon.getString("message");
							RbHelper.pesan(getBaseContext(), errorMsg);
							updateView(posisiChat, "3", idChatx);
						} else {
							idChatx = jRespon.getString("lastId");
							// Same resend handling as the text overload: the stored date is
							// updated only when isInsert is false.
							if (!isInsert) {
								db = new DBAdapter(ChatActivity.this);
								db.open();
								db.updateTanggal(idChatx, tanggal);
								db.close();
							}
							getProgressBar(posisiChat, 0, false, false);
							updateView(posisiChat, "1", idChatx);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						updateView(posisiChat, "3", idChatx);
					}
					// Runs after every reply, successful or not, so the progress bar ends hidden;
					// only the HTTP failure path hides it separately.
					getProgressBar(posisiChat, 0, false, false);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			RbHelper.pesan(this,
					"Terjadi Error, Silahkan cek koneksi Anda");

			getProgressBar(posisiChat, 0, false, false);
		}
	}

	public void addPesan() {
		db.open();
		for (int i = 0; i < dataNew.size(); i++) {
			Chat x = dataNew.get(i);

			db.insertData(x);

			String pesan = x.getChatIsi();
			if (Integer.parseInt(x.getChatTipe()) == 1) {
				File f = RbHelper.getFile(pesan, "content_foto");
				pesan = f.toURI().toString();
			}
			Message m = new Message(Integer.parseInt(x.getChatTipe()),
					Integer.parseInt(x.getChatStatus()), pesan, false, true,
					RbHelper.tglDate(x.getChatTanggal()), "0");

			adapterChat.getData().add(m);
		}
		db.close();

		lvChat.setSelection(lvChat.getBottom());

	}

	/**
	 * Appends one received Message per Chat in dataNew and refreshes the list. Callers have
	 * already added the same Chats to data and dataPosisi, so indexes line up. An image row points
	 * at its local content_foto file even before the download has finished; updateView reloads it
	 * afterwards.
	 */
	public void addPesanToMe() {
		db.open();
		for (int i = 0; i < dataNew.size(); i++) {
			Chat x = dataNew.get(i);

			String pesan = x.getChatIsi();
			if (Integer.parseInt(x.getChatTipe()) == 1) {
				File f = RbHelper.getFile(pesan, "content_foto");
				pesan = f.toURI().toString();
			}
			Message m = new Message(Integer.parseInt(x.getChatTipe()),
					Integer.parseInt(x.getChatStatus()), pesan, false, true,
					RbHelper.tglDate(x.getChatTanggal()), x.getChatStatus());
			adapterChat.getData().add(m);
		}
		db.close();
		adapterChat.notifyDataSetChanged();
		lvChat.setSelection(lvChat.getBottom());
	}

	public void addPesanToMe(Chat x) {

		db.insertData(x);
		String pesan = x.getChatIsi();
		if (Integer.parseInt(x.getChatTipe()) == 1) {
			File f = RbHelper.getFile(pesan, "content_foto");
			pesan = f.toURI().toString();
		}
		Message m = new Message(Integer.parseInt(x.getChatTipe()),
				Integer.parseInt(x.getChatStatus()), pesan, false, true,
				RbHelper.tglDate(x.getChatTanggal()), x.getChatStatus());

		adapterChat.getData().add(m);

		lvChat.setSelection(lvChat.getBottom());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The home arrow goes through onBackPressed, so it returns to KonsultasiActivity the same way
	 * as the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_password) {
			Intent i = new Intent(getBaseContext(), GantiPasswordActivity.class);
			startActivity(i);
			return true;
		} else if (id == R.id.action_disclaimer) {
			Intent ii = new Intent(getBaseContext(), DisclaimerActivity.class);
			startActivity(ii);
			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	private void scrrolToBottom() {
		// Posted to the list's queue so it runs after the list has laid out the new rows;
		// selecting index getCount()-1 scrolls the last message into view, and an empty or missing
		// adapter is skipped.
		lvChat.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				if (adapterChat == null)
					return;
				else if (adapterChat != null && adapterChat.getCount() <= 0)
					return;
				lvChat.setSelection(adapterChat.getCount() - 1);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must pair with the registrations in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(messageReceiver);
		unregisterReceiver(messageReceiverWrite);
		GcmIntentService.isChatPage = false;
		GcmIntentService.idChatUser = "0";
		// Leaving the screen reports "2", the same value sent when the message field loses focus.
		writeStatus("2");
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter i = new IntentFilter();
		// These action names must match the ones the push side broadcasts; "pesanBaru" carries new
		// messages and "pesanWriting status" carries typing text.
		i.addAction("pesanBaru");
		registerReceiver(messageReceiver, i);

		IntentFilter ii = new IntentFilter();
		ii.addAction("pesanWriting status");
		registerReceiver(messageReceiverWrite, ii);
		GcmIntentService.isChatPage = true;
		GcmIntentService.idChatUser = idUserDokter;
	}

	/**
	 * Returns hash + "-" + the next 10-digit suffix for this pair. Suffixes are zero-padded, so
	 * the text MAX in SQL orders the same way as the numbers. With rows "712-0000000003" and
	 * "712-0000000010", the maximum is "0000000010", which is parsed as 10 and returned as
	 * "712-0000000011".
	 */
	public String getMaxId(String hash) {
		db.open();
		String pjg = hash.length() + "";
		// In SQLite a negative start counts from the end, so SUBSTR(id_chat, -10) is the last ten
		// characters, the numeric suffix.
		String query = "SELECT MAX(SUBSTR(id_chat, - 10)) as id_chat ";
		query += "FROM chat ";
		query += "WHERE SUBSTR(id_chat, 1, " + pjg + ") = '" + sqlText(hash) + "';";

		Cursor cur = db.selectData(query);
		cur.moveToFirst();

		RbHelper.log("hasilny : " + String.valueOf(cur.getCount()) + ", "
				+ cur.toString());
		if (cur.getCount() > 0) {
			while (!cur.isAfterLast()) {
				// With no matching rows MAX returns NULL, and hasilLastId keeps its earlier value,
				// which may come from ambilDataLastId or from a previous call.
				if (!cur.isNull(0))
					hasilLastId = cur.getString(cur.getColumnIndexOrThrow("id_chat"));
				RbHelper.log("hasilnyax : " + hasilLastId);
				cur.moveToNext();
			}
			db.close();
		}
		cur.close();
		RbHelper.pre("last id : " + hasilLastId);
		int number = 0;
		try {
			// A value that does not parse leaves number at 0, so the next id ends in "0000000001".
			number = Integer.parseInt(hasilLastId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RbHelper.pre("last id : " + number);
		number++;
		// padStr does not cut longer values, so once the counter exceeds ten digits the suffix
		// simply grows longer.
		hasilLastId = padStr(number, "0", 10);

		RbHelper.log("new id : " + hash + "-" + hasilLastId);
		return hash + "-" + hasilLastId;
	}

	// A file name without any directory part, so it stays inside its folder
	private boolean isPlainFileName(String name) {
		// "a.jpg" passes; "dir/a.jpg" and "../x" fail because getName drops the directory part; a
		// backslash is rejected separately because Android's File does not treat it as a
		// separator.
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}

	// A video has no bitmap: its bytes are copied into the folder
	private boolean simpanVideo(File asal, String namaFile, String folder) {
		try {
			RandomAccessFile in = new RandomAccessFile(asal, "r");
			// The whole file is read into memory, and the length is cast to int; any IOException,
			// such as a missing source file, returns false.
			byte[] isi = new byte[(int) in.length()];
			in.readFully(isi);
			in.close();
			return RbHelper.saveFile(isi, namaFile, folder);
		} catch (IOException e) {
			return false;
		}
	}

	// Progress in percent, 0 while the size is unknown
	private static int persen(int bytesWritten, int totalSize) {
		// Multiplying in long keeps large sizes from overflowing; for example, 30,000,000 × 100
		// exceeds int range, while long gives the right percentage.
		return totalSize > 0 ? (int) (bytesWritten * 100L / totalSize) : 0;
	}

	/**
	 * Prepends pad until the text is at least len characters long; padStr(42, "0", 5) gives
	 * "00042".
	 */
	private String padStr(int val, String pad, int len) {
		String str = Integer.toString(val);
		while (str.length() < len)
			str = pad + str;
		return str;
	}

	/**
	 * Fetches the last id the server knows for this pair's prefix into hasilLastId. A "false"
	 * result sets "0". HTTP and parse failures leave the field unchanged. getMaxId uses this value
	 * only when the local table has no ids with the prefix.
	 */
	private void ambilDataLastId() {
		String url = Constant.URL + "getLastChatInsert/";

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		try {
			params.put("f_device", RbHelper.getDeviceUUID(this));
			params.put("f_token", sesi.getToken());
			params.put("f_hash", sesi.getIdUser() + idUserDokter);

			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] error, Throwable throwable) {
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {

					String respon = new String(response);

					RbHelper.log(respon);
					try {
						JSONObject jRespon = new JSONObject(respon);
						if (jRespon.getString("result").equalsIgnoreCase(
								"false")) {
							String errorMsg = jRespon.getString("message");
							hasilLastId = "0";
						} else {
							String idChat = jRespon.getString("lastId");
							hasilLastId = idChat;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		// Only successful returns for the three media request codes are handled; a cancelled
		// picker or any other code does nothing.
		if (resultCode == RESULT_OK
				&& (requestCode == SELECT_PHOTO || requestCode == TAKE_PHOTO || requestCode == SELECT_VIDEO)) {
			Bitmap bmpResult = null;
			Uri selectedImage = null;

			int tipeInsert = 1;
			switch (requestCode) {
			case TAKE_PHOTO:
				tipeInsert = 1;
				// The camera screen AmbilPhotoActivity returns the image path in the "filePath"
				// extra rather than as a content URI.
				String filePath = imageReturnedIntent
						.getStringExtra("filePath");
				bmpResult = BitmapFactory.decodeFile(filePath);
				selectedImage = Uri.parse(filePath);
				break;
			case SELECT_PHOTO:
				tipeInsert = 1;
				String realPath;
				// SDK < API11
				if (Build.VERSION.SDK_INT < 11)
					realPath = RealPathUtil.getRealPathFromURI_BelowAPI11(
							this, imageReturnedIntent.getData());
				// SDK >= 11 && SDK < 19
				else if (Build.VERSION.SDK_INT < 19)
					realPath = RealPathUtil.getRealPathFromURI_API11to18(
							this, imageReturnedIntent.getData());
				// SDK >= 19 (Android 4.4)
				else
					realPath = RealPathUtil.getRealPathFromURI_API19(
							this, imageReturnedIntent.getData());
				// The picker returns a content URI; RealPathUtil turns it into a file path using
				// the method for the running SDK level, and the bitmap is decoded from that path.
				bmpResult = BitmapFactory.decodeFile(realPath);
				selectedImage = Uri.parse(realPath);
				break;
			case SELECT_VIDEO:
				tipeInsert = 3;
				String realPath2;
				// SDK < API11
				if (Build.VERSION.SDK_INT < 11)
					realPath2 = RealPathUtil.getRealPathFromURI_BelowAPI11(
							this, imageReturnedIntent.getData());
				// SDK >= 11 && SDK < 19
				else if (Build.VERSION.SDK_INT < 19)
					realPath2 = RealPathUtil.getRealPathFromURI_API11to18(
							this, imageReturnedIntent.getData());
				// SDK >= 19 (Android 4.4)
				else
					realPath2 = RealPathUtil.getRealPathFromURI_API19(
							this, imageReturnedIntent.getData());
				// For a video the bitmap is not used later; simpanVideo copies the file bytes
				// instead.
				bmpResult = BitmapFactory.decodeFile(realPath2);
				selectedImage = Uri.parse(realPath2);
				break;
			default:
				break;
			}

			File f = new File(selectedImage.toString());
			// The stored name is an MD5 of the current date-time, an underscore and the original
			// file name, so picking the same file twice still gives different names when the times
			// differ.
			final String namaFilePhoto = RbHelper.md5(RbHelper
					.tglJamSekarang2()) + "_" + f.getName();
			String folder = "";
			if (tipeInsert == 1) {
				folder = "content_foto";
			} else if (tipeInsert == 3) {
				folder = "content_video";
			}

			// Video bytes are copied into content_video; images are re-encoded from the bitmap
			// into content_foto through RbHelper.saveFile.
			boolean hasil = tipeInsert == 3 ? simpanVideo(f, namaFilePhoto, folder)
					: RbHelper.saveFile(bmpResult, namaFilePhoto, folder);
			File f1 = RbHelper.getFile(namaFilePhoto, folder);
			if (hasil) {
				Uri uri = Uri.fromFile(f1);
				// The on-screen Message points at the local copy's URI, while the stored and
				// uploaded content is only the file name.
				Message message = new Message(tipeInsert, 0, uri.toString(),
						true, true, RbHelper.tglDate(), "0");
				insertChatToDb(message, namaFilePhoto, tipeInsert + "", true,
						folder);
			} else {
				RbHelper.pesan(getBaseContext(),
						"Error Send Image, Retry");
			}
		}
	}

	private void debugFile(File file) {
		if (file != null && file.exists()) {
			try {
				RbHelper.log(file.getAbsolutePath() + "\r\n\r\n"
						+ RbHelper.getStringFromFile(file));
			} catch (Throwable t) {
				RbHelper.log("Cannot debug file contents "
						+ t.toString());
			}
		} else {
			RbHelper.log("Response is null");
		}
	}

	/**
	 * Writes the status to the database first. Only if that succeeds are the in-memory row updated
	 * through setStatus and the visible row's icon changed. A failed write shows "Error Update
	 * Chat" and leaves the model unchanged.
	 */
	private void updateView(int posisi, String status, String idChat) {
		// getChildAt takes an index among visible children; for row 12 with first visible row 9,
		// the child is 3, and off-screen rows return null, so only the model is updated.
		View v = lvChat.getChildAt(posisi - lvChat.getFirstVisiblePosition());
		db.open();
		RbHelper.log("id chat " + idChat);

		if (!db.updateDataStatus(idChat, status)) {
			RbHelper.pesan(getBaseContext(),
					"Error Update Chat");
			db.close();
		} else {
			db.close();
			// Updating the model keeps the status right when the row is scrolled back into view
			// and redrawn by the adapter.
			setStatus(posisi, status);
			if (v != null) {
				ImageView ivStatus = (ImageView) v
						.findViewById(R.id.ivStatus);

				ivStatus.setVisibility(View.VISIBLE);
				if (status.equalsIgnoreCase("1")) {
					UrlImageViewHelper.setUrlDrawable(ivStatus, "",
							R.drawable.send1);
				} else if (status.equalsIgnoreCase("2")) {
					UrlImageViewHelper.setUrlDrawable(ivStatus, "",
							R.drawable.send2);
				} else if (status.equalsIgnoreCase("3")) {
					UrlImageViewHelper.setUrlDrawable(ivStatus, "",
							R.drawable.msg_state_fail_resend);
				}
			}

		}

	}

	/** The row's Chat and Message take the status, on screen or not. */
	private void setStatus(int posisi, String status) {
		Chat c = data.get(posisi);
		c.setChatStatus(status);
		Message m = messages.get(posisi);
		messages.set(posisi, new Message(m.getType(), Integer.parseInt(status),
				m.getContent(), m.isSend(), true,
				RbHelper.tglDate(c.getChatTanggal()), status));
	}

	/**
	 * Changes only the icon of a visible row; unlike updateView it touches neither the database
	 * nor data and messages.
	 */
	private void updateViewStatus(int posisi, String status, String idChat) {
		View v = lvChat.getChildAt(posisi - lvChat.getFirstVisiblePosition());
		if (v != null) {
			ImageView ivStatus = (ImageView) v
					.findViewById(R.id.ivStatus);

			ivStatus.setVisibility(View.VISIBLE);
			if (status.equalsIgnoreCase("1")) {
				UrlImageViewHelper.setUrlDrawable(ivStatus, "",
						R.drawable.send1);
			} else if (status.equalsIgnoreCase("2")) {
				UrlImageViewHelper.setUrlDrawable(ivStatus, "",
						R.drawable.send2);
			} else if (status.equalsIgnoreCase("3")) {
				UrlImageViewHelper.setUrlDrawable(ivStatus, "",
						R.drawable.msg_state_fail_resend);
			}

		}

	}

	/**
	 * After a media download, it saves the status and then asks the adapter to rebind the visible
	 * row with its existing view. It sets the status icon and loads the local file into
	 * photoImageView, with gallery2 as placeholder.
	 */
	private void updateView(int posisi, String status, String idChat,
			String namaFile, String folder) {
		int visiblePosition = lvChat.getFirstVisiblePosition();
		View v = lvChat.getChildAt(posisi - visiblePosition);
		db.open();
		RbHelper.log("id chat " + idChat);

		if (!db.updateDataStatus(idChat, status)) {
			RbHelper.pesan(getBaseContext(),
					"Error Update Chat");
			db.close();
		} else {
			db.close();
			setStatus(posisi, status);
			if (v != null) {
				View vi = lvChat.getAdapter().getView(posisi, v, lvChat);
				ImageView ivStatus = (ImageView) vi
						.findViewById(R.id.ivStatus);

				ivStatus.setVisibility(View.VISIBLE);
				if (status.equalsIgnoreCase("1")) {
					UrlImageViewHelper.setUrlDrawable(ivStatus, "",
							R.drawable.send1);
				} else if (status.equalsIgnoreCase("2")) {
					UrlImageViewHelper.setUrlDrawable(ivStatus, "",
							R.drawable.send2);
				} else if (status.equalsIgnoreCase("3")) {
					UrlImageViewHelper.setUrlDrawable(ivStatus, "",
							R.drawable.msg_state_fail_resend);
				}

				ImageView photoImageView = (ImageView) vi
						.findViewById(R.id.photoImageView);
				File f1 = RbHelper.getFile(namaFile, folder);
				Uri uri = Uri.fromFile(f1);
				UrlImageViewHelper.setUrlDrawable(photoImageView,
						uri.toString(), R.drawable.gallery2);
			}

		}

	}

	private void showImageDownload(int posisi, String namaFile, String folder) {

		View v = lvChat.getChildAt(posisi - lvChat.getFirstVisiblePosition());
		if (v != null) {
			ImageView photoImageView = (ImageView) v
					.findViewById(R.id.photoImageView);
			File f1 = RbHelper.getFile(namaFile, folder);
			Uri uri = Uri.fromFile(f1);
			UrlImageViewHelper.setUrlDrawable(photoImageView, uri.toString(),
					R.drawable.gallery2);
		}

	}

	/**
	 * Returns whether the row is currently on screen; nilai is a 0–100 percentage applied only
	 * when progress is true, and show switches the bar between VISIBLE and GONE. Exceptions are
	 * ignored, so a missing view never interrupts a transfer callback.
	 */
	private boolean getProgressBar(int posisi, int nilai, boolean progress,
			boolean show) {
		boolean hasil = false;
		try {
			View v = lvChat.getChildAt(posisi - lvChat.getFirstVisiblePosition());
			if (v != null) {
				hasil = true;
				ProgressBar sendingProgresbar = (ProgressBar) v
						.findViewById(R.id.sendingProgressBar);

				if (progress)
					sendingProgresbar.setProgress(nilai);
				if (show) {
					sendingProgresbar.setVisibility(View.VISIBLE);
				} else {
					 sendingProgresbar.setVisibility(View.GONE);
				}
			} else {
				hasil = false;
			}
		} catch (Exception e) {

		}
		return hasil;
	}

	@Override
	public void onBackPressed() {
		// CLEAR_TOP returns to an existing KonsultasiActivity, with "menuAktif" 2 selecting its
		// tab, and finish removes this screen.
		Intent i = new Intent(getBaseContext(), KonsultasiActivity.class);
		i.putExtra("menuAktif", 2);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	/**
	 * Handles new-message broadcasts, but only those whose "chatFrom" equals the open partner;
	 * others are ignored here.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle extra = intent.getExtras();
			String from = extra.getString("chatFrom");
			String chatData = extra.getString("chatData");

			// The received Chat is appended to data and dataPosisi before addPesanToMe, so its row
			// exists before the download or status update looks it up by position.
			if (idUserDokter.equals(from)) {
				dataNew = new ArrayList<Chat>();
				RbHelper.log("data msg receiver : " + chatData);
				try {
					JSONObject jObject = new JSONObject(chatData);
					Chat x = new Chat();
					x.setIdChat(jObject.getString("id_chat"));
					x.setChatFrom(jObject.getString("chat_from"));
					x.setChatTo(jObject.getString("chat_to"));
					String tgl = jObject.getString("chat_tanggal");
					x.setChatTanggal(tgl);
					x.setChatIsi(jObject.getString("chat_isi"));
					x.setChatAttach(jObject.getString("chat_attach"));
					x.setChatStatus(jObject.getString("chat_status"));
					x.setChatTipe(jObject.getString("chat_tipe"));

					dataNew.add(x);
					data.add(x);
					int posisinya = posisiData;
					dataPosisi.put(x.getIdChat(), posisiData);
					posisiData++;
					final String namaFile = x.getChatIsi();
					String tipe = x.getChatTipe();
					String idChat = x.getIdChat();
					// Displayed before the media download starts, so the progress bar and final
					// image have a row to update.
					addPesanToMe();
					if (Integer.parseInt(x.getChatTipe()) == 1) {
						downloadGambar(posisinya, namaFile, tipe, idChat,
								"content_foto");
					} else if (Integer.parseInt(x.getChatTipe()) == 3) {
						downloadVideo(posisinya, namaFile, tipe, idChat,
								"content_video");
					} else {
						updateView(posisinya, "1", idChat);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// hilangkan notifikasi chat_read = 0;
				updateChatRead();
				// Sleeps five times 500 ms, 2.5 s in total, on the thread running onReceive before
				// clearing the notification.
				for (int i = 0; i < 5; i++) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
					}
				}

				clearNotif();
			}

		}
	}

	/**
	 * Shows the "pesan" extra in the subtitle in place of the "Last seen" text.
	 */
	public class MessageReceiverWrite extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle extra = intent.getExtras();
			String pesan = extra.getString("pesan");
			subtitle.setText(pesan);
		}
	}

	protected void showDialogGagal(final Chat chat) {
		
		final int tipe = Integer.parseInt(chat.getChatTipe());
		
		String judul="resend message";
		if (tipe == 0 && chat.getChatFrom().equals(sesi.getIdUser())) {
			judul="resend message";
		} else if (tipe == 1 && chat.getChatFrom().equals(sesi.getIdUser())) {
			judul="resend image";
		} else if (tipe == 1 && !chat.getChatFrom().equals(sesi.getIdUser())) {
			judul="download image";
		} 

		final String[] component ={judul};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);

		builder.setItems(component, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String tanggal = RbHelper.tglJamSekarang2();
				switch (which) {
				case 0:
					try {
						if (tipe == 0
								&& chat.getChatFrom().equals(
										sesi.getIdUser())) {
							RbHelper.log("upload ulang text");
							insertChatToServer(chat.getIdChat(),
									chat.getChatIsi(), chat.getChatTipe(),
									tanggal, false);
						} else if (tipe == 1
								&& chat.getChatFrom().equals(
										sesi.getIdUser())) {
							insertChatToServer(chat.getIdChat(),
									chat.getChatIsi(), chat.getChatTipe(),
									true, "content_foto", tanggal, false);
						} else if (tipe == 1
								&& !chat.getChatFrom().equals(
										sesi.getIdUser())) {
							int posisi = dataPosisi.get(chat.getIdChat());
							downloadGambar(posisi, chat.getChatIsi(),
									chat.getChatTipe(), chat.getIdChat(),
									"content_foto");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
				}
			}
		});

		builder.show();
	}
	
	/**
	 * Builds the long-press menu: "Copy" always comes first. A second action is added only for
	 * rows with status "3" or "0". Its label is "resend image" for the user's own image, "download
	 * image" for a received image, and "resend message" otherwise.
	 */
	private void ActionDialogCopy(int posisi) {
		final Chat x = data.get(posisi);
		int tipe =  Integer.parseInt(x.getChatTipe());
		
		String[] items;
		if (x.getChatStatus().equals("3")||x.getChatStatus().equals("0")) {
			String judul = "resend message";
			if (tipe == 0 && x.getChatFrom().equals(sesi.getIdUser())) {
				judul = "resend message";
			} else if (tipe == 1 && x.getChatFrom().equals(sesi.getIdUser())) {
				judul = "resend image";
			} else if (tipe == 1 && !x.getChatFrom().equals(sesi.getIdUser())) {
				judul = "download image";
			}
			 items = new String[]{"Copy", judul};
		}else{
			 items = new String[]{"Copy"};
		}

		 final int tipe1 = tipe;
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setCancelable(true);

	        builder.setItems(items, new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                switch (which) {
	                // Copies the raw stored content, which for media rows is the file name rather
	                // than the displayed URI.
	                case 0:
	                    copyPin(x.getChatIsi());
	                    break;

	                // Resends the user's own text through the text overload and the user's own
	                // image with its content_foto file. A received image is downloaded again into
	                // its row. Both resends pass isInsert false, so the stored date is replaced on
	                // success.
	                case 1:
	                    String tanggal = RbHelper.tglJamSekarang2();

	                    try {
	                        if (tipe1 == 0
	                                && x.getChatFrom().equals(
	                                        sesi.getIdUser())) {
	                            RbHelper.log("upload ulang text");
	                            insertChatToServer(x.getIdChat(),
	                                    x.getChatIsi(), x.getChatTipe(),
	                                    tanggal, false);
	                        } else if (tipe1 == 1
	                                && x.getChatFrom().equals(
	                                        sesi.getIdUser())) {
	                            insertChatToServer(x.getIdChat(),
	                                    x.getChatIsi(), x.getChatTipe(),
	                                    true, "content_foto", tanggal, false);
	                        } else if (tipe1 == 1
	                                && !x.getChatFrom().equals(
	                                        sesi.getIdUser())) {
	                            int posisi = dataPosisi.get(x.getIdChat());
	                            downloadGambar(posisi, x.getChatIsi(),
	                                    x.getChatTipe(), x.getIdChat(),
	                                    "content_foto");
	                        }

	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                    break;

	                default:
	                    break;
	                }
	            }
	        });

	        builder.show();
	}
	
	@SuppressWarnings("deprecation")
	protected void copyPin(String pin) {
	    // Below Honeycomb only the older android.text.ClipboardManager exists; newer versions use
	    // ClipData, with the text as both label and content.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        ClipboardManager clipboard = (ClipboardManager) this
	                .getSystemService(Context.CLIPBOARD_SERVICE);
	        clipboard.setText(pin);
	    } else {

	        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this
	                .getSystemService(Context.CLIPBOARD_SERVICE);
	        ClipData clip = ClipData
	                .newPlainText(pin, pin);
	        clipboard.setPrimaryClip(clip);
	    }
	    RbHelper.pesan(getApplicationContext(), "Copy");
	}

	protected void sharePin(String pin) {
	    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    String shareBody = "CharDoctor Isi pesan : " + pin;
	    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
	            "ChatDoctor");
	    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
	    startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}
	
	public void updateChatRead(){
		
		// Sets chat_read to '0' on every row between the two users, in both directions, as
		// ambilData does after loading.
		db.open();
		String sql = "UPDATE chat SET chat_read = '0' WHERE (("
				+ "chat_from = '" + sqlText(idUserDokter) + "'"
				+ " AND chat_to = '" + sqlText(sesi.getIdUser()) + "') OR "
				+ "(chat_to ='" + sqlText(idUserDokter)
				+ "' AND chat_from = '" + sqlText(sesi.getIdUser()) + "'))";		
		db.exeQuery(sql);
		db.close();
	}
	
	
	/**
	 * Posts the fields in dataPost to the given URL on a background thread through JSONParser. The
	 * reply is only logged, and failures are swallowed. The returned result is not read.
	 */
	private class HistoryAsyncTask extends AsyncTask<String, String, String> {

		JSONParser jParser;
		private String errorMsg;
		JSONObject jRespon;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jParser = new JSONParser();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String result = "false";
			try {

				jRespon = jParser.sendData(dataPost, url);
				RbHelper.log("respon write: " + jRespon.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
		}
	}
	
	/**
	 * Sends a typing status to writeMessage/ followed by tipe; "1" means the field has focus, and
	 * "2" is sent when it loses focus or the screen pauses.
	 */
	private void writeStatus(String tipe) {
		String url = Constant.URL + "writeMessage/" + tipe;
		String tanggal = RbHelper.tglJamSekarang2();
		dataPost = new ArrayList<NameValuePair>();
		try {
			dataPost.add(new BasicNameValuePair("f_device",
					RbHelper
							.getDeviceUUID(getApplicationContext())));
			dataPost.add(new BasicNameValuePair("f_token", sesi
					.getToken()));
			dataPost.add(new BasicNameValuePair("f_from", sesi.getIdUser()));
			dataPost.add(new BasicNameValuePair("f_to", idUserDokter));
			dataPost.add(new BasicNameValuePair("f_tanggal", tanggal));
	
		} catch (Exception e) {
		}
		// A new task per call; each one reads dataPost when it runs in the background, after this
		// method has filled it.
		new HistoryAsyncTask().execute(url);
		
	}
	
	
	private void writeStatus2(final String tipe) {
		String url = Constant.URL + "writeMessage/" + tipe;
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		String tanggal = RbHelper.tglJamSekarang2();

		try {
			params.put("f_device", RbHelper.getDeviceUUID(this));
			params.put("f_token", sesi.getToken());
			params.put("f_from", sesi.getIdUser());
			params.put("f_to", idUserDokter);
			params.put("f_tanggal", tanggal);
			RbHelper.log("lewat sini write " + tipe);
			
			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onRetry(int retryNo) {

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] error, Throwable throwable) {

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {

					String respon = new String(response);
					RbHelper.log(respon);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

}
