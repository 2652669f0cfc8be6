/*
 * Plain holder of six strings for one ring: a result, a URL, the file name and description, and a
 * group name and type. All start null, and no setter checks its input.
 */
package cn.com.zenvania.cmat.bean;

public class RingRecord {
	private String result = null;
	private String ring_url = null;
	//铃声文件名称
	private String ring_name = null;
	//铃声文件的描述
	private String ring_desc = null;
	/**
	 * Group name and group type are independent fields, and nothing here keeps them consistent
	 * with each other.
	 */
	private String ring_group_name = null;
	private String ring_group_type = null;
	public String getRing_url() {
		return ring_url;
	}
	public void setRing_url(String ring_url) {
		this.ring_url = ring_url;
	}
	public String getRing_group_name() {
		return ring_group_name;
	}
	public void setRing_group_name(String ring_group_name) {
		this.ring_group_name = ring_group_name;
	}
	public String getRing_group_type() {
		return ring_group_type;
	}
	public void setRing_group_type(String ring_group_type) {
		this.ring_group_type = ring_group_type;
	}
	public String getRing_name() {
		return ring_name;
	}
	public void setRing_name(String ring_name) {
		this.ring_name = ring_name;
	}
	public String getRing_desc() {
		return ring_desc;
	}
	public void setRing_desc(String ring_desc) {
		this.ring_desc = ring_desc;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
}
