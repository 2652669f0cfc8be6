/*
 * Lets the user pick phone numbers from one source (contacts, SMS inbox, call log or SIM) and add
 * the checked ones to the black or white list. onCreate reads the source mode, target tab and
 * origin tag from the intent. getData then fills listItem on a worker thread and posts message 22,
 * whose handler builds the checkbox adapter on the UI thread. The inbox, call-log and SIM loaders
 * first read the contacts so that mobileFilter can map numbers to names. The add button collects
 * the checked rows from the adapter's position map, writes them through BlackWhiteListManager on
 * another worker thread, and posts message 11 to close the dialog and the screen.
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
import android.provider.Contacts;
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

/**
 * 从联系人、短信收件箱、通话记录和SIM卡读取号码<br>
 * 利用checkbox列表添加到黑/白名单
 */
public class BlackWhiteListSelectorView_old extends Activity {
	private static String TAG = BlackWhiteListSelectorView_old.class.getSimpleName();
	ListView contact_list;// 联系人列表
	/**
	 * Rows shown in the list, each a map with "name" and "mobile" keys. The loader thread fills it
	 * before message 22, and the same list is then handed to the adapter.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Source chosen by the "type" extra and compared with the BlackWhiteListView FROM_ constants;
	 * it is 0 when the extra is absent.
	 */
	int mode;
	Context context;
	/**
	 * Target list: "black" selects addBlackList and "white" selects addWhiteList; any other value
	 * adds nothing.
	 */
	String tab;
	/**
	 * Passed unchanged as the third argument of each add call.
	 */
	String from;
	/**
	 * Progress dialog shared by the loading and adding steps; the handler dismisses whichever one
	 * was shown last.
	 */
	ProgressDialog myDialog;
	boolean isOk = false;
	MyCheckBoxAdapter myList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_contact_selector);
		mode = this.getIntent().getIntExtra("type", 0);
		tab = this.getIntent().getStringExtra("tab");
		from = this.getIntent().getStringExtra("from");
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
		default:
			break;
		}
		contact_list = (ListView) this.findViewById(R.id.list);
		// Runs after contact_list is found, because its handler later calls initData, which sets
		// the adapter on that list.
		this.getData();

	/**
	 * 从checkbox选择列表里添加到黑/白名单的<<添加>>按钮
	 */
		((Button) this.findViewById(R.id.btn_bottomleft)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The dialog stays up until the worker thread posts message 11.
				myDialog = ProgressDialog.show(context, context.getResources()
						.getString(R.string.black_white_getData_title), context
						.getResources().getString(
								R.string.black_white_getData_content), true);
				final BlackWhiteListManager bw_manger = new BlackWhiteListManager();
				// creatListDB is called here on the UI thread, before the worker starts adding.
				bw_manger.creatListDB(context);
				// Checked rows are gathered on the UI thread, so the worker loops over a fixed
				// snapshot list.
				final ArrayList<HashMap<String, Object>> buff = myList
						.getChecked();
				new Thread() {
					public void run() {
						// Looper.prepare gives this worker thread a message queue, which the
						// Handler created at the end of run needs.
						Looper.prepare();
						int num = 0;
						for (int i = 0; i < buff.size(); i++) {
							// add to blacklist
							if (tab.equals("black")) {
								CLog.v(TAG, "Black!!");
								// A false result counts the entry as already present. Only the
								// first such entry shows a toast, so five duplicates give one
								// message, not five.
								if (bw_manger.addBlackList(buff.get(i).get(
										"mobile").toString(), buff.get(i).get(
										"name").toString(), from, null, null) == false) {
									if (num == 0)
										bw_manger
												.showToast(context
														.getResources()
														.getText(
																R.string.black_white_list_menu_add_exist));
									num++;
								} else {
									// Data Base
									bw_manger.addBlackList(buff.get(i).get(
											"mobile").toString(), buff.get(i)
											.get("name").toString(), from, null,
											null);
								}
								// add to whitelist
							} else if (tab.equals("white")) {
								CLog.v(TAG, "White!!");
								if (bw_manger.addWhiteList(buff.get(i).get(
										"mobile").toString(), buff.get(i).get(
										"name").toString(), from, null, null) == false) {
									if (num == 0)
										bw_manger
												.showToast(context
														.getResources()
														.getText(
																R.string.black_white_list_menu_add_exist));
									num++;
								} else {
									// Data Base
									bw_manger.addWhiteList(buff.get(i).get(
											"mobile").toString(), buff.get(i)
											.get("name").toString(), from, null,
											null);
								}
							}
						}

						// 发送Message通知view关闭Loading Bar
						Message msg = new Message();
						// Code 11 tells the handler to dismiss the dialog and finish the activity.
						msg.what = 11;
						handler.sendMessage(msg);

						// the looper runs only as long as the toast above may show, then the thread ends
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Looper.myLooper().quit();
							}
						}, 4000);
						Looper.loop();
					}
				}.start();
			}
		});
		
	/**
	 * 从checkbox选择列表里添加到黑/白名单的<<全选>>按钮
	 */
		((Button) this.findViewById(R.id.btn_content))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Flips the flag and writes it into every map entry, so each press checks
						// or clears all rows together, whatever rows were set by hand.
						myList.setSelectAll(!myList.isSelect());
						for (int i = 0; i < myList.map.size(); i++) {
							myList.map.put(i, myList.isSelectAll);
						}
						// The redraw makes getView read the new map states.
						myList.notifyDataSetChanged();
					}
				});
	/**
	 * 从checkbox选择列表里添加到黑/白名单的<<返回>>按钮
	 */
		((Button) this.findViewById(R.id.btn_bottomright))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						listItem = null;
						finish();
					}
				});
	}

	private void getData() {
		// Shown before the thread starts and dismissed by the handler on message 22.
		myDialog = ProgressDialog.show(context, context.getResources()
				.getString(R.string.black_white_getData_title), context
				.getResources()
				.getString(R.string.black_white_getData_content), true);
		new Thread() {
			public void run() {
				// An unknown mode loads nothing, so listItem stays empty and the list shows no
				// rows.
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
				default:
					break;
				}

				// 发送Message通知view
				Message msg = new Message();
				// Code 22 makes the handler build the adapter from listItem on the UI thread.
				msg.what = 22;
				handler.sendMessage(msg);

			}
		}.start();
	}

	private void initData() {// 填充数据

		/**
		 * 为了和ListView关联 <br>
		 * 就要用到适配器 <br>
		 * BaseAdapter 是所有的适配器的基类 <br>
		 * 数据经适配器交给Listview
		 * 
		 * 创建适配器一般用setAdapter【Adapter】:适配器
		 */
		myList = new MyCheckBoxAdapter(this, listItem);
		// The adapter is built only after loading, because it sizes its check-state map from
		// listItem's length at construction.
		contact_list.setAdapter(myList);
		
	/**
	 * 对于从checkbox选择列表添加到黑/白名单的名单列表，添加onItemClick监听事件
	 */
		contact_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				CheckBox ok = (CheckBox) arg1.findViewById(R.id.item_check);

				// toggle fires the row checkbox's change listener, which already records the
				// state; the explicit put also keeps map in step for position arg2.
				ok.toggle();
				myList.map.put(arg2, ok.isChecked());

			}
		});

	}

	private ArrayList<HashMap<String, Object>> getContact() {

		// Replaces listItem with the contact rows instead of appending to it.
		listItem = this.getContactData();
		return listItem;
	}

	private ArrayList<HashMap<String, Object>> getContactData() {
		ArrayList<HashMap<String, Object>> buff = new ArrayList<HashMap<String, Object>>();
		String[] projection = new String[] {
				Contacts.People._ID, // 0
				Contacts.People.NAME, // 1
				Contacts.People.NUMBER // 2
		};
		// Uses the legacy Contacts.People provider, sorted by name.
		Cursor cursor = this.getContentResolver().query(Contacts.People.CONTENT_URI,
				projection, null, null, Contacts.People.NAME + " ASC");
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String phoneName = cursor.getString(cursor
					.getColumnIndex(Contacts.People.NAME));
			String phoneNumber = cursor.getString(cursor
					.getColumnIndex(Contacts.People.NUMBER));
			// A row is kept only when it has a non-blank name and a number longer than 3
			// characters after spaces are removed.
			if (phoneName != null) {
				if (removeSpaces(phoneName).length() > 0) {
					map.put("name", removeSpaces(phoneName));
					if (phoneNumber != null) {
						if (removeSpaces(phoneNumber).length() > 3) {
							if (removeCharact(removeSpaces(phoneNumber)) != null
									&& removeCharact(removeSpaces(phoneNumber))
											.trim().length() > 0) {
								// Example: "+86 138-0013-8000" becomes "+86138-0013-8000" without
								// spaces. removeCharact then drops '-' and '+' and the leading 86
								// of the 13-digit result, giving "13800138000".
								map.put("mobile",
										removeCharact(removeSpaces(phoneNumber)));
								buff.add(map);
							}
						}
					}
				}
			}
		}
		cursor.close();
		return buff;
	}

	private ArrayList<HashMap<String, Object>> getInBox() {
		ArrayList<HashMap<String, Object>> name_num = new ArrayList<HashMap<String, Object>>();
		// The contacts serve only as a number-to-name table for mobileFilter; the returned rows go
		// into listItem.
		name_num = getContactData();
		Uri uriOut = Uri.parse("content://sms/inbox");
		// Sorted by date descending; column 2 of each row is read as the number.
		Cursor cursor = getContentResolver().query(uriOut, null, null, null,
				"date desc");

		if (cursor != null) {
			CLog.v(TAG, "inbox num>>>>>>>>>>>>>>>>>>>>>>>>>"
					+ cursor.getCount());
			// Each message yields its own row, so a sender with several messages appears several
			// times; getChecked later drops repeated equal rows.
			while (cursor.moveToNext()) {
				HashMap<String, Object> num = new HashMap<String, Object>();
				String mobile = cursor.getString(2);
				if (mobile != null) {
					if (removeSpaces(mobile).length() > 3) {
						mobileFilter(name_num, num, removeSpaces(mobile));
					}
				}
			}
			cursor.close();
		}
		return listItem;
	}

	private ArrayList<HashMap<String, Object>> getRecord() {
		ArrayList<HashMap<String, Object>> name_num = new ArrayList<HashMap<String, Object>>();
		name_num = getContactData();
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
				null, null, "date DESC");
		if (cursor != null) {
			CLog.v(TAG, "record num>>>>>>>>>>>>>>>>>>>>>>>>>"
					+ cursor.getCount());
			while (cursor.moveToNext()) {
				HashMap<String, Object> num = new HashMap<String, Object>();
				String mobile = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
				if ((mobile == null)
						|| ((mobile != null) && (mobile.trim().length() <= 0))) {
					// Falls back to column 3 when the NUMBER column is null or blank.
					mobile = cursor.getString(3);
				}
				if (mobile != null) {
					// Only non-empty numbers pass here; mobileFilter still drops numbers of 3
					// characters or fewer.
					if (removeSpaces(mobile).length() > 0) {
						mobileFilter(name_num, num, removeSpaces(mobile));
					}
				}
			}
			cursor.close();
		}
		return listItem;
	}

	private ArrayList<HashMap<String, Object>> getSIM() {
		ArrayList<HashMap<String, Object>> name_num = new ArrayList<HashMap<String, Object>>();
		name_num = getContactData();
		Uri uri = Uri.parse("content://icc/adn");
		// A null cursor skips the SIM read and leaves listItem unchanged.
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			CLog.v(TAG, "sim num>>>>>>>>>>>>>>>>>>>>>>>>>" + cursor.getCount());
			while (cursor.moveToNext()) {
				HashMap<String, Object> num = new HashMap<String, Object>();
				String mobile = cursor.getString(1);
				if ((mobile == null)
						|| ((mobile != null) && (mobile.trim().length() <= 0))) {
					// Column 0 is used when column 1 is null or blank.
					mobile = cursor.getString(0);
				}
				if (mobile != null) {
					if (removeSpaces(mobile).length() > 0) {
						mobileFilter(name_num, num, removeSpaces(mobile));
					}
				}
			}
			cursor.close();
		}
		return listItem;
	}

	/**
	 * Builds one row in num and appends it to the shared listItem field instead of returning it.
	 */
	private void mobileFilter(ArrayList<HashMap<String, Object>> name_num,
			HashMap<String, Object> num, String mobile) {
		if (mobile != null) {
			if (mobile.length() > 3) {
				String buff;
				// Example: "+8613800138000" becomes "13800138000"; a number without the +86 prefix
				// is kept as is.
				if (mobile.substring(0, 3).equals("+86")) {
					buff = mobile.substring(3, mobile.length());
				} else {
					buff = mobile;
				}
				// The stored number is cleaned by removeCharact, but the name lookup below
				// compares buff, which has only spaces and the +86 prefix removed.
				num.put("mobile", removeCharact(buff));
				if (name_num.size() >= 1) {
					// Each contact that does not match sets the unknown name, and a match
					// overwrites it and stops the loop. The row ends with the first matching name
					// or the unknown label.
					for (int i = 0; i < name_num.size(); i++) {
						if (buff.equals(name_num.get(i).get("mobile"))) {
							num.put("name", name_num.get(i).get("name"));
							break;
						}
						num.put("name", context.getResources().getString(
								R.string.black_white_getContact_unKnow));
					}
				} else {
					num.put("name", context.getResources().getString(
							R.string.black_white_getContact_unKnow));
				}
				listItem.add(num);
			}
		}
	}

	/**
	 * Drops every space character by joining the tokens between them: "138 0013 8000" gives
	 * "13800138000", and an all-space string gives an empty string.
	 */
	public static String removeSpaces(String s) {
		StringTokenizer st = new StringTokenizer(s, " ", false);
		String t = "";
		while (st.hasMoreElements()) {
			t += st.nextElement();
		}
		return t;
	}

	private String removeCharact(String in) {
		// Four passes strip '-', '+', '*' and '#'; each pass joins the tokens found between the
		// removed character.
		StringTokenizer st = new StringTokenizer(in, "-", false);
		String t = "";
		while (st.hasMoreElements()) {
			t += st.nextElement();
		}
		st = new StringTokenizer(t, "+", false);
		String o = "";
		while (st.hasMoreElements()) {
			o += st.nextElement();
		}
		st = new StringTokenizer(o, "*", false);
		String p = "";
		while (st.hasMoreElements()) {
			p += st.nextElement();
		}
		st = new StringTokenizer(p, "#", false);
		String s = "";
		while (st.hasMoreElements()) {
			s += st.nextElement();
		}
		String buff;
		if (s.length() > 3) {
			// A leading 86 is dropped only when the cleaned number is longer than 11 characters:
			// "8613800138000" (13 characters) gives "13800138000", while an 11-character number
			// starting with 86 is kept.
			if (s.substring(0, 2).equals("86") && s.length() > 11) {
				buff = s.substring(2, s.length());
			} else {
				buff = s;
			}
		} else {
			buff = s;
		}
		return buff;
	}

	// 供联系人列表使用
	public class MyCheckBoxAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context myContext = null;

		private ArrayList<HashMap<String, Object>> data = null;
		private ArrayList<HashMap<String, Object>> checkeddata = new ArrayList<HashMap<String, Object>>();
		/**
		 * Select-all flag flipped by the select-all button; individual row clicks do not change
		 * it.
		 */
		private boolean isSelectAll = false;

		// 为了使点击checkbox时，该checkbox不会被其他的checkbox状态影响，所以采用hashmap记录状态
		Map<Integer, Boolean> map;

		public MyCheckBoxAdapter(Context context,
				ArrayList<HashMap<String, Object>> data) {
			this.myContext = context;
			this.map = new HashMap<Integer, Boolean>();
			this.mInflater = LayoutInflater.from(this.myContext);
			this.data = data;
			for (int i = 0; i < data.size(); i++) {
				map.put(i, false);
			}
		}

		public int getCount() {
			return this.data.size();
		}

		public Object getItem(int position) {
			return this.data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row view is inflated on every call and convertView is not used.
			View v = mInflater.inflate(R.layout.listitem_check, null);
			TextView name = (TextView) v.findViewById(R.id.item_top);
			TextView phone = (TextView) v.findViewById(R.id.item_bottomleft);
			CheckBox choose = (CheckBox) v.findViewById(R.id.item_check);
			name.setText(this.data.get(position).get("name").toString());

			phone.setText(this.data.get(position).get("mobile").toString());

			// The state is applied before the listener is attached, so restoring it writes nothing
			// back to map.
			choose.setChecked(map.get(position));

			choose
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							map.put(position, isChecked);

						}
					});

			return v;
		}

		/**
		 * Size as of the last getChecked call, or 0 before the first call.
		 */
		public int getCheckedSize() {
			return checkeddata.size();
		}

		public ArrayList<HashMap<String, Object>> getChecked() {
			// Rebuilt on each call by walking the positions in order.
			checkeddata = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < map.size(); i++) {
				if (map.get(i)) {
					if (checkeddata.size() > 0) {
						HashMap<String, Object> people = this.data.get(i);
						// indexOf compares by HashMap equality, so two rows with the same name and
						// mobile, such as two inbox messages from one sender, are added once.
						if (checkeddata.indexOf(people) < 0) {
							checkeddata.add(people);
						}
					} else {
						checkeddata.add(this.data.get(i));
					}
				}
			}
			return checkeddata;
		}

		public boolean isSelect() {
			return isSelectAll;
		}

		public void setSelectAll(boolean isAll) {
			this.isSelectAll = isAll;
		}
	}

	/**
	 * Created with the activity on the UI thread, so messages from both worker threads are handled
	 * there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				myDialog.dismiss();
				// Ends the screen after the add thread finishes its loop over the checked rows.
				finish();
				break;
			case 22:
				myDialog.dismiss();
				initData();
				break;
			default:
				break;
			}
		}
	};

}
