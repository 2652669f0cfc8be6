/*
 * Collects one missed call's caller, time and type through setters, then records it.
 * addRemoteMissedCall adds the caller to Globe.treeMissCall and inserts it into the preview table,
 * and with 0 into the temp table. reset clears the fields for the next call.
 */
package cn.com.zenvania.cmat.bean;

import android.content.Context;

import cn.com.zenvania.cmat.DataBase.MissedCallData_Temp;
import cn.com.zenvania.cmat.DataBase.MissedCallData_preview;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;

public class MissedCallUtil {
	public static final String TAG = "MissedCallUtil";
	/**
	 * Only the length of this string is used: a time counts as valid when it has 19 characters.
	 */
	private static final String TIME_FORMAT = "2000-01-01 01:00:00";
	private String mCaller = "";
	private String mTime = "";
	private int mType = -1;
	private Context mContext;
	private MissedCallData_preview dbMissedCall_preview;
	private MissedCallData_Temp dbMissed_temp;

	public MissedCallUtil(Context context) {
		super();
		this.mContext = context;

		dbMissedCall_preview = new MissedCallData_preview(mContext);
		dbMissed_temp = new MissedCallData_Temp(mContext);
	}

	/**
	 * 添加未接来电
	 */
	public void addRemoteMissedCall() {
		// 时间长度与默认格式一致时才记录
		if (mTime.length() == TIME_FORMAT.length()) {
			Globe.treeMissCall.add(mCaller);
			// 添加到本地数据库储存。
			dbMissedCall_preview.insertNewRercord(mCaller, mTime);
			// 插入到临时表中
			dbMissed_temp.insertNewRercord(mCaller, mTime, 0);
		} else {
			// 只写日志记录
			CLog.e(TAG, "time for service=" + mTime);
		}
	}

	public void reset() {
		// After reset mTime is empty, so addRemoteMissedCall only logs until a time is set again.
		mCaller = "";
		mTime = "";
		mType = -1;
	}

	public String getCaller() {
		return mCaller;
	}

	public void setCaller(String caller) {
		mCaller = caller;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}
}
