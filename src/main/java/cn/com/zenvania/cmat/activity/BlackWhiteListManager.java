/*
 * Keeps a black list and a white list of phone numbers in a BlackWhiteListDataBase table, with
 * each row tagged by a list type of "black" or "white". creatListDB must run first: it creates the
 * database helper and the context, and every other method reads them. The add methods insert a
 * number only when no row already holds it. The delete methods report whether any row matched
 * before deleting. getAllList copies both query results into the public black and white fields for
 * callers to read.
 */
package cn.com.zenvania.cmat.activity;

import android.content.Context;
import android.widget.Toast;

import cn.com.zenvania.cmat.DataBase.BlackWhiteListDataBase;
import cn.com.zenvania.cmat.utils.CLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class BlackWhiteListManager {

	/**
	 * Null until creatListDB runs; every list method dereferences it, so calling one earlier
	 * throws NullPointerException.
	 */
	private BlackWhiteListDataBase bwd;

	/**
	 * bl_array and wt_array hold the raw results of the last getAllList call; black and white hold
	 * Vector copies of the same row maps.
	 */
	public ArrayList<HashMap<String, Object>> bl_array;
	public ArrayList<HashMap<String, Object>> wt_array;
	public List<HashMap<String, Object>> black = null;
	public List<HashMap<String, Object>> white = null;
	/**
	 * Scratch slot that getAllList leaves pointing at the last row it copied.
	 */
	public HashMap<String, Object> com = null;

	/**
	 * Staging fields that addBlackList and addWhiteList overwrite on each call and read back for
	 * the insert.
	 */
	String list_mobile;
	String list_name;
	String list_from;
	String list_mode;
	String list_key;

	/**
	 * Values written to and matched against the list_type column.
	 */
	public static final String LIST_TYPE_BLACK = "black";
	public static final String LIST_TYPE_WHITE = "white";

	static final String LIST_FROM_CONTOCT = "contoct";
	static final String LIST_FROM_INBOX = "inbox";
	static final String LIST_FROM_RECORD = "record";
	static final String LIST_FROM_SIM = "sim";
	static final String LIST_FROM_USER = "user";

	/**
	 * Needed by showToast; set on each creatListDB call.
	 */
	private Context context;

	/**
	 * The helper is built only once, and the table is created only if missing; later calls just
	 * replace the context.
	 */
	public void creatListDB(Context ct) {
		this.context = ct;

		if (bwd == null) {
			bwd = new BlackWhiteListDataBase(ct);
			if (!bwd.isTableExits()) {
				bwd.createTable();
			}
		}
	}

	private void setListMobile(String mobile) {
		list_mobile = mobile;
	}

	private void setListName(String name) {
		list_name = name;
	}

	private void setListFrom(String from) {
		list_from = from;
	}

	private void setListMode(String mode) {
		list_mode = mode;
	}

	private void setListKey(String key) {
		list_key = key;
	}

	private String getListMobile() {
		return list_mobile;
	}

	private String getListName() {
		return list_name;
	}

	private String getListFrom() {
		return list_from;
	}

	private String getListMode() {
		return list_mode;
	}

	private String getListKey() {
		return list_key;
	}

	/**
	 * Rebuilds both Vectors from fresh queries on every call, so earlier contents are discarded;
	 * the row maps themselves are shared, not copied.
	 */
	public void getAllList() {
		int i;
		black = new Vector<HashMap<String, Object>>();
		bl_array = getBlackList();
		for (i = 0; i < bl_array.size(); i++) {
			com = bl_array.get(i);
			black.add(com);
		}

		white = new Vector<HashMap<String, Object>>();
		wt_array = getWhiteList();
		for (i = 0; i < wt_array.size(); i++) {
			com = wt_array.get(i);
			white.add(com);
		}
	}

	public ArrayList<HashMap<String, Object>> getBlackList() {
		return bwd.queryList(LIST_TYPE_BLACK);
	}

	public ArrayList<HashMap<String, Object>> getWhiteList() {
		return bwd.queryList(LIST_TYPE_WHITE);
	}

	/**
	 * True when any row's mobile column equals the given number.
	 */
	public boolean filterListBy(String mobile) {
		return bwd.filterList("mobile", mobile);
	}

	/**
	 * Returns true only when a row was inserted. The existence check passes only the mobile column
	 * and value, with no list type.
	 */
	public boolean addBlackList(String mobile, String name, String from,
			String mode, String key) {

		setListMobile(mobile);
		setListName(name);
		setListFrom(from);
		setListMode(mode);
		setListKey(key);
		boolean is_add;

		if (!bwd.filterList("mobile", mobile)) {
			bwd.insertTable(LIST_TYPE_BLACK, getListMobile(), getListName(),
					getListFrom(), getListMode(), getListKey());
			is_add = true;
		} else {
			is_add = false;
		}
		return is_add;
	}

	public boolean addWhiteList(String mobile, String name, String from,
			String mode, String key) {

		setListMobile(mobile);
		setListName(name);
		setListFrom(from);
		setListMode(mode);
		setListKey(key);
		boolean is_add;

		if (!bwd.filterList("mobile", mobile)) {
			bwd.insertTable(LIST_TYPE_WHITE, getListMobile(), getListName(),
					getListFrom(), getListMode(), getListKey());
			is_add = true;
		} else {
			is_add = false;
		}
		return is_add;
	}

	/**
	 * Deletes only when a matching row exists, and returns whether one did.
	 */
	public boolean deleteSelectList(String mobile) {
		boolean is_existed;

		if (bwd.filterList("mobile", mobile)) {
			is_existed = true;
			bwd.deleteBy("mobile", mobile);
		} else {
			is_existed = false;
		}
		return is_existed;
	}

	/**
	 * Removes every black-type row; returns false and does nothing when there are none.
	 */
	public boolean deleteBlackList() {
		boolean is_existed;

		if (bwd.filterList("list_type", LIST_TYPE_BLACK)) {
			is_existed = true;
			bwd.deleteBy("list_type", LIST_TYPE_BLACK);
		} else {
			is_existed = false;
		}
		return is_existed;
	}

	public boolean deleteWhiteList() {
		boolean is_existed;

		if (bwd.filterList("list_type", LIST_TYPE_WHITE)) {
			is_existed = true;
			bwd.deleteBy("list_type", LIST_TYPE_WHITE);
		} else {
			is_existed = false;
		}
		return is_existed;
	}

	/**
	 * A status of "black" targets the black list and any other status targets the white list. It
	 * returns false when the stored type already equals the target. Example: status "black" with a
	 * stored type of "white" calls bwd.moveList and returns true.
	 */
	public boolean moveList(String mobile, String status) {
		boolean is_moved;

		if (status.equals("black")) {
			if (bwd.getListValueBy("mobile", mobile, "list_type").equals(
					"black")) {
				is_moved = false;
			} else {
				bwd.moveList(mobile);
				is_moved = true;
			}
		} else {
			if (bwd.getListValueBy("mobile", mobile, "list_type").equals(
					"white")) {
				is_moved = false;
			} else {
				bwd.moveList(mobile);
				is_moved = true;
			}
		}
		return is_moved;
	}

	/**
	 * Toast.makeText needs a Looper on the calling thread, so callers off the UI thread must
	 * prepare one.
	 */
	public void showToast(CharSequence str) {
		CLog.v("BlackWhiteListManager", "------------------show Toast----------------------");
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
}
