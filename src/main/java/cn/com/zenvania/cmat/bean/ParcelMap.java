package cn.com.zenvania.cmat.bean;

import java.util.HashMap;

/** The region table: city code to city name. */
public class ParcelMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
