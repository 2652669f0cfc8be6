/*
 * Loads the phone-attribute data files through PhoneAttr and lists the files in an app-private
 * directory. readSegmentDB returns the raw trie bytes, and readCityDB parses code-to-city lines
 * into a ParcelMap. Both return null when PhoneAttr opens no stream because the files are missing.
 */
package cn.com.zenvania.cmat.bean;

import android.content.Context;

import cn.com.zenvania.cmat.utils.CLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileOperation {

	public static final String TAG = "FileOperation";
	static InputStream ips = null;
	
	public static byte[] readSegmentDB(Context ctx) throws Exception {
		byte[] bs = null;
		try {
			PhoneAttr phoneAttr = new PhoneAttr(ctx);
			ips = phoneAttr.getSegment();
			if (ips != null) {
				CLog.w(TAG, "ips--->" + ips);
				// The whole file is taken in a single read into a buffer sized by available().
				bs = new byte[ips.available()];
				ips.read(bs);
			}else{
				CLog.w(TAG, "ips==null");
			}
		} catch (Exception e) {
			CLog.e(TAG, e.getMessage());
		}finally{
			if(ips != null){
				ips.close();
			}
		}
		return bs;
	}

	public static ParcelMap readCityDB(Context ctx) throws Exception {
		ParcelMap parse = null;
		InputStream ips = null;
		BufferedReader br = null;
		try {
			PhoneAttr phoneAttr = new PhoneAttr(ctx);
			ips = phoneAttr.getCity();
			if (ips != null) {
				// "unicode" is Java's alias for UTF-16, so the file is decoded as UTF-16 with
				// byte-order detection.
				br = new BufferedReader(new InputStreamReader(ips, "unicode"));
				parse = new ParcelMap();
				String kv = null;
				while ((kv = br.readLine()) != null) {
					kv = kv.trim();
					if (kv.length() > 0) {
						// Each non-blank line is "key,value": the text before the first comma is
						// the key and the next field is the value.
						String[] keyAndValue = kv.split(",");
						parse.put(keyAndValue[0], keyAndValue[1]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(ips != null){
				ips.close();
			}
		}
		return parse;
	}

	public static List<Map<String, String>> traversalSpeechs(Context con,
			String path) {
		List<Map<String, String>> speechs = new ArrayList<Map<String, String>>();
		// getDir creates the directory if it is absent, and an empty directory yields an empty
		// list, never null.
		File destDir = con.getDir(path, Context.MODE_PRIVATE);
		if (destDir != null && destDir.isDirectory()) {
			File[] flist = destDir.listFiles();
			if (flist != null && flist.length > 0) {
				// 按文件名排序
				Arrays.sort(flist);
				for (int i = 0; i < flist.length; i++) {
					Map<String, String> speechMap = new HashMap<String, String>();
					speechMap.put("speech", flist[i].getName());
					speechs.add(speechMap);
				}
			}
		}

		return speechs;
	}

}
