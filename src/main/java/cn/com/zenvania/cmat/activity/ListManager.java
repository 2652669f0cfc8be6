/*
 * Wraps ListDataBase to add, update, delete, list and filter stored mobile numbers. creatListDB
 * must be called first, because every other method uses ld.
 */
package cn.com.zenvania.cmat.activity;

import android.content.Context;

import cn.com.zenvania.cmat.DataBase.ListDataBase;

import java.util.ArrayList;
import java.util.HashMap;

public class ListManager {
	private ListDataBase ld;
	
	static final String LIST_VALUE = "mobile";
	
	String mobile;
	
	/**
	 * Builds the database helper only on the first call and creates the table if it does not
	 * exist; later calls do nothing.
	 */
	public void creatListDB(Context ct) {
		if (ld == null) {
			ld = new ListDataBase(ct);
			if (!ld.isTableExits()) {
				ld.createTable();
			}
		}
	}

	private String getMobile() {
		return mobile;
	}

	private void setMobile(String in) {
		this.mobile = in;
	}

	public ArrayList<HashMap<String, Object>> getAll() {
		return ld.queryTable();
	}

	/**
	 * Stores the number in the mobile field and then passes that same value to the insert.
	 */
	public void addMobileList(String mobile) {
		setMobile(mobile);
		ld.insertTable(getMobile());
	}
	
	public void upDateMobileList(String mobile) {
		setMobile(mobile);
		ld.upDateList(getMobile());
	}

	public void deleteMobileList() {
		ld.deleteTable();
	}
	
	/**
	 * Matches the given number against the "mobile" column.
	 */
	public boolean filterListBy(String mobile) {
		return ld.filterList(LIST_VALUE, mobile);
	}
}
