/*
 * A title-less activity that hosts the update dialogs and finishes when any of them broadcasts
 * "close_AppUpdateDialog". Its intent action selects the flow: a version check, or for the confirm
 * action an install prompt when the APK already exists and CallHelperMain.needtoInstall agrees,
 * otherwise a download offer.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import cn.com.zenvania.cmat.utils.CLog;

import java.io.File;

/**
 * 是否升级对话框
 */
public class AppUpdateDialog extends Activity  {

	String fileUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		IntentFilter intentFilter = new IntentFilter();   
		intentFilter.addAction("close_AppUpdateDialog"); 
		// Registered for the whole activity lifetime and removed in onDestroy.
		registerReceiver(mReceiver, intentFilter);
		
		Intent intent = getIntent();
		String action = intent.getAction();
		CLog.i("AppUpdateDialog","action------------------->"+action);
		if(AppUpdate.SHOW_CHECK_UPDATE_DIALOG.equals(action)){
			AppUpdate.showCheckUpdateDialog(this);
		}else if(AppUpdate.SHOW_CONFIRM_UPDATE_DIALOG.equals(action)){
			// The URL is used only when the download offer is shown.
			fileUrl=intent.getExtras().getString(AppUpdate.NEW_VER_APP_URL);
			File file1 = new File("/sdcard/CommAssistant/CommAssistant.apk");
			if (file1.exists() && CallHelperMain.needtoInstall(this,"/sdcard/CommAssistant/CommAssistant.apk")) {
				AppUpdate.showConfirmInstallDialog(this);
			}else
				AppUpdate.showConfirmUpdateDialog(this,true,fileUrl);
		}
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any matching broadcast finishes the activity, whichever dialog sent it.
			closeSelf();
		}
		
	};

	private void closeSelf() {
		this.finish();
	}
	
}
