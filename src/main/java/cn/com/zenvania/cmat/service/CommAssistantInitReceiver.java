/*
 * Runs a start-up sequence when its broadcast arrives: it reschedules the app update check, asks
 * CommunicateService to fetch missed calls and voice messages, replays the saved contextual-mode
 * end time to CommunicateService, and starts the polling and activation services. Each request to
 * CommunicateService is an intent whose action and bundle extras tell it which job to run.
 */
package cn.com.zenvania.cmat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.com.zenvania.cmat.activity.AppUpdate;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

public class CommAssistantInitReceiver extends BroadcastReceiver {
	static final String TAG = "CommAssistantInitReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		CLog.i(TAG, "CommAssistantInitReceiver start----------------->");
		AppUpdate.setNextCheckUpdate(context);
		updateMissCallRecord(context);
		//reset the profile.
		reSetProfile(context);
		
		//启动轮询服务
		Intent i= new Intent();
		i.setClass(context, PollingService.class);
		context.startService(i);
		
		//启动软件激活服务
		Intent i2= new Intent();
		i2.setClass(context, AppActiveService.class);
		context.startService(i2);
	}
	
	
	//手机启动时，更新通话记录
	public  void  updateMissCallRecord(Context context){
				// Set before the start request, so the static flag is already true when
				// CommunicateService handles this boot-time query.
				CommunicateService.firstFetch = true;
				Intent intent = new Intent(context,CommunicateService.class);
				intent.setAction("missedcall_voicemessage_action");
				Bundle b = new Bundle();
				b.putString("query_flag", "BOOT_COMPLETE_QUERY");
				b.putString("request_url", "http://api.sample-host.example:8080/mas/v2.1/get_call_and_voice");
				b.putString("IMSI", Globe.IMSI);
				b.putString("Operation-Type", "1");
				
				intent.putExtras(b);
				context.startService(intent);
	}
	
	//根据保存的情景模式结束时间，重新设置情景模式
	 public void reSetProfile(Context context)
	 {
		 
		PreferencesUtils pu = new PreferencesUtils(context, "default_preferences_setting_name");
		// A missing end time defaults to 0, which always lands in the else branch below, so the
		// profile is reported as not active.
		long pro_end_time = pu.getLong("contextual_mode_preference_time", 0);
		long app_now_time = System.currentTimeMillis();
		String pro_name = pu.getString("contextual_mode_preference_name", "");
	
		
		
		Intent intent = new Intent(context,CommunicateService.class);
		intent.setAction("profile_time_intent_action");
		Bundle b = new Bundle();
		b.putString("pro_name", pro_name);
		
		// Remaining profile time in ms: an end time of 10:30 read at 10:00 gives 1,800,000, sent
		// with pro_state true; an end time already passed sends pro_state false and no pro_time.
		if(pro_end_time - app_now_time> 0){
			b.putBoolean("pro_state", true);
			b.putLong("pro_time", pro_end_time - app_now_time);
		}else{
			b.putBoolean("pro_state", false);
		}
		
		intent.putExtras(b);
		context.startService(intent);
		
		
	 }
	
	
	
}
