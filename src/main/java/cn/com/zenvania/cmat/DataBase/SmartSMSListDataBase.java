/*
 * Stores the blocking list for smart SMS filtering in one SQLite table. Each row holds a type, a
 * value, a profile type and a deletable flag of "yes" or "no". createTable must run before the
 * query and update methods: it creates the table and, while the created flag is still false, seeds
 * four undeletable default rows from string resources. Reads return each row as a map keyed by the
 * column constants. filterList, updateListBy and deleteBy take a column name as a parameter and
 * splice it into the SQL text, binding only the value. The connection, lock and created flag come
 * from AbstractTable.
 */
package cn.com.zenvania.cmat.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.utils.CLog;

import java.util.ArrayList;
import java.util.HashMap;

//智能屏蔽黑名单列表数据库
public class SmartSMSListDataBase extends AbstractTable {

	static final String TAG = "SmartSMSListDataBase";

	// 数据库表名
	static final String TABLE_NAME = "smart_list_data";
	// table column
	// 数据库表主键
	static final String ID = "_id";

	// 智能屏蔽黑名单类型
	public static final String SMART_TYPE = "smart_type";
	// 智能屏蔽号码
	public static final String SMART_VALUE = "smart_value";
	// 智能屏蔽的模式，普通模式、测试模式
	public static final String SMART_PROFILE_TYPE = "smart_profile_type";
	// 智能屏蔽表中的默认值是否可删，yes可删，no不可删
	public static final String SMART_DEL_VALUE = "smart_del";

	/**
	 * Kept for reading string resources in initDefault and deleteAll.
	 */
	Context context;

	public SmartSMSListDataBase(Context ct) {

		super(ct);
		context = ct;
	}

	public void createTable() {

		// Double-checked creation: the outer test avoids taking the lock once the table is
		// created, and the re-check inside the lock stops a thread that waited on the lock from
		// creating and seeding a second time.
		if (!bCreated) {
			synchronized (lock) {
				if (bCreated)
					return;

				String createSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
						+ " ( "
						+ ID
						+ " integer primary key autoincrement, "
						+ SMART_TYPE
						+ " text, "
						+ SMART_VALUE
						+ " text, "
						+ SMART_PROFILE_TYPE
						+ " text, "
						+ SMART_DEL_VALUE
						+ " text"
						+ ");";

				super.createTable(createSQL);

				// Seeding runs inside the lock and before bCreated is set, so a caller blocked on
				// the lock returns at the re-check only after the defaults are in.
				initDefault();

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

	// 初始化智能屏蔽表中的默认值（相关的分类和黑名单）
	private void initDefault() {

		// 记录默认的屏蔽分类、黑名单
		String list_type1 = context.getResources().getString(
				R.string.smartSMS_list_de_type1);
		String list_type2 = context.getResources().getString(
				R.string.smartSMS_list_de_type2);
		String list_type3 = context.getResources().getString(
				R.string.smartSMS_list_de_type3);
		String list_type4 = context.getResources().getString(
				R.string.smartSMS_list_de_type4);
		String list_de_value1 = context.getResources().getString(
				R.string.smartSMS_list_de_value1);
		String list_de_value2 = context.getResources().getString(
				R.string.smartSMS_list_de_value2);
		String list_de_value3 = context.getResources().getString(
				R.string.smartSMS_list_de_value3);
		String list_de_value4 = context.getResources().getString(
				R.string.smartSMS_list_de_value4);

		// 不可删除的此项默认值
		String smart_value_no = "no";

		// Every seeded row gets smart_del "no", which keeps it out of deleteAll, because that
		// method only selects rows marked "yes".
		String txt = "normal";
		insertTable(txt, list_de_value1, list_type1, smart_value_no);
		insertTable(txt, list_de_value2, list_type2, smart_value_no);
		insertTable(txt, list_de_value3, list_type3, smart_value_no);
		insertTable(txt, list_de_value4, list_type4, smart_value_no);
	}

	public long insertTable(String type, String value, String profile_type,
			String del) {
		CLog.v(TAG, "insertTable="+type+","+value+","+profile_type+","+del);

		ContentValues values = new ContentValues();
		values.put(SMART_TYPE, type);
		values.put(SMART_VALUE, value);
		values.put(SMART_PROFILE_TYPE, profile_type);
		values.put(SMART_DEL_VALUE, del);

		// SQLiteDatabase.insert returns the new row id, or -1 when the row could not be inserted.
		long rowId = mConn.getConnection().insert(TABLE_NAME, null, values);

		return rowId;
	}

	public ArrayList<HashMap<String, Object>> queryTable() {

		String[] columns = new String[] { ID, SMART_TYPE, SMART_VALUE,
				SMART_PROFILE_TYPE, SMART_DEL_VALUE };

		SQLiteDatabase db = mConn.getConnection();
		Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, null);

		int rows = c.getCount();

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		// An empty table gives an empty list, not null.
		if (c != null && rows > 0) {
			c.moveToFirst(); // 将指针移到开头...
			while (!c.isAfterLast()) {// 游标是否达到了尾部

				// Columns are read by position 0 to 4, which must follow the order of the columns
				// array above; reordering one without the other would put values under the wrong
				// keys.
				int _id = c.getInt(0);
				String value0 = c.getString(1);
				String value1 = c.getString(2);
				String value2 = c.getString(3);
				String value3 = c.getString(4);

				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put(ID, _id);
				map.put(SMART_TYPE, value0);
				map.put(SMART_VALUE, value1);
				map.put(SMART_PROFILE_TYPE, value2);
				map.put(SMART_DEL_VALUE, value3);
				list.add(map);
				c.moveToNext();

			}
		}

		c.close();

		return list;
	}

	// 根据分类the_type查询该分类下所有的智能屏蔽黑名单记录
	public ArrayList<HashMap<String, Object>> queryList(String the_type) {

		String[] columns = new String[] { ID, SMART_TYPE, SMART_VALUE,
				SMART_PROFILE_TYPE, SMART_DEL_VALUE };

		// Exact match on smart_type; when no row matches, the result is an empty list.
		String selection = SMART_TYPE + "=?";
		String[] selectionArgs = { the_type };

		SQLiteDatabase db = mConn.getConnection();
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs,
				null, null, null);

		int rows = c.getCount();

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		if (c != null && rows > 0) {
			c.moveToFirst(); // 将指针移到开头...
			while (!c.isAfterLast()) {// 游标是否达到了尾部

				int _id = c.getInt(0);
				String value0 = c.getString(1);
				String value1 = c.getString(2);
				String value2 = c.getString(3);
				String value3 = c.getString(4);

				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put(ID, _id);
				map.put(SMART_TYPE, value0);
				map.put(SMART_VALUE, value1);
				map.put(SMART_PROFILE_TYPE, value2);
				map.put(SMART_DEL_VALUE, value3);
				list.add(map);
				c.moveToNext();

			}
		}

		c.close();

		return list;
	}

	// 查询指定列the_type中是否存在值为filteStr的记录
	public boolean filterList(String the_type, String filteStr) {

		boolean isHave;

		String[] columns = new String[] { ID, SMART_TYPE, SMART_VALUE,
				SMART_PROFILE_TYPE, SMART_DEL_VALUE };

		// the_type is a column name placed into the SQL text, so it must be one of the column
		// constants; only filteStr is bound. The method returns true when at least one row
		// matches, for example filterList(SMART_VALUE, x) is true if any row holds x.
		String selection = the_type + "=?";
		// 根据查询内容判断记录是否存在
		String[] selectionArgs = { filteStr };

		SQLiteDatabase db = mConn.getConnection();
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs,
				null, null, null);

		int rows = c.getCount();

		if (c != null && rows > 0) {

			isHave = true;

			c.close();
		} else {

			isHave = false;
			c.close();

		}

		return isHave;
	}

	// 按照老的黑名单值，更换之后的黑名单号码，为了把原有记录的平台类型（普通、测试）也对应做相应改变
	public void updateList(String newtype, String oldNumber, String newNumber,
			String plan_type, String is_del) {
		CLog.v(TAG, "updateList="+newtype+","+oldNumber+","+newNumber+","+plan_type+","+is_del);
		String[] columns = new String[] { ID, SMART_TYPE, SMART_VALUE,
				SMART_PROFILE_TYPE, SMART_DEL_VALUE };

		// 根据原有的黑名单号码查询记录
		String selection = SMART_VALUE + "=?";
		// The row is located by its current value and only the first match's id is used, so with
		// duplicates only that one row is rewritten, with all four columns replaced. A matching
		// row is expected to exist, since the cursor is read right after moveToFirst.
		String[] selectionArgs = { oldNumber };

		SQLiteDatabase db = mConn.getConnection();

		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs,
				null, null, null);

		c.moveToFirst();

		int id = c.getInt(c.getColumnIndex(ID));

		c.close();

		ContentValues values = new ContentValues();

		values.put(SMART_TYPE, newtype);
		values.put(SMART_VALUE, newNumber);
		values.put(SMART_PROFILE_TYPE, plan_type);
		values.put(SMART_DEL_VALUE, is_del);

		String whereClause = ID + "=?";
		String[] whereArgs = { Integer.toString(id) };
		db.update(TABLE_NAME, values, whereClause, whereArgs);

	}

	// 根据指定列名key的值查询记录，将该记录中列key1的值更换为condition
	public void updateListBy(String key, String newValue, String key1,
			String condition) {
		CLog.v(TAG, "updateListBy="+key+","+newValue);
		String[] columns = new String[] { ID, SMART_TYPE, SMART_VALUE,
				SMART_PROFILE_TYPE, SMART_DEL_VALUE };

		// key names the column to search and newValue is the value looked for; only column key1 of
		// the first matching row is set to condition. For example, updateListBy(SMART_VALUE, x,
		// SMART_DEL_VALUE, "yes") makes that row eligible for deleteAll.
		String selection = key + "=?";
		String[] selectionArgs = { newValue };

		SQLiteDatabase db = mConn.getConnection();

		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs,
				null, null, null);

		c.moveToFirst();

		int id = c.getInt(c.getColumnIndex(ID));

		c.close();

		ContentValues values = new ContentValues();

		values.put(key1, condition);

		String whereClause = ID + "=?";
		String[] whereArgs = { Integer.toString(id) };
		db.update(TABLE_NAME, values, whereClause, whereArgs);

	}

	public void deleteBy(String key, String condition) {

		SQLiteDatabase db = mConn.getConnection();

		// key is spliced in as a column name, and every row whose key column equals condition is
		// removed.
		String where = key + "=?";
		String[] whereValue = { condition };

		db.delete(TABLE_NAME, where, whereValue);

	}

	public void deleteAll() {
		String[] columns = new String[] { ID, SMART_TYPE, SMART_VALUE,
				SMART_PROFILE_TYPE, SMART_DEL_VALUE };

		// Selects deletable rows whose profile equals the default profile string from resources.
		String selection = SMART_DEL_VALUE + "=? and " + SMART_PROFILE_TYPE
				+ "=?";

		String[] selectionArgs = {
				"yes",
				context.getResources().getString(
						R.string.smart_profile_default_type) };

		SQLiteDatabase db = mConn.getConnection();

		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs,
				null, null, SMART_DEL_VALUE + " desc");

		int rows = c.getCount();
		if (rows > 0) {

			String values[] = new String[rows];
			int i = 0;
			// A fresh cursor sits before the first row, so moveToNext visits the first row as
			// well; the array is sized from getCount.
			while (c.moveToNext()) {
				 String tempValue = c.getString(c.getColumnIndex(SMART_VALUE));
				values[i] = tempValue;
				i++;
			}

			String where = SMART_VALUE + "=?";

			// Deletion goes by smart_value, so every row holding a collected value is removed,
			// whatever that row's own flag or profile.
			for (int j = 0; j < values.length; j++) {
				String whereValue[] = { values[j] };
				db.delete(TABLE_NAME, where, whereValue);
			}

		}

		c.close();

	}

}
