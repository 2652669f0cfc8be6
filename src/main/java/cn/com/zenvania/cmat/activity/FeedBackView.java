/*
 * Lets the user type feedback and hands it to CommunicateService as an XML request body. onCreate
 * starts the analytics tracker and records a page view, and onDestroy stops it. If the preference
 * flag is false, onCreate also opens the help dialog. The help menu item opens the same dialog
 * again later. The send button wraps the escaped text and calls uploadSetting, which starts the
 * service with the request details as extras.
 */
package cn.com.zenvania.cmat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.CommunicateService;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class FeedBackView extends DialogActivity {
	private static String TAG="FeedBackView";
	private String strFeedBack=null;
	GoogleAnalyticsTracker tracker;
	/**
	 * Holds the activity itself, so the listener and uploadSetting can use it for the toast.
	 */
	Context context=this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_feedback);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts the tracker with a dispatch period of 30 seconds; tracker.stop in onDestroy ends
		// it.
		tracker.start("UA-XXXXXXXX-X", 30, this);
		tracker.trackPageView("/Commassistant/YongHuFanKui");
		// 根据偏好设置判断是否需要显示提示对话框
		if (!(new PreferencesUtils(this, "default_preferences_setting_name")
				.getBoolean("number_change_message_info", false))) {
			menu_show = false;
			showMenuDialog(NUMBER_CHANGE_MESSAGE_INFO);
		}
		init();
	}
	private void init() {
		TextView title = (TextView) findViewById(R.id.title_value);
		title.setText(R.string.feedBack_name);
		final EditText msg = (EditText)findViewById(R.id.feedBackMsg);
		ImageButton feedBackBtn = (ImageButton) findViewById(R.id.feedBack_send);
		feedBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				strFeedBack = msg.getText().toString();
				// getText().toString() does not return null, so only empty text is skipped; text
				// made only of spaces is still sent.
				if(strFeedBack==null||"".equals(strFeedBack)){
					return;
				}
				// 转义用户输入，避免破坏 XML 结构
				strFeedBack = "<?xml version='1.0' encoding='UTF-8'?>"
						+ "<mas><feedback>"
						+ "<content>"
						+ TextUtils.htmlEncode(strFeedBack) + "</content></feedback></mas>";
				// For example, typing a<b sends ...<content>a&amp;lt;b</content>..., because
				// htmlEncode also escapes &, > and quotes.
				uploadSetting(strFeedBack);
			}
		});
		ImageButton backBtn = (ImageButton) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void uploadSetting(String req_body) {
		// The success toast appears as soon as the request is handed to the service, before any
		// server reply.
		Toast.makeText(context, R.string.feedBack_send_success , Toast.LENGTH_SHORT).show();
		Intent comm_serv_intent = new Intent(this,
				CommunicateService.class);
		Bundle b = new Bundle();
		// The reply action name, URL, session id, device model and body all travel as string
		// extras on the service intent.
		b.putString("receiver_intent_filter",
				"FeedBack_receiver");
		b.putString("request_url",
				"http://api.server.example:8080/mas/v2.1/info_feedback");
		b.putString("Session-ID", Globe.SESSION_ID);
		b.putString("Device-Type", Build.MODEL);
		b.putString("request_body", req_body);
		comm_serv_intent.putExtras(b);
		startService(comm_serv_intent);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HELP, 1, R.string.help).setIcon(R.drawable.help_normal);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Any other item id falls through, but the method still returns true.
		case MENU_HELP:
			menu_show = true;
			showMenuDialog(NUMBER_CHANGE_MESSAGE_INFO);
			break;
		}
		return true;
	}
	@Override
	protected void onDestroy() {
		tracker.stop();
		super.onDestroy();
	}
}
