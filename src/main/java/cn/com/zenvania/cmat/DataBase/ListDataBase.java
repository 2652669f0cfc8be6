/*
 * Keeps a one-column table of phone numbers, with createTable guarded the same way as the other
 * tables so that each instance issues the CREATE once. upDateList adds a number only when
 * filterList finds no row with it, queryTable returns every row as maps keyed ID and LIST_MOBILE,
 * and deleteTable empties the table.
 */
package cn.com.zenvania.cmat.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

//本地联系人号码列表数据库
public class ListDataBase extends AbstractTable {

	static final String TAG = "ListDataBase";

	static final String TABLE_NAME = "mobile_list_data";
	static final String ID = "_id";
	public static final String LIST_MOBILE = "mobile";

	public ListDataBase(Context ct) {
		super(ct);
	}

	public void createTable() {
		if (!bCreated) {
			synchronized (lock) {
				// Checked again under the shared lock, so two threads cannot both run the CREATE.
				if (bCreated)
					return;
				super.createTable("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
						+ " ( " + ID + " integer primary key autoincrement, "
						+ LIST_MOBILE + " text);");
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

	public long insertTable(String mobile) {
		ContentValues values = new ContentValues();
		values.put(LIST_MOBILE, mobile);
		return mConn.getConnection().insert(TABLE_NAME, null, values);
	}

	// 号码不在表中时加入
	public void upDateList(String mobile) {
		// The check and the insert are two separate statements, so duplicates are only kept out
		// when calls do not overlap.
		if (!filterList(LIST_MOBILE, mobile)) {
			insertTable(mobile);
		}
	}

	public ArrayList<HashMap<String, Object>> queryTable() {
		Cursor c = mConn.getConnection().query(TABLE_NAME,
				new String[] { ID, LIST_MOBILE }, null, null, null, null, null);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		while (c.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(ID, c.getInt(0));
			map.put(LIST_MOBILE, c.getString(1));
			list.add(map);
		}
		c.close();
		return list;
	}

	public boolean filterList(String key, String value) {
		// Only ID is fetched, since just the number of matches is used.
		Cursor c = mConn.getConnection().query(TABLE_NAME,
				new String[] { ID }, key + "=?", new String[] { value },
				null, null, null);
		boolean isHave = c.getCount() > 0;
		c.close();
		return isHave;
	}

	public void deleteTable() {
		mConn.getConnection().delete(TABLE_NAME, null, null);
	}
}
