/*
 * Holds the results of a settings sync. These are the calling-side and called-side service status
 * strings, a tone code, a result, a number, a parsed link and several record lists. Callers fill
 * it through setters and read it back through getters, and parsing the link is its only logic. The
 * ring-record and voice-mail lists start empty; every other list and string stays null until set,
 * so readers of those must check for null.
 */
package cn.com.zenvania.cmat.bean;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SettingSyn {
	private URL link;
	private String service_status = null;// 主叫彩印服务
	private String poa_status = null;// 被叫彩印服务
	private String specific_tone_value = null;// 特谱码
	private List<RingRecord> ringRecord = null;// 彩印描述列表
	private List<RingRecord> ringUrl = null;
	private List<RingRecord> ringGroup = null;
	private List<QueryCustomerStatus> queryStatus = null;

	public List<RingRecord> getRingUrl() {
		return ringUrl;
	}

	public void setRingUrl(List<RingRecord> ringUrl) {
		this.ringUrl = ringUrl;
	}

	public List<RingRecord> getRingGroup() {
		return ringGroup;
	}

	public void setRingGroup(List<RingRecord> ringGroup) {
		this.ringGroup = ringGroup;
	}

	private List<VoiceMailRecord> voice_mail_record = null;// 语音信箱描述列表
	private List<ContextUalModeRecord> contextualModeRecord = null;// 情景模式描述列表
	private String result = null;// 结果
	private String number = null;

	/**
	 * Only these two lists are created here. On a fresh object getRingRecord and
	 * getVoice_mail_record return an empty list, while getRingUrl, getRingGroup,
	 * getContextualModeRecord and getQueryStatus return null.
	 */
	public SettingSyn() {
		ringRecord = new ArrayList<RingRecord>();
		voice_mail_record = new ArrayList<VoiceMailRecord>();
	}

	/**
	 * Parses the string at once, so a malformed link fails when it is set. The checked
	 * MalformedURLException is rethrown wrapped in an unchecked RuntimeException, and the field
	 * keeps its previous value because the assignment never runs.
	 */
	public void setLink(String link) {
		try {
			this.link = new URL(link);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public URL getLink() {
		return this.link;
	}

	public String getService_status() {
		return service_status;
	}

	public void setService_status(String service_status) {
		this.service_status = service_status;
	}

	public String getPoa_status() {
		return poa_status;
	}

	public void setPoa_status(String poa_status) {
		this.poa_status = poa_status;
	}

	public String getSpecific_tone_value() {
		return specific_tone_value;
	}

	public void setSpecific_tone_value(String specific_tone_value) {
		this.specific_tone_value = specific_tone_value;
	}

	public List<RingRecord> getRingRecord() {
		return ringRecord;
	}

	/**
	 * Stores the given list reference as is; passing null replaces the empty list made by the
	 * constructor.
	 */
	public void setRingRecord(List<RingRecord> ringRecord) {
		this.ringRecord = ringRecord;
	}

	public List<VoiceMailRecord> getVoice_mail_record() {
		return voice_mail_record;
	}

	public void setVoice_mail_record(List<VoiceMailRecord> voice_mail_record) {
		this.voice_mail_record = voice_mail_record;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public List<ContextUalModeRecord> getContextualModeRecord() {
		return contextualModeRecord;
	}

	public void setContextualModeRecord(
			List<ContextUalModeRecord> contextualModeRecord) {
		this.contextualModeRecord = contextualModeRecord;
	}

	public List<QueryCustomerStatus> getQueryStatus() {
		return queryStatus;
	}

	public void setQueryStatus(List<QueryCustomerStatus> queryStatus) {
		this.queryStatus = queryStatus;
	}

}
