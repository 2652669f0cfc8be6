/*
 * Startup screen that checks the build's channel id, starts login and sets up shared paths before
 * opening CallHelperMain. execute registers a receiver and then loads phone number ranges from a
 * raw resource. If the channel id passes its MD5 check, execute asks CommunicateService to log in
 * and fills Globe variables; otherwise a dialog exits the process. Login progress arrives as
 * broadcasts, which the receiver passes to the handler so the wait text can change. At 100 or
 * above, the handler opens the main screen.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.bean.PhoneAttr;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.CommunicateService;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.Md5Encode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LoginActivity extends Activity {

	static final String TAG = "LoginActivity";
	public static final String RECEIVER_INTENT_FILTER = "login_activity_receiver";
	private TextView waitMsg;

	/**
	 * Progress 45 and 90 show the wait text, 10 shows the failure text, and other values below 100
	 * change nothing. Progress 101 shows the failure text but still opens CallHelperMain, the same
	 * as any other value of 100 or more.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int progress = bundle.getInt("login_progress_offset");

			if (progress < 100) {
				switch (progress) {
				case 45:
					waitMsg.setText(R.string.login_wait_msg);
					break;
				case 90:
					waitMsg.setText(R.string.login_wait_msg);
					break;
				case 10:
					waitMsg.setText(R.string.login_failed_msg);
					break;
				}
			} else {
				if (progress == 101){
					waitMsg.setText(R.string.login_failed_msg);
					Intent i = new Intent(LoginActivity.this,
							CallHelperMain.class);
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(LoginActivity.this,
							CallHelperMain.class);
					startActivity(i);
					finish();
				}
			}
		}
	};
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra gives 0, which matches no case, so the text stays as
			// it is.
			int offset = intent.getIntExtra("login_progress_offset", 0);
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("login_progress_offset", offset);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		execute();
	}

	private void execute() {
		// 注册一个广播接收器
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RECEIVER_INTENT_FILTER);
		// Registered before login starts so that early progress broadcasts are not missed;
		// onDestroy unregisters it.
		registerReceiver(mReceiver, intentFilter);

		waitMsg = (TextView) findViewById(R.id.wait_msg);
		ImageView waitProgress = (ImageView) findViewById(R.id.wait_progress);
		Animation myAnimation = AnimationUtils.loadAnimation(this,
				R.anim.login_wait_anim);
		waitProgress.startAnimation(myAnimation);
		// 获得手机号段
		getNumRange();
		// 校验渠道号
		if (checkClient()) {
			login2Serv();
			// 初始化全局变量
			initGlobeVariable();
		}else{
			 new AlertDialog.Builder(this)  
	            .setTitle(R.string.sim_state_dialog_content)  
	            .setPositiveButton(R.string.app_channel_id_err,  
	                    new DialogInterface.OnClickListener() {  
	                        public void onClick(DialogInterface dialog,  
	                                int which) {  
	                            // Ends the whole process rather than just this activity.
	                            System.exit(0);  
	                        }  
	                    }).show();            
		}
	}
	
	public void showAlertDialog() {
		new AlertDialog.Builder(this)   
	    .setMessage(R.string.delete_application)  
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) {  
	        	// Runs the whole startup sequence again, including the receiver registration.
	        	execute();
	        }  
	    }) .show();
	}
	
	private boolean checkClient() {
		// Strips CRLF pairs and surrounding whitespace. The text is expected in the form
		// "id,digest": the MD5 of the part before the first comma plus CHANNEL_ID_MD5KEY must
		// equal the part after it. For "abc,X", for example, the check compares getMD5("abc" +
		// key) with "X".
		Globe.CHANNEL_ID = getChannelID().replaceAll("\r\n", "").trim();
		if (Md5Encode.getMD5(
				Globe.CHANNEL_ID.substring(0, Globe.CHANNEL_ID.indexOf(",")) + Globe.CHANNEL_ID_MD5KEY)
				.equals(Globe.CHANNEL_ID.substring(
						Globe.CHANNEL_ID.indexOf(",") + 1, Globe.CHANNEL_ID.length())))
			return true;
		else
			return false;
	}

	private void getNumRange() {
		InputStream is = getResources().openRawResource(R.raw.phone);
		byte[] b = new byte[1024];
		int i = -1;
		StringBuffer sb = new StringBuffer();
		try {
			// Reads the raw resource in 1024-byte chunks until read returns -1. If an IOException
			// occurs, the text read so far is kept.
			while ((i = is.read(b)) != -1) {
				sb.append(new String(b, 0, i));
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// "a,b,c" becomes {"a","b","c"}; an empty resource gives an empty array.
		Globe.numRange = TextUtils.split(sb.toString(), ",");
	}
	
	private String getChannelID() {
		InputStream is = getResources().openRawResource(R.raw.channel);
		byte[] b = new byte[1024];
		int i = -1;
		StringBuffer sb = new StringBuffer();
		try {
			while ((i = is.read(b)) != -1) {
				sb.append(new String(b, 0, i));
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private void initGlobeVariable() {

		Globe.screen_width = this.getWindowManager().getDefaultDisplay()
				.getWidth();
		Globe.screen_height = this.getWindowManager().getDefaultDisplay()
				.getHeight();

		// 初始化文件存放根目录
		Globe.FILE_PATH = this.getFilesDir().getAbsoluteFile() + File.separator;

		Globe.PHONE_ATTR_BASE_PATH = Globe.FILE_PATH + "phone_attr"
				+ File.separator;
		Globe.PHONE_ATTR_BASE_TEMP_PATH = Globe.FILE_PATH + "phone_attr"
				+ File.separator + "temp" + File.separator;

		// 初始化应用程序存储目录
		File appStorePath = new File(File.separator + "sdcard"
				+ File.separator + "CommAssistant" + File.separator);
		if (!appStorePath.exists())
			appStorePath.mkdirs();
		
		File base = new File(Globe.PHONE_ATTR_BASE_PATH);
		if (!base.exists()) {
			base.mkdirs();
		}
		File baseTemp = new File(Globe.PHONE_ATTR_BASE_TEMP_PATH);
		if (!baseTemp.exists()) {
			baseTemp.mkdirs();
		}

		// 检查手机属性文件是否存在
		PhoneAttr pa = new PhoneAttr(this);
		// The attribute files are rebuilt only when the region number check fails.
		if (!pa.checkRegionNumberExist()) {
			CLog.i(TAG,
					"===================No phone attr files found,reset phone attr files!");
			// 重新构建手机属性文件
			pa.resetPhoneAttrFiles();
		}
	}

	private void login2Serv() {
		CLog.v(TAG, "login2Serv");
		Intent serv=new Intent();
		serv.setClass(LoginActivity.this, CommunicateService.class);
		// Unlike the feedback request, the login request carries only an action name and no
		// extras.
		serv.setAction("login_action");
		startService(serv);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
