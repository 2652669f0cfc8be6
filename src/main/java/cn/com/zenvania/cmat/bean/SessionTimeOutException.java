/*
 * Checked exception with an optional message, whose fixed serialVersionUID keeps its serialized
 * form stable.
 */
package cn.com.zenvania.cmat.bean;

/**
 * 会话失效异常
 */
public class SessionTimeOutException extends Exception {

	private static final long serialVersionUID = -1544065360725061209L;

	public SessionTimeOutException() {
		super();
	}

	public SessionTimeOutException(String message) {
		super(message);
	}

}
