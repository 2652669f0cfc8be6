/*
 * Runs a fixed five-minute missed-call query loop with one-shot alarms. onStart replaces any
 * pending alarm, and each time the alarm broadcast reaches the receiver registered in onCreate, it
 * schedules the next alarm and then hands off to SimSignalStrengthReceiver.queryMissedcallVoice.
 */
package cn.com.zenvania.cmat.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import cn.com.zenvania.cmat.utils.CLog;

public class QueryMissedService extends Service {
	public final String TAG = "QueryMissedService";
	public final String ALARM_MANAGER_ACTION = "query_missed_action"; 
	/**
	 * 5*60*1000 = 300,000 ms between queries; unlike PollingService, no preference changes it.
	 */
	public final int QUERY_TIME_SPACE = 5*60*1000;
	
	/**
	 * Instance field, so onStart can only cancel an alarm this same service instance created.
	 */
	PendingIntent service; 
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
		
		AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(service);
		createActiveAlarm(QUERY_TIME_SPACE);
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver(){//闹钟到时查询未接来电
	@Override
		public void onReceive(Context context, Intent intent) {
			
				if(intent.getAction().equals(ALARM_MANAGER_ACTION)){
						createActiveAlarm(QUERY_TIME_SPACE);
						SimSignalStrengthReceiver.queryMissedcallVoice(context);
				}
			}
	};
	
	public void createActiveAlarm(long time_space){
		CLog.d(TAG, "createActiveAlarm=="+time_space);
		
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction(ALARM_MANAGER_ACTION);
		
		service = PendingIntent.getBroadcast(this, 0, intent, 0);
		long triggerAtTime = System.currentTimeMillis() + time_space;
		am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, service);
	}
}
