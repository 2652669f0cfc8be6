/*
 * Runs the in-app update flow through static state shared by every caller. showCheckUpdateDialog
 * starts the update service with the check action. The service's result and progress broadcasts
 * reach mReceiver, which repackages them as Messages so handler does all dialog work on its
 * looper. A check result leads to showConfirmUpdateDialog, whose confirm button calls
 * showUpdateDialog to show progress and start the download; progress of 100 or more dismisses the
 * dialog and launches the installer on a fixed APK path. registerReceiver must run before a check
 * or download, or no results arrive.
 */
package cn.com.zenvania.cmat.activity;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.AppUpdateService;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 软件更新主要方法类
 */
public class AppUpdate {
	
	/**Action 显示下载对话框*/
	public static final String SHOW_UPDATE_DIALOG  = "show_update_dialog";
	/**Action 显示检查更新对话框*/
	public static final String SHOW_CHECK_UPDATE_DIALOG = "show_check_update_dialog";
	/**Action 检查版本之后更新确认窗口*/
	public static final String SHOW_CONFIRM_UPDATE_DIALOG = "show_confirm_update_dialog";
	/**Action 启动检查版本*/
	public static final String AUTO_CHECK_UPDATE_ACTION = "auto_check_update_action";
	/**Action 有新版本文件下载地址*/
	public static final String NEW_VER_APP_URL = "new_ver_app_url";
	
	/**Action 手动版本更新*/
	public static final String CHECK_UPDATE_ACTION = "check_update_action";
	/**Action 启动新版本文件下载*/
	public static final String DO_UPDATE_ACTION = "do_update_action";
	
	/**Action 版本应用状态发生变化*/
	public static final String APP_UPDATE_STATE_CHANGED = "app_update_state_changed";
	

	
	/**App Update Receiver类路径*/
	public static final String APP_UPDATE_RECEIVER = "cn.com.zenvania.cmat.service.AppUpdateReceiver";
	/**App Update Service类路径*/
	public static final String APP_UPDATE_SERVICE = "cn.com.zenvania.cmat.service.AppUpdateService";
	/**App Update Receiver广播接受的消息*/
	public static final String APP_UPDATE_RECEIVER_START_CHECK = "app_update_receiver_start_check";
	
	/**App Update Receiver广播发送 有结果时*/
	public static final String APP_UPDATE_RECEIVER_CHECK_RESULT = "app_update_receiver_check_result";
	/**检查结果值的键*/
	public static final String CHECK_UPDATE_RESULT = "check_update_result";
	/**广播Action 检查结果*/
	public static final String CHECK_UPDATE_RESULT_INTENT_ACTION = "check_update_result_intent_action";
	/**广播Action 下载错误*/
	public static final String DOWNLOAD_PROGRESS_UPDATE_ERROR_INTENT_ACTION = "download_progress_update_error_intent_action";
	/**广播Action 下载进度更新*/
	public static final String DOWNLOAD_PROGRESS_UPDATE_RESULT_INTENT_ACTION = "download_progress_update_result_intent_action";
	
	/**当前下载进度*/
	public static final String CURR_OFFSET = "curr_offset";
	
	/**handle 检查结果消息标识*/
	public static final int CHECK_RESULT_HANDLER_ID = 0;
	/**handle 检查结果---------连接错误*/
	public static final int CHECK_UPDATE_CONNECT_ERROR = 0;
	/**handle 检查结果---------已经是新版本了*/
	public static final int CHECK_UPDATE_NO_NEWS = 1;
	/**handle 检查结果---------有新版本了*/
	public static final int CHECK_UPDATE_HAS_NEW_VERSION = 2;
	
	/**handle 下载进度更新消息标识*/
	public static final int DOWNLOAD_PROGRESS_HANDLER_ID = 1;
	/**handle 下载进度更新消息 错误消息*/
	public static final int DOWNLOAD_PROGRESS_ERROR = 2;

	/**检查更新对话框*/
	public static ProgressDialog checkUpdateDialog;
	/**下载进度对话框*/
	public static ProgressDialog progressDialog;
	
	/**
	 * Shared context overwritten by every public entry point and read later by handler and the
	 * dialog listeners, so they always act on the context passed by the most recent call.
	 */
	private static Context mContext;
	
	/**检查结果及下载进度Receiver*/
	private static BroadcastReceiver mReceiver = new BroadcastReceiver(){
		// Only the three result and progress actions are forwarded; APP_UPDATE_STATE_CHANGED is
		// registered but has no branch here, so it is ignored.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();
			if(CHECK_UPDATE_RESULT_INTENT_ACTION.equals(action) ){
				
				CLog.i("AppUpdate","BroadcastReceiver-------CHECK_UPDATE_RESULT_INTENT_ACTION-------->");
				
				// Bundle.getInt returns 0 for a missing key, which equals
				// CHECK_UPDATE_CONNECT_ERROR, so a broadcast without a result is handled as a
				// connection error.
				int checkResult = data.getInt(CHECK_UPDATE_RESULT);
				String newVerAppUrl = data.getString(NEW_VER_APP_URL);
				
				// Values are copied into a fresh Bundle under the same keys that handleMessage
				// reads back.
				Message msg = handler.obtainMessage();
				msg.what = CHECK_RESULT_HANDLER_ID;
				Bundle bundle = new Bundle();
				bundle.putInt(AppUpdate.CHECK_UPDATE_RESULT, checkResult);
				bundle.putString(AppUpdate.NEW_VER_APP_URL, newVerAppUrl);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			else if(DOWNLOAD_PROGRESS_UPDATE_RESULT_INTENT_ACTION.equals(action)){
				int currOffSet = data.getInt(CURR_OFFSET);
				Message msg = handler.obtainMessage();
				msg.what = DOWNLOAD_PROGRESS_HANDLER_ID;
				Bundle bundle = new Bundle();
				bundle.putInt(AppUpdate.CURR_OFFSET, currOffSet);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			else if(DOWNLOAD_PROGRESS_UPDATE_ERROR_INTENT_ACTION.equals(action)){
				Message msg = handler.obtainMessage();
				// The error message carries no data; handleMessage gets an empty Bundle from
				// getData.
				msg.what = DOWNLOAD_PROGRESS_ERROR;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**注册Receiver*/
	public static void registerReceiver(Context mt){
		IntentFilter intentFilter = new IntentFilter();   
		intentFilter.addAction(APP_UPDATE_STATE_CHANGED); 
		intentFilter.addAction(CHECK_UPDATE_RESULT_INTENT_ACTION);
		intentFilter.addAction(DOWNLOAD_PROGRESS_UPDATE_RESULT_INTENT_ACTION);
		intentFilter.addAction(DOWNLOAD_PROGRESS_UPDATE_ERROR_INTENT_ACTION);
		// Only senders holding Globe.BROADCAST_PERMISSION reach mReceiver; the null scheduler runs
		// onReceive on the main thread.
		mt.registerReceiver(mReceiver, intentFilter, Globe.BROADCAST_PERMISSION, null);
	}
	/**注销Receiver*/
	public static void unRegisterReceiver(Context mt){
		CLog.i("AppUpdate","unRegisterReceiver=================>");
		// Must be paired with an earlier registerReceiver on the same context, since unregistering
		// a receiver that is not registered throws IllegalArgumentException.
		mt.unregisterReceiver(mReceiver);
	}
	
	/**
	 * Set by the first pause/resume click; together with tempDialog it lets every close path put
	 * mShowing back to true so the following dismiss really closes the dialog.
	 */
	private static Field showingField;
	//	用来临时保存接收到的dialog
	private static DialogInterface tempDialog;
	/**下载文件处理Handler*/
	private static Handler handler = new Handler() {
		
		@Override    
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch(msg.what){ 
				case CHECK_RESULT_HANDLER_ID:
					// checkUpdateDialog is only assigned in showCheckUpdateDialog, so a check
					// result must follow a call to it.
					checkUpdateDialog.dismiss();
					
					int checkResult = b.getInt(AppUpdate.CHECK_UPDATE_RESULT);
					String newVerAppUrl = b.getString(AppUpdate.NEW_VER_APP_URL);
					switch(checkResult){
					case CHECK_UPDATE_CONNECT_ERROR:
						checkUpdateDialog.dismiss();
						//发送消息 关闭版本更新弹出窗口
						mContext.sendBroadcast(new Intent("close_AppUpdateDialog"));
						//显示Toast消息
						Toast.makeText(mContext, R.string.net_error_message, Toast.LENGTH_SHORT).show();
						break;
					case CHECK_UPDATE_NO_NEWS:
						AppUpdate.showConfirmUpdateDialog(mContext,false,null);
						break;
					case CHECK_UPDATE_HAS_NEW_VERSION:
						AppUpdate.showConfirmUpdateDialog(mContext,true,newVerAppUrl);
						break;
					default:break;
				}
				break;
				//更新版本下载
				case DOWNLOAD_PROGRESS_HANDLER_ID:
					int currOffSet = b.getInt(AppUpdate.CURR_OFFSET);
					if(progressDialog!=null){
						progressDialog.setProgress(currOffSet);
					}
					CLog.i("AppUpdate","DOWNLOAD_PROGRESS_HANDLER_ID==============currOffSet==========="+currOffSet);
					// Progress is treated as a percentage: an offset of 100 finishes the download,
					// while 99 only moves the bar.
					if(currOffSet>=100){
						// A pause click left mShowing false; restoring it first lets the dismiss
						// below take the dialog off screen.
						if (showingField != null && tempDialog!=null){
							try {
								showingField.set(tempDialog, true);
							} catch (Exception e1) {
							}
						}
						if(progressDialog!=null){
							progressDialog.dismiss();
							// Clearing the field lets the next showUpdateDialog build a new dialog
							// instead of skipping its setup.
							progressDialog = null;
						}
						//发送消息 关闭版本更新弹出窗口
						mContext.sendBroadcast(new Intent("close_AppUpdateDialog"));
						CLog.i("install","=========================");
						// Uses the same fixed APK path that showConfirmInstallDialog and
						// AppUpdateDialog check.
						installSoftware(File.separator + "sdcard"+File.separator+"CommAssistant" + File.separator + "CommAssistant.apk"); // 安装程序
					}
					break;
				case DOWNLOAD_PROGRESS_ERROR:
					if (showingField != null && tempDialog!=null){
						try {
							showingField.set(tempDialog, true);
						} catch (Exception e1) {
						}
					}
					if(progressDialog!=null){
						progressDialog.dismiss();
						progressDialog = null;
					}
					//停止通知
					AppUpdateService.cancelNotification();
					//发送消息 关闭版本更新弹出窗口
					mContext.sendBroadcast(new Intent("close_AppUpdateDialog"));
					Toast.makeText(mContext, mContext.getResources().getString(R.string.download_dialog_failed),
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	/**
	 * 检查版本更新 检查中对话框
	 */
	public static void showCheckUpdateDialog(Context ctx){
		mContext = ctx;
		checkUpdateDialog = new ProgressDialog(mContext);
		checkUpdateDialog.setMessage(mContext.getResources().getText(R.string.check_update_dialog_message));
		
		CLog.i("showCheckUpdateDialog","begin--------------->");
	    // Goes through startService, which stops a running service before starting it with the
	    // check action.
	    startService(new Intent(APP_UPDATE_SERVICE).setPackage(mContext.getPackageName()).setAction(AppUpdate.CHECK_UPDATE_ACTION));
	    checkUpdateDialog.show();
	}
	
	/**显示下载进度对话框*/
	public static void showUpdateDialog(Context ctx,String newVerAppUrl){
		showUpdateDialog(ctx, newVerAppUrl, true,true);
	}
	/**显示下载进度对话框*/
	public static void showUpdateDialog(Context ctx,final String newVerAppUrl,Boolean showBox,Boolean isStart){
		mContext = ctx;
		if(showBox&&progressDialog==null){
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(mContext.getText(R.string.download_dialog_message));
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,ctx.getResources().getText(R.string.pause), new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int i) {
			    	 //不销毁对话框，使用反射取消退出
			    	 try {
								
			    		 		tempDialog = dialog;
			    				// Climbs two superclasses from the dialog's runtime class to reach
			    				// mShowing; with it false, dismiss requests leave the dialog up so
			    				// the pause button does not close it. If the lookup fails the
			    				// exception is swallowed and the toggle below still runs.
			    				showingField = dialog.getClass().getSuperclass().getSuperclass()
										.getDeclaredField("mShowing");
			    				showingField.setAccessible(true);
			    				// 设为false后dismiss不会关闭对话框
			    				showingField.set(dialog, false);
			    				dialog.dismiss();
			    			
			    		} catch (Exception e1) {
			    		}
			    	 
						// Toggle: while downloading, mark paused, relabel the button and stop the
						// service; otherwise mark running, relabel and restart the service with
						// DO_UPDATE_ACTION and the same URL.
						if (AppUpdateService.getDownloadState() == true) {
							AppUpdateService.setDownloadState(false);
							if(progressDialog!=null){
								progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.download);
							}
							Intent service = new Intent(APP_UPDATE_SERVICE).setPackage(mContext.getPackageName());
							mContext.stopService(service);
						} else {
							AppUpdateService.setDownloadState(true);
							if(progressDialog!=null){
								progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.pause);
							}
							Intent service = new Intent(APP_UPDATE_SERVICE).setPackage(mContext.getPackageName());
							service.setAction(DO_UPDATE_ACTION);
							
							Bundle bundle = new Bundle();
							bundle.putString(AppUpdate.NEW_VER_APP_URL, newVerAppUrl);
							service.putExtras(bundle);
							
							startService(service);
						}
					}
				}); 
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,ctx.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int i) {
			    	 // Cancel stops the download for good: state off, mShowing restored so dismiss
			    	 // works, dialog cleared, notification removed and service stopped.
			    	 AppUpdateService.setDownloadState(false);

					if (showingField != null && tempDialog!=null){
						try {
							showingField.set(tempDialog, true);
						} catch (Exception e1) {
						}
					}
					if(progressDialog!=null){
						progressDialog.dismiss();
						progressDialog = null;
					}
					//停止通知
					AppUpdateService.cancelNotification();
					Intent service = new Intent(APP_UPDATE_SERVICE).setPackage(mContext.getPackageName());
			    	mContext.stopService(service);
				}
			}); 
			   
			// Back cancels the dialog and tells the host activity to finish, but leaves the
			// service and the download state as they are.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_BACK){
						dialog.cancel();
						//发送消息 关闭版本更新弹出窗口
						mContext.sendBroadcast(new Intent("close_AppUpdateDialog"));
					}
					// Returning false leaves the key to the dialog's default handling.
					return false;
				}
			});
			
			progressDialog.show();
		}
		// The URL travels as an extra under NEW_VER_APP_URL, the same key the pause toggle uses
		// when resuming.
		if(isStart){
			Intent service = new Intent(APP_UPDATE_SERVICE).setPackage(mContext.getPackageName());
			service.setAction(DO_UPDATE_ACTION);
			
			Bundle bundle = new Bundle();
			bundle.putString(AppUpdate.NEW_VER_APP_URL, newVerAppUrl);
			service.putExtras(bundle);
			
			startService(service);
		}
	}
	
	/**开始服务*/
	private static void startService(Intent service){
		// Stopping first means a running instance is stopped before the new intent is delivered,
		// so each request restarts the service rather than only adding a command.
		mContext.stopService(service);
		mContext.startService(service);
	}
	
	
	public static AlertDialog confirmUpdateDialog;
	/**
	 * 检查版本更新 确认是否升级对话框
	 */
	public static void showConfirmUpdateDialog(Context ctx,boolean newVesionStatus,final String furl){
		CLog.i("showConfirmUpdateDialog","begin--------------->");
		mContext = ctx;
		// Not cancelable: the back key cannot close it, so the user must press a button, and every
		// button path except confirm also tells the host activity to finish.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx).setCancelable(false);
		if(newVesionStatus){
			alertDialogBuilder.setMessage(ctx.getResources().getText(R.string.confirm_update_dialog_new_ver_message)).setPositiveButton(ctx.getResources().getText(R.string.confirm_update_dialog_update), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Confirm hands the URL to showUpdateDialog, which shows the progress dialog
					// and starts the download.
					AppUpdate.showUpdateDialog(mContext,furl);
				}
			}).setNegativeButton(ctx.getResources().getText(R.string.confirm_update_dialog_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					CLog.i("showConfirmUpdateDialog","confirm_update_dialog_ok--------------->");
					dialog.cancel();
					//发送消息 关闭版本更新弹出窗口
					mContext.sendBroadcast(new Intent("close_AppUpdateDialog"));
				}
			});
		}else{
			// No new version: a single button that closes both this dialog and the host activity.
			alertDialogBuilder.setMessage(ctx.getResources().getText(R.string.confirm_update_dialog_no_ver_message)).setNegativeButton(ctx.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					CLog.i("showConfirmUpdateDialog","confirm_update_dialog_ok--------------->");
					dialog.cancel();
					//发送消息 关闭版本更新弹出窗口
					mContext.sendBroadcast(new Intent("close_AppUpdateDialog"));
				}
			});
		}
		confirmUpdateDialog = alertDialogBuilder.create();
		confirmUpdateDialog.show();
	}
	
	/**安装新软件*/
	public static void installSoftware(String fileName) { // 安装程序
		// Opens the file Uri with ACTION_VIEW aimed at the platform package installer activity by
		// explicit class name.
		Uri uri = Uri.fromFile(new File(fileName));
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.setData(uri);
		it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// mContext may be a receiver's or the application's, as when a pending download resumes
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
		mContext.startActivity(it);
	}
	
	/**主动安装新软件*/
	public static void installSoftwareMain(Context cxt, String fileName) { // 安装程序
		// installSoftware reads mContext, so the caller's context must be stored first.
		mContext = cxt;
		installSoftware(fileName);
	}
	
	/*
	* 设置下次自动检查更新
	*/
	public static void setNextCheckUpdate(Context ctx){
		mContext = ctx;
		// Cancelling before possibly re-arming keeps at most one check alarm pending; with auto
		// update off none stays scheduled.
		disableCheckUpdate();
		final PreferencesUtils preferces = 
			new PreferencesUtils(ctx, "default_preferences_setting_name");
		// Auto update counts as off when the preference has never been set.
		Boolean auto = preferces.getBoolean("settings_software_auto_update_preference_key",false);
		if(auto){
			enableCheckUpdate();
		}
	}
	
	/**
	 * 启用检查版本更新
	 */
	private static void enableCheckUpdate(){
		long currDateTime = System.currentTimeMillis();
		CLog.i("AppUpdate","enableCheckUpdate-------currDateTime----"+currDateTime);
		// Next check is the last check plus the interval, clamped to now. Example: last 1000 ms,
		// interval 500 ms, now 2000 ms gives 1500, which is past, so the alarm fires at 2000.
		long nextCheckUpdateDateTime = Globe.lastCheckUpdateDateTime + Globe.AUTO_CHECK_UPDATE_DURATION;
		CLog.i("AppUpdate","enableCheckUpdate-------nextCheckUpdateDateTime----"+nextCheckUpdateDateTime);
	    if(nextCheckUpdateDateTime<currDateTime)
	       nextCheckUpdateDateTime=currDateTime;
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		Intent receiver = new Intent();
		receiver.setAction(APP_UPDATE_RECEIVER_START_CHECK);
		// disableCheckUpdate builds an equal intent (same action, request code 0, flags 0), so its
		// PendingIntent matches this one and cancel removes the alarm.
		PendingIntent service = PendingIntent.getBroadcast(mContext, 0, receiver, 0);
		am.set(AlarmManager.RTC_WAKEUP, nextCheckUpdateDateTime, service);
	}
	
	/**
	 * 确认通知显示
	 * @param ctx
	 */
	public static void enableNotifycation(Context ctx,String newVerAppUrl){
		// Tapping the notification opens AppUpdateDialog in the confirm flow, carrying the new
		// version's URL.
		Intent notificationIntent = new Intent(ctx, AppUpdateDialog.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		notificationIntent.setAction(SHOW_CONFIRM_UPDATE_DIALOG);
		
		Bundle bundle = new Bundle();
		bundle.putString(NEW_VER_APP_URL, newVerAppUrl);
		notificationIntent.putExtras(bundle);
		
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent so the latest URL extra is the
		// one delivered.
		PendingIntent appUpdateDialog = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notification = new Notification(R.drawable.icon, 
				ctx.getResources().getText(R.string.app_name),
				0L);
		//自定义通知内容
		notification.setLatestEventInfo(ctx, ctx.getResources().getText(R.string.app_name),
				ctx.getResources().getText(R.string.app_update_service_notifycation_message), appUpdateDialog);
		//是否需要呼吸闪烁灯
		final PreferencesUtils preferces = 
			new PreferencesUtils(ctx, "default_preferences_setting_name");
		// The LED blinks by default, when the preference has never been set.
		boolean needLed = preferces.getBoolean(
				"settings_software_auto_update_need_led_preference_key_number", true);
		if(needLed){
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = Color.GREEN;
			notification.ledOnMS = 500;
			notification.ledOffMS = 500;
		}
		NotificationManager nm = getNotificationManager(ctx);
		// Cancelling id 0 before notifying with it replaces any earlier update notification rather
		// than adding a second.
		nm.cancel(0);
	    nm.notify(0, notification);
	}
	
	/**
	 * 禁用检查版本更新
	 */
	private static void disableCheckUpdate(){
		CLog.i("AppUpdate","disableCheckUpdate-------------->");
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent service = PendingIntent.getBroadcast(mContext, 0,
				new Intent(APP_UPDATE_RECEIVER_START_CHECK), 0);
		am.cancel(service);
	}
	
	/**
	 *  获取通知管理器
	 */
	private static NotificationManager getNotificationManager(Context ctx){
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**判断Service是否正在运行*/
	public static Boolean serviceIsRunning(Context cxt,String serviceClassName){
		mContext = cxt;
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE); 
		// Only the first 30 running services are searched; a match compares the fully qualified
		// class name, such as APP_UPDATE_SERVICE.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(30); 
		for(int i=0;i<list.size();i++) { 
			if(serviceClassName.equals(list.get(i).service.getClassName()) == true){ 
				return true; 
			} 
		} 
		return false; 
	}
	
	/**
	 * 确认是否安装新版本对话框
	 */
	public static void showConfirmInstallDialog(Context ctx){
		mContext = ctx;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx).setCancelable(false);
		alertDialogBuilder.setMessage(ctx.getResources().getText(R.string.confirm_install_dialog_new_ver_message)).setPositiveButton(ctx.getResources().getText(R.string.confirm_install_dialog_start), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				//发送消息 关闭版本更新弹出窗口
				mContext.sendBroadcast(new Intent("close_AppUpdateDialog"));
				// Installs from the same fixed path that AppUpdateDialog checked before choosing
				// this dialog.
				AppUpdate.installSoftwareMain(mContext,"/sdcard/CommAssistant/CommAssistant.apk");
			}
		}).setNegativeButton(ctx.getResources().getText(R.string.confirm_install_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				//发送消息 关闭版本更新弹出窗口
				mContext.sendBroadcast(new Intent("close_AppUpdateDialog"));
			}
		}).show();
	}
	
}
