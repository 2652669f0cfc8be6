/*
 * Handles call broadcasts in two independent passes over the same intent. First, when the
 * attribution setting is on (default true), it looks up the area of the incoming or dialled number
 * through CommAssistantApp.getMobileAddress and shows it in a toast. Second, when interception is
 * enabled in the callforwarding_preference store, a ringing incoming call is routed by the saved
 * mode to one of four deal methods, which decide by list or contact lookup whether to block.
 * Blocking runs the same three steps in order: record the missed call and notify, end the call
 * with the ringer silenced, then optionally text the caller.
 */
package cn.com.zenvania.cmat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.com.zenvania.cmat.DataBase.MissedCallData;
import cn.com.zenvania.cmat.DataBase.MissedCallData_preview;
import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.activity.BlackWhiteListManager;
import cn.com.zenvania.cmat.activity.CommAssistantApp;
import cn.com.zenvania.cmat.activity.ListManager;
import cn.com.zenvania.cmat.activity.MissedCallActivity;
import cn.com.zenvania.cmat.activity.MissedCallActivity_old;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.DateTimeUtil;
import cn.com.zenvania.cmat.utils.PreferencesUtils;


import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneAttrReceiver extends BroadcastReceiver {
	private static final String TAG = "PhoneAttrReceiver";

	/**
	 * Set at the start of every onReceive; all helper methods read the context from here, so they
	 * must only run from inside onReceive.
	 */
	private Context mContext = null;
	private int mNotifyNumber;
	
	/**
	 * This and the three fields below are reloaded from preferences on every broadcast, so changed
	 * settings apply to the next call.
	 */
	private boolean mStartIntercept;
	/**
	 * Holds stranger_call, white_on, black_on or all_call; any other non-null value makes
	 * interceptIncomingCall do nothing.
	 */
	private String mInterceptType;
	
	/**
	 * Compared with the literal string true in callToSms to decide whether a blocked caller gets a
	 * text.
	 */
	private String mSendSMS;
	private String mMessage;
	
	public static final String LIST_TYPE_WHITE="white";
	public static final String LIST_TYPE_BLACK="black";
	public static final String PROFILE_MASSAGE = "profile_massage";
	public static final String PROFILE_ISSMS = "profile_isSMS";
	public static final String PREFILE_TIME = "profile_time";
	public static final String PREFILE_STATE = "profile_state";

	public static final String PREFILE_START = "profile_start";
	public static final String PREFILE_NAMELIST = "profile_nameList";
	
	public PhoneAttrReceiver() {
		CLog.v(TAG, "PhoneAttrReceiver create.");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		
		//在系统中保存着设置电话拦截的数据信息
		Date d1 = new Date();
		SharedPreferences prefs = context.getSharedPreferences("callforwarding_preference", 0);
		mStartIntercept = prefs.getBoolean(PREFILE_START, false);
		mInterceptType = prefs.getString(PREFILE_STATE, null);
		mSendSMS = prefs.getString(PROFILE_ISSMS, null);
		mMessage = prefs.getString(PROFILE_MASSAGE, null);
		
		CLog.d(TAG, "mStartIntercept=" + mStartIntercept + "  mInterceptType=" + mInterceptType);
				
		//开启归属地显示时，提示号码归属地
		PreferencesUtils preferences = new PreferencesUtils(context, "default_preferences_setting_name");
		boolean isOdaOpen = preferences.getBoolean("show_phone_attr_preference_key", true);
		if (isOdaOpen) {
			CLog.v(TAG, "type--------:" + intent.getAction());

			if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
				// Globe.transfer_state suppresses the toast for one outgoing call and is cleared
				// right after, whether or not it was set.
				if (!Globe.transfer_state) {
					// 拨出电话号码
					String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
					CLog.v(TAG, "phoneNumber--------:" + phoneNumber);
					// Skips the lookup for 7 or 8 digit numbers that don't start with 0 and for
					// anything shorter than 7: 12345678 returns here, while 13812345678 goes on to
					// the lookup.
					if (((phoneNumber != null) && (phoneNumber.length() == 8 || phoneNumber.length() == 7) && !phoneNumber.startsWith("0")) || phoneNumber.length() < 7) {
						return;
					}

					String addStr = CommAssistantApp.getMobileAddress(context, phoneNumber);
					if (addStr == null) {
						addStr = mContext.getResources().getString(R.string.phone_attr_unknown);
					}
					CLog.v(TAG, "RINGING :" + phoneNumber);
					Toast.makeText(context, phoneNumber + "\n" + mContext.getResources().getString(R.string.settings_phone_attr_category) + addStr, Toast.LENGTH_LONG).show();
				}
				Globe.transfer_state = false;

			} else {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// The call state comes from TelephonyManager, not the intent, so a non-outgoing
				// broadcast arriving while the phone is not ringing shows nothing.
				int state = tm.getCallState();
				CLog.v(TAG, "TelephonyManager-->" + state);

				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					// 来电
					String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					CLog.v(TAG, "incoming_number>>>>>>>>>>>>>>>>" + phoneNumber);
					if (phoneNumber != null) {
						// Drops everything up to and including the first +86, so +8613812345678
						// becomes 13812345678; numbers without it pass unchanged.
						int index = phoneNumber.indexOf("+86");
						if (index != -1) {
							phoneNumber = phoneNumber.substring(index + "+86".length());
						}
					}

					String addStr = CommAssistantApp.getMobileAddress(context, phoneNumber);
					if (addStr == null) {
						addStr = mContext.getResources().getString(R.string.phone_attr_unknown);
					}
					CLog.v(TAG, "RINGING :" + phoneNumber);
					Toast.makeText(context, phoneNumber + "\n" + mContext.getResources().getString(R.string.settings_phone_attr_category) + addStr, Toast.LENGTH_LONG).show();

					break;
				default:
					break;
				}
			}
		}
		
		if(mStartIntercept){
			
			// Interception is on but no mode was saved, so nothing is blocked; this early return
			// also skips the timing log.
			if (mInterceptType == null) {
				CLog.e(TAG, "mInterceptType is null");
				return;
			}
			
			CLog.v(TAG, "incoming Actio>>>>>>>>>>>>>>>>>>>>>>>>>>" + intent.getAction());        
			// Only the phone-state broadcast can lead to blocking; outgoing-call broadcasts never
			// reach the deal methods.
			if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
				
		        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		        int state = tm.getCallState();
		        switch (state){
		            case TelephonyManager.CALL_STATE_RINGING:	//来电
		                CLog.i(TAG, "TelephonyManager, state=CALL_STATE_RINGING");
		                CLog.v(TAG, "incoming phone>>>>>>>>>>>>>>>>>>>>>>>>>>" + intent.getExtras().toString());               
		                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		                CLog.v(TAG, "incoming_number>>>>>>>>>>>>>>>>" + phoneNumber);
		                if(phoneNumber != null){
		                	int index = phoneNumber.indexOf("+86");
		                	if(index != -1){
		                		phoneNumber = phoneNumber.substring(index + "+86".length());
		                	}
		                	// A null incoming number is never passed on, so the deal methods
		                	// always get a non-null number.
		                	interceptIncomingCall(state, phoneNumber);	
		                }
		                break;
		            
		            default:
		            	break;
		        }
			}
			
		}
		// Measures the whole onReceive, including any two-second wait inside hangupCall.
		long elipseTime = (new Date()).getTime() - d1.getTime();
		CLog.v(TAG, "Elipse time(ms):" + String.valueOf(elipseTime));
		
	}
	
	/**
	 * Maps the saved mode string to a deal method; only the ringing state is handled, and unknown
	 * modes fall through silently.
	 */
	private void interceptIncomingCall(int callState, String phoneNumber){
		CLog.v(TAG, "interceptIncomingCall, state=" + callState + ", " + phoneNumber);
		
		switch(callState){
        	case TelephonyManager.CALL_STATE_RINGING:
        		if(mInterceptType.equals("stranger_call")){
        			dealUnknowCall(phoneNumber);
        		}else if(mInterceptType.equals("white_on")){
        			dealWhiteListCall(phoneNumber);
        		}else if(mInterceptType.equals("black_on")){
        			dealBlackListCall(phoneNumber);
        		}else if(mInterceptType.equals("all_call")){
        			dealAllCall(phoneNumber);
        		}
        		break;
        	
        	default:
        		break;
		}
	}
	
	/**
	 * Blocks every call without a list check; the missed call is recorded before hanging up.
	 */
	private void dealAllCall(String phoneNumber){
		CLog.v(TAG, "dealAllCall, number="+phoneNumber);
		saveMissedCall(phoneNumber);
		hangupCall();
		callToSms(mSendSMS,phoneNumber,mMessage);
	}
	
	/**
	 * Blocks only when the number contains some black-list entry.
	 */
	private void dealBlackListCall(String phoneNumber){
		CLog.v(TAG, "dealBlackListCall, number="+phoneNumber);
		boolean matced = matchPhoneNum(mInterceptType, phoneNumber);
		if(matced){
			saveMissedCall(phoneNumber);
			hangupCall();
			callToSms(mSendSMS, phoneNumber, mMessage);
			CLog.d(TAG, "dealBlackListCall, matced:" + phoneNumber);
		}else{
			CLog.d(TAG, "dealBlackListCall, Not matced:" + phoneNumber);
		}
	}
	
	/**
	 * Inverse of the black-list case: a number containing any white-list entry rings through,
	 * every other number is blocked.
	 */
	private void dealWhiteListCall(String phoneNumber){
		CLog.v(TAG, "dealWhiteListCall, number="+phoneNumber);
		boolean matced = matchPhoneNum(mInterceptType, phoneNumber);
		if(!matced){
			saveMissedCall(phoneNumber);
			hangupCall();
			callToSms(mSendSMS,phoneNumber,mMessage);
			CLog.d(TAG, "dealWhiteListCall, matced:" + phoneNumber);
		}else{
			CLog.d(TAG, "dealWhiteListCall, Not matced:" + phoneNumber);
		}
	}
	
	/**
	 * Blocks numbers that matchPhoneNum cannot find among saved contacts, or on API level 4 and
	 * below, in the ListManager list.
	 */
	private void dealUnknowCall(String phoneNumber){
		CLog.v(TAG, "dealUnknowCall, number="+phoneNumber);
		boolean isMatch = matchPhoneNum(mInterceptType, phoneNumber);
		if(!isMatch){
			saveMissedCall(phoneNumber);
			hangupCall();
			callToSms(mSendSMS,phoneNumber,mMessage);
			CLog.d(TAG, "dealUnknowCall, matced:" + phoneNumber);
		}else{
			CLog.d(TAG, "dealUnknowCall, Not matced:" + phoneNumber);
		}
	}
	
	/**
	 * Writes the call to both MissedCallData and MissedCallData_preview with the same timestamp,
	 * bumps the global unread count, and shows a notification whose text embeds the new count;
	 * with two unread calls already, the text carries 3.
	 */
	public void saveMissedCall(String incoming_number){
		String timeStr = DateTimeUtil.getStringDate();
		
		MissedCallData mData = new MissedCallData(mContext);
		mData.insertNewRercord(incoming_number, timeStr, 0, "0");
		Globe.MISSED_NO_READ++;
		MissedCallData_preview mData2 = new MissedCallData_preview(mContext);
		mData2.insertNewRercord(incoming_number, timeStr);
		
		showNotification(R.drawable.record_icon,
				mContext.getResources().getString(R.string.miss_call_notifycation_point),
				mContext.getResources().getString(R.string.app_name),
				mContext.getResources().getString(R.string.miss_call_notifycation_content_before) + 
								Globe.MISSED_NO_READ+
								mContext.getResources().getString(R.string.miss_call_notifycation_content_after)
				);
	}
	
	private void hangupCall(){		
		CLog.i(TAG, "hangupCall");
		
		AudioManager am =(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// Saved so the original ringer mode can be put back once the call has been ended.
		int ringerMode = am.getRingerMode();
		//设置所有声音为0
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

		
		TelecomManager telecomMgr =(TelecomManager)mContext.getSystemService(Context.TELECOM_SERVICE);
		 synchronized(this)
		 {
			try {
				// A failure to end the call is caught and logged, so the method still goes on to
				// restore the ringer.
				telecomMgr.endCall();
			} catch (Exception e) {
				CLog.e(TAG, "");
			} 
			
		}

		 try {
			 //等待后恢复为原来的铃声模式
			 Thread.currentThread().sleep(2000);
			 am.setRingerMode(ringerMode);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	private void callToSms(String type,String num,String massage)
	{
		CLog.d(TAG, "Type"+type+" Num="+num);
		// Sends only when the saved flag is exactly the string true and the number's prefix passes
		// matchSMSNum; the text goes out as one message with no sent or delivery callbacks.
		if(type.equals("true"))
		{
			if(matchSMSNum(num))
			{
				SmsManager sMng=SmsManager.getDefault();
				sMng.sendTextMessage(num, null, massage, null, null);
				
			}
		}
	}
	
	private boolean matchSMSNum(String number)
	{
		boolean is =false;
		// Compares the first three characters of the number with each entry of Globe.numRange; for
		// 13812345678 the tested prefix is 138, and the loop keeps going after a hit without
		// changing the result.
		for(int i=0;i<Globe.numRange.length;i++)
		{
			if(TextUtils.substring(number, 0,3).equals(Globe.numRange[i]))
			{
				is=true;
			}
		}
		return is;		
	}
		
	private boolean matchPhoneNum(String callendType,String incoming_number){    	
    	
    	if(callendType.equals("stranger_call"))
		{				    		
			// VERSION.SDK is the API level as a string; level 4 and below check the app's own
			// ListManager list instead of the contacts provider.
			if (Integer.valueOf(android.os.Build.VERSION.SDK) <= 4)
			{
				Log.v(TAG, ">>>>>>>>>>>>>>>>>>>Android 1.6<<<<<<<<<<<<<<<<<<");
				ListManager lmanager = new ListManager();
	    		lmanager.creatListDB(mContext);
	    		return	lmanager.filterListBy(incoming_number);
				
			}
			else
			{    
				Log.v(TAG, ">>>>>>>>>>>>>>>>>>>Android 2.0<<<<<<<<<<<<<<<<<<");
				//在联系人中查找该号码，有结果即为已存储的号码
				Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
        			Uri.encode(incoming_number));
	            // PhoneLookup matches the number against stored contact numbers; any returned row
	            // means a known contact, and the cursor is closed on both branches.
	            Cursor c = mContext.getContentResolver().query(lookupUri, null, null, null, null);
	            if (c.getCount() > 0)
	            {
	            	c.close();
	            	return true;
	            }
	            else
	            {
	            	c.close();
	            	return false;
	            }
	            		            
			}
		}
		else if(callendType.equals("white_on"))
		{
			boolean flag = false;
			Pattern p;
			Matcher m;
			BlackWhiteListManager blmanager = new BlackWhiteListManager();
			blmanager.creatListDB(mContext);
			for(int i =0;i< blmanager.getWhiteList().size();i++)
			{
				// Pattern.quote makes each entry a literal and find() looks for it anywhere in the
				// number, so entry 12345 matches 0212345678; every entry is tested even after a
				// hit.
				p = Pattern.compile(Pattern.quote(((HashMap) blmanager.getWhiteList().get(i)).get("mobile").toString()));
				m = p.matcher(incoming_number);
				if (m.find()){
					flag = true;
				} 	
			}
			return flag;
			}
		else if(callendType.equals("black_on"))
		{
			boolean flag = false;
			Pattern p;
			Matcher m;
			BlackWhiteListManager blmanager = new BlackWhiteListManager();
			blmanager.creatListDB(mContext);
			for(int i =0;i< blmanager.getBlackList().size();i++)
			{
				// Same substring rule as the white list: a black-list entry matches when it
				// appears anywhere in the incoming number.
				p = Pattern.compile(Pattern.quote(((HashMap) blmanager.getBlackList().get(i)).get("mobile").toString()));
				m = p.matcher(incoming_number);
				if (m.find()){
					flag = true;
				} 	
			}
			return flag;
		}		
    	// Any other mode, including all_call, reports no match.
    	return false;		
	}
	
	/**
	 * 显示notification
	 * @param icon      显示icon
	 * @param tickertext notification提示内容
	 * @param title        notification显示标题
	 * @param content    显示内容
	 */
	public void showNotification(int icon, String tickertext, String title, String content) 
	{
		// A fixed id means each new missed-call notification replaces the previous one instead of
		// stacking.
		int notification_id = 20110523;
		
		NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification(icon, tickertext, System.currentTimeMillis());
		// The badge shows the running unread total, not just this call.
		mNotification.number = Globe.MISSED_NO_READ;
		mNotification.defaults = Notification.DEFAULT_VIBRATE;
		Intent notificationIntent;
		
		// Devices above API level 4 open MissedCallActivity when the notification is tapped; older
		// ones open MissedCallActivity_old.
		if(Integer.valueOf(android.os.Build.VERSION.SDK) > 4)
    	{
			notificationIntent = new Intent(mContext, MissedCallActivity.class);// 点击该通知后要跳转的Activity    
        }
        else
        {
        	notificationIntent = new Intent(mContext, MissedCallActivity_old.class);// 点击该通知后要跳转的Activity
        }		
		
		// FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 0 and updates its extras
		// instead of creating another.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Assigning flags overwrites any earlier flags; AUTO_CANCEL removes the notification once
		// tapped.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		
		mNotification.setLatestEventInfo(mContext, title, content, contentIntent);   
		
		nm.notify(notification_id, mNotification);
	}
	
	
}
