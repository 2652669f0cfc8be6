/*
 * Plain holder of four strings describing a mode: its type, ring, duration and previous ring. All
 * are null until set, and nothing here parses or checks the values.
 */
package cn.com.zenvania.cmat.bean;

public class ContextUalModeRecord {
	private String modeType = null;
	private String modeRing = null;
	private String duration = null;
	private String previousRing = null;
	public String getModeType() {
		return modeType;
	}
	public void setModeType(String modeType) {
		this.modeType = modeType;
	}
	public String getModeRing() {
		return modeRing;
	}
	public void setModeRing(String modeRing) {
		this.modeRing = modeRing;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getPreviousRing() {
		return previousRing;
	}
	public void setPreviousRing(String previousRing) {
		this.previousRing = previousRing;
	}
}
