/*
 * Persists SMS filtering rules and their version in Android shared preferences. A caller first
 * checks an incoming version with updateSmsRuleVer, then fills the rule fields through the setters
 * and calls addSmsRules once per rule with a rising count that starts at 1. setRuleRecord
 * separately stores one type and content pair in the general commassistant file opened by the
 * constructor. The version and the numbered rules each live in their own preference file.
 */
package cn.com.zenvania.cmat.bean;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.zenvania.cmat.utils.CLog;

public class SmsRulesUtil {
	static final String TAG = "SmsRulesUtil";
	private String rule_ver;
	private String rule_type;
	private String rule_content;
	private String rule_phone;
	private String rule_sum;
	private String rule_date;
	private String rule_datetime;
	private String rule_action;
	private String rule_priority;

	private Context mContext;

	private SharedPreferences preferences;

	public SmsRulesUtil(Context c) {
		mContext = c;
		preferences = mContext.getSharedPreferences("commassistant",
				Context.MODE_PRIVATE);
	}

	/**
	 * 更新短信规则版本
	 * 
	 * @return 是否更新
	 */
	public boolean updateSmsRuleVer(String _rule_ver) {
		CLog.d(TAG, "rule ver:" + _rule_ver);
		// When the stored version equals the incoming one, nothing is written and false is
		// returned. When no version is stored, the comparison is against the built-in default.
		if (selectSmsRuleVer().equals(_rule_ver)) {
			return false;
		}

		SharedPreferences.Editor containsEditor = mContext.getSharedPreferences("sms_rule_ver",
				0).edit();
		// The version file is wiped and committed before the new value is put, so it ends up
		// holding only the rule_ver entry.
		containsEditor.clear().commit();
		containsEditor.putString("rule_ver", _rule_ver);
		containsEditor.commit();
		return true;
	}

	/**
	 * 查询短信规则版本
	 * 
	 * @return 短信规则版本
	 */
	public String selectSmsRuleVer() {
		// This default is returned both when no version is stored and when a NullPointerException
		// is caught, such as one from a null context.
		String sp_rule_ver = "20000101|20000101";
		try {
			SharedPreferences spRule = mContext.getSharedPreferences(
					"sms_rule_ver", 0);
			sp_rule_ver = spRule.getString("rule_ver", "20000101|20000101");
			CLog.v(TAG, "selectSmsRuleVer:" + sp_rule_ver);

		} catch (NullPointerException e) {

		}
		return sp_rule_ver;
	}

	/**
	 * 保存短信正则
	 * 
	 * @param count
	 */
	public void addSmsRules(int count) {
		CLog.v(TAG, "sms rules filter ：\n" + rule_type + "\n" + rule_content);
		SharedPreferences.Editor rulesEditor = mContext.getSharedPreferences("rule-record", 0)
				.edit();
		// Count 1 starts a new rule set, so the whole rule-record file is cleared first. Rules
		// from an earlier set are dropped only on this path.
		if (count == 1) {
			CLog.v(TAG, "sms is new version");
			rulesEditor.clear().commit();// 当短信规则中含有第一条时，最新版本来到，删除老版本
		}
		// Each field is keyed by its name plus the count: count 3 writes rule_type3, rule_content3
		// and so on. rule_ver is not written here.
		rulesEditor.putString("rule_type" + count, rule_type);
		rulesEditor.putString("rule_content" + count, rule_content);
		rulesEditor.putString("rule_phone" + count, rule_phone);
		rulesEditor.putString("rule_sum" + count, rule_sum);
		rulesEditor.putString("rule_date" + count, rule_date);
		rulesEditor.putString("rule_datetime" + count, rule_datetime);
		rulesEditor.putString("rule_action" + count, rule_action);
		rulesEditor.putString("rule_priority" + count, rule_priority);
		rulesEditor.commit();
	}

	public String getRule_ver() {
		return rule_ver;
	}

	public void setRuleVer(String rule_ver) {
		this.rule_ver = rule_ver;
	}

	public String getRule_type() {
		return rule_type;
	}

	public void setRule_type(String rule_type) {
		this.rule_type = rule_type;
	}

	public String getRule_content() {
		return rule_content;
	}

	public void setRule_content(String rule_content) {
		this.rule_content = rule_content;
	}

	public String getRule_phone() {
		return rule_phone;
	}

	public void setRule_phone(String rule_phone) {
		this.rule_phone = rule_phone;
	}

	public String getRule_sum() {
		return rule_sum;
	}

	public void setRule_sum(String rule_sum) {
		this.rule_sum = rule_sum;
	}

	public String getRule_date() {
		return rule_date;
	}

	public void setRule_date(String rule_date) {
		this.rule_date = rule_date;
	}

	public String getRule_datetime() {
		return rule_datetime;
	}

	public void setRule_datetime(String rule_datetime) {
		this.rule_datetime = rule_datetime;
	}

	public String getRule_action() {
		return rule_action;
	}

	public void setRule_action(String rule_action) {
		this.rule_action = rule_action;
	}

	public String getRule_priority() {
		return rule_priority;
	}

	public void setRule_priority(String rule_priority) {
		this.rule_priority = rule_priority;
	}

	public void setRuleRecord(int mRuleType, String mRuleContent) {
		CLog.d(TAG, "setRuleRecord:" + mRuleType + "," + mRuleContent);
		// The type's decimal text becomes the key suffix. Type 2 is stored as sms-rule-type2
		// holding 2 and sms-rule-content2 holding the content, and a later call with the same type
		// overwrites both.
		String typeStr = Integer.toString(mRuleType);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("sms-rule-type" + typeStr, mRuleType);
		editor.putString("sms-rule-content" + typeStr, mRuleContent);
		editor.commit();
	}
}
