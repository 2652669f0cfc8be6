/*
 * Shows the settings screen and reacts to its items: auto-update, caller location display, call
 * forwarding, the status-bar icon, sign-in, and a version check for the location database. Each
 * checkbox change is saved through PreferencesUtils under its own key, and some changes also act
 * at once, such as dialing a forwarding code or posting a notification. Update checks and file
 * downloads run in services whose result broadcasts come back through two receivers. Both
 * receivers pass their extras to one Handler, which decides on the main thread which dialog to
 * show. The static context and CHECK_UPDATE_TYPE are shared by the static dialog method and the
 * callbacks.
 */
package cn.com.zenvania.cmat.activity;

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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.adapter.XmlReadAdapter;
import cn.com.zenvania.cmat.bean.PhoneAttr;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.CommunicateService;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

/**
 * 设置界面
 * 软件设置: 自动更新软件、是否显示归属地、呼叫转移、通知栏图标
 * 电话信息: 当前IMSI、当前IMEI、手机机型、屏幕尺寸
 */
public class SettingPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	/**
	 * Id passed both to nm.notify in showNotification and to nm.cancel, so a new icon replaces the
	 * old one and a cancel removes it.
	 */
	int notification_id=20110530;
	
	private CheckBoxPreference iconAttrPreference;
	private CheckBoxPreference autoUpdatePreference;
	private Preference checkUpdate;
	protected static final int MENU_HELP = Menu.FIRST;
	TextView help_msg;
	CheckBox help_choose;
	View help;
	protected static final String SETTING_INFO_KEY = "setting_info";
	private static final int REGIST_ACTIVITY_REQUEST_CODE = 99;
	public final static String RECEIVER_INTENT_FILTER = "SettingPreference_receiver";
	NotificationManager nm;
	private CheckBoxPreference showPhoneAttrPreference;
	/**
	 * Static copy of the running activity, set in onCreate; the static showConfirmUpdateDialog
	 * needs it to build its dialog.
	 */
	private static Context context = null;
	private PreferencesUtils pu;
	private boolean menu_show;
	private Preference phoneAttrcheckUpdate;
	private CheckBoxPreference settingsTransfer;
	/**
	 * Set to "phone_attr" when the location-data check starts, and read and reset in checkUpdata;
	 * when it is empty, an update result is treated as a software update.
	 */
	public static String CHECK_UPDATE_TYPE = "";
	public static final String PHONE_ATTR_DOWNLOAD_RECEIVER_INTENT_FILTER = "phone_attr_download_receiver_intent_filter";
	ProgressDialog waitDialog;
	
	
	/**
	 * Receives update-check results on RECEIVER_INTENT_FILTER; the message keeps the what value 0
	 * from obtainMessage, so the handler sends it to checkUpdata.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			Message msg = handler.obtainMessage();
			msg.setData(data);
			CLog.v("specific", "==============data==========="+data);
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * Receives download progress on PHONE_ATTR_DOWNLOAD_RECEIVER_INTENT_FILTER; the message is
	 * tagged 991 so the handler can tell it apart from update-check results.
	 */
	BroadcastReceiver phoneAttrDownoadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			Message msg = handler.obtainMessage();
			msg.what = 991;
			msg.setData(data);
			handler.sendMessage(msg);
		}
    };
	
	/**
	 * Runs on the thread that created the activity, so both receivers can show dialogs from here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(msg.what==991){      //下载phone_attr
				Bundle data = msg.getData();
				// getInt gives 0 when the key is missing, so a broadcast without progress is
				// ignored; only at 100 or above is the file treated as finished.
				int currOffSet = data.getInt("curr_offset");
				
				
				CLog.i("SettingPreference", "phoneAttrPD==============currOffSet==========="+currOffSet);
				if(currOffSet>=100){
					PhoneAttr pa = new PhoneAttr(SettingPreference.this);
					// Installs the downloaded data; on failure the URL from the same broadcast is
					// kept so that Retry can download it again.
					boolean state =  pa.updatePhoneAttr();
					if(state){
						showPhoneAttrDownloadResult(true, null);
					}else{
						String url = data.getString("extras_url");
						showPhoneAttrDownloadResult(false, url);
					}
					
				}
				
			}else{
				if (waitDialog!= null) {
	    			waitDialog.dismiss();
	    		}
	    		Bundle data = msg.getData();
	    		checkUpdata(data);
			}
		}
	};
	
	/**
	 * On success only a dismiss button is shown; on failure Retry dismisses and starts the same
	 * download again with the given URL.
	 */
	private void showPhoneAttrDownloadResult(boolean state,final String url){
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingPreference.this);
		if(state){
			builder.setMessage(getText(R.string.phone_attr_update_dialog_success_msg))
		     .setPositiveButton(getText(R.string.cancel), null);
		}else{
			builder.setMessage(getText(R.string.phone_attr_update_dialog_faild_msg))
		     .setPositiveButton(getText(R.string.retry)
		    		 , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               dialog.dismiss();
		               showPhoneAttrUpdateDialog(url);
		           }
		       }).setNegativeButton(getText(R.string.cancel), null);
		}
		builder.show();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before anything calls the static showConfirmUpdateDialog.
		context = this;
		addPreferencesFromResource(R.xml.setting_preference);
		nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		pu = new PreferencesUtils(this, "default_preferences_setting_name");
		help = LayoutInflater.from(this).inflate(R.layout.layout_help, null);
		help_msg = (TextView)help.findViewById(R.id.help_msg);
		help_choose = (CheckBox)help.findViewById(R.id.help_choose);
		// The first-run help dialog appears until the user has turned it off, which sets
		// SETTING_INFO_KEY to true in showMenuDialog.
		if(pu.getBoolean(SETTING_INFO_KEY, false) == false){
			menu_show = false;
			showMenuDialog();
		}
		// Both receivers are registered with Globe.BROADCAST_PERMISSION, so only senders holding
		// it reach them; each is unregistered in onDestroy.
		registerReceiver(mReceiver, new IntentFilter(RECEIVER_INTENT_FILTER), Globe.BROADCAST_PERMISSION, null);
		registerReceiver(phoneAttrDownoadReceiver, new IntentFilter(PHONE_ATTR_DOWNLOAD_RECEIVER_INTENT_FILTER),
				Globe.BROADCAST_PERMISSION, null);
		initView();

	}

	/**
	 * Branches on the "Result" extra: "SUCCESS" means no new version, "UPDATE_VER" means there is
	 * one, and any other value, null included, shows the error reason and code, for example
	 * "reason(code)". In the error dialog both buttons only dismiss it.
	 */
	protected void checkUpdata(Bundle data) {
		String state = data.getString("Result");
		if ("SUCCESS".equals(state)) { //无更新
			showConfirmUpdateDialog(false,"");
		} else if("UPDATE_VER".equals(state)) { //普通更新版本
			// The flag is cleared before the dialog opens, so a later software check is not taken
			// for a location-data check.
			if("phone_attr".equals(CHECK_UPDATE_TYPE)) {
				CHECK_UPDATE_TYPE = "";
				String resBody = data.getString("content");
				// The response body is parsed first, and the URL is then read from Globe; if it is
				// null, no dialog appears.
				XmlReadAdapter.getXmlStr(resBody);
				if(Globe.ATTR_VERSION_URL!=null){
					showPhoneAttrUpdateDialog(Globe.ATTR_VERSION_URL);
				}
			} else {
				String resBody = data.getString("content");
				XmlReadAdapter.getXmlStr(resBody);
				if (Globe.SOFT_VERSION_URL !=null) {
					showConfirmUpdateDialog(true,Globe.SOFT_VERSION_URL);
				}
			}
		} else { //出现异常
			String errReason = data.getString("Error-Reason");
			String errCode = data.getString("Error-Code");
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingPreference.this);
			builder.setCancelable(false)
			.setMessage(errReason+"("+errCode+")")
			.setPositiveButton(getText(R.string.retry)
					, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	public void initView() {
		// Unless the stored registration state is "2", the sign-in item opens RegistActivity; when
		// it is "2", the whole "sign" group is removed from the screen.
		if(!"2".equals(pu.getString("regist_state_preference_key", "0"))){
			findPreference("settings_sign_in").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SettingPreference.this, RegistActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return false;
				}
			});
		}else{
			PreferenceGroup preferenceGroup = (PreferenceGroup)findPreference("sign");
			if(preferenceGroup!=null){
				preferenceGroup.removePreference(findPreference("settings_sign_in"));
				getPreferenceScreen().removePreference(preferenceGroup);
			}
		}
		showPhoneAttrPreference = (CheckBoxPreference) findPreference("settings_show_phone_attr");
		autoUpdatePreference = (CheckBoxPreference) findPreference("settings_software_auto_update");
		settingsTransfer = (CheckBoxPreference)findPreference("settings_transfer");
		iconAttrPreference = (CheckBoxPreference) findPreference("settings_icon");
		phoneAttrcheckUpdate = findPreference("settings_phone_attr_check_update");
		phoneAttrcheckUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Must be set before the service starts, because checkUpdata reads it when the
				// result broadcast arrives.
				CHECK_UPDATE_TYPE = "phone_attr";       //检测归属地数据是否更新
				Intent service = new Intent("checkUpdate_action").setPackage(getPackageName());
				Bundle data = new Bundle();
				data.putString("receiver_intent_filter", RECEIVER_INTENT_FILTER);
				// The reply will come back on RECEIVER_INTENT_FILTER, so it is handled by
				// mReceiver.
				data.putString("Version-Type", "2");
				service.putExtras(data);
				startService(service);
				return false;
			}
		});
		// The checkbox itself does not persist its value; onPreferenceChange stores it in pu under
		// its own key, and fillSummary reads it back from there.
		autoUpdatePreference.setPersistent(false);
		autoUpdatePreference.setOnPreferenceChangeListener(this);
		showPhoneAttrPreference.setOnPreferenceChangeListener(this);
		settingsTransfer.setOnPreferenceChangeListener(this);
		iconAttrPreference.setOnPreferenceChangeListener(this);
		// Brings the checkboxes and info rows in line with the stored values each time the screen
		// is built.
		fillSummary();
	}

	private void fillSummary() {
		boolean autoUpdate = pu.getBoolean("settings_software_auto_update_preference_key", false);
		pu.getBoolean("settings_software_auto_update_need_led_preference_key_number", false);
		// The location display and no-signal forwarding default to on; auto-update and the
		// status-bar icon default to off.
		boolean showPhoneAttr = pu.getBoolean("show_phone_attr_preference_key", true);
		boolean noSignal = pu.getBoolean("phone_no_signal_transfer_key",true);//无信号时呼叫转移
		boolean phoneIconShow = pu.getBoolean("settings_icon_show",false);

		iconAttrPreference.setChecked(phoneIconShow);
		autoUpdatePreference.setChecked(autoUpdate);
		showPhoneAttrPreference.setChecked(showPhoneAttr);
		settingsTransfer.setChecked(noSignal);

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Shows the package versionName after the fixed prefix; if the package cannot be
			// found, the summary keeps its XML value.
			findPreference("software_info_software_version").setSummary("TXZL_GENERAL"+pi.versionName);//软件版本
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		PhoneAttr pa = new PhoneAttr(SettingPreference.this);
		findPreference("software_info_tel_number_version").setSummary(pa.getRegionNumberVersion()); //归属地数据库版本

		String imsi;
		if(Globe.IMSI == null){
			imsi = "unknow";
		}else {
			imsi = Globe.IMSI;
		}

		String imei;
		imei = Globe.IMEI;

		// The local number is added only when it is non-empty; IMSI "X" and number "Y" give
		// "X(Y)", and a null IMSI is shown as "unknow".
		if(Globe.LocalNumber != null && !"".equals(Globe.LocalNumber)){
			findPreference("phone_info_imsi").setSummary(imsi+"("+Globe.LocalNumber+")");
		} else {
			findPreference("phone_info_imsi").setSummary(imsi);//当前的IMSI
		}

		findPreference("phone_info_imei").setSummary(imei);//当前的IMEI
		findPreference("phone_info_device_name").setSummary(android.os.Build.MODEL);//手机型号
		findPreference("phone_info_screen_size").setSummary(Globe.screen_width + " * " + Globe.screen_height);
	}

	/**
	 * Copies each new checkbox value into pu under that item's key, then runs its side effect. It
	 * always returns true, so the checkbox takes the new value even while a forwarding call is
	 * still being placed.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key != null && "settings_software_auto_update".equals(key)) {
			pu.putBoolean("settings_software_auto_update_preference_key", (Boolean)newValue);
			// Reschedules the next automatic check right after the new flag is stored.
			AppUpdate.setNextCheckUpdate(SettingPreference.this);
		}else if (key != null && "settings_software_auto_update_need_led".equals(key)) {
			pu.putBoolean("settings_software_auto_update_need_led_preference_key_number", (Boolean)newValue);
		}else if (key != null && "settings_show_phone_attr".equals(key)) {
			pu.putBoolean("show_phone_attr_preference_key", (Boolean)newValue);
		}else if (key != null && "settings_transfer".equals(key)) {
			pu.putBoolean("phone_no_signal_transfer_key", (Boolean)newValue);		
			if ((Boolean)newValue) {
				CLog.v("SettingPreference", "open transfer>>>>>>>>>>>>>>>>>>>>>>>");
				onTransfer();
			} else {
				CLog.v("SettingPreference", "close transfer>>>>>>>>>>>>>>>>>>>>>>>");
				closeTransfer();
			}
		}	else if (key != null && "settings_icon".equals(key)) {
			pu.putBoolean("settings_icon_show", (Boolean)newValue);
			// The icon is posted or cancelled only while Globe.PROFILE_STATE is false; otherwise
			// the setting is just stored.
			if((Boolean)newValue&&Globe.PROFILE_STATE==false ){
				showNotification(R.drawable.profile_icon,
						context.getResources().getString(R.string.app_run_notifycation_point),
						context.getResources().getString(R.string.app_name),
						context.getResources().getString(R.string.app_run_notifycation_content));
			}

			if((Boolean)newValue==false && Globe.PROFILE_STATE==false){
				nm.cancel(notification_id);
			}

		}
		return true;
	}

	/**
	 * FLAG_ONGOING_EVENT keeps the icon until it is cancelled with notification_id. Tapping it
	 * brings CallHelperMain to the front with CLEAR_TOP and SINGLE_TOP, and FLAG_UPDATE_CURRENT
	 * reuses the one PendingIntent.
	 */
	public void showNotification(int icon,String tickertext,String title,String content){
		Notification notification = new Notification(icon, tickertext, System.currentTimeMillis());
		Intent notificationIntent = new Intent(context, CallHelperMain.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pt = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		notification.flags=Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(context, title, content, pt);
		nm.notify(notification_id, notification);
	}

	private void onTransfer(){  //前转开启
		String ussd;	
		// IMSIs starting with "46003" get the "*68" prefix; every other IMSI, or a null one, gets
		// the "**62*...#" form, both using ProfileListManage.TRANSFER_NUMBER_NOW.
		if(Globe.IMSI != null && Globe.IMSI.startsWith("46003")){
			ussd = "*68"+ProfileListManage.TRANSFER_NUMBER_NOW;	
		}else{
			// "#" is encoded because a bare "#" in a URI would start a fragment and be cut off the
			// dialed string.
			ussd = "**62*" + ProfileListManage.TRANSFER_NUMBER_NOW + Uri.encode("#");
		}		
		Uri uri = Uri.parse("tel:" + ussd);
		// Globe.transfer_state is set before the call starts, not after it completes.
		Globe.transfer_state = true;
		Intent callforwardingIntent = new Intent(Intent.ACTION_CALL, uri);
		callforwardingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(callforwardingIntent);
	}

	private void closeTransfer() {
		String ussd;
		// Uses the same IMSI test as onTransfer, so the cancel code matches the form that was used
		// to turn forwarding on.
		if (Globe.IMSI != null && Globe.IMSI.startsWith("46003")) {
			ussd = "*680";
		} else {
			ussd = Uri.encode("#") + "62" + Uri.encode("#");
		}
		Uri uri = Uri.parse("tel:" + ussd);
		Intent callforwardingIntent = new Intent(Intent.ACTION_CALL, uri);
		callforwardingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(callforwardingIntent);
	}
	
	/**
	 *@param fileUrl 下载路径
	 */
	public static void showConfirmUpdateDialog(boolean hasNewVersion,final String fileUrl) {
		// Not cancelable, so the user has to pick a button. With a new version, Update passes
		// fileUrl to AppUpdate.showUpdateDialog; without one, only an OK button appears and
		// fileUrl is not used.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);
		if (hasNewVersion) {
			builder.setMessage(context.getText(R.string.confirm_update_dialog_new_ver_message))
			.setPositiveButton(context.getText(R.string.confirm_update_dialog_update)
					, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					AppUpdate.showUpdateDialog(context,fileUrl);
				}
			}).setNegativeButton(context.getText(R.string.confirm_update_dialog_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					CLog.i("showConfirmUpdateDialog", "confirm_update_dialog_ok--------------->");
					dialog.dismiss();
				}
			});
		} else {
			builder.setMessage(context.getText(R.string.confirm_update_dialog_no_ver_message))
			.setNegativeButton(context.getText(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					CLog.i("showConfirmUpdateDialog", "confirm_update_dialog_ok--------------->");
					dialog.dismiss();
				}
			});
		}
		AlertDialog confirmUpdateDialog = builder.create();
		confirmUpdateDialog.show();
	}//showConfirmUpdateDialog
	
	/**
	 * Asks before downloading; Update dismisses and hands updateUrl to showPhoneAttrUpdateDialog,
	 * and Cancel just closes.
	 */
	public void showConfirmPhoneAttrUpdateDialog(final String updateUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingPreference.this).setCancelable(false);
		builder.setMessage(getText(R.string.confirm_update_dialog_new_ver_message))
		.setPositiveButton(getText(R.string.confirm_update_dialog_update)
				, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				showPhoneAttrUpdateDialog(updateUrl);
			}
		}).setNegativeButton(getText(R.string.confirm_update_dialog_cancel), null);
		builder.show();
	}
	
	
	/**
	 * 下载地区数据包
	 * @param updateUrl
	 */
	private void showPhoneAttrUpdateDialog(String updateUrl) {
		//开启服务 下载 地区包
		Intent service = new Intent(SettingPreference.this, CommunicateService.class);
		// The receiver_intent_filter given here is the filter phoneAttrDownoadReceiver listens on,
		// so broadcasts sent on it go to the handler's 991 branch.
		service.setAction("file_download");
		Bundle d = new Bundle();
		d.putString("extras_url", updateUrl);
		d.putString("extras_store_path", Globe.PHONE_ATTR_BASE_TEMP_PATH+"phone_attr.zip");
		d.putString("receiver_intent_filter", PHONE_ATTR_DOWNLOAD_RECEIVER_INTENT_FILTER);
		service.putExtras(d);
		startService(service);
	}
	
	

	/***************************************Menu(Start)***************************************/

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HELP, 1, R.string.help).setIcon(R.drawable.help_normal);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case MENU_HELP:			
			// menu_show set to true picks the plain message dialog in showMenuDialog, without the
			// "don't show again" checkbox.
			menu_show = true;
			showMenuDialog();
			break;
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CLog.i("SettingPreference", "=========================onActivityResult");
		switch(requestCode){
		// Only a successful result for this request code opens OrderBusiness; other codes and
		// results only log.
		case REGIST_ACTIVITY_REQUEST_CODE:
			CLog.i("SettingPreference", "=========================REGIST_ACTIVITY_REQUEST_CODE");
			if(resultCode == RESULT_OK){
				Intent order =new Intent(SettingPreference.this, OrderBusiness.class);
				order.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(order);
			}
			break;
		}
	}

	/**
	 * When menu_show is false, the inflated help view with its checkbox is shown. When menu_show
	 * is true, a plain message with an OK button that does nothing beyond closing is shown.
	 */
	public void showMenuDialog() {
		if(!menu_show){
			final PreferencesUtils pu = new PreferencesUtils(this, "default_preferences_setting_name");
			help_msg.setText(R.string.settingInfo);
			new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.set).setView(help)
			.setNegativeButton(R.string.enable_display, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					// If the box is left unchecked when the button is pressed, SETTING_INFO_KEY
					// becomes true and onCreate no longer shows this dialog.
					if(help_choose.isChecked() == false){
						pu.putBoolean(SETTING_INFO_KEY, true);
					}	          
				}
			}).create().show();
		}else{
			new AlertDialog.Builder(SettingPreference.this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.app_menu_system_set).setMessage(R.string.settingInfo)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
				}
			}).create().show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen, and it opens CallHelperMain when Globe.CONTEXT_ACTVITY_EXIT
		// is null or empty. Every key returns false, so the event is not consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			if(Globe.CONTEXT_ACTVITY_EXIT == null||"".equals(Globe.CONTEXT_ACTVITY_EXIT)){
				Intent intent = new Intent(SettingPreference.this, CallHelperMain.class);
				startActivity(intent);
			}
		}
		return false;
	}

	/***************************************Menu(End)***************************************/

	@Override
	public void onDestroy() {
		// Matches the two registerReceiver calls in onCreate.
		unregisterReceiver(mReceiver);
		unregisterReceiver(phoneAttrDownoadReceiver);
		super.onDestroy();
	}

}
