/*
 * Activity that shows a checkable list of phone numbers from one source and adds the checked ones
 * to the black or white list. The "type" extra selects the source (contacts, SMS inbox, call log
 * or SIM), and "tab" selects the target list. A loader thread fills listItem and sends message 22;
 * the handler then dismisses the progress dialog and builds the adapter. The confirm button starts
 * a second thread that adds each checked entry through BlackWhiteListManager and sends message 11,
 * which closes the activity. listItem, myList and myDialog are shared between these threads, the
 * handler and the button listeners.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.utils.CLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class BlackWhiteListSelectorView extends Activity {
	private static String TAG = "BalckWhiteListSelectorView";
	Context context;
	ListView contact_list;
	MyCheckBoxAdapter myList;
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	String tab;
	ProgressDialog myDialog;
	int mode;
	String from;
	boolean isOk = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_contact_selector);

		// Unknown type values leave the title unchanged and make getData load nothing, so the list
		// shows empty.
		mode = getIntent().getIntExtra("type", 0);
		tab = getIntent().getStringExtra("tab");
		from = getIntent().getStringExtra("from");

		TextView title = (TextView) findViewById(R.id.title_value);
		switch (mode) {
		case BlackWhiteListView.FROM_CONTACT:
			title.setText(R.string.black_white_list_menu_add_contact);
			break;
		case BlackWhiteListView.FROM_INBOX:
			title.setText(R.string.black_white_list_menu_add_inbox);
			break;
		case BlackWhiteListView.FROM_RECORD:
			title.setText(R.string.black_white_list_menu_add_record);
			break;
		case BlackWhiteListView.FROM_SIM:
			title.setText(R.string.black_white_list_menu_add_sim);
			break;
		}
		contact_list = (ListView) findViewById(R.id.list);
		// myList stays null until message 22 is handled; the button listeners below read it.
		getData();
		((Button) findViewById(R.id.btn_bottomleft))
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// The checked entries are captured on the UI thread before the worker
						// starts.
						myDialog = ProgressDialog.show(context, context
								.getResources().getString(
										R.string.black_white_getData_title),
								context.getResources().getString(
										R.string.black_white_getData_content),
								true);
						final BlackWhiteListManager bw_manger = new BlackWhiteListManager();
						bw_manger.creatListDB(context);
						final ArrayList<HashMap<String, Object>> buff = myList
								.getChecked();
						// Looper.prepare lets showToast run on this thread. num counts numbers
						// rejected as already present, so only the first rejection shows a toast.
						// Example: three checked with two present gives one toast and num ends at
						// 2.
						new Thread() {
							public void run() {
								int num = 0;
								Looper.prepare();
								for (int i = 0; i < buff.size(); i++) {
									if (tab.equals("black")) {
										CLog.v(TAG, "Black!!");
										if (!bw_manger.addBlackList(
												(buff.get(i)).get("mobile")
														.toString(),
												(buff.get(i)).get("name")
														.toString(), from,
												null, null)) {
											if (num == 0)
												bw_manger
														.showToast(context
																.getResources()
																.getText(
																		R.string.black_white_list_menu_add_exist));
											num++;
										} else {
											bw_manger.addBlackList((buff.get(i))
													.get("mobile").toString(),
													(buff.get(i)).get("name")
															.toString(), from,
													null, null);

										}
									} else if (tab.equals("white")) {
										CLog.v(TAG, "White!!");
										if (!bw_manger.addWhiteList(
												(buff.get(i)).get("mobile")
														.toString(),
												(buff.get(i)).get("name")
														.toString(), from,
												null, null)) {
											if (num == 0)
												bw_manger
														.showToast(context
																.getResources()
																.getText(
																		R.string.black_white_list_menu_add_exist));
											num++;
										} else {
											bw_manger.addWhiteList((buff.get(i))
													.get("mobile").toString(),
													(buff.get(i)).get("name")
															.toString(), from,
													null, null);
										}
									}
								}
								// Message 11 makes the handler dismiss the dialog and finish the
								// activity.
								Message msg = new Message();
								msg.what = 11;
								handler.sendMessage(msg);
								// the looper runs only as long as the toast above may show, then the thread ends
								new Handler().postDelayed(new Runnable() {
									public void run() {
										Looper.myLooper().quit();
									}
								}, 4000);
								// Blocks this thread until the delayed quit above fires.
								Looper.loop();
							}
						}.start();
					}
				});
		((Button) findViewById(R.id.btn_content))
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// Flips the shared flag and writes it into every map position before
						// redrawing, since getView reads each checkbox state from map. A second
						// click unchecks everything, whatever was toggled by hand in between.
						myList.setSelectAll(!myList.isSelect());
						for (int i = 0; i < myList.map.size(); i++) {
							myList.map.put(i, myList.isSelectAll);
						}
						myList.notifyDataSetChanged();
					}
				});
		((Button) findViewById(R.id.btn_bottomright))
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// Closes the activity without adding anything.
						listItem = null;
						finish();
					}
				});
	}

	/**
	 * Created on the UI thread, so both messages are handled there: 11 after adding, 22 after
	 * loading.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				myDialog.dismiss();
				finish();
				break;
			case 22:
				myDialog.dismiss();
				initData();
				break;
			}
		}
	};

	/**
	 * The dialog stays up until message 22 arrives, which is sent even when no source matched.
	 */
	private void getData() {
		myDialog = ProgressDialog.show(context, context.getResources()
				.getString(R.string.black_white_getData_title), context
				.getResources().getString(R.string.black_white_getData_content),
				true);
		new Thread() {
			public void run() {
				switch (mode) {
				case BlackWhiteListView.FROM_CONTACT:
					getContact();
					break;
				case BlackWhiteListView.FROM_INBOX:
					getInBox();
					break;
				case BlackWhiteListView.FROM_RECORD:
					getRecord();
					break;
				case BlackWhiteListView.FROM_SIM:
					getSIM();
					break;
				}
				Message msg = new Message();
				msg.what = 22;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Clicking a row toggles its checkbox and records the new state in map at that row's position.
	 */
	private void initData() {
		myList = new MyCheckBoxAdapter(context, listItem);
		contact_list.setAdapter(myList);
		contact_list
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						CheckBox ok = (CheckBox) arg1
								.findViewById(R.id.item_check);
						ok.toggle();
						myList.map.put(arg2, ok.isChecked());
					}
				});
	}

	/**
	 * Replaces listItem, whereas the inbox, call-log and SIM loaders append to it through
	 * mobileFilter.
	 */
	private ArrayList<HashMap<String, Object>> getContact() {
		return listItem = getContactData();
	}

	/* 获取联系人 */
	private ArrayList<HashMap<String, Object>> getContactData() {
		// For each contact with a non-blank name and HAS_PHONE_NUMBER of "1", its phone rows are
		// queried by contact id. Each number longer than three characters after space removal
		// becomes its own entry, which copies the name map. Example: a contact with two numbers
		// yields two entries.
		ArrayList<HashMap<String, Object>> buff = new ArrayList<HashMap<String, Object>>();
		Cursor cursor = this.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String phoneName = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			CLog.v(TAG, "name>>>>>>>" + phoneName);
			// Names are stored with spaces removed, so "A B" becomes "AB".
			if (phoneName == null || removeSpaces(phoneName).length() <= 0) {
			} else {
				map.put("name", removeSpaces(phoneName));

				String contactId = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts._ID)); // 获取联系人ID
				String hasPhone = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)); // 到联系人有关联的电话号码
				if (hasPhone.compareTo("1") == 0) {
					Cursor phones = this.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = " + contactId, null, null);
					while (phones.moveToNext()) {
						String phoneNumber = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						CLog.v(TAG, "mobile>>>>>>>" + phoneNumber);
						if (phoneNumber == null
								|| removeSpaces(phoneNumber).length() <= 3) {
						} else {
							String mobile = removeCharact(removeSpaces(phoneNumber));
							if (mobile == null || mobile.trim().length() <= 0) {
							} else {
								// 电话号码：每个号码单独一项
								HashMap<String, Object> entry = new HashMap<String, Object>(map);
								entry.put("mobile",
										removeCharact(removeSpaces(phoneNumber)));
								buff.add(entry);
							}
						}
					}
					phones.close();
				}
			}
		}
		cursor.close();

		return buff;
	}

	/**
	 * Reads the inbox newest first and takes column 2 as the sender. There is no deduplication: a
	 * sender with five messages adds five entries.
	 */
	private ArrayList<HashMap<String, Object>> getInBox() {
		Uri uriOut = Uri.parse("content://sms/inbox");
		Cursor cursor = this.getContentResolver().query(uriOut, null, null,
				null, "date desc");
		if (cursor != null) {
			CLog.v(TAG, ("inbox num>>>>>>>>>>>>>>>>>>>>>>>>>" + cursor
					.getCount()) + "value num" + cursor.getColumnCount());
			while (cursor.moveToNext()) {
				CLog.v(TAG, "inbox name15>>>>>>>>>>>>>>>>>>>>>>>>"
						+ cursor.getString(2));
				HashMap<String, Object> num = new HashMap<String, Object>();
				String mobile = cursor.getString(2);
				if (mobile == null || removeSpaces(mobile).length() <= 3) {
				} else {
					mobileFilter(num, removeSpaces(mobile));
				}
			}
			cursor.close();
		}

		return listItem;
	}

	/**
	 * Uses the NUMBER column with the call log's default sort order; like the inbox, each call
	 * adds an entry.
	 */
	private ArrayList<HashMap<String, Object>> getRecord() {
		Cursor cursor = this.getContentResolver().query(
				CallLog.Calls.CONTENT_URI, null, null, null,
				CallLog.Calls.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			CLog.v(TAG, "record num>>>>>>>>>>>>>>>>>>>>>>>>>"
					+ cursor.getCount());
			while (cursor.moveToNext()) {
				HashMap<String, Object> num = new HashMap<String, Object>();
				String mobile = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
				if (mobile == null || removeSpaces(mobile).length() <= 3) {
				} else {
					mobileFilter(num, removeSpaces(mobile));
				}
			}
			cursor.close();
		}

		return listItem;
	}

	/**
	 * Reads the SIM phone book and takes column 1 as the number.
	 */
	private ArrayList<HashMap<String, Object>> getSIM() {
		Uri uri = Uri.parse("content://icc/adn");
		Cursor cursor = this.getContentResolver().query(uri, null, null, null,
				null);
		if (cursor != null) {
			CLog.v(TAG, "sim num>>>>>>>>>>>>>>>>>>>>>>>>>" + cursor.getCount());
			while (cursor.moveToNext()) {
				HashMap<String, Object> num = new HashMap<String, Object>();
				String mobile = cursor.getString(1);
				if (mobile == null || removeSpaces(mobile).length() <= 3) {
				} else {
					mobileFilter(num, removeSpaces(mobile));
				}
			}
			cursor.close();
		}

		return listItem;
	}

	/**
	 * Strips a leading "+86", cleans the rest with removeCharact, and appends the entry to
	 * listItem. The name lookup uses the unstripped number, and when several contacts match, the
	 * last one's name wins. With no match, the name is the unknown-contact string. Example:
	 * "+8612345678" is stored as "12345678".
	 */
	private void mobileFilter(HashMap<String, Object> num, String mobile) {
		if ((mobile == null) || (mobile.length() <= 3)) {
		} else {
			String buff;
			if ((mobile.substring(0, 3)).equals("+86")) {
				buff = mobile.substring(3, mobile.length());
			} else {
				buff = mobile;
			}
			num.put("mobile", removeCharact(buff));
			Uri lookupUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(mobile));
			Cursor cursor = context.getContentResolver().query(lookupUri, null,
					null, null, null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					num.put(
							"name",
							cursor.getString(cursor
									.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
				}
			} else {
				num.put("name", context.getResources().getString(
						R.string.black_white_getContact_unKnow));
			}
			cursor.close();
			listItem.add(num);
		}
	}

	/**
	 * Drops only the space character, not tabs: "12 34 5" becomes "12345".
	 */
	public static String removeSpaces(String s) {
		StringTokenizer st = new StringTokenizer(s, " ", false);
		String t = "";
		while (st.hasMoreElements())
			t += st.nextElement();
		return t;
	}

	/**
	 * Removes '-', '+', '*' and '#' in turn, then drops a leading "86" only when more than 11
	 * characters remain. Example: "+86-123-4567-8901" becomes "8612345678901" (13 characters),
	 * then "12345678901".
	 */
	private String removeCharact(String in) {
		String p;
		StringTokenizer st = new StringTokenizer(in, "-", false);
		String t = "";
		while (st.hasMoreElements())
			t += st.nextElement();
		StringTokenizer st1 = new StringTokenizer(t, "+", false);
		String o = "";
		while (st1.hasMoreElements())
			o += st1.nextElement();
		StringTokenizer st2 = new StringTokenizer(o, "*", false);
		p = "";
		while (st2.hasMoreElements())
			p += st2.nextElement();
		StringTokenizer st3 = new StringTokenizer(p, "#", false);
		String s = "", buff = "";
		while (st3.hasMoreElements())
			s += st3.nextElement();
		if (s.length() > 3) {
			if ((s.substring(0, 2)).equals("86") && (s.length() > 11)) {
				buff = s.substring(2, s.length());
			} else {
				buff = s;
			}
		} else {
			buff = s;
		}
		return buff;
	}

	/**
	 * map holds each row position's checked state and starts false for every row. getView binds
	 * each checkbox to map, and getChecked collects the checked rows.
	 */
	public class MyCheckBoxAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context myContext = null;
		private ArrayList<HashMap<String, Object>> data = null;
		private ArrayList<HashMap<String, Object>> checkeddata = new ArrayList<HashMap<String, Object>>();
		private boolean isSelectAll = false;
		private Map<Integer, Boolean> map;

		public MyCheckBoxAdapter(Context context,
				ArrayList<HashMap<String, Object>> data) {
			this.myContext = context;
			map = new HashMap<Integer, Boolean>();
			mInflater = LayoutInflater.from(this.myContext);
			this.data = data;
			for (int i = 0; i < data.size(); i++) {
				map.put(i, false);
			}
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			// A new row view is inflated on every call, so each checkbox gets its own listener for
			// its position.
			View view1 = this.mInflater.inflate(R.layout.listitem_check, null);
			TextView name = (TextView) view1.findViewById(R.id.item_top);
			TextView phone = (TextView) view1.findViewById(R.id.item_bottomleft);
			CheckBox button = (CheckBox) view1.findViewById(R.id.item_check);
			HashMap<String, Object> tempMap = data.get(position);
			String tempName = (String) tempMap.get("name");
			String tempMobile = (String) tempMap.get("mobile");

			// a missing mobile number is shown as empty text
			if (tempMobile == null) {
				CLog.e(TAG, "tempMobile is null");
				tempMobile = "";
			}

			name.setText(tempName);
			phone.setText(tempMobile);
			// 设置每个CheckBox的状态：从map中取得CheckBox的选中状态进行设置
			button.setChecked(map.get(position).booleanValue());
			// 设置CheckBox点击时，联动修改map中CheckBox的选中状态
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button,
						boolean isSelected) {
					// 更新 map
					map.put(position, isSelected);
				}
			});
			return view1;
		}

		/**
		 * Reflects only the last getChecked call; it is 0 before the first.
		 */
		public int getCheckedSize() {
			return checkeddata.size();
		}

		/**
		 * Rebuilt on each call, scanning positions in order. indexOf compares maps by equality, so
		 * two rows with the same name and mobile produce a single entry.
		 */
		public ArrayList<HashMap<String, Object>> getChecked() {
			checkeddata = new ArrayList<HashMap<String, Object>>();
			// 检索哪些选项是被选中的
			for (int i = 0; i < this.map.size(); i++) {
				boolean checked = this.map.get(i).booleanValue();
				if (checked) {
					if (checkeddata.size() > 0) {
						HashMap<String, Object> people = data.get(i);
						int index = checkeddata.indexOf(people);
						if (index < 0) {// 如果检索到数组中有相同元素，则不再添加此元素
							checkeddata.add(this.data.get(i));
						}
					} else {
						checkeddata.add(this.data.get(i));
					}
				}
			}
			return checkeddata;
		}

		/**
		 * Returns the last select-all flag, not whether every row is currently checked.
		 */
		public boolean isSelect() {
			return isSelectAll;
		}

		public void setSelectAll(boolean isAll) {
			this.isSelectAll = isAll;
		}
	}
}
