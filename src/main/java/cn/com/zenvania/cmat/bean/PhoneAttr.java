/*
 * Manages the phone-attribute files segment10.db, city.db and version under
 * Globe.PHONE_ATTR_BASE_PATH. The getters open a stream only while all three files exist and leave
 * closing it to the caller. An update copies the bundled phone_attr zip into the temp path and
 * unzips it there. It then copies the three files over the live ones, clears the cached tables in
 * CommAssistantApp and stores the version in preferences. The version comes from the first line of
 * the version file and is cached under "Region-Version".
 */
package cn.com.zenvania.cmat.bean;

import android.content.Context;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.activity.CommAssistantApp;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.PreferencesUtils;
import cn.com.zenvania.cmat.utils.Zip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class PhoneAttr {
	private Context ctx;

	public PhoneAttr(Context ctx) {
		this.ctx = ctx;
	}

	public InputStream getSegment() {
		InputStream is = null;
		// Returns null when any of the three files is missing or the file cannot be opened.
		if (checkRegionNumberExist()) {
			CLog.d("FileOperation", "getSegment");
			try {
				CLog.d("FileOperation",
						Globe.PHONE_ATTR_BASE_PATH + "segment10.db");
				is = new FileInputStream(Globe.PHONE_ATTR_BASE_PATH
						+ "segment10.db");
			} catch (FileNotFoundException e) {
				CLog.d("FileOperation", "FileNotFoundException");
				e.printStackTrace();
			}
		}
		return is;
	}

	public InputStream getCity() {
		InputStream is = null;
		if (checkRegionNumberExist()) {
			try {
				is = new FileInputStream(Globe.PHONE_ATTR_BASE_PATH
						+ "city.db");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return is;
	}

	public boolean resetPhoneAttrFiles() {
		boolean isSuccess = false;
		InputStream is = null;
		OutputStream os = null;
		try {
			is = ctx.getResources().openRawResource(R.raw.phone_attr);
			os = new FileOutputStream(Globe.PHONE_ATTR_BASE_TEMP_PATH
					+ "phone_attr.zip");
			int count;
			byte[] buffer = new byte[512];
			// Copies in 512-byte chunks until read reports no more data.
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed copy returns false before any unzipping, leaving the live files untouched.
			return false;
		} finally {
			// close the stream
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		isSuccess = updatePhoneAttr();

		return isSuccess;
	}

	public boolean updatePhoneAttr() {
		boolean isSuccess;

		try {
			String phoneAttrFile = Globe.PHONE_ATTR_BASE_TEMP_PATH
					+ "phone_attr.zip";
			String dstPath = Globe.PHONE_ATTR_BASE_TEMP_PATH;

			// These steps depend on their order. If a temp file is missing, replacePhoneAttrFiles
			// throws, which skips clearing the cached tables and the version update and makes the
			// method return false.
			unZipPhoneAttrPackage(phoneAttrFile, dstPath);
			replacePhoneAttrFiles();
			// The tables loaded before are dropped, so the next lookup reads the new ones.
			CommAssistantApp.digits = null;
			CommAssistantApp.citys = null;
			updatePhoneAttrVersion();
			isSuccess = true;

		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	private void unZipPhoneAttrPackage(String srcFile, String dstPath)
			throws IOException {
		Zip mZip = new Zip();
		mZip.unZip(srcFile, dstPath);
	}

	private void replacePhoneAttrFiles() throws Exception {
		File seg_temp = new File(Globe.PHONE_ATTR_BASE_TEMP_PATH
				+ "segment10.db");
		File city_temp = new File(Globe.PHONE_ATTR_BASE_TEMP_PATH + "city.db");
		File version_temp = new File(Globe.PHONE_ATTR_BASE_TEMP_PATH
				+ "version");
		// All three files are checked before any is copied, so a partial package replaces nothing.
		if (seg_temp.exists() && city_temp.exists() && version_temp.exists()) {
			replaceFile(seg_temp, Globe.PHONE_ATTR_BASE_PATH + "segment10.db");
			replaceFile(city_temp, Globe.PHONE_ATTR_BASE_PATH + "city.db");
			replaceFile(version_temp, Globe.PHONE_ATTR_BASE_PATH + "version");
		} else {
			throw new Exception(
					"Lost some Files when call replacePhoneAttrFiles() fun");
		}
	}

	private void replaceFile(File srcFile, String disFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(srcFile);
			// FileOutputStream truncates the destination, so its old content is overwritten even
			// when the source is shorter.
			os = new FileOutputStream(disFile);
			int count;
			byte[] buffer = new byte[512];
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The IOException is rethrown while the finally block still closes both streams, so
			// updatePhoneAttr reports failure.
			throw e;
		} finally {
			// close the stream
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void updatePhoneAttrVersion() {

		PreferencesUtils pu = new PreferencesUtils(ctx,
				"default_preferences_setting_name");
		// 获取版本信息
		String v = getPhoneAttrVersionFromFile(pu);
		// If no version can be read, "0" is stored, so the preference is always written after an
		// update.
		pu.putString("Region-Version", (v == null ? "0" : v));
	}

	public boolean checkRegionNumberExist() {
		CLog.d("PhoneAttr", Globe.PHONE_ATTR_BASE_PATH + "segment10.db");
		CLog.d("PhoneAttr", Globe.PHONE_ATTR_BASE_PATH + "city.db");
		File seg = new File(Globe.PHONE_ATTR_BASE_PATH + "segment10.db");
		File city = new File(Globe.PHONE_ATTR_BASE_PATH + "city.db");
		File version = new File(Globe.PHONE_ATTR_BASE_PATH + "version");
		// All three files must exist, so the version file is required even though only the other
		// two are streamed.
		if (seg.exists() && city.exists() && version.exists()) {
			return true;
		}
		return false;
	}

	public String getRegionNumberVersion() {
		PreferencesUtils pu = new PreferencesUtils(ctx,
				"default_preferences_setting_name");
		String v = pu.getString("Region-Version", null);
		// 如果没有，则从文件中获取
		if (v == null) {
			v = getPhoneAttrVersionFromFile(pu);
		}
		return v;
	}

	private String getPhoneAttrVersionFromFile(PreferencesUtils pu) {
		BufferedReader br = null;
		String v = null;

		if (checkRegionNumberExist()) {

			try {
				File version = new File(Globe.PHONE_ATTR_BASE_PATH + "version");
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(version)));

				// Only the first line counts, and a non-empty one is trimmed and saved to
				// preferences before it is returned.
				if ((v = br.readLine()) != null && v.trim().length() > 0) {
					v = v.trim();
					// 保存版本信息
					pu.putString("Region-Version", v);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return v;
	}

}
