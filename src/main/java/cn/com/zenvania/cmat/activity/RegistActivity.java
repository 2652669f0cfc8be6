/*
 * Shows a non-cancelable confirm dialog and finishes on either button, so the activity never shows
 * its own layout. On confirm it sends the registration SMS, records the registering state in
 * default_preferences_setting_name, and starts QueryStatusTimer in register mode before finishing.
 * The SMS text comes from the commassistant preferences when a command is stored there, else from
 * the app's name.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.view.Window;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.bean.SubscribeUtil;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.PreferencesUtils;
import cn.com.zenvania.cmat.utils.QueryStatusTimer;

/**
 * Registers a new user: on confirm the registration SMS goes to Globe.REGIST_SMS_SENDTO, the
 * state becomes "registering" and QueryStatusTimer polls the server until it says registered.
 */
public class RegistActivity extends Activity {
	static final String TAG = "RegistActivity";
	public static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before any content is set, as Android requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		new AlertDialog.Builder(this)
				.setTitle(R.string.regist_new_user_title).setIcon(R.drawable.icon)
				.setMessage(R.string.regist_new_user_msg)
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CLog.i(TAG, "User click and select regist");
							// The SMS goes out before the state is stored and the timer starts, so
							// polling begins only after the send has been handed to SmsManager.
							registService();
							new PreferencesUtils(RegistActivity.this, "default_preferences_setting_name")
								.putString("regist_state_preference_key", Globe.REGIST_STATE_REGISTING);
							QueryStatusTimer.getInstance(RegistActivity.this,
									QueryStatusTimer.QUERY_STATE_REGISTER).startTimer();
							finish();
						}
					})
				.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(false).create().show();
	}

	private void registService() {
		// The PendingIntent broadcasts SENT_SMS_ACTION when the SMS is sent; no delivery report is
		// requested.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
				new Intent(SENT_SMS_ACTION), 0);
		// The registration command that the login's subscribe data gave, else the app's name.
		String content = getSharedPreferences("commassistant", MODE_PRIVATE).getString(
				SubscribeUtil.CMD_CONTENT + Globe.REGISTE_BY_SMS, "");
		if (content.length() == 0) {
			content = getResources().getString(R.string.app_name);
		}
		SmsManager.getDefault().sendTextMessage(Globe.REGIST_SMS_SENDTO, null, content, sentPI, null);
	}
}
