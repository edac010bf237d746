/*
 * Wraps the app's local SQLite database, chat_dokter_db at version 5, with a chat table of stored
 * messages and a chat_temp table of plain text entries. Callers create a DBAdapter, call open()
 * before any query and close() afterwards. Every other method uses the handle that open() sets, so
 * calling one first throws a NullPointerException. Rows are addressed by the server's id_chat
 * text, while the local integer id_chatx only orders rows by insertion.
 */
package xrb21.chat.dokter.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import xrb21.chat.dokter.models.Chat;

public class DBAdapter {
	public static final String IDCHAT = "id_chat";
	public static final String CHAT_TEMP_ID = "id_temp";

	public static final String CHAT_ISI = "chat_isi";
	public static final String CHAT_FROM = "chat_from";
	public static final String CHAT_TO = "chat_to";
	public static final String CHAT_STATUS = "chat_status";
	public static final String CHAT_TIPE = "chat_tipe";
	public static final String CHAT_TANGGAL = "chat_tanggal";
	public static final String CHAT_ATTACH = "chat_attach";
	public static final String CHAT_MSG = "chat_msg";
	public static final String CHAT_READ = "chat_read";
	public static final String CHAT_NAMA = "chat_nama";
	public static final String CHAT_FOTO = "chat_foto";
	/**
	 * Integer primary key, so SQLite fills it with the next rowid when insertData leaves it out;
	 * getDataByUserAndUser orders by it.
	 */
	public static final String IDCHATX = "id_chatx";

	public static final String TABEL_CHAT = "chat";
	public static final String TABEL_CHAT_TEMP = "chat_temp";
	private static final String DB_NAMA = "chat_dokter_db";
	/**
	 * Raising this makes getWritableDatabase run onUpgrade with the stored version and the new
	 * one.
	 */
	private static final int DB_VER = 5;

	/**
	 * id_chat has no unique constraint, so the same server id can be stored more than once, and
	 * the update and delete methods then touch each matching row.
	 */
	private static final String DB_CREATE_TABLE = "CREATE TABLE " + TABEL_CHAT
			+ "(" + IDCHATX + " integer primary key, " + IDCHAT
			+ " text not null, " + CHAT_FROM + " text not null, " + CHAT_TO
			+ " text not null, " + CHAT_TANGGAL + " text not null, "
			+ CHAT_ATTACH + " text , " + CHAT_TIPE + " text, " + CHAT_ISI
			+ " text, " + CHAT_STATUS + " string not null, " + CHAT_READ
			+ " string, " + CHAT_NAMA + " string, " + CHAT_FOTO + " string" +
			");";

	public static final String TABEL_USER = "user";

	private static final String CREATE_TABLE_CHAT_TEMP = "CREATE TABLE chat_temp (id_temp integer primary key, chat_msg text);";

	private static final String CREATE_TABLE_USER = "CREATE TABLE user (id_user integer, user_nama text, user_foto text);";

	private DatabaseHelper dbHelper;

	/**
	 * Projection used by getData and getDataById; its order fixes the column indexes in the
	 * returned cursor, so chat_status is index 6.
	 */
	private String[] kolomCatatan = { IDCHATX, IDCHAT, CHAT_FROM, CHAT_TO,
			CHAT_TANGGAL, CHAT_ATTACH, CHAT_STATUS, CHAT_ISI, CHAT_TIPE,
			CHAT_READ, CHAT_NAMA, CHAT_FOTO };

	private String[] kolomChatTemp = { CHAT_TEMP_ID, CHAT_MSG };

	private SQLiteDatabase db;

	private final Context context;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, int version) {
			// The name and version arguments are ignored; this always opens DB_NAMA at DB_VER.
			super(context, DB_NAMA, null, DB_VER);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file doesn't exist yet, creating both tables at once.
			db.execSQL(DB_CREATE_TABLE);
			db.execSQL(CREATE_TABLE_CHAT_TEMP);
		}

		/**
		 * Only alters the chat table; an upgrade from version 4 to 5 matches no branch and leaves
		 * the schema as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 2→3 adds chat_read; any upgrade from below 4 adds chat_nama and chat_foto, and
			// chat_read too from version 2, because version 3 already has it.
			if (oldVersion == 2 && newVersion == 3) {
				db.execSQL("ALTER TABLE " + TABEL_CHAT + " ADD " + CHAT_READ
						+ " string");
			} else if (oldVersion < 4) {
				if (oldVersion == 2) {
					db.execSQL("ALTER TABLE " + TABEL_CHAT + " ADD " + CHAT_READ
							+ " string");
				}
				db.execSQL("ALTER TABLE " + TABEL_CHAT + " ADD " + CHAT_NAMA
						+ " string");
				db.execSQL("ALTER TABLE " + TABEL_CHAT + " ADD " + CHAT_FOTO
						+ " string");
			}
		}
	}

	public DBAdapter(Context ctx) {
		this.context = ctx;
	}

	public DBAdapter open() throws SQLException {
		// Builds a new helper on each call; getWritableDatabase creates or upgrades the file on
		// first use and throws if it cannot be opened.
		dbHelper = new DatabaseHelper(context, DB_NAMA, DB_VER);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closes the database through the helper, so the adapter must be opened again before
		// further use.
		dbHelper.close();
	}

	public boolean insertData(Chat c) {
		ContentValues cv = new ContentValues();
		cv.put(CHAT_FROM, c.getChatFrom());
		cv.put(CHAT_TO, c.getChatTo());
		cv.put(CHAT_TANGGAL, c.getChatTanggal());
		cv.put(CHAT_ATTACH, c.getChatAttach());
		cv.put(CHAT_ISI, c.getChatIsi());
		cv.put(CHAT_STATUS, c.getChatStatus());
		cv.put(IDCHAT, c.getIdChat());
		cv.put(CHAT_TIPE, c.getChatTipe());
		cv.put(CHAT_READ, c.getChatRead());
		cv.put(CHAT_NAMA, c.getChatNama());
		cv.put(CHAT_FOTO, c.getChatFoto());
		// id_chatx is left out so SQLite assigns it; insert returns -1 on error, so the result is
		// true only for a stored row.
		return db.insert(TABEL_CHAT, null, cv) > 0;
	}

	public boolean deleteData(String id) {
		// Deletes every row with this id_chat; returns false when none matched.
		return db.delete(TABEL_CHAT, IDCHAT + "=?",
				new String[] { String.valueOf(id) }) > 0;
	}

	public boolean deleteChat(String kondisi) {
		// kondisi is used verbatim as the WHERE clause; null deletes all rows, as deleteAllChat
		// does.
		return db.delete(TABEL_CHAT, kondisi, null) > 0;
	}

	public boolean deleteAllChat() {
		return db.delete(TABEL_CHAT, null, null) > 0;
	}

	public Cursor getData() {
		// Sorts by id_chat, a text column, so the order is textual: "9" comes before "10" in
		// descending order.
		return db.query(TABEL_CHAT, kolomCatatan, null, null, null, null,
				IDCHAT + " DESC");
	}

	public Cursor getDataById(int id) {
		// The id goes straight into the WHERE clause; moveToFirst puts the cursor on the first
		// match, and with no match the cursor is empty.
		Cursor cursor = db.query(TABEL_CHAT, kolomCatatan, IDCHAT + "=" + id,
				null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getDataByUserAndUser(String id, String idMe) {
		// Matches messages in either direction between the two users and, through id_chatx DESC
		// LIMIT 1, returns only the most recently inserted one.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABEL_CHAT + " WHERE ("
				+ DBAdapter.CHAT_FROM + " = ? AND "
				+ DBAdapter.CHAT_TO + " = ?) OR ("
				+ DBAdapter.CHAT_FROM + " = ? AND "
				+ DBAdapter.CHAT_TO + " = ? ) ORDER BY "
				+ DBAdapter.IDCHATX + " DESC LIMIT 1",
				new String[] { String.valueOf(id), String.valueOf(idMe),
						String.valueOf(idMe), String.valueOf(id) });
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor selectData(String query) {
		// Runs the given SQL as is, with no arguments; the caller must close the returned cursor.
		Cursor cursor = db.rawQuery(query, null);
		return cursor;
	}

	public void exeQuery(String query) {
		db.execSQL(query);
	}

	/**
	 * Copies only the chat's status onto every row whose id_chat equals id; the other fields of c
	 * are ignored.
	 */
	public boolean updateData(Chat c, String id) {
		ContentValues cv = new ContentValues();
		cv.put(CHAT_STATUS, c.getChatStatus());
		return db.update(TABEL_CHAT, cv, IDCHAT + "=?",
				new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * Same matching as updateData, but takes the status directly; GcmIntentService passes "1", "2"
	 * or "3" here.
	 */
	public boolean updateDataStatus(String id, String status) {
		ContentValues cv = new ContentValues();
		cv.put(CHAT_STATUS, status);
		return db.update(TABEL_CHAT, cv, IDCHAT + "= ?",
				new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * Replaces the date text on every row with this id_chat; returns true if at least one row
	 * changed.
	 */
	public boolean updateTanggal(String id, String tanggal) {
		ContentValues cv = new ContentValues();
		cv.put(CHAT_TANGGAL, tanggal);
		return db.update(TABEL_CHAT, cv, IDCHAT + "= ?",
				new String[] { String.valueOf(id) }) > 0;
	}

	private String tglSekarang() {
		String dateLog;
		DateFormat dateFormat = new SimpleDateFormat("dd/MMyyyy HH:mm:ss");
		Date date = new Date();
		dateLog = dateFormat.format(date);
		return dateLog;
	}

	/**
	 * Adds one text entry to chat_temp, with id_temp assigned by SQLite.
	 */
	public boolean insertDataChatTemp(String msg) {
		ContentValues cv = new ContentValues();
		cv.put(CHAT_MSG, msg);
		return db.insert(TABEL_CHAT_TEMP, null, cv) > 0;
	}

	/**
	 * Empties chat_temp; returns false when it was already empty.
	 */
	public boolean deleteDataChatTemp() {
		return db.delete(TABEL_CHAT_TEMP, null, null) > 0;
	}

	public Cursor getDataChatTemp() {
		// All chat_temp rows with no ORDER BY, so their order is not guaranteed.
		return db.query(TABEL_CHAT_TEMP, kolomChatTemp, null, null, null, null,
				null);
	}
}
