/*
 * Keeps one shared Connection in a static field, guarded by the static lock, and gives it to every
 * table built with the same application context. Subclasses build their table through
 * createTable(String) and check for it through isTableExits(String). A close on any table closes
 * the shared handle for all of them until the next getConnection reopens it.
 */
package cn.com.zenvania.cmat.DataBase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of every table: all tables live in one SQLite database of the application, opened on first
 * use and again after a close.
 */
public abstract class AbstractTable {
	static final String DATABASE_NAME = "commassistant.db";
	protected static final Object lock = new Object();
	private static Connection sConnection;

	protected Connection mConn;
	protected boolean bCreated = false;

	public AbstractTable(Context ct) {
		// The application context is preferred, so tables made from different activities compare
		// equal and share one Connection.
		Context app = ct.getApplicationContext() != null ? ct.getApplicationContext() : ct;
		synchronized (lock) {
			// A different context replaces the shared Connection, but tables built earlier keep
			// the old one in mConn.
			if (sConnection == null || sConnection.context != app) {
				sConnection = new Connection(app);
			}
			mConn = sConnection;
		}
	}

	public abstract void createTable();

	public abstract boolean isTableExits();

	protected void createTable(String createSQL) {
		mConn.getConnection().execSQL(createSQL);
	}

	protected boolean isTableExits(String tableName) {
		return mConn.isTableExits(tableName);
	}

	public void close() {
		mConn.close();
	}

	public static class Connection {
		private final Context context;
		private SQLiteDatabase db;

		Connection(Context context) {
			this.context = context;
		}

		public synchronized SQLiteDatabase getConnection() {
			// Opens lazily and again after close or an external close, so callers never need to
			// open first.
			if (db == null || !db.isOpen()) {
				db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			}
			return db;
		}

		public boolean isTableExits(String tableName) {
			Cursor c = getConnection().rawQuery(
					"SELECT name FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { tableName });
			// Any row in sqlite_master with that exact table name counts as existing.
			boolean exists = c.getCount() > 0;
			c.close();
			return exists;
		}

		public synchronized void close() {
			if (db != null && db.isOpen()) {
				db.close();
			}
			// Clearing db lets the next getConnection open a fresh handle.
			db = null;
		}
	}
}
