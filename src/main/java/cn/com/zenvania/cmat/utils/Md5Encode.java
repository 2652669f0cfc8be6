package cn.com.zenvania.cmat.utils;

import java.security.MessageDigest;

public class Md5Encode {
	/** The MD5 of the string's UTF-8 bytes as 32 lower-case hex digits. */
	public static String getMD5(String source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
