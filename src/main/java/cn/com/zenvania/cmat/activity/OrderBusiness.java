/*
 * Dialog-only activity that offers a subscription, which is ordered by sending an SMS.
 * SubscribeUtil supplies the target number, the SMS text and the description shown. Confirming
 * sends the SMS, saves the ordered flag, starts QueryStatusTimer and finishes. Two other paths
 * share one handler. A sent-status broadcast leads to SMS_SEND_SUCCESS and then a client_status
 * request to CommunicateService. A response broadcast passes its extras to the handler, which
 * shows a toast, a retry dialog or an info dialog depending on Result and Business-Status.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.gsm.SmsManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.bean.SubscribeUtil;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.CommunicateService;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.PreferencesUtils;
import cn.com.zenvania.cmat.utils.QueryStatusTimer;

public class OrderBusiness extends Activity {
	static final String TAG = "OrderBusiness";

	private Context mContext;
	public static final String RECEIVER_INTENT_FILTER = "OrderBusiness_receiver";

	AlertDialog alertDialog;
	ProgressDialog waitDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showOrderDialog();
	}

	private void showOrderDialog() {
		CLog.d(TAG, "show order service dialog");
		
		SubscribeUtil subscribeUtil = new SubscribeUtil(mContext);
		final String orderNumber = subscribeUtil.getSubscribeSMSNumber();
		final String orderContent = subscribeUtil.getSubscribeSMSContent();
		final String orderDesc = subscribeUtil.getSubscribeSMSDesc();
		// The dialog text is the "before" string, then the description, then the "after" string.
		String showMsg = mContext.getResources().getString(R.string.order_business_msg_before)
			+ orderDesc + mContext.getResources().getString(R.string.order_business_msg_after);

		alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name).setIcon(R.drawable.icon)
				.setMessage(showMsg)
				.setPositiveButton(R.string.settings_order_biz_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CLog.i(TAG, "User click and select order");
							// The order is marked with "1" and the status timer is started right
							// after the SMS is handed off, without waiting for the send result.
							orderService(orderNumber, orderContent);
							new PreferencesUtils(OrderBusiness.this,"default_preferences_setting_name")
								.putString("ordered_business_preference_key", "1");
							QueryStatusTimer.getInstance(OrderBusiness.this, "1")
								.startTimer();	
							finish();
						}
					})
				.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CLog.i(TAG, "User click and cancel order");
							finish();
						}
					}).setCancelable(false).create();
		alertDialog.show();
	}

	public static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	public static final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

	public void orderService(String to, String content) {

		SmsManager sms = SmsManager.getDefault();
		// create the sentIntent parameter
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		// Only a sent-status intent is passed. Delivery reports are not requested, because the
		// delivery argument is null.
		PendingIntent sentPI = PendingIntent
				.getBroadcast(this, 0, sentIntent, 0);
		sms.sendTextMessage(to, null, content, sentPI, null);
	}

	private static final int SMS_SEND_SUCCESS 	= 1;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages from mReceiver keep the default what value of 0, so they always take the
			// response branch.
			if (msg.what == SMS_SEND_SUCCESS) {
				uploadSetting();
			} else {
				waitDialog.dismiss();
				Bundle bundle = msg.getData();
				String str = bundle.getString("Result");
				String errCode = "";
				// Only Result "SUCCESS" with Business-Status "1" counts as ordered: it shows a
				// toast, saves the flag and finishes. Any other status gives the retry dialog, and
				// a non-SUCCESS result gives an info dialog that can only close the activity.
				if ("SUCCESS".equals(str)) {
					String btus = bundle.getString("Business-Status");
					if ("1".equals(btus)) {
						Toast.makeText(OrderBusiness.this, R.string.order_business_suss, Toast.LENGTH_LONG).show();
						new PreferencesUtils(OrderBusiness.this,"default_preferences_setting_name")
							.putString("ordered_business_preference_key", "1");
						finish();
						
						
					} else {
						String errReason = mContext.getResources().getString(R.string.order_business_failed);
						showRetryDialog(errReason, errCode);
					}
				} else {
					String errReason = mContext.getResources().getString(R.string.order_business_confirm);
					bundle.getString("Error-Code");
					showInfoDialog(errReason);
				}
			}
		}
	};

	private BroadcastReceiver sentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// RESULT_OK means the radio accepted the SMS. Any other code only shows an error toast
			// and sends no request.
			switch (this.getResultCode()) {
			case Activity.RESULT_OK:
				Message msg = handler.obtainMessage();
				msg.what = SMS_SEND_SUCCESS;
				handler.sendMessage(msg);
				break;
			default:
				Toast.makeText(OrderBusiness.this, R.string.order_business_dialog_msg_error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void uploadSetting() {
		Intent orderIntent = new Intent(this, CommunicateService.class);
		Bundle b = new Bundle();
		// Passes this activity's reply action name along with the status URL and Operation-Type
		// "1".
		b.putString("receiver_intent_filter", RECEIVER_INTENT_FILTER);
		b.putString("request_url", "http://api.server.example:8080/mas/v2.1/client_status");
		b.putString("Operation-Type", "1");
		orderIntent.putExtras(b);
		startService(orderIntent);
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The whole extras bundle is handed on, so the handler reads Result, Business-Status
			// and Error-Code from it.
			Bundle bundle = intent.getExtras();
			Message msg = handler.obtainMessage();
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	};

	private void showInfoDialog(String errReason) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setMessage(errReason)
				.setNegativeButton(getResources().getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showRetryDialog(String errReason, String errCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setMessage(errReason)
				.setPositiveButton(getResources().getText(R.string.retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// The retry sends Globe.SENDTO and Globe.MESSAGE, not the
								// SubscribeUtil number and text used in the first dialog.
								orderService(Globe.SENDTO, Globe.MESSAGE);
							}
						})
				.setNegativeButton(getResources().getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back finishes the activity and is also passed on to the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
