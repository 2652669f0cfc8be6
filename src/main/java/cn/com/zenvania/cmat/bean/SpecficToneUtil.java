/*
 * Saves special-tone entries through SpecificToneListDataBase, choosing between update and insert
 * by name. The four string fields are a separate holder that addSpecficTone does not read.
 */
package cn.com.zenvania.cmat.bean;

import android.content.Context;

import cn.com.zenvania.cmat.DataBase.SpecificToneListDataBase;

/**
 * 特谱辅助类
 */
public class SpecficToneUtil {
	static final String TAG = "SpecficToneUtil";

	private String ringName;
	private String ringUrl;
	private String ringDesc;
	private String ringType;

	private Context mContext;
	private SpecificToneListDataBase dbSpecificTone;

	/**
	 * The fields start as empty strings, so the getters return an empty string rather than null
	 * until a setter is called.
	 */
	public SpecficToneUtil(Context c) {
		ringUrl = "";
		ringDesc = "";
		ringType = "";
		ringName = "";

		mContext = c;
		dbSpecificTone = new SpecificToneListDataBase(mContext);
	}

	/**
	 * 添加特谱音记录，已有同名记录时更新
	 * 
	 * @param ringName
	 *            名称
	 * @param ringUrl
	 *            url
	 * @param ringDesc
	 *            描述
	 * @param ringType
	 *            类型
	 */
	public void addSpecficTone(String ringName, String ringUrl, String ringDesc, String ringType) {
		// A true result from insertList on the ring_name column leads to an update of the row for
		// this name. A false result leads to inserting a new row with all four values.
		if (dbSpecificTone.insertList("ring_name", ringName)) {
			dbSpecificTone.updateList(ringName, ringUrl, ringDesc, ringType);
		} else {
			dbSpecificTone.insertTable(ringName, ringUrl, ringDesc, ringType);
		}
	}

	public String getRingName() {
		return ringName;
	}

	public void setRingName(String ringName) {
		this.ringName = ringName;
	}

	public String getRingUrl() {
		return ringUrl;
	}

	public void setRingUrl(String ringUrl) {
		this.ringUrl = ringUrl;
	}

	public String getRingDesc() {
		return ringDesc;
	}

	public void setRingDesc(String ringDesc) {
		this.ringDesc = ringDesc;
	}

	public String getRingType() {
		return ringType;
	}

	public void setRingType(String ringType) {
		this.ringType = ringType;
	}

}
