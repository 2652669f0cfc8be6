/*
 * Runs a repeating check-in that sends the device IMEI to a server and reschedules itself from the
 * interval the server returns. Each start arms a wakeup alarm ten minutes out. When it fires, the
 * alarm receiver drives the handler, which either re-arms the alarm when there is no network or
 * asks CommunicateService to post the request and broadcast the reply back. The reply receiver
 * passes the response to XmlReadAdapter and then has the handler read Globe.USER_TIME_INTERVAL as
 * hours, store it, cancel the old alarm and arm the next one. Both receivers exist only between
 * onCreate and onDestroy.
 */
package cn.com.zenvania.cmat.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.com.zenvania.cmat.adapter.XmlReadAdapter;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.NetworkUtil;

public class AppActiveService extends Service {
	
	/**  log tag */
	private static final String TAG = "AppActiveService";
	public static final String LogFolder = "/sdcard/testActive";	
	
	/**
	 * one hour in milliseconds
	 */
	private static final long HOUR_MILLISECOND = 3600000;  

	/**
	 * Preference key, in the file named CHECK_USER_AVTIVE_STATE, under which any interval other
	 * than DEFAULT_TIME is stored.
	 */
	private static final String TIME_SPACE = "time_space";
	
	/** default time active time */
	public static final long DEFAULT_TIME = 600000;
	
	/** Message int value */
	private static final int ALARM_MESSAGE = 1;
	private static final int TIME_SPACE_MESSAGE = 2;
	
	/** Action name
	 * 闹钟广播接收器的action name*/
	public static final String ALARM_MANAGER_ACTION = "alarm_filter";
	/**
	 * Used both as the reply action handed to CommunicateService and as the name of the
	 * preferences file.
	 */
	public static final String CHECK_USER_AVTIVE_STATE = "check_avtive";

	
	/** Vatiables */
	boolean time_spaceBroasCastFlag;
	private SharedPreferences preference;
	/**
	 * Static so that the last alarm's PendingIntent can be cancelled before the next alarm is
	 * armed.
	 */
	private static PendingIntent service = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Receivers are registered here rather than in the manifest, so replies and alarms are
		// handled only while the service exists; onDestroy must unregister both.
		IntentFilter iF = new IntentFilter();
		iF.addAction(ALARM_MANAGER_ACTION);
		registerReceiver(alarmReceiver, iF);
		registerReceiver(mReceiver, new IntentFilter(CHECK_USER_AVTIVE_STATE));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(alarmReceiver);
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Every start request re-arms at ten minutes, replacing any alarm already set with an
		// equal PendingIntent.
		createActiveAlarm(DEFAULT_TIME);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * time_space is a delay in milliseconds from now on the wall clock; RTC_WAKEUP wakes the
	 * device when it is due, e.g. 600000 fires ten minutes later.
	 */
	public void createActiveAlarm(long time_space) {
		CLog.d(TAG, "createActiveAlarm==" + time_space);
		
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction(ALARM_MANAGER_ACTION);
		// Same action, request code 0 and flags 0 give a PendingIntent equal to earlier ones,
		// which lets cancel() and set() act on the single pending alarm.
		service = PendingIntent.getBroadcast(this, 0, intent, 0);
		long triggerAtTime = System.currentTimeMillis() + time_space; 
		am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, service);
	}
	
	//接收闹钟响应
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ALARM_MANAGER_ACTION)) {
				Message msg = new Message();
				msg.what = ALARM_MESSAGE;
				// dispatchMessage calls handleMessage directly on this receiver's thread instead
				// of queueing the message.
				handler.dispatchMessage(msg);
			}
		}
	};
	
	
	/**
	 * servic update
	 */
	public void checkUpdate() {
		// Starts CommunicateService with the app_active_update_action action and no extras.
		Intent checkUpdateService = new Intent();
		checkUpdateService.setClass(this, CommunicateService.class);
		checkUpdateService.setAction("app_active_update_action");
		startService(checkUpdateService);
	}
	
	//接收活动结果
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			CLog.d(TAG, "BroadcastReceiver mReceiver action=" + action);
			// Reads the Result and content extras of the reply sent back by CommunicateService.
			Bundle data = intent.getExtras();
			String state = data.getString("Result");
			if (action.equals(CHECK_USER_AVTIVE_STATE)) {
				// Only a SUCCESS reply with content is parsed, but any reply with this action
				// still leads to TIME_SPACE_MESSAGE, so the alarm chain continues after a failed
				// request.
				if (state != null && state.equals("SUCCESS")) {
					//parse xml and get active time value.
					String responseStr = data.getString("content");
					if (responseStr != null) {
						XmlReadAdapter.getXmlStr(context, responseStr);
					}
				}
				
				Message msg = new Message();
				msg.what = TIME_SPACE_MESSAGE;
				handler.dispatchMessage(msg);
			}
		}
	};
	
	/**
	 * Constructs the entity string with request parameters
	 */
	private String generalRequestBody() { 
		// Produces <mas><client><imei>…</imei></client></mas> behind an XML declaration.
		StringBuffer entityBody = new StringBuffer();
		entityBody.append("<?xml version=\"1.0\" encoding=\"uft-8\"?><mas><client>");
		// The IMEI is looked up once and cached in Globe.IMEI; a null result leaves it null, so
		// the lookup repeats on the next request.
		if (Globe.IMEI == null) {
			Globe.IMEI = getIMEI();
		}
		entityBody.append("<imei>").append(Globe.IMEI).append("</imei>");
		entityBody.append("</client></mas>");
		return entityBody.toString();
	}
	
	//获取手机的IMEI号码
	private String getIMEI() {
		TelephonyManager teleManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		String imei = teleManager.getDeviceId();
		return imei;
	}
	
	
	/**
	 * Sends the check-in through CommunicateService: request_url and request_body describe the
	 * POST, and receiver_intent_filter names the action its reply must be broadcast with so that
	 * mReceiver receives it.
	 */
	private void checkTimeInterval() {
		CLog.d(TAG, "checkTimeInterval()");
		time_spaceBroasCastFlag = true;
		
		Intent service = new Intent(AppActiveService.this, CommunicateService.class);
		service.setAction("user_active");
		Bundle bData = new Bundle();
		bData.putString("receiver_intent_filter", CHECK_USER_AVTIVE_STATE);
		bData.putString("request_url", "http://api.server.example:8080/mas/v2.1/net_ascertain");  
		
		String body = generalRequestBody();
		bData.putString("request_body", body);
		
		service.putExtras(bData);
		startService(service);
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			 switch(msg.what) {
			 case ALARM_MESSAGE:
				 int net_status = NetworkUtil.checkNetworkStatus(AppActiveService.this);
				 // 0 means no network, and then waiting for 10 minutes.
				 if(net_status == 0) {
					 createActiveAlarm(DEFAULT_TIME);
				 } else {
					 checkTimeInterval();
				 }
				 break;
			 case TIME_SPACE_MESSAGE:
				 long new_time_space = 0;
				 SharedPreferences preference = getSharedPreferences(CHECK_USER_AVTIVE_STATE, Context.MODE_PRIVATE);
				 preference.getLong(TIME_SPACE, -1);
				 CLog.d(TAG, "Server Hour="+Globe.USER_TIME_INTERVAL);
				 if(Globe.USER_TIME_INTERVAL != null && Globe.USER_TIME_INTERVAL.trim().length() > 0) {
					 // The interval must be an integer string of hours, e.g. "2" gives 2 * 3600000
					 // = 7200000 ms; it is cleared afterwards so a later cycle does not reuse it.
					 new_time_space = Integer.valueOf(Globe.USER_TIME_INTERVAL) * HOUR_MILLISECOND;
					 CLog.d(TAG, "Hour="+Globe.USER_TIME_INTERVAL);
					 CLog.d(TAG, "newTime=="+new_time_space);
					 Globe.USER_TIME_INTERVAL = null;
				 }

				 // No interval (0) or one equal to ten minutes falls back to DEFAULT_TIME without
				 // writing; any other value is stored before being used.
				 if(new_time_space == 0 || DEFAULT_TIME == new_time_space) {
					 new_time_space = DEFAULT_TIME;
				 } else {
					 SharedPreferences.Editor editor = preference.edit();
					 editor.putLong(TIME_SPACE, new_time_space);
					 editor.commit();					 
				 }
				 
				 AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				 // Drops the alarm still pending, if any, so only one alarm stays armed.
				 am.cancel(service);
				 createActiveAlarm(new_time_space);
				 
				 break;
			 }
		}
	};

}
