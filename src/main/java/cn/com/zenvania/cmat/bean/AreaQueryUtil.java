/*
 * Resolves a phone number to a city code by walking a digit trie packed in a byte array, then
 * looks that code up in a city map. parseSegment strips known prefixes and consumes digits until
 * it reaches a leaf. Errors are logged and give null.
 */
package cn.com.zenvania.cmat.bean;

import cn.com.zenvania.cmat.utils.CLog;

public class AreaQueryUtil {

	private static final String TAG ="AreaQueryUtil";
	public static String parseSegment(byte digits[], String phoneNumber) {
		String cityCode = null;
		try {
			if (digits != null && digits.length > 0 && phoneNumber != null
					&& phoneNumber.trim().length() > 0) {
				String phone = removePrefixNumber(phoneNumber);
				int children =0;
				for (int i = 0; i < phone.trim().length(); i++) {
					String key = phone.substring(i, i + 1);
					Integer child = Integer.valueOf(key);
					// 每个节点占两字节：最高位为1时其余位为城市编号，否则为下一节点序号
					children = (children * 10 + child) * 2;
					int ln = digits[children];
					int rn = digits[children + 1];
					String binStr = fillBinary(Integer.toBinaryString(ln & 0xff));
					String rnBin = fillBinary(Integer.toBinaryString(rn & 0xff));
					int mark = Integer.valueOf(binStr.substring(0, 1));
					String numberIndex = binStr + rnBin;
					// Dropping the top bit leaves 15 bits. Bytes 0x81 0x05 give mark 1 and city
					// code "261", while bytes 0x00 0x03 give mark 0 and next node 3.
					numberIndex = "0" + numberIndex.substring(1, numberIndex.trim().length());
					if (mark == 1) {
						cityCode = Integer.valueOf(numberIndex, 2).toString();
						break;
					} else {
						children = Integer.parseInt(numberIndex, 2);
					}
					
				}
			}
		} catch (Exception e) {
			// A non-digit character or an index past the array ends up here and returns null, as
			// does running out of digits without reaching a leaf.
			CLog.e(TAG, e.getMessage());
		}
		return cityCode;
	}

	private static String removePrefixNumber(String phone) {
		if (phone != null) {
			// The checks run once each in this order on the result of the previous one, so
			// "+860..." loses both the "+86" and the 0.
			if (phone.startsWith("17900")) {
				phone = phone.replaceFirst("17900", "");
			}
			if (phone.startsWith("17901")) {
				phone = phone.replaceFirst("17901", "");
			}
			if (phone.startsWith("17909")) {
				phone = phone.replaceFirst("17909", "");
			}
			if (phone.startsWith("17910")) {
				phone = phone.replaceFirst("17910", "");
			}
			if (phone.startsWith("17911")) {
				phone = phone.replaceFirst("17911", "");
			}
			if (phone.startsWith("17951")) {
				phone = phone.replaceFirst("17951", "");
			}
			if (phone.startsWith("+86")) {
				phone = phone.replaceFirst("\\+86", "");
			}
			if (phone.startsWith("0")) {
				phone = phone.replaceFirst("0", "");
			}
		}
		return phone;
	}

	/**
	 * 填充二进制数据
	 */
	private static String fillBinary(String binary) {
		try {
			// Left-pads to eight bits, for example "101" to "00000101", so the two bytes join at
			// fixed bit positions.
			if (binary != null && binary.trim().length() < 8) {
				int len = binary.trim().length();
				for (int i = 0; i < 8 - len; i++) {
					binary = "0" + binary;
				}
			}
		} catch (Exception e) {
			CLog.e(TAG, e.getMessage());
		}
		return binary;
	}

	public static String parseCity(ParcelMap citys, String cityCode) {
		String parsen = null;
		try {
			if (citys != null && citys.size() > 0 && cityCode != null
					&& cityCode.trim().length() > 0) {
				parsen = citys.get(cityCode);
			}
		} catch (Exception e) {
			CLog.e(TAG, e.getMessage());
		}
		return parsen;
	}
}
