/*
 * Stores download records and RSS feed settings in a local SQLite database through Android's
 * SQLiteOpenHelper. A caller constructs the adapter with a Context, then calls open() before any
 * other method so that mDb holds a writable database, and calls close() when done. Every create,
 * update, delete and fetch method goes straight to mDb. Rows in the downloaded table are keyed by
 * a caller-supplied text id, while RSS settings rows get an autoincrement integer id. Each fetch
 * method returns a Cursor already on its first row, or null when nothing matched, and the caller
 * must close that Cursor.
 */
package com.sybeNor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DownloadDbAdapter {
	
	private static String TAG = "DroiDownloaderDbAdapter";

	private static final String DATABASE_NAME = "DroiDownloader";

	private static final String DOWNLOADED_DB_TABLE = "downloaded";

	/*
	 * TABLE "downloaded"
	 */
	// Key, download item id
	public static final String KEY_DOWNLOAD_ID = BaseColumns._ID;
	/**
	 * Each *_NUM constant is the column index of its key in the downloaded table. The indexes
	 * match the order of the create statement and of the projection in fetchDownloaded(), so
	 * cursor.getString(KEY_DOWNLOAD_URL_NUM) reads the URL column; reordering either list breaks
	 * these indexes.
	 */
	public static final int KEY_DOWNLOAD_ID_NUM = 0;

	// Text, download item title
	public static final String KEY_DOWNLOAD_TITLE = "download_title";
	public static final int KEY_DOWNLOAD_TITLE_NUM = 1;

	// Text, download item description
	public static final String KEY_DOWNLOAD_DESC = "download_desc";
	public static final int KEY_DOWNLOAD_DESC_NUM = 2;

	// Interger(64), download item total size
	public static final String KEY_DOWNLOAD_TOTAL_SIZE = "download_total_size";
	public static final int KEY_DOWNLOAD_TOTAL_SIZE_NUM = 3;

	// Interger(64), download item downloaded size
	public static final String KEY_DOWNLOAD_DOWNLOADED_SIZE = "download_downloaded_size";
	public static final int KEY_DOWNLOAD_DOWNLOADED_SIZE_NUM = 4;

	// Text, download item URL
	public static final String KEY_DOWNLOAD_URL = "download_url";
	public static final int KEY_DOWNLOAD_URL_NUM = 5;

	// Text, download item saved path
	public static final String KEY_DOWNLOAD_SIVE_PATH = "download_path";
	public static final int KEY_DOWNLOAD_SIVE_PATH_NUM = 6;

	// Date, download item download time
	public static final String KEY_DOWNLOAD_DOWNLOAD_TIME = "download_time";
	public static final int KEY_DOWNLOAD_DOWNLOAD_TIME_NUM = 7;

	// Interger, file is torrent or not
	public static final String KEY_DOWNLOAD_IS_TORRENT = "download_is_torrent";
	public static final int KEY_DOWNLOAD_IS_TORRENT_NUM = 8;

	// Interger, download item state
	public static final String KEY_DOWNLOAD_STATE = "download_state";
	public static final int KEY_DOWNLOAD_STATE_NUM = 9;

	// Text, download item extra
	public static final String KEY_DOWNLOAD_EXTRA = "download_extra";
	public static final int KEY_DOWNLOAD_EXTRA_NUM = 10;

	/**
	 * The table name is written literally here and must stay equal to DOWNLOADED_DB_TABLE. The id
	 * column is text, so "42" and "042" are distinct keys. Columns left out of an insert fall back
	 * to empty strings, zeros or the current date.
	 */
	private static final String DOWNLOADED_DB_CREATE = "create table "
			+ "downloaded" + " (" + KEY_DOWNLOAD_ID + " text primary key, "
			+ KEY_DOWNLOAD_TITLE + " text default \'\', " + KEY_DOWNLOAD_DESC
			+ " text default \'\', " + KEY_DOWNLOAD_TOTAL_SIZE
			+ " bigint default 0, " + KEY_DOWNLOAD_DOWNLOADED_SIZE
			+ " bigint default 0, " + KEY_DOWNLOAD_URL
			+ " text default \'\', " + KEY_DOWNLOAD_SIVE_PATH
			+ " text default \'\', " + KEY_DOWNLOAD_DOWNLOAD_TIME
			+ " date default CURRENT_DATE, " + KEY_DOWNLOAD_IS_TORRENT
			+ " int default 0, " + KEY_DOWNLOAD_STATE
			+ " int default 0, " + KEY_DOWNLOAD_EXTRA
			+ " text default \'\' );";

	/*
	 * RSS TABLE
	 */
	private static final String RSS_SETTINGS_TABLE = "rss_settings";

	/**
	 * Uses the same BaseColumns._ID name as KEY_DOWNLOAD_ID; the _NUM indexes below follow the
	 * order of the RSS create statement and of the projection in fetchRss().
	 */
	public static final String KEY_RSS_SETTINGS_ID = BaseColumns._ID;
	public static final int KEY_RSS_SETTINGS_ID_NUM = 0;

	// Text, rss setting title
	public static final String KEY_RSS_SETTINGS_TITLE = "rss_settings_title";
	public static final int KEY_RSS_SETTINGS_TITLE_NUM = 1;

	// Text, rss url
	public static final String KEY_RSS_SETTINGS_URL = "rss_settings_url";
	public static final int KEY_RSS_SETTINGS_URL_NUM = 2;

	// Int, auto download flag
	public static final String KEY_RSS_SETTINGS_AUTO_DOWNLOAD = "rss_settings_auto_download";
	public static final int KEY_RSS_SETTINGS_AUTO_DOWNLOAD_NUM = 3;

	// Int, auto check rss items interval
	public static final String KEY_RSS_SETTINGS_CHECK_INTERVAL = "rss_settings_check_interval";
	public static final int KEY_RSS_SETTINGS_CHECK_INTERVAL_NUM = 4;

	// Int, auth flag.
	public static final String KEY_RSS_SETTINGS_NEED_AUTH = "rss_settings_need_auth";
	public static final int KEY_RSS_SETTINGS_NEED_AUTH_NUM = 5;

	// Text, last news
	public static final String KEY_RSS_SETTINGS_LAST_NEWS = "rss_settings_last_news";
	public static final int KEY_RSS_SETTINGS_LAST_NEWS_NUM = 6;

	// Text, last checked time
	public static final String KEY_RSS_SETTINGS_LAST_TIME = "rss_settings_last_time";
	public static final int KEY_RSS_SETTINGS_LAST_TIME_NUM = 7;

	// Int, Rss Total Downloaded Items
	public static final String KEY_RSS_SETTINGS_DOWNLOADED = "rss_settings_rss_downloaded";
	public static final int KEY_RSS_SETTINGS_DOWNLOADED_NUM = 8;

	// Int, Rss Total News Items
	public static final String KEY_RSS_SETTINGS_TOTAL = "rss_settings_rss_total";
	public static final int KEY_RSS_SETTINGS_TOTAL_NUM = 9;

	// Int, Rss New News Items
	public static final String KEY_RSS_SETTINGS_NEW_COUNT = "rss_settings_rss_new_count";
	public static final int KEY_RSS_SETTINGS_NEW_COUNT_NUM = 10;

	// Text, preSvaed auto download news
	public static final String KEY_RSS_SETTINGS_PRESAVE_NEWS = "rss_settings_presave_news";
	public static final int KEY_RSS_SETTINGS_PRESAVE_NEWS_NUM = 11;

	/**
	 * createRssItem() never sets the id, so SQLite assigns it and insert() returns it; with
	 * autoincrement, the id of a deleted setting is not handed out again.
	 */
	private static final String RSS_SETTING_TABLE_CREATE = "create table "
			+ RSS_SETTINGS_TABLE + " (" + KEY_RSS_SETTINGS_ID
			+ " integer primary key autoincrement, "
			+ KEY_RSS_SETTINGS_TITLE + " text default \'\', "
			+ KEY_RSS_SETTINGS_URL + " text default \'\', "
			+ KEY_RSS_SETTINGS_AUTO_DOWNLOAD + " int default 0, "
			+ KEY_RSS_SETTINGS_CHECK_INTERVAL + " int default 0,"
			+ KEY_RSS_SETTINGS_NEED_AUTH + " int default 0,"
			+ KEY_RSS_SETTINGS_LAST_NEWS + " text default \'\', "
			+ KEY_RSS_SETTINGS_LAST_TIME + " text default \'\', "
			+ KEY_RSS_SETTINGS_DOWNLOADED + " int default 0, "
			+ KEY_RSS_SETTINGS_TOTAL + " int default 0, "
			+ KEY_RSS_SETTINGS_NEW_COUNT + " int default 0, "
			+ KEY_RSS_SETTINGS_PRESAVE_NEWS + " text default \'\' );";

	/**
	 * Both stay null until open() succeeds, and close() releases the database that the helper
	 * opened.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context context;
	/**
	 * Raising this number makes the helper call onUpgrade on an existing database the next time it
	 * is opened.
	 */
	private static final int DATABASE_VERSION = 2;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Each create runs in its own try, so a failure of the first, such as the table already
		 * existing, still lets the second run.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			/*
			 * Create Downloaded Table
			 */
			try {
				db.execSQL(DOWNLOADED_DB_CREATE);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}

			/*
			 * Rss Setttings Table
			 */
			try {
				db.execSQL(RSS_SETTING_TABLE_CREATE);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Upgrading only re-runs the creation statements. Tables already present make execSQL
		 * throw, and onCreate catches that, so existing rows are kept and only missing tables are
		 * added; a database that has downloaded but not rss_settings gains only rss_settings.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}

	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * openned/created
	 * 
	 * @param _context
	 *            the Context within which to work
	 */
	public DownloadDbAdapter(Context _context) {
		// Nothing is opened here; the database stays closed until open() is called.
		this.context = _context;
		mDbHelper = null;
		mDb = null;
	}

	/**
	 * Opens the database for writing and reports success as a boolean instead of throwing. It
	 * returns false when either exception type is raised or when no database object was obtained,
	 * and in that case it releases the helper so the next call starts over.
	 */
	public boolean open() {
		boolean bRet = true;
		try {
			open(false);
		} catch (android.database.sqlite.SQLiteException e) {
			e.printStackTrace();
			bRet = false;
		} catch (SQLException e) {
			e.printStackTrace();
			bRet = false;
		}

		// SQLiteDatabase could not be opened
		if (mDb == null) {
			if (mDbHelper != null) {
				// Clearing the helper matters because open(boolean) skips all work while mDbHelper
				// is non-null.
				mDbHelper.close();
			}
			mDbHelper = null;
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Open the database, creating it if needed.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public DownloadDbAdapter open(boolean readonly) throws SQLException {
		// An adapter that is already open is returned unchanged, whatever readonly is now, so
		// switching modes needs close() first.
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(context);
			mDb = null;
			if (readonly == true) {
				mDb = mDbHelper.getReadableDatabase();
			} else {
				mDb = mDbHelper.getWritableDatabase();
			}
		}

		return this;
	}

	/**
	 * Closing the helper closes the database it opened; clearing the reference lets a later open()
	 * build a fresh helper.
	 */
	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	/**
	 * Inserts a row only when fetchDownloaded(id) finds no row with download_id. It returns the
	 * new row id from insert(), 0 when the id is already present, and -1 if SQLite rejects the
	 * insert. For example, two calls with id "a" give a row id the first time and 0 the second.
	 */
	public long createDownloadedItem(String download_id,
			String download_title, String download_desc,
			long download_total_size, long download_downloaded_size,
			String download_url, String download_path, String download_time,
			int download_is_torrent, int download_state,
			String download_extra) {

		Cursor c = fetchDownloaded(download_id);
		if (c == null) {

			ContentValues vals = new ContentValues();

			vals.put(KEY_DOWNLOAD_ID, download_id);
			vals.put(KEY_DOWNLOAD_TITLE, download_title);
			vals.put(KEY_DOWNLOAD_DESC, download_desc);
			vals.put(KEY_DOWNLOAD_TOTAL_SIZE, download_total_size);
			vals.put(KEY_DOWNLOAD_DOWNLOADED_SIZE, download_downloaded_size);
			vals.put(KEY_DOWNLOAD_URL, download_url);
			vals.put(KEY_DOWNLOAD_SIVE_PATH, download_path);
			vals.put(KEY_DOWNLOAD_DOWNLOAD_TIME, download_time);
			vals.put(KEY_DOWNLOAD_IS_TORRENT, download_is_torrent);
			vals.put(KEY_DOWNLOAD_STATE, download_state);
			vals.put(KEY_DOWNLOAD_EXTRA, download_extra);

			return mDb.insert(DOWNLOADED_DB_TABLE, null, vals);
		} else {
			// The lookup cursor only shows that the row exists, so it is closed before returning.
			c.close();
			return 0;
		}
	}

	/**
	 * Overwrites every column except the id in the row matching download_id and returns true when
	 * at least one row changed. An unknown id and a caught SQLiteException both give false.
	 */
	public boolean updateDownloadedItem(String download_id,
			String download_title, String download_desc,
			long download_total_size, long download_downloaded_size,
			String download_url, String download_path, String download_time,
			int download_is_torrent, int download_state,
			String download_extra) {

		ContentValues vals = new ContentValues();

		vals.put(KEY_DOWNLOAD_TITLE, download_title);
		vals.put(KEY_DOWNLOAD_DESC, download_desc);
		vals.put(KEY_DOWNLOAD_TOTAL_SIZE, download_total_size);
		vals.put(KEY_DOWNLOAD_DOWNLOADED_SIZE, download_downloaded_size);
		vals.put(KEY_DOWNLOAD_URL, download_url);
		vals.put(KEY_DOWNLOAD_SIVE_PATH, download_path);
		vals.put(KEY_DOWNLOAD_DOWNLOAD_TIME, download_time);
		vals.put(KEY_DOWNLOAD_IS_TORRENT, download_is_torrent);
		vals.put(KEY_DOWNLOAD_STATE, download_state);
		vals.put(KEY_DOWNLOAD_EXTRA, download_extra);

		boolean bRet = false;
		try {
			bRet = mDb.update(DOWNLOADED_DB_TABLE, vals, KEY_DOWNLOAD_ID + "=?",
					new String[] { download_id }) > 0;
		} catch (android.database.sqlite.SQLiteException e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Writes only the two size columns and leaves title, state and the other columns untouched.
	 * Unlike updateDownloadedItem it has no try, so an SQLiteException reaches the caller.
	 */
	public boolean updateDownloadedItemProgress(String download_id,
			long download_total_size, long download_downloaded_size) {

		ContentValues vals = new ContentValues();

		vals.put(KEY_DOWNLOAD_TOTAL_SIZE, download_total_size);
		vals.put(KEY_DOWNLOAD_DOWNLOADED_SIZE, download_downloaded_size);

		return mDb.update(DOWNLOADED_DB_TABLE, vals, KEY_DOWNLOAD_ID + "=?",
				new String[] { download_id }) > 0;
	}

	/**
	 * Returns true only if a row with this id was removed; database errors are printed and
	 * reported as false.
	 */
	public boolean deleteDownloadedItem(String download_id) {
		boolean bRet = false;
		try {
			bRet = mDb.delete(DOWNLOADED_DB_TABLE, KEY_DOWNLOAD_ID + "=?",
					new String[] { download_id }) > 0;
		} catch (android.database.sqlite.SQLiteException e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * A null where clause deletes every row; the result is false when the table was already empty.
	 */
	public boolean deleteAllDownloadedItem() {
		return mDb.delete(DOWNLOADED_DB_TABLE, null, null) > 0;
	}

	/**
	 * Returns all download rows in no specified order, since order-by is null, with columns in
	 * _NUM order.
	 */
	public Cursor fetchDownloaded() throws SQLException {

		Cursor mCursor = null;
		boolean bRet = false;

		String[] columns = { KEY_DOWNLOAD_ID, KEY_DOWNLOAD_TITLE,
				KEY_DOWNLOAD_DESC, KEY_DOWNLOAD_TOTAL_SIZE,
				KEY_DOWNLOAD_DOWNLOADED_SIZE, KEY_DOWNLOAD_URL,
				KEY_DOWNLOAD_SIVE_PATH, KEY_DOWNLOAD_DOWNLOAD_TIME,
				KEY_DOWNLOAD_IS_TORRENT, KEY_DOWNLOAD_STATE, KEY_DOWNLOAD_EXTRA };

		mCursor = mDb.query(DOWNLOADED_DB_TABLE, columns, null, null, null,
				null, null);

		if (mCursor != null) {
			// moveToFirst() is false for an empty result, which turns into a null return, so
			// callers test for null instead of calling getCount().
			bRet = mCursor.moveToFirst();
		}

		// empty result: close the cursor and return null
		if (bRet == false) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}

		return mCursor;
	}

	/**
	 * Looks up one row by its text id. The null projection returns every table column in creation
	 * order, so the _NUM indexes apply here too.
	 */
	public Cursor fetchDownloaded(String download_id) throws SQLException {

		Cursor mCursor = null;
		boolean bRet = false;

		mCursor = mDb.query(DOWNLOADED_DB_TABLE, null, KEY_DOWNLOAD_ID
				+ "=?", new String[] { download_id }, null, null, null, null);
		if (mCursor != null) {
			bRet = mCursor.moveToFirst();
		}

		if (bRet == false) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}

		return mCursor;
	}

	/**
	 * Inserts a new settings row on every call without checking for an existing row with the same
	 * URL, and returns the id SQLite assigns, or -1 on failure.
	 */
	public long createRssItem(String rss_setting_title, String rss_setting_url,
			int auto_download, int check_interval, int need_auth,
			String last_new, String last_time, int downloaded, int total,
			int newCount, String presaveNews) {

		Cursor c = null;
		if (c == null) {

			ContentValues vals = new ContentValues();

			vals.put(KEY_RSS_SETTINGS_TITLE, rss_setting_title);
			vals.put(KEY_RSS_SETTINGS_URL, rss_setting_url);
			vals.put(KEY_RSS_SETTINGS_AUTO_DOWNLOAD, auto_download);
			vals.put(KEY_RSS_SETTINGS_CHECK_INTERVAL, check_interval);
			vals.put(KEY_RSS_SETTINGS_NEED_AUTH, need_auth);
			vals.put(KEY_RSS_SETTINGS_LAST_NEWS, last_new);
			vals.put(KEY_RSS_SETTINGS_LAST_TIME, last_time);
			vals.put(KEY_RSS_SETTINGS_DOWNLOADED, downloaded);
			vals.put(KEY_RSS_SETTINGS_TOTAL, total);
			vals.put(KEY_RSS_SETTINGS_NEW_COUNT, newCount);
			vals.put(KEY_RSS_SETTINGS_PRESAVE_NEWS, presaveNews);

			return mDb.insert(RSS_SETTINGS_TABLE, null, vals);
		} else {
			c.close();
			return 0;
		}
	}

	/**
	 * Overwrites all columns except the id. SQLite converts the text argument to match the integer
	 * id column, so "5" selects row 5. Returns true when a row was changed.
	 */
	public boolean updateRssItem(String rss_setting_id,
			String rss_setting_title, String rss_setting_url,
			int auto_download, int check_interval, int need_auth,
			String last_new, String last_time, int downloaded, int total,
			int newCount, String presaveNews) {

		ContentValues vals = new ContentValues();

		vals.put(KEY_RSS_SETTINGS_TITLE, rss_setting_title);
		vals.put(KEY_RSS_SETTINGS_URL, rss_setting_url);
		vals.put(KEY_RSS_SETTINGS_AUTO_DOWNLOAD, auto_download);
		vals.put(KEY_RSS_SETTINGS_CHECK_INTERVAL, check_interval);
		vals.put(KEY_RSS_SETTINGS_NEED_AUTH, need_auth);
		vals.put(KEY_RSS_SETTINGS_LAST_NEWS, last_new);
		vals.put(KEY_RSS_SETTINGS_LAST_TIME, last_time);
		vals.put(KEY_RSS_SETTINGS_DOWNLOADED, downloaded);
		vals.put(KEY_RSS_SETTINGS_TOTAL, total);
		vals.put(KEY_RSS_SETTINGS_NEW_COUNT, newCount);
		vals.put(KEY_RSS_SETTINGS_PRESAVE_NEWS, presaveNews);

		boolean bRet = false;
		try {
			bRet = mDb.update(RSS_SETTINGS_TABLE, vals,
					KEY_RSS_SETTINGS_ID + "=?", new String[] { rss_setting_id }) > 0;
		} catch (android.database.sqlite.SQLiteException e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Returns a cursor on the settings row with this id, or null when there is no such row. With a
	 * null projection the columns follow the create order, which matches the _NUM constants.
	 */
	public Cursor fetchRss(String rss_setting_id) throws SQLException {

		Cursor mCursor = null;
		boolean bRet = false;

		mCursor = mDb.query(RSS_SETTINGS_TABLE, null,
				KEY_RSS_SETTINGS_ID + "=?", new String[] { rss_setting_id },
				null, null, null, null);
		if (mCursor != null) {
			bRet = mCursor.moveToFirst();
		}

		if (bRet == false) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}

		return mCursor;
	}

	/*
	 * Delete Rss Sertting Item
	 */
	public boolean deleteRssSetting(String rss_setting_id) {
		// A caught SQLiteException and an unknown id both yield false.
		boolean bRet = false;
		try {
			bRet = mDb.delete(RSS_SETTINGS_TABLE, KEY_RSS_SETTINGS_ID
					+ "=?", new String[] { rss_setting_id }) > 0;
		} catch (android.database.sqlite.SQLiteException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Lists all feed settings in no specified order, or returns null when the table is empty, so a
	 * caller can loop with do/while starting from the first row.
	 */
	public Cursor fetchRss() throws SQLException {

		Cursor mCursor = null;
		boolean bRet = false;

		String[] columns = { KEY_RSS_SETTINGS_ID, KEY_RSS_SETTINGS_TITLE,
				KEY_RSS_SETTINGS_URL, KEY_RSS_SETTINGS_AUTO_DOWNLOAD,
				KEY_RSS_SETTINGS_CHECK_INTERVAL, KEY_RSS_SETTINGS_NEED_AUTH,
				KEY_RSS_SETTINGS_LAST_NEWS, KEY_RSS_SETTINGS_LAST_TIME,
				KEY_RSS_SETTINGS_DOWNLOADED, KEY_RSS_SETTINGS_TOTAL,
				KEY_RSS_SETTINGS_NEW_COUNT, KEY_RSS_SETTINGS_PRESAVE_NEWS, };

		mCursor = mDb.query(RSS_SETTINGS_TABLE, columns, null, null,
				null, null, null);

		if (mCursor != null) {
			bRet = mCursor.moveToFirst();
		}

		if (bRet == false) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}

		return mCursor;
	}

}
