/*
 * Stores upload records and notifications in one SQLite file, in two tables that are created when
 * missing. Each data method opens the file through getDatabase, runs one insert, update, delete or
 * query, then closes it, so no connection is kept between calls. When the file cannot be opened,
 * inserts return -1, getEntry returns null, list queries return empty lists and the remove methods
 * return true. Inserts fill in default status and date values, and the queries copy cursor columns
 * by position into NotificationEntry and UploadEntry objects.
 */
package se.solvifen.htms.transportmobile;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UploadHistoryDB {

	private static final String LOG_TAG = "UploadHistoryDB";

	private static final String DATABASE_NAME = "upload_history.db";
	/**
	 * Absolute fixed location used by the no-argument constructor, not derived from a Context.
	 */
	private static final String DATABASE_DIR  = "/data/data/se.solvifen.htms.transportmobile/";

	private static final String TABLE_NAME             = "transport_uploads";
	/**
	 * Existing database files keep this exact table name, so renaming it would create a new empty
	 * table and leave old rows unreachable.
	 */
	private static final String NOTIFICATION_TABLE_NAME = "transport_notitications";
	private static final String DATABASE_FILE = DATABASE_DIR + DATABASE_NAME;
	/**
	 * Because upload_id is an INTEGER PRIMARY KEY, SQLite uses it as the rowid, so the row id
	 * returned by insert equals the new upload_id. IF NOT EXISTS means column changes here never
	 * reach files that already have the table.
	 */
	private static final String TABLE_CREATE =
	    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
	    "upload_id integer primary key, " +
	    "order_id integer, " +
	    "file_name text, " +
	    "file_uri text, " +
	    "file_size integer, " +
	    "file_purpose text, " +
	    "start_upload_date text, " +
	    "finish_upload_date text, " +
	    "result text, " +
	    "total integer, " +
	    "uploaded_bytes integer, " +
	    "error_text text, " +
	    "thumbnail text, " +
	    "sign_name text, " +
	    "sign_type text, " +
	    "photo_type text, " +
	    "photo_description text, " +
	    "creation_date text);";
	
	/**
	 * is_read holds 0 or 1; notification_id is the rowid in the same way as upload_id.
	 */
	private static final String NOTIFICATION_TABLE_CREATE =
	"CREATE TABLE IF NOT EXISTS " + NOTIFICATION_TABLE_NAME + " (" +
		"notification_id integer primary key, " +
		"upload_id integer, " +
		"order_id integer, " +
		"content text, " +
	    "creation_date text, " +
	    "is_read integer, " +
	    "notification_type integer);";

	/**
	 * Set once by a constructor; every open in this class uses it.
	 */
	private String _path;

	/**
	 * Inner (non-static) class, so instances need an enclosing UploadHistoryDB; read is derived
	 * from is_read greater than 0.
	 */
	public class NotificationEntry {
		public long notification_id;
		public int upload_id;
		public int order_id;
		public String content;
		public String creation_date;
		public boolean read;
		public int notification_type;
	};
	
	/**
	 * The queries here never fill total or uploaded_bytes, so those fields stay 0 in returned
	 * entries.
	 */
	public class UploadEntry {
		public int upload_id;
		public int order_id;
		public String file_name;
		public String file_uri;
		public long file_size;
		public String file_purpose;
		public String start_upload_date;
		public long total;
		public long uploaded_bytes;
		public String result;
		public String error_text;
		public String thumbnail;
		public String sign_name;
		public String sign_type;
		public String photo_type;
		public String photo_description;
		public String creation_date;
	};

	public UploadHistoryDB() {
		_path = DATABASE_FILE;
	}

	public UploadHistoryDB(String path) {
		_path = path;
	}

	/**
	 * Returns the new notification_id, or -1 if the file cannot be opened or the insert fails. A
	 * null date becomes the current local time, and new rows always start unread.
	 */
	public long insertNotification(long upload_id, int order_id, final String content, int notification_type, final String date) {
		long row_id = -1;
		final SQLiteDatabase db = getDatabase();

		if (db != null)
		{
			db.beginTransaction();

			ContentValues values = new ContentValues();
			// Locale.US keeps the digits ASCII on any device, and this zero-padded 24-hour format
			// sorts as text in time order, which getUnreadNotifications relies on. For example, 9
			// pm is written as hour 21.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String creation_date = date;
			if (creation_date == null) {
				creation_date = dateFormat.format(new Date());
			}
			values.put("upload_id", upload_id);
			values.put("order_id", order_id);
			values.put("content", content);
			values.put("creation_date", creation_date);
			values.put("notification_type", notification_type);
			values.put("is_read", 0);

			row_id = db.insert(NOTIFICATION_TABLE_NAME, null, values);

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}

		return row_id;
	}
	
	/**
	 * A null result is stored as "STARTING", and a null creationDate as the current time; that
	 * single value fills both start_upload_date and creation_date. uploaded_bytes starts at 0,
	 * error_text is empty and finish_upload_date is left NULL.
	 */
	public long insert(int order_id, String file_name, String file_uri, long file_size,
			String file_purpose, long total,
			final String sign_name, final String sign_type,
			final String photo_type, final String photo_description,
			final String result, final String creationDate) {

		long row_id = -1;
		final SQLiteDatabase db = getDatabase();

		if (db != null)
		{
			db.beginTransaction();

			ContentValues values = new ContentValues();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String upload_status = result;
			if (upload_status == null) {
				upload_status = "STARTING";
			}
			String creation_date = creationDate;
			if (creation_date == null) {
				creation_date = dateFormat.format(new Date());
			}
			values.put("order_id", order_id);
			values.put("file_name", file_name);
			values.put("file_uri", file_uri);
			values.put("file_size", file_size);
			values.put("file_purpose", file_purpose);
			values.put("start_upload_date", creation_date);
			values.put("result", upload_status);
			values.put("total", total);
			values.put("uploaded_bytes", 0);
			values.put("error_text", "");
			// The thumbnail path is derived by appending a suffix: "a/photo.jpg" becomes
			// "a/photo.jpg.thumb.jpg", and a null file_uri becomes "null.thumb.jpg".
			values.put("thumbnail", file_uri + ".thumb.jpg");
			values.put("sign_name", sign_name);
			values.put("sign_type", sign_type);
			values.put("photo_type", photo_type);
			values.put("photo_description", photo_description);
			values.put("creation_date", creation_date);

			row_id = db.insert(TABLE_NAME, null, values);

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}

		return row_id;
	}

	/**
	 * Writes every column exactly as given with no defaults. upload_id is still assigned by
	 * SQLite, so the returned id can differ from any id the record had before.
	 */
	public long insertAll(int order_id, String file_name, String file_uri, long file_size,
			String file_purpose, long total,
			final String sign_name, final String sign_type,
			final String photo_type, final String photo_description,
			final String upload_status, final String creation_date,
			final String start_upload_date,
			final String finish_upload_date,
			long uploaded_bytes,
			final String error,
			final String thumbnail) {

		long row_id = -1;
		final SQLiteDatabase db = getDatabase();

		if (db != null)
		{
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("order_id", order_id);
			values.put("file_name", file_name);
			values.put("file_uri", file_uri);
			values.put("file_size", file_size);
			values.put("file_purpose", file_purpose);
			values.put("start_upload_date", start_upload_date);
			values.put("finish_upload_date", finish_upload_date);
			values.put("result", upload_status);
			values.put("total", total);
			values.put("uploaded_bytes", uploaded_bytes);
			values.put("error_text", error);
			values.put("thumbnail", thumbnail);
			values.put("sign_name", sign_name);
			values.put("sign_type", sign_type);
			values.put("photo_type", photo_type);
			values.put("photo_description", photo_description);
			values.put("creation_date", creation_date);

			row_id = db.insert(TABLE_NAME, null, values);

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}

		return row_id;
	}
	
	public int updateNotification(long notification_id, boolean read) {
		int count = 0;
		SQLiteDatabase db = getDatabase();

		if (db != null)
		{
			// Only numbers are spliced into this statement, a 1 or 0 literal and the id, so no
			// quoting is involved.
			final String sql = "UPDATE " + NOTIFICATION_TABLE_NAME + " SET is_read = " + (read ? "1" : "0") +
					" WHERE notification_id = " + String.valueOf(notification_id);
			db.execSQL(sql);
			db.close();
		}

		return count;
	}
	
	/**
	 * Deleting an id that does not exist changes nothing and raises no error.
	 */
	public int deleteNotification(int notification_id) {
		int count = 0;
		SQLiteDatabase db = getDatabase();

		if (db != null)
		{
			final String sql = "DELETE FROM " + NOTIFICATION_TABLE_NAME
					+ " WHERE notification_id = " + String.valueOf(notification_id);
			db.execSQL(sql);
			db.close();
		}

		return count;
	}

	public int updateStatus(long upload_id, int order_id, final String result, long uploaded_bytes, String error) {
		int count = 0;
		SQLiteDatabase db = getDatabase();

		if (db != null)
		{
			// The text values are bound as parameters, while the numbers are concatenated. A row
			// is only changed when both upload_id and order_id match, and a mismatch silently
			// updates nothing.
			final String sql = "UPDATE " + TABLE_NAME + " SET result = ?"
					+ ", uploaded_bytes = " + String.valueOf(uploaded_bytes) 
					+ ", error_text = ? WHERE upload_id = " + String.valueOf(upload_id)
					+ " AND order_id = " + String.valueOf(order_id);
			// String.valueOf turns a null result or error into the text "null" before it is
			// stored.
			db.execSQL(sql, new String[]{ String.valueOf(result), String.valueOf(error) });
			db.close();
		}

		return count;
	}

	/**
	 * Returns the order's uploads newest first, by descending upload_id, or an empty list when
	 * there are none or the file cannot be opened.
	 */
	public List<UploadEntry> getEntries(int order_id) {
		List<UploadEntry> entries = new ArrayList<UploadEntry>();
		Cursor cursor;
		SQLiteDatabase db = getDatabase();

		if (db != null)
		{
			String sql = "SELECT upload_id, order_id, file_name, file_uri, file_size,"
					+ " file_purpose, start_upload_date, result, thumbnail,"
					+ " sign_name, sign_type, photo_type, photo_description, creation_date, error_text"
					+ " FROM " + TABLE_NAME + " WHERE order_id = ? ORDER BY upload_id DESC";
			cursor = db.rawQuery(sql, new String[]{ String.valueOf(order_id) });

			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// The columns are read by position, so this idx sequence must follow the SELECT
				// column order exactly.
				int idx = 0;
				UploadEntry entry = new UploadEntry();
				entry.upload_id = cursor.getInt(idx++);
				entry.order_id = cursor.getInt(idx++);
				entry.file_name = cursor.getString(idx++);
				entry.file_uri = cursor.getString(idx++);
				entry.file_size = cursor.getInt(idx++);
				entry.file_purpose = cursor.getString(idx++);
				entry.start_upload_date = cursor.getString(idx++);
				entry.result = cursor.getString(idx++);
				entry.thumbnail = cursor.getString(idx++);
				entry.sign_name = cursor.getString(idx++);
				entry.sign_type = cursor.getString(idx++);
				entry.photo_type = cursor.getString(idx++);
				entry.photo_description = cursor.getString(idx++);
				entry.creation_date = cursor.getString(idx++);
				entry.error_text = cursor.getString(idx++);

				entries.add(entry);
				cursor.moveToNext();
			}

			cursor.close();
			db.close();
		}

		return entries;
	}
	
	/**
	 * Returns unread notifications oldest first by creation_date text; notification_id breaks ties
	 * between equal timestamps.
	 */
	public List<NotificationEntry> getUnreadNotifications() {
		List<NotificationEntry> entries = new ArrayList<NotificationEntry>();
		Cursor cursor;
		SQLiteDatabase db = getDatabase();

		if (db != null)
		{
			String sql = "SELECT notification_id, upload_id, order_id, content, creation_date, is_read, notification_type"
					+ " FROM " + NOTIFICATION_TABLE_NAME + " WHERE is_read = 0"
					+ " ORDER BY creation_date, notification_id";
			// The query has no placeholders, so the argument array is empty.
			cursor = db.rawQuery(sql, new String[]{ });

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int idx = 0;
				NotificationEntry entry = new NotificationEntry();
				entry.notification_id = cursor.getInt(idx++);
				entry.upload_id = cursor.getInt(idx++);
				entry.order_id = cursor.getInt(idx++);
				entry.content = cursor.getString(idx++);
				entry.creation_date = cursor.getString(idx++);
				// Given the is_read = 0 filter, this is always false for the rows returned here.
				entry.read = cursor.getInt(idx++) > 0;
				entry.notification_type = cursor.getInt(idx++);

				entries.add(entry);
				cursor.moveToNext();
			}

			cursor.close();
			db.close();
		}

		return entries;
	}

	/**
	 * Returns null when no row has this id or the file cannot be opened.
	 */
	public UploadEntry getEntry(int upload_id) {
		Cursor cursor;
		UploadEntry entry = new UploadEntry();
		SQLiteDatabase db = getDatabase();

		if (db != null)
		{
			// upload_id is not selected because it is copied from the argument, so the positional
			// reads start at order_id.
			String sql = "SELECT order_id, file_name, file_uri, file_size,"
					+ " file_purpose, start_upload_date, result, thumbnail,"
					+ " sign_name, sign_type, photo_type, photo_description, creation_date, error_text"
					+ " FROM " + TABLE_NAME + " WHERE upload_id = ?";
			cursor = db.rawQuery(sql, new String[]{ String.valueOf(upload_id) });

			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				int idx = 0;
				entry.upload_id = upload_id;
				entry.order_id = cursor.getInt(idx++);
				entry.file_name = cursor.getString(idx++);
				entry.file_uri = cursor.getString(idx++);
				entry.file_size = cursor.getInt(idx++);
				entry.file_purpose = cursor.getString(idx++);
				entry.start_upload_date = cursor.getString(idx++);
				entry.result = cursor.getString(idx++);
				entry.thumbnail = cursor.getString(idx++);
				entry.sign_name = cursor.getString(idx++);
				entry.sign_type = cursor.getString(idx++);
				entry.photo_type = cursor.getString(idx++);
				entry.photo_description = cursor.getString(idx++);
				entry.creation_date = cursor.getString(idx++);
				entry.error_text = cursor.getString(idx++);
			} else {
				entry = null;
			}

			cursor.close();
			db.close();
		} else {
			entry = null;
		}

		return entry;
	}

	// Returns true when the database could not be opened.
	public boolean removeEntries(int order_id) {
		// Deleting zero matching rows still counts as success and returns false.
		boolean has_error = false;
		SQLiteDatabase db = getDatabase();

		if (db != null) {
			final String sql = "DELETE FROM " + TABLE_NAME + " WHERE order_id = ?";
			db.execSQL(sql, new String[]{ String.valueOf(order_id) });
			db.close();
		} else {
			has_error = true;
		}

		return has_error;
	}

	// Returns true when the database could not be opened.
	public boolean removeEntry(int upload_id) {
		// A missing upload_id deletes nothing and still returns false.
		boolean has_error = false;
		SQLiteDatabase db = getDatabase();

		if (db != null) {
			final String sql = "DELETE FROM " + TABLE_NAME + " WHERE upload_id = ?";
			db.execSQL(sql, new String[]{ String.valueOf(upload_id) });
			db.close();
		} else {
			has_error = true;
		}

		return has_error;
	}
	
	/**
	 * Runs both CREATE statements on every open, so the tables exist even if init was never
	 * called. Any exception is logged and turned into null, and callers must close the handle they
	 * receive.
	 */
	private SQLiteDatabase getDatabase() {
		SQLiteDatabase database = null;

		try {
			database = SQLiteDatabase.openOrCreateDatabase(_path, null);
			if (database != null) {
				database.execSQL(TABLE_CREATE);
				database.execSQL(NOTIFICATION_TABLE_CREATE);
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Could not open database", ex);
			database = null;
		}

		return database;
	}

	/**
	 * Creates the file and both tables ahead of first use; a failure is only logged, and later
	 * calls will try again through getDatabase.
	 */
	public void init() {
		SQLiteDatabase database = null;

		try {
			database = SQLiteDatabase.openOrCreateDatabase(_path, null);
			if (database != null) {
				database.execSQL(TABLE_CREATE);
				database.execSQL(NOTIFICATION_TABLE_CREATE);
				database.close();
				Log.d(LOG_TAG, "History DB has been initialized");
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Could not open database", ex);
		}
	}
}
