/*
 * Adds voice-mail records to VoiceMailData without repeats, and carries a set of per-message
 * string fields through getters and setters. addVoiceMail works only from its arguments, so those
 * fields have no effect on what is written.
 */
package cn.com.zenvania.cmat.bean;

import android.content.Context;

import cn.com.zenvania.cmat.DataBase.VoiceMailData;

public class VoiceMailUtil {
	private int countVoiceMail;
	private String result;
	private String mCallerNumber;
	private String mCallTime;
	private String mMessageName;
	private String mMessageUrl;

	private Context mContext;
	private VoiceMailData dbVoiceMail;

	public VoiceMailUtil(Context c) {
		countVoiceMail = 0;
		result = null;
		mCallTime = null;
		mMessageName = null;
		mMessageUrl = null;
		mContext = c;
		dbVoiceMail = new VoiceMailData(mContext);
	}

	public void addVoiceMail(String caller, String time, String msgName,
			String msgUrl) {
		// The caller and time pair is the duplicate check. A second call with the same pair writes
		// nothing, even if the name or address differ.
		if (!dbVoiceMail.hasVoiceMailRecord(caller, time))
			dbVoiceMail.insertNewRecord(caller, time, msgName, msgUrl);
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getCaller_numer() {
		return mCallerNumber;
	}

	public void setCaller_numer(String caller_numer) {
		this.mCallerNumber = caller_numer;
	}

	public String getTime() {
		return mCallTime;
	}

	public void setTime(String time) {
		this.mCallTime = time;
	}

	public String getMessage_name() {
		return mMessageName;
	}

	public void setMessage_name(String message_name) {
		this.mMessageName = message_name;
	}

	public String getMessage_url() {
		return mMessageUrl;
	}

	public void setMessage_url(String message_url) {
		this.mMessageUrl = message_url;
	}
}
