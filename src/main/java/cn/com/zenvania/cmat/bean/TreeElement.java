/*
 * Describes one row of a two-level tree with the id, parent, child flags and level given at
 * construction, and the display text and icon flags set afterwards through setContent. Only level,
 * expanded, read, callPhone and read_num can change after that, as the UI expands rows, marks
 * calls read or toggles calling. The content getters return null until setContent has run.
 */
package cn.com.zenvania.cmat.bean;

/**
 * One row of the missed-call tree: a caller (level 0, with children) or one of its calls
 * (level 1). getParent returns the very String given, which callers compare with ==.
 */
public class TreeElement {
	private String id;
	private boolean mhasParent;
	private boolean mhasChild;
	private String parent;
	private int level;
	private boolean expanded;
	private String caller;
	private String number;
	private String size;
	private String address;
	private String date;
	private String read;
	private boolean phoneIcon;
	private boolean callPhone;
	/**
	 * Stays 0 until setRead_num is called; neither constructor nor setContent sets it.
	 */
	private int read_num;

	/**
	 * The content fields stay null until setContent, so a row built without it shows no text.
	 */
	public TreeElement(String id, boolean mhasParent, boolean mhasChild, String parent, int level,
			boolean expanded) {
		this.id = id;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.parent = parent;
		this.level = level;
		this.expanded = expanded;
	}

	/**
	 * Overwrites all eight content fields together; a null argument clears that field.
	 */
	public void setContent(String caller, String number, String size, String address, String date,
			String read, boolean phoneIcon, boolean callPhone) {
		this.caller = caller;
		this.number = number;
		this.size = size;
		this.address = address;
		this.date = date;
		this.read = read;
		this.phoneIcon = phoneIcon;
		this.callPhone = callPhone;
	}

	public String getId() {
		return id;
	}

	public boolean isMhasParent() {
		return mhasParent;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	/**
	 * Returns the stored reference unchanged, so == works for callers that passed the same String.
	 */
	public String getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public String getCaller() {
		return caller;
	}

	public String getNumber() {
		return number;
	}

	public String getSize() {
		return size;
	}

	public String getAddress() {
		return address;
	}

	public String getDate() {
		return date;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public boolean isPhoneIcon() {
		return phoneIcon;
	}

	public boolean isCallPhone() {
		return callPhone;
	}

	public void setCallPhone(boolean callPhone) {
		this.callPhone = callPhone;
	}

	public int getRead_num() {
		return read_num;
	}

	public void setRead_num(int read_num) {
		this.read_num = read_num;
	}
}
