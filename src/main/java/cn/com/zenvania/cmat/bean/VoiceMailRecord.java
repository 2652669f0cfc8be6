/*
 * Plain holder for one voice-mail entry, with result, caller number, message time, recording name
 * and remote recording address, all as strings. Every field is null until its setter is called,
 * and no method checks or converts the values.
 */
package cn.com.zenvania.cmat.bean;

public class VoiceMailRecord {
	private String result = null;// 结果
	private String caller_numer = null;// 主叫号码
	private String time = null;// 留言时间
	private String message_name = null;// 录音名称
	private String message_url = null;// 录音远程地址

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getCaller_numer() {
		return caller_numer;
	}

	public void setCaller_numer(String caller_numer) {
		this.caller_numer = caller_numer;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMessage_name() {
		return message_name;
	}

	public void setMessage_name(String message_name) {
		this.message_name = message_name;
	}

	public String getMessage_url() {
		return message_url;
	}

	public void setMessage_url(String message_url) {
		this.message_url = message_url;
	}

}
