/*
 * Collects the app version and the SIM and device identifiers into static fields, then builds a
 * Bundle of request headers from them together with the screen size, model, platform and the
 * current time. generalRequestHeader calls regInfo itself, so each Bundle reflects values read at
 * that moment.
 */
package cn.com.zenvania.cmat.activity;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.DateTimeUtil;

/**
 * The phone's information: IMSI, IMEI, number, the app's version and the screen, kept in Globe
 * and handed to the login as its request headers.
 */
public class RegInfo {
	static final String TAG = "RegInfo";
	public static String versionName;
	private Context mContext;

	public RegInfo(Context context) {
		mContext = context;
	}

	/** Reads the phone's information into Globe and versionName. */
	public void regInfo() {
		try {
			// If the package lookup fails, versionName keeps whatever value it had before, null on
			// a first run.
			versionName = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			CLog.e(TAG, e.toString());
		}
		// Any failure, such as a missing phone permission, is logged and leaves the Globe fields
		// with their earlier values.
		try {
			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			Globe.IMSI = tm.getSubscriberId();
			Globe.IMEI = tm.getDeviceId();
			Globe.LocalNumber = tm.getLine1Number();
		} catch (Exception e) {
			CLog.e(TAG, e.toString());
		}
	}

	public Bundle generalRequestHeader() {
		regInfo();
		Bundle bundle = new Bundle();
		bundle.putString("IMSI", Globe.IMSI);
		bundle.putString("IMEI", Globe.IMEI);
		bundle.putString("Version", versionName);
		// The protocol version is fixed in code and not read from anywhere.
		bundle.putString("Protocol", "2.1");
		bundle.putString("Width", String.valueOf(Globe.screen_width));
		bundle.putString("Height", String.valueOf(Globe.screen_height));
		bundle.putString("Device-Type", Build.MODEL);
		bundle.putString("Platform", Globe.APP_PLATFORM);
		// The time is formatted as "yyyy-MM-dd HH:mm:ss" by DateTimeUtil.
		bundle.putString("Req-Time", DateTimeUtil.getStringDate());
		return bundle;
	}
}
