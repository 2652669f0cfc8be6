/*
 * Loads the number-segment and city tables into static fields when the process starts, and starts
 * the activation and polling services. getMobileAddress looks up a number's region from those
 * tables, loading them first if they are still missing. Activities can also register themselves in
 * one of four lists, so that each group can later be finished together.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.bean.AreaQueryUtil;
import cn.com.zenvania.cmat.bean.FileOperation;
import cn.com.zenvania.cmat.bean.ParcelMap;
import cn.com.zenvania.cmat.service.AppActiveService;
import cn.com.zenvania.cmat.service.PollingService;
import cn.com.zenvania.cmat.utils.CLog;

import java.util.LinkedList;
import java.util.List;

public class CommAssistantApp extends Application {
	static final String TAG = "CommAssistantApp";
	private static CommAssistantApp instance;
	/**
	 * Both tables are shared by all callers, and each stays null until its load returns a value.
	 */
	public static byte digits[] = null; // 手机段表(地区编码表)
	public static ParcelMap citys = null;

	private List<Activity> activityList = new LinkedList<Activity>();
	private List<Activity> missedList = new LinkedList<Activity>();
	private List<Activity> profileList = new LinkedList<Activity>();
	private List<Activity> voicemessageList = new LinkedList<Activity>();

	/* Application 启动初始化函数 */
	public void onCreate() {
		CLog.d(TAG, "CommAssistantApp start...");
		CLog.initLogLevel();
		
		initAddressData(this);
		// 启动APP激活监测服务
		Intent appActiveServiceIntent = new Intent();
		appActiveServiceIntent.setClass(this, AppActiveService.class);
		startService(appActiveServiceIntent);
		
		// 启动轮询服务
		Intent intent = new Intent();
		intent.setClass(CommAssistantApp.this, PollingService.class);
		startService(intent);
	}

	public static void initAddressData(Context context) {
		try {
			// A table is loaded only while it is still null, so a load that gave null is retried
			// on the next call. Any exception is logged and swallowed, leaving the fields as they
			// are.
			if (digits == null || citys == null) {
				long now = System.currentTimeMillis();
				if (digits == null) {
					digits = FileOperation.readSegmentDB(context);
				}

				if (digits == null) {
					CLog.d(TAG, "digits ==null");
				} else {
					CLog.d(TAG, "digits!=null");
				}

				if (citys == null) {	
					citys = FileOperation.readCityDB(context);
				}

				if (citys == null) {
					CLog.d(TAG, "citys==null");
				} else {
					CLog.d(TAG, "citys!=null");
				}

			}
		} catch (Exception ioexception) {
			CLog.d(TAG, "app Exception=" + ioexception.toString());
			ioexception.printStackTrace();
		}
	}

	public static String getMobileAddress(Context context, String mobile) {
		String address = null;
		initAddressData(context);
		// Returns null when either table is missing. Otherwise, a number whose segment has no city
		// gets the unknown-region string.
		if (digits != null && citys != null) {
			String segment = AreaQueryUtil.parseSegment(digits, mobile);
			address = AreaQueryUtil.parseCity(citys, segment);
			if(address == null){
				address = context.getResources().getString(R.string.phone_attr_unknown);
			}
		}
		return address;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	public static CommAssistantApp getInstance() {

		if (instance == null) {

			instance = new CommAssistantApp();
		}

		return instance;

	}

	public void addActivity(Activity activity) {

		activityList.add(activity);

	}

	/* 退出 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	public void addMissedActivity(Activity activity) {
		missedList.add(activity);
	}

	/* 退出 */
	public void missedExit() {
		for (Activity activity : missedList) {
			activity.finish();
		}
		// Clearing lets the next batch of missed-call activities start from an empty list.
		missedList.clear();
	}

	public void addProfileActivity(Activity activity) {
		profileList.add(activity);
	}

	/* 切换配置档结束 */
	public void profileExit() {
		// Finishes the registered profile activities, and the list starts empty again.
		for (Activity activity : profileList) {
			activity.finish();
		}
		profileList.clear();
	}

	public void addvoiceActivity(Activity activity) {
		voicemessageList.add(activity);
	}

	/* 退出 */
	public void voiceMessageExit() {
		for (Activity activity : voicemessageList) {
			activity.finish();
		}
		voicemessageList.clear();
	}
}
