/*
 * Keeps a repeating missed-call and voice-message query going with one-shot alarms. onStart reads
 * the interval in minutes from the polling_time preferences, drops any pending alarm and schedules
 * the next one. When the alarm fires, the receiver registered in onCreate passes a message
 * straight to the handler, which schedules the following alarm and then asks CommunicateService
 * for a QUICK_QUERY. The loop only continues because each firing reschedules the next.
 */
package cn.com.zenvania.cmat.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

public class PollingService extends Service {
	private static final String TAG = "PollingService";
	public static final String ALARM_MANAGER_ACTION = "polling_alarm_filter"; 
	/**
	 * Default interval in minutes, used when no time value is saved; 5 becomes 300,000 ms once
	 * multiplied by 60*1000.
	 */
	public static int POLLING_TIME = 5;  //minutes
	private static final int ALARM_MESSAGE = 1;
	
	public static final String LogFolder="/sdcard/testActive";
	
	/**
	 * Static, so it keeps the last alarm PendingIntent across service instances; onStart cancels
	 * it before scheduling anew.
	 */
	private static PendingIntent service;
	
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ALARM_MANAGER_ACTION);
		registerReceiver(alarmReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(alarmReceiver);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		PreferencesUtils pum =new PreferencesUtils(this,"polling_time");
		int time=pum.getInt("time", POLLING_TIME);
		CLog.d(TAG, "POLLING_TIME="+String.valueOf(time));
		AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(service);
		createActiveAlarm(time*60*1000);
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver(){//计划启动的闹钟事件。
	@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ALARM_MANAGER_ACTION))
			{
				Message mag = new Message();
				mag.what = ALARM_MESSAGE;
				// dispatchMessage runs handleMessage at once on the receiver's thread rather than
				// queueing the message.
				handler.dispatchMessage(mag);
			}
		}
	};
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case ALARM_MESSAGE:
				CLog.d(TAG, "start query missed");
				// The next alarm is set before querying, and the interval is re-read each time, so
				// a changed setting applies from the next cycle.
				createActiveAlarm(new PreferencesUtils(PollingService.this,"polling_time").getInt("time", POLLING_TIME)*60*1000);
				queryMissedcallVoice(PollingService.this);
				break;
			}
		}
	};
	
	public void createActiveAlarm(long time_space){
		CLog.d(TAG, "createActiveAlarm=="+time_space);
		
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction(ALARM_MANAGER_ACTION);
		
		// With request code 0 and the same action, getBroadcast yields an equal PendingIntent each
		// time, so am.set replaces any alarm still pending instead of adding a second one.
		service = PendingIntent.getBroadcast(this, 0, intent, 0);
		long triggerAtTime = System.currentTimeMillis() + time_space;
		am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, service);
	}
	
	
	//查询未接来电和语音留言
	public static void queryMissedcallVoice(Context context){
		Intent intent = new Intent(context, CommunicateService.class);
		
		intent.setAction("missedcall_voicemessage_action");
		Bundle b = new Bundle();
		b.putString("request_url", "http://api.sample-host.example:8080/mas/v2.1/get_call_and_voice");
		b.putString("IMSI", Globe.IMSI);
		b.putString("query_flag", "QUICK_QUERY");
		b.putString("Operation-Type", "1");
		
		intent.putExtras(b);
		
		context.startService(intent);
	}
	
}
