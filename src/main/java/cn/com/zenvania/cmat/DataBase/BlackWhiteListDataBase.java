/*
 * Stores numbers in one table, each row tagged by LIST_TYPE as a black or a white list, with name,
 * source, mode and key as free text. createTable must run before the other calls on a new
 * database; it is guarded so that each instance issues the CREATE once. The query methods select
 * rows by a column name and a value, and moveList flips a number's list type through
 * getListValueBy and update.
 */
package cn.com.zenvania.cmat.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

//黑白名单列表数据库
public class BlackWhiteListDataBase extends AbstractTable {

	static final String TAG = "BlackWhiteListDataBase";

	// 数据库表名
	static final String TABLE_NAME = "black_white_list_data";
	static final String ID = "_id";
	// 名单类型 black/white
	public static final String LIST_TYPE = "list_type";
	public static final String LIST_MOBILE = "mobile";
	public static final String LIST_NAME = "name";
	public static final String LIST_FROM = "list_from";
	public static final String LIST_MODE = "list_mode";
	public static final String LIST_KEY = "list_key";

	/**
	 * queryList reads by position, so this order must match: index 0 is ID, read as int, and every
	 * later column is read as a string.
	 */
	static final String[] COLUMNS = new String[] { ID, LIST_TYPE, LIST_MOBILE,
			LIST_NAME, LIST_FROM, LIST_MODE, LIST_KEY };

	public BlackWhiteListDataBase(Context ct) {
		super(ct);
	}

	public void createTable() {
		// The check outside the lock skips locking once created; the second check inside stops two
		// threads both running the CREATE. bCreated is per instance, so each new instance runs
		// CREATE IF NOT EXISTS once, which is harmless.
		if (!bCreated) {
			synchronized (lock) {
				if (bCreated)
					return;

				String createSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
						+ " ( " + ID + " integer primary key autoincrement, "
						+ LIST_TYPE + " text, " + LIST_MOBILE + " text, "
						+ LIST_NAME + " text, " + LIST_FROM + " text, "
						+ LIST_MODE + " text, " + LIST_KEY + " text);";

				super.createTable(createSQL);
				bCreated = true;
			}
		}
	}

	public boolean isTableExits() {
		return super.isTableExits(TABLE_NAME);
	}

	public void close() {
		super.close();
	}

	public long insertTable(String type, String mobile, String name,
			String from, String mode, String key) {
		ContentValues values = new ContentValues();
		values.put(LIST_TYPE, type);
		values.put(LIST_MOBILE, mobile);
		values.put(LIST_NAME, name);
		values.put(LIST_FROM, from);
		values.put(LIST_MODE, mode);
		values.put(LIST_KEY, key);
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		return mConn.getConnection().insert(TABLE_NAME, null, values);
	}

	// 查询某一类型(black/white)的全部名单
	public ArrayList<HashMap<String, Object>> queryList(String type) {
		SQLiteDatabase db = mConn.getConnection();
		Cursor c = db.query(TABLE_NAME, COLUMNS, LIST_TYPE + "=?",
				new String[] { type }, null, null, null);

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		while (c.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(ID, c.getInt(0));
			// Each map holds all seven columns keyed by their names; a null column gives a null
			// value.
			for (int i = 1; i < COLUMNS.length; i++) {
				map.put(COLUMNS[i], c.getString(i));
			}
			list.add(map);
		}
		c.close();
		return list;
	}

	// 查询指定列key中是否存在值为value的记录
	public boolean filterList(String key, String value) {
		// The key is pasted into the selection as a column name, while the value is bound, so key
		// must be one of the column constants.
		Cursor c = mConn.getConnection().query(TABLE_NAME, COLUMNS, key + "=?",
				new String[] { value }, null, null, null);
		boolean isHave = c.getCount() > 0;
		c.close();
		return isHave;
	}

	// 按列key的值查询记录，返回该记录中列column的值
	public String getListValueBy(String key, String value, String column) {
		Cursor c = mConn.getConnection().query(TABLE_NAME,
				new String[] { column }, key + "=?", new String[] { value },
				null, null, null);
		// An empty string, not null, means no row matched; with several matches the first row the
		// cursor returns wins.
		String result = "";
		if (c.moveToFirst()) {
			result = c.getString(0);
		}
		c.close();
		return result;
	}

	// 把号码移到另一个名单中
	public void moveList(String mobile) {
		String type = getListValueBy(LIST_MOBILE, mobile, LIST_TYPE);
		ContentValues values = new ContentValues();
		// Any type other than "black", including the empty string for an unknown number, becomes
		// "black"; "black" becomes "white". Every row with that mobile is updated, and none if the
		// number is absent.
		values.put(LIST_TYPE, "black".equals(type) ? "white" : "black");
		mConn.getConnection().update(TABLE_NAME, values, LIST_MOBILE + "=?",
				new String[] { mobile });
	}

	public void deleteBy(String key, String value) {
		mConn.getConnection().delete(TABLE_NAME, key + "=?",
				new String[] { value });
	}

	public void deleteAll() {
		// A null where clause deletes every row of both lists.
		mConn.getConnection().delete(TABLE_NAME, null, null);
	}
}
