/*
 * Shared base for parsers that read an XML string given at construction. Subclasses call
 * getInputStream() to get the text as bytes, then match element names against the tag constants
 * declared here. The string is held unchanged, so each call returns a new stream that starts at
 * the beginning of the same text.
 */
package cn.com.zenvania.cmat.adapter;

import cn.com.zenvania.cmat.utils.CLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public abstract class BaseAllSynParser implements AllSynParser {

	static final String TAG = "BaseAllSynParser";
	
	/**
	 * Raw XML, set once by the constructor. getInputStream() converts it on every call and nothing
	 * here modifies it.
	 */
	String str;

	protected BaseAllSynParser(String xml) {		
		this.str = xml;
		
	}
	
	protected InputStream getInputStream() {
		
		InputStream stream = null;
		try {
			// getBytes() encodes with the platform default charset. The parser then decodes these
			// bytes using the XML declaration or its own default.
			stream = new ByteArrayInputStream(str.getBytes());
		} catch (Exception e) {
			// On any failure, such as a null string, the error is logged and null is returned, so
			// the caller receives a null stream rather than an exception.
			CLog.v(TAG, "getInputStream Except=" + e.toString());
		}
		return stream;
	}
	
	/**
	 * Subclasses match these element names case-insensitively. CHANNEL_STATUS holds the sdk-flag
	 * tag and CONTEXTUAL_MODE holds the situation-mode tag, so the constant name does not always
	 * echo the XML name.
	 */
	static final String CHANNEL_STATUS = "sdk-flag";
	static final String SERVICE_TYPE = "service-type";
	static final String SERVICE_STATUS = "service-status";
	static final String REG_STATUS = "reg-status";
	static final String CUSTOMER = "customer";
	static final String MAS = "mas";
	
	static final String POWER_ON_ALERT = "power-on-alert";
	static final String POA_STATUS = "poa-status";
	
	static final String SPECIFIC_TONE = "specific-tone";
	static final String USER_SPECIFIC_TONE = "user-specific-tone";
	static final String TIME = "time";
	static final String STATUS = "status";
	static final String RESULT = "result";
	static final String NUMBER = "number";
	static final String NUMBER_CHANGE = "number-change";
	
	static final String RING_DESC = "ring-desc";
	static final String RING_GROUP_NAME = "ring-group-name";
	static final String RING_GROUP_TYPE = "ring-group-type";
	static final String RING_NAME = "ring-name";
	static final String RING_URL = "ring-url";
	static final String RING_RECORD = "ring-record";
	static final String SPECIFIC_TONE_LIST = "specific-tone-list";
	
	static final String VOICE_MAIL = "voice-mail";
	static final String VOICE_MAIL_RECORD = "voice-mail-record";
	static final String CALLER_NUMBER = "caller-number";
	static final String MESSAGE_NAME = "message-name";
	static final String MESSAGE_URL = "message-url";
	
	static final String CONTEXTUAL_MODE = "situation-mode";
	static final String MODE_TYPE = "mode-type";
	static final String MODE_RING = "mode-ring";
	static final String DURATION = "duration";
	static final String PREVIOUS_RING = "previous-ring";
	
	static final String CALL_FORWARDING_NUM = "call-forwarding-num";
	
	static final String SPECIFIC_TONE_VALUE = "specific-tone-value";
	
	static final String CALLER_NOTIFY = "caller-notify";
	static final String BEGIN_TIME = "begin-time";
	static final String END_TIME = "end-time";
	
	static final String SMS_CONTENT = "sms-content";
	static final String SMS_RECORD = "sms-record";

}
