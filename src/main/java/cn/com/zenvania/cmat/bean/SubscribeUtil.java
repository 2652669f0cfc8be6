/*
 * Stores and reads subscription settings in the commassistant shared-preferences file.
 * flagSubScribeVer compares an incoming version with the one under the subscribe key and records
 * it when they differ. setSubscribeCommand saves a command's type, content, code and description
 * under keys suffixed with the command type. The getSubscribeSMS methods read back the entry whose
 * type is Globe.SUBSCRIBE_BY_SMS.
 */
package cn.com.zenvania.cmat.bean;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;

public class SubscribeUtil {
	static final String TAG = "SubScribeUtil";
	public static final String CMD_TYPE = "cmd-type";
	public static final String CMD_CONTENT = "cmd-content";
	public static final String CMD_CODE = "cmd-code";
	public static final String CMD_DESC = "cmd-desc";
	public static final String SUBSCRIBE_TYPE = "subscribe-type";
	public static final String SUBSCRIBE_VER = "subscribe-ver";
	private String _subscribe_type;
	private String _subscribe_ver;
	private String _cmd_code;
	private String _cmd_type;
	private String _cmd_content;
	private String _cmd_desc;

	private Context mContext;

	private SharedPreferences preferences;

	public SubscribeUtil(Context c) {

		mContext = c;
		preferences = mContext.getSharedPreferences("commassistant",
				Context.MODE_PRIVATE);
		loadData();
	}

	private void loadData() {

	}

	/**
	 * 标记订购短信
	 * 
	 * @return 是否更新
	 */
	public boolean flagSubScribeVer(final String sVer) {

		String sub_ver = selSubScribeVer();
		// sVer is dereferenced here, so it must not be null. An equal stored version returns false
		// without writing anything.
		if (sVer.equals(sub_ver)) {
			return false;
		} else {
			SharedPreferences.Editor fileEditor = mContext.getSharedPreferences("commassistant",
					Context.MODE_PRIVATE).edit();
			fileEditor.putString("subscribe", sVer);
			fileEditor.commit();

		}
		return true;
	}

	/**
	 * 查询订购短信
	 * 
	 * @return 订购短信版本
	 */
	public String selSubScribeVer() {
		String sp_sub_ver = "";
		try {
			SharedPreferences subScribeVer = mContext.getSharedPreferences(
					"commassistant", Context.MODE_PRIVATE);
			// Reads the subscribe key, the one flagSubScribeVer writes, not the subscribe-ver key
			// that setSubscribeVer writes. The built-in default is returned when the key is
			// missing or reading throws.
			sp_sub_ver = subScribeVer.getString("subscribe", "20000101");
		} catch (Exception ee) {
			sp_sub_ver = "20000101";
		}

		return sp_sub_ver;
	}

	private void setCmd() {

		Globe.SENDTO = _cmd_code;
		Globe.MESSAGE = _cmd_content;
	}

	public String getSubscribeSMSContent() {
		// Returns an empty string when no SMS-type command has been saved.
		return preferences.getString(CMD_CONTENT + Integer.toString(Globe.SUBSCRIBE_BY_SMS), "");
	}

	public String getSubscribeSMSNumber() {
		return preferences.getString(CMD_CODE + Integer.toString(Globe.SUBSCRIBE_BY_SMS), "");
	}

	public String getSubscribeSMSDesc() {
		return preferences.getString(CMD_DESC + Integer.toString(Globe.SUBSCRIBE_BY_SMS), "");
	}

	public void setSubscribeVer(String verStr) {
		SharedPreferences.Editor verEditor = preferences.edit();
		verEditor.putString(SUBSCRIBE_VER, verStr);
		verEditor.commit();
	}

	public void setSubscribeCommand(int mCmdType, String mCmdContent,
			String mCmdCode, String mCmdDesc) {
		CLog.v(TAG, "setSubscribeCommand:" + mCmdType + "," + mCmdContent + ","
				+ mCmdCode + "," + mCmdDesc);
		// Each key gets the type's decimal text as a suffix: type 1 stores cmd-type1,
		// cmd-content1, cmd-code1 and cmd-desc1. One entry is kept per type, and a repeat call
		// overwrites it.
		String typeStr = Integer.toString(mCmdType);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(CMD_TYPE + typeStr, mCmdType);
		editor.putString(CMD_CONTENT + typeStr, mCmdContent);
		editor.putString(CMD_CODE + typeStr, mCmdCode);
		editor.putString(CMD_DESC + typeStr, mCmdDesc);
		editor.commit();
	}

}
