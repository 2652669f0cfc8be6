/*
 * Lists stored voice mails from VoiceMailData, rebuilding the whole list on creation, after
 * VoiceMessageDialog returns, after each delete, and whenever a fetch broadcasts
 * RECEIVER_INTENT_FILTER. Opening the screen marks every mail read, zeroes the unread count and
 * cancels the voice-mail notification. Each list row is a map whose id, mobile, smsinfo and file
 * keys feed the dialog and the deletes. Any earlier voice-mail activity is ended first, so only
 * one stays open.
 */
package cn.com.zenvania.cmat.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.zenvania.cmat.DataBase.VoiceMailData;
import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.SimSignalStrengthReceiver;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The voice-mail list, newest first. A row opens VoiceMessageDialog; a long press deletes it, the
 * menu deletes all. Deleting moves latest_update_time of voice_mail_preference up to the newest
 * record, so that the next fetch does not bring the deleted mails back.
 */
public class VoiceMessage extends DialogActivity {
	static final String TAG = "VoiceMessage";
	/** Sent when a fetch of missed calls and voice mails has ended. */
	public static final String RECEIVER_INTENT_FILTER = "voice_message_update_receiver";
	/**
	 * The same id is used by the notification this screen cancels.
	 */
	private static final int VOICE_MSG_NOTIFICATION_ID = 20110602;
	private VoiceMailData dbVoiceMail;
	private ListView mListView;
	private TextView emptyTextView;
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	GoogleAnalyticsTracker tracker;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so list refreshes only arrive while
	 * the activity exists.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateList();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The previous voice-mail activity is closed before this one is registered, so the call
		// that closes activities does not close this one.
		CommAssistantApp.getInstance().voiceMessageExit();
		CommAssistantApp.getInstance().addvoiceActivity(this);
		setContentView(R.layout.voicemessage);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Sessions are sent in batches every 30 seconds; stopped again in onDestroy.
		tracker.start("UA-XXXXXXXX-X", 30, this);
		tracker.trackPageView("/Commassistant/YuYinLiuYan");

		TextView title = (TextView) findViewById(R.id.title_value);
		title.setText(R.string.voiceMessage);
		emptyTextView = (TextView) findViewById(R.id.hint_empty);
		mListView = (ListView) findViewById(R.id.item_voicemessage);
		dbVoiceMail = new VoiceMailData(this);

		// Opening the list reads every mail and clears their notification.
		dbVoiceMail.setReadAllVocieMails();
		Globe.VOICE_NO_READ = 0;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(VOICE_MSG_NOTIFICATION_ID);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> item = mList.get(position);
				Intent intent = new Intent(VoiceMessage.this, VoiceMessageDialog.class);
				// The casts rely on updateList storing id as Integer and mobile and smsinfo as
				// String.
				intent.putExtra("id", (Integer) item.get("id"));
				intent.putExtra("mobile", (String) item.get("mobile"));
				intent.putExtra("smsinfo", (String) item.get("smsinfo"));
				startActivityForResult(intent, 0);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// The row is taken from mList when delete is confirmed, so position must still match
			// the list at that moment.
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(VoiceMessage.this)
						.setTitle(R.string.delete_dialog_title)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								deleteVoiceMessage(mList.get(position));
							}
						}).setNegativeButton(R.string.cancel, null).show();
				return true;
			}
		});
		ImageButton updateBtn = (ImageButton) findViewById(R.id.voice_message_update);
		updateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The fetch reports back through the broadcast that mReceiver handles, not through
				// a return value.
				SimSignalStrengthReceiver.queryMissedcallVoice(VoiceMessage.this);
			}
		});
		ImageButton backBtn = (ImageButton) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The help dialog shows on every entry until VOICE_MESSAGE_INFO_KEY is set true in the
		// default preferences.
		if (!new PreferencesUtils(this, "default_preferences_setting_name").getBoolean(
				VOICE_MESSAGE_INFO_KEY, false)) {
			menu_show = false;
			showMenuDialog(VOICE_MESSAGE_INFO);
		}
		registerReceiver(mReceiver, new IntentFilter(RECEIVER_INTENT_FILTER));
		updateList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes whatever the result is, since the dialog may have changed the mail's state.
		updateList();
	}

	private void updateList() {
		// Cleared and refilled in place, so the click listeners keep reading the same list object.
		mList.clear();
		Cursor c = dbVoiceMail.getAllVoiceMessage();
		while (c.moveToNext()) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			String mobile = c.getString(c.getColumnIndex("caller_number"));
			item.put("id", c.getInt(c.getColumnIndex("_id")));
			item.put("mobile", mobile);
			item.put("name", getContactName(mobile));
			item.put("time", c.getString(c.getColumnIndex("time")));
			item.put("smsinfo", c.getString(c.getColumnIndex("message")));
			item.put("file", c.getString(c.getColumnIndex("msg_name")));
			// Only 1 counts as downloaded; any other value shows the download label and the normal
			// icon.
			boolean downloaded = c.getInt(c.getColumnIndex("is_download")) == 1;
			item.put("state", getResources().getString(downloaded ? R.string.voice_message_down : R.string.download));
			item.put("icon", downloaded ? R.drawable.music_down : R.drawable.music_normal);
			mList.add(item);
		}
		c.close();
		// Only name, time, state and icon are shown; id, mobile, smsinfo and file are kept for
		// clicks and deletes.
		mListView.setAdapter(new SimpleAdapter(this, mList, R.layout.voicemessage_list,
				new String[] { "name", "time", "state", "icon" },
				new int[] { R.id.item_top, R.id.item_bottomleft, R.id.item_bottomright, R.id.downImageView }));
		// The hint shows only when no mail is stored.
		emptyTextView.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** The contact's name for the number, or the number when it is not in the contacts. */
	private String getContactName(String mobile) {
		String name = mobile;
		try {
			// PhoneLookup matches the number against the contacts, so formatting differences need
			// not match exactly.
			Cursor c = getContentResolver().query(
					android.net.Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							android.net.Uri.encode(mobile)),
					new String[] { android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					name = c.getString(0);
				}
				c.close();
			}
		} catch (Exception e) {
		}
		return name;
	}

	private void keepDeletedAway() {
		// Reads the newest record's date while the records still exist, which is why it runs
		// before each delete.
		new PreferencesUtils(this, Globe.VOICE_MAIL_PREFERENCE).putString("latest_update_time",
				dbVoiceMail.getLatestRecordDate());
	}

	/** The downloaded file of a listed mail goes with it. */
	private static void deleteFile(HashMap<String, Object> item) {
		// The file is looked up by the msg_name stored for the mail in VoiceMessageDialog's
		// folder; the result of delete is ignored.
		new File(VoiceMessageDialog.VOICE_MAIL_FILE_FOLDER, (String) item.get("file")).delete();
	}

	private void deleteVoiceMessage(HashMap<String, Object> item) {
		// The order matters: the date is saved first, then the file and the row go, so a deleted
		// mail that was the newest still sets the mark.
		keepDeletedAway();
		deleteFile(item);
		dbVoiceMail.delVoiceMessage((Integer) item.get("id"));
		updateList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_ALL:
			new AlertDialog.Builder(this)
					.setTitle(R.string.delete_dialog_title)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							keepDeletedAway();
							// Files are taken from mList, so only mails shown at the last refresh
							// lose their files.
							for (HashMap<String, Object> mail : mList) {
								deleteFile(mail);
							}
							dbVoiceMail.delAllVoiceMessage();
							updateList();
						}
					}).setNegativeButton(R.string.cancel, null).show();
			break;
		case MENU_HELP:
			menu_show = true;
			showMenuDialog(VOICE_MESSAGE_INFO);
			break;
		}
		// True for any item, so the menu selection is never passed to the superclass.
		return true;
	}

	@Override
	protected void onDestroy() {
		// The tracker and the receiver are released before the superclass finishes the teardown.
		tracker.stop();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
