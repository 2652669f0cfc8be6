/*
 * Main screen of the app. On creation it starts analytics, may offer to install or download an
 * update, checks the SIM state, registers two broadcast receivers, wires nine image buttons to
 * their screens, and shows the profile name and an optional ongoing notification. Broadcasts go
 * through mHandler: "acction_for_main_ui" messages count network failures, and replies on
 * RECEIVER_INTENT_FILTER carry an update-check result into checkUpdata. An update check starts in
 * checkUpdate. It may show the running update service's dialog, offer to install an APK already at
 * a fixed sdcard path, or show waitDialog and start a service whose reply later closes that
 * dialog. The options menu adds a polling interval choice, a missed-call shortcut, about,
 * settings, update check and exit.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.adapter.XmlReadAdapter;
import cn.com.zenvania.cmat.event.EventImageButton;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.PollingService;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.NetworkUtil;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * 煞星电话助手 主界面
 */
public class CallHelperMain extends Activity{

	/** Log */
	static final String TAG = "CallHelperMain";
	// GA 变量
	GoogleAnalyticsTracker tracker;

	/**
	 * Both are set when an item is picked in showQueryDialog and read by its OK button. If OK is
	 * pressed without a pick in that session, pollingFlag stays false and nothing is saved.
	 */
	private boolean pollingFlag;
	private int time_which;
    /**
     * Set in onCreate and used by showNotification and exit, so neither may run before onCreate
     * reaches that point.
     */
    NotificationManager nm;
	/** 网络失败次数计数 */
	private static int LinkTimes = 0;

	
	/** 应用菜单标识 */
	private static final int QUERY_TIME = Menu.FIRST;
	/**
	 * onOptionsItemSelected switches on these ids, so they must stay distinct; they run
	 * consecutively from Menu.FIRST.
	 */
	private static final int MENU_SELECTMISSCALL = Menu.FIRST + 1;
	private static final int MENU_ABOUT = Menu.FIRST + 2;
	private static final int MENU_SETTING = Menu.FIRST + 3;
	private static final int MENU_UPDATA = Menu.FIRST + 4;
	private static final int MENU_BACK = Menu.FIRST + 5;
	
	private static final int FIRST_CALLTRANSFER=1001;

	/** 用于接收消息事件 */
	public static final String RECEIVER_INTENT_FILTER = "CallHelper_receiver";
	
	/** mainLayout事件  */
	ImageButton imageButton_0 = null;
	/**
	 * Each ImageButton is paired with the ImageSwitcher of the same suffix. The pair goes to
	 * EventImageButton, and the suffix is the index that getClickEvent switches on.
	 */
	ImageSwitcher is_0 = null;
	ImageButton imageButton_1 = null;
	ImageSwitcher is_1 = null;
	ImageButton imageButton_2 = null;
	ImageSwitcher is_2 = null;
	ImageButton imageButton_3 = null;
	ImageSwitcher is_3 = null;
	ImageButton imageButton_4 = null;
	ImageSwitcher is_4 = null;
	ImageButton imageButton_5 = null;
	ImageSwitcher is_5 = null;
	ImageButton imageButton_6 = null;
	ImageSwitcher is_6 = null;
	ImageButton imageButton_7 = null;
	ImageSwitcher is_7 = null;
	ImageButton imageButton_8 = null;
	ImageSwitcher is_8 = null;
	
	TextView tuijian = null;

	/**
	 * Static so that the static checkUpdate can create it and the instance handler can dismiss it
	 * when the reply arrives. A check reply therefore has to follow a checkUpdate call that
	 * created it.
	 */
	static ProgressDialog waitDialog;// 进度条对话框
	Context mContext = null;
	RegInfo rInfo = null;
	SettingPreference settingPreference = new SettingPreference();
	/**
	 * Overwritten with the SDK level by the click and menu handlers before each use.
	 */
	int mVersion = 0;
	/**
	 * Message codes compared with msg.what in mHandler. Each "acction_for_main_ui" broadcast
	 * overwrites type with its "type" extra (0 if absent) and sends that same value. Such a
	 * message still matches type when it is handled, unless another broadcast changed type first.
	 */
	int type = 119;
	int check = 114;
	private PreferencesUtils pu;
    /**
     * Every notification here uses this one id, so each showNotification replaces the previous
     * one, and exit cancels it by the same id.
     */
    int notification_id = 20110530; 

	/**
	 * Holds the "OLD_APP_DELETE" store that checkOldVersion uses to count uninstall prompts.
	 */
	private SharedPreferences mSharePreferences;

	/**
	 * 当前activity广播接收器 接收: acction_for_main_ui, call_transfer
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		// Only the two actions added in onCreate reach this receiver, so the action string is one
		// of them.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			CLog.v(TAG, ">>> BroadcastReceiver onReceive=" + action);
			if (action.equals("acction_for_main_ui")) {
				Message message = new Message();
				Bundle mbundle = new Bundle();
				
				// The empty Bundle is replaced by the intent's extras, which become the message
				// data as well as the source of the code.
				mbundle = intent.getExtras();
				type = mbundle.getInt("type", 0);
				message.setData(mbundle);
				message.what = type;
				mHandler.sendMessage(message);
			}else if(action.equals("call_transfer")){
				// The guide dialog's left button only closes it; the right button opens
				// SettingPreference.
				new AlertDialog.Builder(CallHelperMain.this)
				.setMessage(R.string.guide_content)
				.setPositiveButton(R.string.guide_lButton, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setNegativeButton(R.string.guide_rButton, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						intent.setClass(CallHelperMain.this, SettingPreference.class);
						startActivity(intent);
					}
				})
				.create().show();
			} 
			 else {
				CLog.w(TAG, "Unknown broadcase message:" + action);
			}
		}
	};
	
	/**
	 * Registered in onCreate for RECEIVER_INTENT_FILTER with Globe.BROADCAST_PERMISSION, so only
	 * senders holding that permission reach it. It forwards the reply extras to mHandler under the
	 * code check.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Bundle data = intent.getExtras();
        	Message msg = mHandler.obtainMessage();
        	msg.what =check;
        	msg.setData(data);
        	CLog.v("specific", "==============data===========" + data);
        	mHandler.sendMessage(msg);
        }
    };
	
	
	/**
	 * The two tests are separate ifs, so a message whose code equals both type and check runs both
	 * branches.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CLog.v(TAG, ">>>handleMessage:" + msg.toString());
			// 失败
			if (msg.what == type) {
				// LinkTimes is static, so the count survives a new instance of this activity.
				// Failures 1 and 2 pass silently, the third shows the no-network dialog and the
				// count goes back to 0.
				if (++LinkTimes >= 3) {
					NetworkUtil.showNoNetworkDialog(mContext);
					LinkTimes = 0;
				}
			}
			if (msg.what == check) {
				// Closes the progress dialog that checkUpdate opened before its result is shown.
				waitDialog.dismiss();
				Bundle data = msg.getData();
				checkUpdata(data);
			}

		}
	};

	AlertDialog ad = null;

	/**
	 * 覆盖activity生命周期中 onCreate()
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// CommAssistantApp.exit runs before this instance is added, so its own registration comes
		// only after whatever exit does to the earlier ones.
		CLog.v(TAG, "CallHelperMain:onCreate");
		super.onCreate(savedInstanceState);
		// 结束本程序的所有的Activity
		CommAssistantApp.getInstance().exit();
		CommAssistantApp.getInstance().addActivity(this);
		// 参数化监控：文件变动
		myFileObserver.startFileListener(this);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// 获取GA实例
		tracker = GoogleAnalyticsTracker.getInstance();
		// 开始调用Google Analytics Tracker
		tracker.start("UA-00000000-0", 30, this);

		// GA定制页面统计
		tracker.trackPageView("/Commassistant");

		// Globe.AppUpdate is cleared first so this offer appears once per time it is set. A newer
		// APK already on the sdcard is offered for install; otherwise the download is offered for
		// SOFT_VERSION_URL.
		if (Globe.SOFT_VERSION_URL != null && Globe.AppUpdate) {
			Globe.AppUpdate = false;
			File file = new File("/sdcard/CommAssistant/CommAssistant.apk");
			if (file.exists() && needtoInstall(this, "/sdcard/CommAssistant/CommAssistant.apk")) {
				AppUpdate.showConfirmInstallDialog(this);
			} else {
				showConfirmUpdateDialog(true, Globe.SOFT_VERSION_URL);
			}
		}

		// readSIMCard, showNotification and the dialogs below read mContext, so this assignment
		// must come before them.
		mContext = this;		
		nm =(NotificationManager)mContext.getSystemService(NOTIFICATION_SERVICE); 

		// Cleared again when the user confirms exit.
		Globe.CONTEXT_ACTVITY_EXIT = this;

		// Any state text other than the ready string shows a dialog naming the state, and its OK
		// button ends the whole process with System.exit(0).
		String sim_state = readSIMCard();
		//sim卡判断
		if (!sim_state.equals(mContext.getResources().getString(R.string.sim_state_ready))) {
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.sim_state_dialog_content)
			.setMessage(readSIMCard())
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				             		public void onClick(DialogInterface dialoginterface,int i) {
				             			
				             			System.exit(0);		
				             	      }
				             	      })
			.show();
		} 
		/**
		 * 获取提示activity数据广播接收器
		 * 
		 * 接收: RECEIVER_INTENT_FILTER
		 */
		registerReceiver(mReceiver, new IntentFilter(RECEIVER_INTENT_FILTER), Globe.BROADCAST_PERMISSION, null);
		//注册软件更新广播
		AppUpdate.registerReceiver(this);
		//菜单初始化
		initWidget();
		//状态栏:当前模式
		
		profileText = (TextView) findViewById(R.id.profileText);
		
		// Needs profileText to be found first, and sets Globe.PROFILE_STATE, which picks the
		// notification text below.
		mProfileState();
	
		// When settings_icon_show is true an ongoing notification is posted. Its text is the
		// background message when profile mode is off, or the current profile name shown on screen
		// when it is on.
		PreferencesUtils pu = new PreferencesUtils(this,
				"default_preferences_setting_name");
		boolean a = pu.getBoolean("settings_icon_show", false);
		if(a){
			if(!Globe.PROFILE_STATE){
				//强制设置notification为后台运行
				showNotification(R.drawable.profile_icon,  mContext.getResources()
						.getString(R.string.app_run_notifycation_point),mContext.getResources()
						.getString(R.string.app_name), mContext.getResources()
						.getString(R.string.app_run_notifycation_content));
			}else{
				//强制设置notification为应用模式
				showNotification(R.drawable.profile_icon,  mContext.getResources()
						.getString(R.string.profile_run_notifycation_point),mContext.getResources()
						.getString(R.string.app_name), profileText.getText().toString());
			}

		}
		
		RegInfo regInfo = new RegInfo(this.mContext);
		regInfo.regInfo();

		/**
		 * 获取主界面数据广播接收器
		 * 
		 * 接收: acction_for_main_ui, call_transfer
		 */
		IntentFilter filer = new IntentFilter();
		// Both actions share mBroadcastReceiver, which branches on the action.
		filer.addAction("acction_for_main_ui");
		filer.addAction("call_transfer");
		// After registration, a first launch only records first_checkVersion, so checkOldVersion
		// runs from the second launch on.
		registerReceiver(mBroadcastReceiver, filer);
		//首次启动不能检测旧的版本
			if(!pu.getBoolean("first_checkVersion", false)){
				//首次设置为true
				pu.putBoolean("first_checkVersion", true);
				//下一次启动程序时检测旧的版本
			}else{
				//检测
				checkOldVersion();
			}
	}
	
	public void showNotification(int icon,String tickertext,String title,String content) {
		  Notification notification = new Notification(icon,
				  tickertext, System.currentTimeMillis());
		  
			 // SINGLE_TOP with CLEAR_TOP makes a tap on the notification reuse an existing
			 // instance of this screen and clear activities above it, rather than stacking a new
			 // copy.
			 Intent notificationIntent1 = new Intent(mContext,CallHelperMain.class);
			    notificationIntent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    
			    // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes its
			    // extras on each call.
			    PendingIntent pt = PendingIntent.getActivity(mContext, 0,
			    		notificationIntent1,
			              PendingIntent.FLAG_UPDATE_CURRENT);
			  // Assigned rather than OR-ed, so this is the only flag; an ongoing event is not
			  // removed by the user's clear-all.
			  notification.flags = Notification.FLAG_ONGOING_EVENT;
			    notification.setLatestEventInfo(mContext, title, content,
			    		pt);
			    // Reusing notification_id replaces any notification this activity posted before.
			    nm.notify(notification_id, notification);
	}
	//首次启动新的版本检测旧的版本专属彩铃
	public void checkOldVersion(){
		// Checks by explicit class name whether the other package's main activity is installed.
		// resolveActivity returns null when it is not, and then nothing happens.
		Intent intent = new Intent();
		intent.setClassName("cn.aircom.activity","cn.aircom.activity.CallHelperMain");
		//获取Apk信息
		if (getPackageManager().resolveActivity(intent, 0)!=null){
			//获取每个Apk 卸载次数,初始值 0
			mSharePreferences = this.getSharedPreferences("OLD_APP_DELETE", 0);
			// The prompt count starts at 0 and is raised and committed before the dialog shows, so
			// a dismissed prompt still counts. With 0, 1 and 2 a prompt appears; at 3 it stops.
			int times = mSharePreferences.getInt("times",0);
			if (this.getPackageManager().resolveActivity(intent, 0) != null && times < 3) {
			
				times ++;
				//保存数据
				SharedPreferences.Editor editor = mSharePreferences.edit();
			// 存入数据
				editor.putInt("times", times);
			// 提交修改
				editor.commit();
				showAlertDialog();
			}	
		}
	}
	//删除旧版本apk
	public void showAlertDialog(){
		// OK starts ACTION_DELETE for the package URI, which opens the system uninstall prompt.
		// There is no cancel button, so the dialog closes only through OK or Back.
		new AlertDialog.Builder(this)
		.setMessage(R.string.delete_application)
		.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
			             		public void onClick(DialogInterface dialog,int i) {
			             			//删除旧的apk
			             			Uri deleteUri = Uri.parse("package:" + "cn.aircom.activity");
			    	            	Intent deleteIntent = new Intent(Intent.ACTION_DELETE, deleteUri);
			    	            	startActivity(deleteIntent);
			             	      }
			             	      }).show();
	}
	/*
	 * 读取SIM卡状态
	 */
	private String readSIMCard() {
		// Returns a localized text, not a code. onCreate compares it with the ready string. It
		// reads mContext, so it must not run before onCreate sets that field.
		String have = null;
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		switch (tm.getSimState()) {
		// default falls through to the unknown case, so any state not listed here maps to the
		// unknown text.
		default:
		case TelephonyManager.SIM_STATE_UNKNOWN:
			have = mContext.getResources().getString(R.string.sim_state_unknow);
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
			have = mContext.getResources().getString(R.string.sim_state_absent);
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			have = mContext.getResources().getString(R.string.sim_state_pin_required);
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			have = mContext.getResources().getString(R.string.sim_state_puk_required);
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			have = mContext.getResources().getString(R.string.sim_state_network_locked);
			break;
		case TelephonyManager.SIM_STATE_READY:
			have = mContext.getResources().getString(R.string.sim_state_ready);
			break;
		}
		return have;
	}

	/* 初始化按钮 监听事件*/
	private void initWidget() {	
		// One EventImageButton handles all nine buttons. Each button gets focus and touch handling
		// with its switcher, plus a click listener keyed by its index.
		EventImageButton eventImageButton = new EventImageButton();
		//未接来电
		imageButton_0 = (ImageButton)findViewById(R.id.ImageButton_0);
		is_0 = (ImageSwitcher)findViewById(R.id.is_0);
		eventImageButton.getFocusEvent(imageButton_0, is_0);
		eventImageButton.getTouchEvent(imageButton_0, is_0);
		getClickEvent(imageButton_0,0);
		//语音留言
		imageButton_1 = (ImageButton)findViewById(R.id.ImageButton_1);
		is_1 = (ImageSwitcher)findViewById(R.id.is_1);
		eventImageButton.getFocusEvent(imageButton_1, is_1);
		eventImageButton.getTouchEvent(imageButton_1, is_1);
		getClickEvent(imageButton_1,1);
		//专属彩铃
		imageButton_2 = (ImageButton)findViewById(R.id.ImageButton_2);
		is_2 = (ImageSwitcher)findViewById(R.id.is_2);
		eventImageButton.getFocusEvent(imageButton_2, is_2);
		eventImageButton.getTouchEvent(imageButton_2, is_2);
		getClickEvent(imageButton_2,2);
		//煞星模式
		imageButton_3 = (ImageButton)findViewById(R.id.ImageButton_3);
		is_3 = (ImageSwitcher)findViewById(R.id.is_3);
		eventImageButton.getFocusEvent(imageButton_3, is_3);
		eventImageButton.getTouchEvent(imageButton_3, is_3);
		getClickEvent(imageButton_3,3);
		//黑白名单
		imageButton_4 = (ImageButton)findViewById(R.id.ImageButton_4);
		is_4 = (ImageSwitcher)findViewById(R.id.is_4);
		eventImageButton.getFocusEvent(imageButton_4, is_4);
		eventImageButton.getTouchEvent(imageButton_4, is_4);
		getClickEvent(imageButton_4,4);
		//留言反馈
		imageButton_5 = (ImageButton)findViewById(R.id.ImageButton_5);
		is_5 = (ImageSwitcher)findViewById(R.id.is_5);
		eventImageButton.getFocusEvent(imageButton_5, is_5);
		eventImageButton.getTouchEvent(imageButton_5, is_5);
		getClickEvent(imageButton_5,5);
		//推荐应用
		imageButton_6 = (ImageButton)findViewById(R.id.ImageButton_6);
		is_6 = (ImageSwitcher)findViewById(R.id.is_6);
		eventImageButton.getFocusEvent(imageButton_6, is_6);
		eventImageButton.getTouchEvent(imageButton_6, is_6);
		getClickEvent(imageButton_6,6);
		//系统设置
		imageButton_7 = (ImageButton)findViewById(R.id.ImageButton_7);
		is_7 = (ImageSwitcher)findViewById(R.id.is_7);
		eventImageButton.getFocusEvent(imageButton_7, is_7);
		eventImageButton.getTouchEvent(imageButton_7, is_7);
		getClickEvent(imageButton_7,7);
		//帮助
		imageButton_8 = (ImageButton)findViewById(R.id.ImageButton_8);
		is_8 = (ImageSwitcher)findViewById(R.id.is_8);
		eventImageButton.getFocusEvent(imageButton_8, is_8);
		eventImageButton.getTouchEvent(imageButton_8, is_8);
		getClickEvent(imageButton_8,8);
	}


	TextView profileText;
	String profileText1;
	
	@Override
	protected void onStop() {
	// Refreshes the profile text and Globe.PROFILE_STATE each time the screen is no longer
	// visible.
	super.onStop();
	//获取当前模式
	mProfileState();
	}
	
	public void mProfileState(){
		// profile_name defaults to the current profileText1, so a missing key keeps the last
		// value, which is null at first. The global flag set here is read by onCreate, onResume
		// and exit.
		SharedPreferences sp = getSharedPreferences(Globe.PROFILE_STATE1, 0);
		profileText1=sp.getString("profile_name", profileText1);
		Globe.PROFILE_STATE = sp.getBoolean("profile_state", false);
		if(!Globe.PROFILE_STATE){
			Log.v("SpecificToneThread", "==Globe.PROFILE1_STATE===11=" + Globe.PROFILE_STATE);
			// With profile mode off the label gets a single space instead of the name.
			profileText.setText(" ");
		}else{
			Log.v("SpecificToneThread", "==Globe.PROFILE2_STATE===22=" + Globe.PROFILE_STATE);
			profileText.setText(profileText1);
		}
	}
	
	
	@Override
	protected void onResume() {
		// Repeats onCreate's notification step, so the notification follows the profile state each
		// time the screen returns to the front.
		super.onResume();
		//获取当前模式
		mProfileState();
		
		PreferencesUtils pu = new PreferencesUtils(this,
				"default_preferences_setting_name");
		boolean a = pu.getBoolean("settings_icon_show", false);
		if(a){
			if(!Globe.PROFILE_STATE){
				//强制设置notification为后台运行
				showNotification(R.drawable.profile_icon,  mContext.getResources()
						.getString(R.string.app_run_notifycation_point),mContext.getResources()
						.getString(R.string.app_name), mContext.getResources()
						.getString(R.string.app_run_notifycation_content));
			}else{
				//强制设置notification为应用模式
				showNotification(R.drawable.profile_icon,  mContext.getResources()
						.getString(R.string.profile_run_notifycation_point),mContext.getResources()
						.getString(R.string.app_name), profileText.getText().toString());
			}

		}

	}
	
	private static String PROFILE_TEXT = null; 
	/**
	 * The intent and cla live in the listener, so each button creates them once and keeps them
	 * between clicks; an extra put on the intent stays for later clicks.
	 */
	public void getClickEvent(ImageButton imageButton,final int id){
		imageButton.setOnClickListener(new View.OnClickListener() {
			Intent intent = new Intent();
			//暂时代替
			Class cla = null;
			@Override
			public void onClick(View v) {
				switch (id) {
				case 0:
					// The SDK string is parsed as a number. Above 4, the newer screen opens: for
					// example "3" picks MissedCallActivity_old and "8" picks MissedCallActivity.
					mVersion = Integer.valueOf(Build.VERSION.SDK).intValue();
					if (mVersion > 4) {
						cla = MissedCallActivity.class;
					}else {
						cla = MissedCallActivity_old.class;
					}
					break;
				case 1:
					int mVersion = Integer.valueOf(Build.VERSION.SDK).intValue();
					if (mVersion > 4) {
						cla = VoiceMessage.class;
					}else {
						cla = VoiceMessage.class;
					}
						break;
				case 2:
					cla = SpecficToneActivity.class;
					intent.putExtra("type","CallHelperMain");
					break;
				case 3:
					// The state is stored as strings with default "0" and tested in this order.
					// orderState "2" wins first. Then registState "0" opens registration, "1"
					// shows a wait notice, and "2" with orderState "0" opens ordering. Finally
					// orderState "1" shows the order wait notice. For example, register "2" with
					// order "1" reaches that last branch.
					PreferencesUtils pu = new PreferencesUtils(CallHelperMain.this, "default_preferences_setting_name");
					String registState = pu.getString("regist_state_preference_key", "0");
					String orderState = pu.getString("ordered_business_preference_key", "0");
					System.out.println(registState);
					System.out.println(orderState);
					if ("2".equals(orderState)) {
						int version = Integer.valueOf(Build.VERSION.SDK).intValue();
						if (version > 4) {
							cla = ProfileListView_old.class;
						}else {
							cla = ProfileListView_old.class;
						}
						
					} else if ("0".equals(registState)) {
						// These branches start their screens themselves and do not set cla, so the
						// shared launch at the end is skipped unless an earlier click on this
						// button set cla.
						Intent intent = new Intent(CallHelperMain.this, RegistActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else if ("1".equals(registState)) {
						showInfoDialog(mContext.getResources().getString(R.string.regist_waitting_msg));
					} else if ("2".equals(registState) && "0".equals(orderState)) {
						Intent intent = new Intent(CallHelperMain.this, OrderBusiness.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else if ("1".equals(orderState)) {
						showInfoDialog(mContext.getResources().getString(R.string.order_business_waitting_dialog_msg));
					}
					break;
				case 4:
					cla =BlackWhiteListView.class;
					break;
				case 5:
					cla =FeedBackView.class;
					break;
				case 6:
					//推荐应用
		 			Intent it = new Intent(Intent.ACTION_VIEW);
		 			// Opens the SMS composer, found by MIME type, with the recommendation text as
		 			// the body. It returns early, so the shared launch below is skipped.
		 			final String recommend=getResources().getString(R.string.app_recommendation);
		 			try {
						it.putExtra("sms_body",new String(recommend.getBytes(),"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					it.setType("vnd.android-dir/mms-sms");
					startActivity(it);
					return ;
				case 7:
					cla =SettingPreference.class;
					break;
				case 8:
					cla =Help.class;
					break;
				default:
					break;
				}
				// The shared launch runs only when a case set cla; case 6 returns earlier.
				if (cla != null) {
					intent.setClass(mContext, cla);
					startActivity(intent);
				}
			}
		});
	}

	public void showQueryDialog() {
		PreferencesUtils pu = new PreferencesUtils(mContext, "polling_time");
		// The saved index, 0 if none, preselects the matching item.
		int index = pu.getInt("index", 0);
		CLog.d(TAG, "get Index="+index);
		new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.inquiry_runWhile_menu_title)
				.setSingleChoiceItems(R.array.select_dialog_items2, index,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								time_which = whichButton;
								pollingFlag = true;
								CLog.d(TAG, "get whichButton="+whichButton);
							}
						}).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Items 0, 1 and 2 map to 5, 10 and 30. Any other index leaves
								// POLLING_TIME as it was. Picking the second item stores 10 under
								// "time" and 1 under "index", then starts PollingService.
								if (pollingFlag) {
									switch (time_which) {
									case 0:
										PollingService.POLLING_TIME = 5;
										break;
									case 1:
										PollingService.POLLING_TIME = 10;
										break;
									case 2:
										PollingService.POLLING_TIME = 30;
										break;

									}
									PreferencesUtils pu = new PreferencesUtils(
											mContext, "polling_time");
									pu.putInt("time",
											PollingService.POLLING_TIME);
									pu.putInt("index", time_which);
									pollingFlag = false;
									CLog.d(TAG, "put index="+time_which);
									Intent pollingIntent = new Intent();
									pollingIntent.setClass(CallHelperMain.this,
											PollingService.class);
									startService(pollingIntent);
								}
							}
						}).create().show();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Each item is in its own group, ordered 1 to 6; returning true lets the menu show.
		menu.add(0, QUERY_TIME, 1, R.string.app_menu_runWhile).setIcon(R.drawable.push_normal);
		menu.add(1, MENU_SELECTMISSCALL, 2, R.string.app_menu_inquiry_missCall).setIcon(R.drawable.misscall_normal);
		menu.add(2, MENU_ABOUT, 3, R.string.app_menu_about).setIcon(R.drawable.about_normal);
		menu.add(3, MENU_SETTING, 4, R.string.app_menu_system_set).setIcon(R.drawable.setting_normal);
		menu.add(4, MENU_UPDATA, 5, R.string.app_menu_check_version).setIcon(R.drawable.ic_refresh_normal);
		menu.add(5, MENU_BACK, 6, R.string.app_menu_exit_app).setIcon(R.drawable.exit_normal);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every id, including unknown ones, which do nothing.
		switch (item.getItemId()) {
		case QUERY_TIME:
			showQueryDialog();
			break;
		case MENU_SELECTMISSCALL:
			Intent intent = new Intent();
			// Same SDK routing as the missed-call button: above 4 opens the newer screen.
			mVersion = Integer.valueOf(Build.VERSION.SDK).intValue();
			if (mVersion > 4) {
				intent.setClass(CallHelperMain.this, MissedCallActivity.class);
			}else {
				intent.setClass(CallHelperMain.this, MissedCallActivity_old.class);
			}
			startActivity(intent);
			break;
		case MENU_ABOUT:
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name).setMessage(
							R.string.software_about).setPositiveButton(
							R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create().show();

			break;
		case MENU_SETTING:
			Intent intent1 = new Intent();
			intent1.setClass(CallHelperMain.this, SettingPreference.class);
			startActivity(intent1);

			break;
		case MENU_UPDATA:
			// The returned flag is ignored here; checkUpdate shows its own dialogs.
			checkUpdate(this);
			
			break;

		case MENU_BACK:
			// Shows a confirmation; the activity ends only if OK is pressed.
			exit();
			break;
			
		default:
			break;
		}
		return true;
	}

	/**
	 * 全局统一处理的软件更新函数
	 * 
	 * @param cxt
	 * @return 如果更新服务正在运行则返回true,反之返回false
	 */
	public static boolean checkUpdate(Context cxt) {
		// Returns true only when the update service is already running, and then shows that
		// service's dialog. Otherwise a newer APK already on the sdcard is offered for install.
		// Failing that, a progress dialog opens and a check service is started. Its reply comes
		// back through mReceiver and mHandler to checkUpdata.
		boolean ret = false;

		if (AppUpdate.serviceIsRunning(cxt, "cn.com.zenvania.cmat.service.AppUpdateService")) {

			AppUpdate
					.showUpdateDialog(cxt, Globe.SOFT_VERSION_URL, true, false);
			ret = true;
		} else {
			File file = new File("/sdcard/CommAssistant/CommAssistant.apk");
			if (file.exists() && needtoInstall(cxt, "/sdcard/CommAssistant/CommAssistant.apk")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(cxt).setCancelable(false);
				builder
						.setMessage(
								cxt
										.getResources()
										.getText(
												R.string.confirm_install_dialog_new_ver_message))
						.setPositiveButton(
								cxt
										.getResources()
										.getText(
												R.string.confirm_install_dialog_start),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										AppUpdate
												.installSoftware("/sdcard/CommAssistant/CommAssistant.apk");
									}
								})
						.setNegativeButton(
								cxt
										.getResources()
										.getText(
												R.string.confirm_install_dialog_cancel),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
			} else {
				// Stored in the static field so the reply handler can dismiss it later.
				waitDialog = new ProgressDialog(cxt);
				waitDialog.setMessage(cxt.getResources().getText(R.string.check_update_dialog_message));
				waitDialog.show();

				// setPackage limits the check intent to services in this app.
				Intent service = new Intent("checkUpdate_action").setPackage(cxt.getPackageName());
				Bundle data = new Bundle();
				// This filter string equals RECEIVER_INTENT_FILTER, so the service's reply reaches
				// mReceiver.
				data
						.putString("receiver_intent_filter",
								"CallHelper_receiver");
				data.putString("Version-Type", "1");
				service.putExtras(data);
				cxt.startService(service);
			}
		}
		return ret;
	}
	/**
	 * 通过广播消息接收到checkUpdate消息的回调函数
	 */
	protected void checkUpdata(Bundle data) {
		// A missing Result fails both equals tests and falls to the error dialog. Putting the
		// constants first means a null Result throws nothing there.
		String state = data.getString("Result");
		//当前版本是最新的版本信息
		if("SUCCESS".equals(state)) {
			showConfirmUpdateDialog(false, "");
		} else if ("UPDATE_VER".equals(state)) {//存在新版本信息
			String resBody = data.getString("content");
			XmlReadAdapter.getXmlStr(resBody);
			// The update is offered only if Globe.SOFT_VERSION_URL is non-null after the content
			// has been parsed.
			if(Globe.SOFT_VERSION_URL != null) {
				showConfirmUpdateDialog(true, Globe.SOFT_VERSION_URL);
			}
		} else {
			String errReason = data.getString("Error-Reason");
			String errCode = data.getString("Error-Code");
			// Both buttons only close the dialog; the message shows the reason followed by the
			// code in parentheses.
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(errReason + "(" + errCode + ")")
					.setPositiveButton(
							getText(R.string.retry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							})
					.setNegativeButton(getText(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	public void showConfirmUpdateDialog(boolean hasNewVersion, String furl) {
		// Copied into a final local so the anonymous click listener can capture it.
		final String fileUrl = furl;
		// Neither variant can be cancelled by Back; a button must be pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		if (hasNewVersion) {
			builder
					.setMessage(
							getText(R.string.confirm_update_dialog_new_ver_message))
					.setPositiveButton(
							getText(R.string.confirm_update_dialog_update),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									AppUpdate.showUpdateDialog(
											CallHelperMain.this, fileUrl);
								}
							})
					.setNegativeButton(
							getText(R.string.confirm_update_dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									CLog
											.i(
													"showConfirmUpdateDialog",
													"confirm_update_dialog_ok--------------->");
									dialog.dismiss();
								}
							});
		} else {
			builder
					.setMessage(
							getText(R.string.confirm_update_dialog_no_ver_message))
					.setNegativeButton(getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									CLog
											.i(
													"showConfirmUpdateDialog",
													"confirm_update_dialog_ok--------------->");
									dialog.dismiss();
								}
							});
		}
		AlertDialog confirmUpdateDialog = builder.create();

		confirmUpdateDialog.show();
	}

	public static void showToast(final Context cxt, final int notifyMsg) {
		// Resolves the resource id to its text before building the short toast.
		Toast.makeText(cxt, cxt.getResources().getText(notifyMsg),
				Toast.LENGTH_SHORT).show();
	}

	

	public void setPreferences(String setName, String setFunc, Boolean newValue) {

		// Writes one boolean under setFunc into the store named setName; newValue is unboxed, so
		// it must not be null.
		PreferencesUtils pu = new PreferencesUtils(this, setName);
		pu.putBoolean(setFunc, newValue);

	}
	
	
	protected void onDestroy() {
		
		// Both receivers were registered in onCreate; unregistering one that is not registered
		// throws IllegalArgumentException, so the pairs must stay matched.
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(mReceiver);
		// 取消GA
		tracker.stop();
		
		//注销软件更新广播
		AppUpdate.unRegisterReceiver(this);
		super.onDestroy();
	}
	

	// 退出函数
	public void exit() {
		
		new AlertDialog.Builder(mContext).setTitle(R.string.app_name).setIcon(
				R.drawable.icon).setMessage(R.string.exit_dialog_title)
				.setPositiveButton(R.string.ok,

				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// In profile mode the notification is left in place after exit; otherwise
						// it is removed by its fixed id.
						if(!Globe.PROFILE_STATE){
							nm.cancel(notification_id);
						}
						CLog.v(TAG, "exit!!!!!!");
						Globe.CONTEXT_ACTVITY_EXIT = null;
						
						try {
							finish();
						} catch (Exception e) {
							CLog.w("exit:", e.toString());

						}
						// Runs after finish so the file listener started in onCreate stops along
						// with the screen.
						myFileObserver.stopFileListener();

					}

				}).setNegativeButton(R.string.cancel,

				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						return;

					}

				}).show();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean returnValue = false;
		// Back is consumed. Instead of finishing, the current home activity is resolved and
		// launched as a new task, which sends this app to the background. Other keys return false,
		// reported as unhandled, without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final PackageManager pm = getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(
					Intent.CATEGORY_HOME);
			ResolveInfo homeInfo = pm.resolveActivity(intent, 0);
			ActivityInfo ai = homeInfo.activityInfo;
			Intent startIntent = new Intent(Intent.ACTION_MAIN);
			startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(startIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			returnValue = true;
		} else {
			returnValue = false;
		}
		return returnValue;
	}
	
	private void showInfoDialog(String msg) {
		// Cannot be cancelled; OK only closes it.
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(msg)
				.setPositiveButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						}).create().show();
	}
/*
 * 读取新版本信息，并进行判断，最新的不能进行安装。
 */
	public static Boolean needtoInstall(Context cxt, String fileName) {
		// Reads the archive's package info without installing it. An unreadable file gives null
		// and false. True only when the archive has this app's package name and its versionName
		// compares greater, character by character, than RegInfo.versionName, for example "2.1"
		// against "2.0".
		Boolean flag = false;
		PackageManager pm = cxt.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(fileName,
				PackageManager.GET_ACTIVITIES);
		if (info != null && cxt.getPackageName().equals(info.packageName)) {
			if (info.versionName.compareTo(RegInfo.versionName) > 0) {
				flag = true;
			} else {
				flag = false;
			}
		}
		return flag;
	}
}
