/*
 * Shows missed calls as a two-level expandable list: one row per caller from the preview table,
 * with that caller's individual calls as child rows below it. setListData rebuilds parentArrayList
 * (the rows on screen) and childArrayList (every child row) from the two databases and the phone's
 * contacts, and updateList binds parentArrayList to a new TreeViewAdapter. Clicks expand or
 * collapse callers and mark rows read, and write the read and expanded flags back to both tables
 * so the next rebuild shows the same state. A refresh starts CommunicateService and registers
 * mReceiver, whose broadcast goes through handler to procMissCallRecord, which rebuilds the list.
 */
package cn.com.zenvania.cmat.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.zenvania.cmat.DataBase.MissedCallData;
import cn.com.zenvania.cmat.DataBase.MissedCallData_preview;
import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.bean.TreeElement;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.CommunicateService;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.NetworkUtil;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MissedCallActivity extends DialogActivity {
	
	private static String TAG = "MissCallActivity";
	
	/**
	 * Rows on screen, in display order: each caller row at level 0, followed by its child rows
	 * when it is expanded. The adapter holds this same list, so editing it and then calling
	 * notifyDataSetChanged redraws the list without a rebuild.
	 */
	private ArrayList<TreeElement> parentArrayList = new ArrayList<TreeElement>();
	
	/**
	 * Every child row of every caller, shown or not. Expanding a caller copies its matching
	 * entries from here into parentArrayList.
	 */
	private ArrayList<TreeElement> childArrayList = new ArrayList<TreeElement>();
	
	TextView emptyTextView;
	
	/**
	 * Holds one row per call. The preview table below holds one row per caller, with its size and
	 * its read and expanded flags.
	 */
	private MissedCallData dbMissedCall;
	
	private MissedCallData_preview dbMissedCall_Preview;
	
	Context mContext;
	
	private ProgressDialog mWaitDialog;
	
	private TreeViewAdapter treeViewAdapter = null;
	
	/**
	 * 存储号码
	 */
	private String phoneNums[];
	
	/**
	 * 存储姓名
	 */
	private String userNames[];
	
	/**
	 * 黑白名单管理
	 */
	BlackWhiteListManager bw_manger;
	
	/**
	 * 是否注册广播标识
	 */
	private boolean registerBroadCastFlag;
	
	/**
	 * 接收振铃更新
	 */
	public static final String RECEIVER_INTENT_FILTER = "miss_call_update_receiver";
	
	/**
	 * Number of the caller most recently expanded. On resume, on the back button and on the back
	 * key, that caller's calls are marked read in both tables.
	 */
	private String currentExpandedcaller;
	
	/**
	 * SharedPreference for CallRecordAutoUpate
	 */
	private SharedPreferences mSharePreferences;
	
	static final String PREFERENCE_LATEST_UPDATE="latest_update_time";
	
	private String mLatestUpdateTime;	
	
	/**
	 * Static, so it outlives the activity. The automatic refresh on opening runs once per process;
	 * after that only the update button and the menu start a refresh.
	 */
	public static boolean firstUpdateMissedCall=true;
	
	/**
	 * Whether onResume has already run once; later resumes refresh the list
	 */
	private boolean notificationFlag;
	
	GoogleAnalyticsTracker tracker;
	
	/**
	 * The first resume follows onCreate, which has already built the list, so it only sets
	 * notificationFlag. Each later resume marks the expanded caller read, if it is still expanded
	 * in the preview table, and rebuilds the list from the databases.
	 */
	@Override
	protected void onResume() {
		if (notificationFlag){
		    if (currentExpandedcaller != null && currentExpandedcaller.length() > 0) {
				if (dbMissedCall_Preview.queryIsExpanded(currentExpandedcaller)) {
					dbMissedCall.updateCallerRead(currentExpandedcaller);
					dbMissedCall_Preview.updateRead(currentExpandedcaller);					
				}
			}
		    updateListView();
		}else{
			notificationFlag=true;
		}
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or the window feature request fails.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		CommAssistantApp.getInstance().missedExit();
		CommAssistantApp.getInstance().addMissedActivity(this);
		// 设置布局界面
		setContentView(R.layout.missed_call_view);
		
		NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Clears the app's missed-call notification, since the list is now on screen; the same id
		// is cancelled everywhere else in this class.
		nm.cancel(20110523);
		
		PreferencesUtils pu = new PreferencesUtils(this,
				"default_preferences_setting_name");
		tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-00000000-0", 30,this);
        tracker.trackPageView("/Commassistant/LouHuaTiXing");
	    CLog.d(TAG, "into MissedCallActivity OnCreate()");
		TextView title = (TextView) findViewById(R.id.title_value);
		title.setText(R.string.missedCall_name);
		emptyTextView = (TextView) findViewById(R.id.hint_empty);
		
		mContext = this;
		bw_manger = new BlackWhiteListManager();
		bw_manger.creatListDB(this); // 创建黑白名单

		// 初始化预览数据库
		dbMissedCall_Preview = new MissedCallData_preview(this);
		// 初始化记录数据库
		dbMissedCall = new MissedCallData(this);
		// 将所有的展开项置为收缩状态（用以防止在activity关闭时没有完全收缩的状况）
		dbMissedCall_Preview.setDisableExpanded();
		// 初始化固定号码库
		CommAssistantApp.initAddressData(mContext);

		mLatestUpdateTime = new PreferencesUtils(mContext,"missed_call_preference").getString("missed_call_upData_time", null);
				
		missedListView = (ListView) findViewById(R.id.item_missedcall);
		// Must run after both databases and emptyTextView are set up, because setListData reads
		// the tables and toggles the empty hint.
		initListData();
		
		// When this flag is false, the help dialog is shown through showMenuDialog below, and
		// the first refresh is deferred until the dialog reports back.
		boolean hasHelpInfo = pu.getBoolean("call_sms_remind_info", false);
		
		Intent intent = getIntent();
		
		String action = intent.getAction();
		// Opened from the notification: the list is rebuilt at once from the local tables and no
		// network refresh runs.
		if (action !=null&&action.equals("notification")){
			updateListView();
		}else if(!hasHelpInfo&&firstUpdateMissedCall){
			// DialogActivity calls this listener back. firstUpdateMissedCall is cleared only
			// there, so closing the app before that leaves the automatic refresh pending.
			setUpdateListener(new DialogActivity.OnUpdataListener(){

				@Override
				public void update() {
					firstUpdateMissedCall=false;
					updateMissCallRecord();
				}
				
			});
		}
		
		if (!hasHelpInfo) {
			menu_show = false;
			showMenuDialog(CALL_SMS_REMIND_INFO);
		}
		// The flag is cleared only after a refresh actually starts, so with no network the next
		// onCreate tries again.
		if(hasHelpInfo&&firstUpdateMissedCall){			
			if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
				NetworkUtil.showNoNetworkDialog(mContext);
			} else {
				updateMissCallRecord();
				firstUpdateMissedCall=false;
			}
		}
		
		
		// "更新"点击事件
		ImageButton updateView = (ImageButton) findViewById(R.id.missedcallupdate);
		updateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
					NetworkUtil.showNoNetworkDialog(mContext);
				} else {
					updateMissCallRecord();
				}
			}
		});

		// 返回事件
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unregisters only if updateMissCallRecord registered the receiver. Unregistering
				// a receiver that is not registered throws IllegalArgumentException.
				if (registerBroadCastFlag) {
					registerBroadCastFlag = false;
					unregisterReceiver(mReceiver);
				}
				if (currentExpandedcaller != null && currentExpandedcaller.length() > 0) {
					if (dbMissedCall_Preview.queryIsExpanded(currentExpandedcaller)) {
						dbMissedCall.updateCallerRead(currentExpandedcaller);
						dbMissedCall_Preview.updateRead(currentExpandedcaller);
					}
				}
				finish();
			}
		});
		
		// procListItemState runs first, so a child row is marked read and its caller's unread
		// count is lowered before procListItemClick expands, collapses or dials.
		missedListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int location, long arg3) {
				procListItemState(location);
				procListItemClick(location);
			}
			});
		
		// Marks the row read in the same way, then opens the options dialog. Returning true
		// consumes the long press, so the row is not also clicked open or shut.
		missedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int location,
					long arg3) {
				procListItemState(location);
				return procListItemLongClick(location);
			}
		});
		
	}
	
	private void initListData() {
		setListData();
		updateList();
	}
	
	ListView missedListView;

	/**
	 * Builds a new adapter on each call instead of notifying the old one, so the list always binds
	 * to the current contents of parentArrayList.
	 */
	private void updateList() {
		treeViewAdapter = new TreeViewAdapter(this, R.layout.missed_call_list,
				parentArrayList);
		missedListView.setAdapter(treeViewAdapter);
	}
	
	/**
	 * Resets the unread counters in Globe and rebuilds both lists. It loads every contact number
	 * and display name, then creates a level-0 row for each preview row, resolves a display name
	 * by exact number match, and adds a level-1 row for each of that caller's calls. Child rows
	 * always go into childArrayList, and also follow their caller in parentArrayList when the
	 * stored is_expanded is "1".
	 */
	private void setListData(){
		CLog.d(TAG,"setListData");
		Globe.MISSED_NO_READ = 0;
		Globe.MISSED_NO_READ_MATCH = 0;
		parentArrayList.clear();
		childArrayList.clear();
		Cursor c=null;
		c = dbMissedCall_Preview.queryTable();
		ContentResolver resolver = getContentResolver();
		Cursor cur = resolver.query(Phone.CONTENT_URI, null, null, null, null);
		int size = cur.getCount();
		CLog.d(TAG,"size==="+size);
		// phoneNums and userNames are parallel arrays: index i holds the number and display name
		// of the same contacts row.
		phoneNums = new String[size];
		userNames = new String[size];
		int i = 0;
		while (cur.moveToNext()) {
			String number = cur.getString(cur.getColumnIndex(Phone.NUMBER));
			String name = cur.getString(cur.getColumnIndex(Phone.DISPLAY_NAME));
			
			// Any name containing "+86" loses its first three characters, e.g. "+86Li" becomes
			// "Li".
			if (name.indexOf("+86") !=-1) {
				name = name.substring("+86".length(), name.length());
			}
			userNames[i] = name;
			phoneNums[i] = number;
			i++;
		}
		cur.close();
		String caller_num;
		
		if (c != null) {
			while (c.moveToNext()) {
				caller_num = c.getString(c.getColumnIndex("caller_number"));
				String caller=caller_num;
				String timeStr = c.getString(c.getColumnIndex("time"));
				String id=c.getString(c.getColumnIndex("_id"));
				String is_read = c.getString(c.getColumnIndex("is_read"));
				String is_expanded = c.getString(c.getColumnIndex("is_expanded"));
				CLog.d(TAG,caller_num+"   expanded="+is_expanded+"  id="+id);
				boolean hasExpanded;
				if (is_expanded.equals("1")) {
					hasExpanded = true;
				} else {
					hasExpanded = false;
				}
				// The preview row's _id given here is the value each child below receives as its
				// parent, and procListItemClick and the adapter later match children to callers
				// through it.
				TreeElement parentElement = new TreeElement(id, false,
						true, "00", 0,hasExpanded);
				String city = CommAssistantApp.getMobileAddress(this, caller);
				String time = String.valueOf(System.currentTimeMillis());
				String callerSize=c.getString(c.getColumnIndex("size"));
				// A result of -1 keeps the raw number as the caller's display text.
				int index = matchPhoneNum(phoneNums, caller);
				if(index != -1) {
					caller = userNames[index];
				}
				parentElement.setContent(caller, caller_num,
						callerSize, city, currentDate(timeStr),is_read, true, false);
				parentArrayList.add(parentElement);
				Cursor childC = dbMissedCall.querySameNum(caller_num);
				int read_num = 0;
				int childSize=0;
				CLog.d("Read", "child count="+childC.getCount());
				while (childC.moveToNext()) {
					String childTime = childC.getString(childC
							.getColumnIndex("time"));
					CLog.d("Time", "DATA Time="+childTime);
					String childID=childC.getString(childC.getColumnIndex("_id"));
					String read = childC.getString(childC.getColumnIndex("is_read"));
					childTime = currentDate(childTime);
					String hasCallStr=childC.getString(childC.getColumnIndex("type"));
					CLog.d("Read","child read="+read);
					// read_num counts this caller's calls with is_read "0", and the adapter shows
					// it as the caller's badge.
					if (read.equals("0")) {
						read_num++;
					}
					childSize++;
					TreeElement childElement = new TreeElement(childID, true, false, id, 1,false);
					// A stored type of "1" becomes true, which makes the adapter show the call
					// icon on that child row.
					if (hasCallStr.equals("1")) {
						hasCallStr = "true";
					} else {
						hasCallStr = "false";
					}
					childElement.setContent(caller, caller_num, null, city,childTime, read, false, Boolean.parseBoolean(hasCallStr));
					childArrayList.add(childElement);
					// Inserting here, right after the parent, keeps an expanded caller's calls
					// directly below it in display order.
					if (parentElement.isExpanded()) {
						parentArrayList.add(childElement);
					}
				}
				parentElement.setRead_num(read_num);
				childC.close();
			}
			c.close();
		}
		
		if (parentArrayList.size() == 0) {
			emptyTextView.setVisibility(View.VISIBLE);
		} else {
			emptyTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 更新展现列表
	 */
	protected void updateListView() {
		CLog.v(TAG, ">>>updateListView");
		setListData();
		updateList();
	}

	/**
	 * Option dialog for the row at focusIndex. The chosen index follows
	 * R.array.items_missed_dialog: 0 opens SMS, 1 calls, 2 blacklists, 3 whitelists, 4 deletes
	 * this row, 5 deletes everything. The row is read from parentArrayList when the option is
	 * chosen, so focusIndex must still point at the same row.
	 */
	private boolean procListItemLongClick(final int focusIndex) {

		new AlertDialog.Builder(mContext).setItems(R.array.items_missed_dialog,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 得到用户在该元素上点击的 序号，分别对应唯个值
						String number = parentArrayList.get(focusIndex).getNumber();
						String caller = parentArrayList.get(focusIndex).getCaller();			

						switch (which) {
							case 0: {
								
								// A smsto: URI with ACTION_SENDTO opens a messaging app addressed
								// to the number.
								Uri uri = Uri.parse("smsto:" + number);  
								Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
								startActivity(it);  
								break;
							}
							case 1: {
								// ACTION_CALL dials at once with no confirmation, which needs the
								// CALL_PHONE permission.
								Intent call_intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ number));
								startActivity(call_intent);
								break;
							}
							case 2: {
								
							    final String blackPhone= parentArrayList.get(focusIndex).getNumber();
								final String blackName = parentArrayList.get(focusIndex).getCaller();	
								new AlertDialog.Builder(
										mContext)
										.setTitle(
												R.string.black_white_list_name_balck)
										.setMessage(
												R.string.black_list_add_message)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {
														// When addBlackList returns false, a toast with the
														// black_white_list_menu_add_exist text is shown
														// instead.
														if(!bw_manger.addBlackList(blackPhone, blackName, "record", null, null)) {
															bw_manger.showToast(mContext.getResources().getText(R.string.black_white_list_menu_add_exist));
														}
													}
												})
										.setNegativeButton(
												R.string.cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {

													}
												}).show();
								break;
							}
							case 3: {
							
								final String whitePhone = parentArrayList.get(focusIndex).getNumber();
								final String whiteName = parentArrayList
										.get(focusIndex).getCaller();
								// 弹出设置对话框
								new AlertDialog.Builder(mContext)
										.setTitle(
												R.string.black_white_list_name_white)
										.setMessage(
												R.string.white_list_add_message)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														CLog.d(TAG, whiteName+" "+whitePhone);
														// Same rule as the blacklist case: a false result
														// from addWhiteList shows the add_exist toast.
														if(!bw_manger.addWhiteList(whitePhone, whiteName,"record",null,null)) {
															bw_manger.showToast(mContext.getResources().getText(R.string.black_white_list_menu_add_exist));
														}
														
													}
												})
										.setNegativeButton(
												R.string.cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {

													}
												}).show();
								break;
							}
							case 4:{
								new AlertDialog.Builder(mContext)
								.setTitle(R.string.delete_dialog_title)
								.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												TreeElement tree = parentArrayList.get(focusIndex);
												Log.d(TAG, tree.getDate());
												Log.d(TAG, tree.getId());
												TreeElement treeElement = parentArrayList.get(focusIndex);
												// A caller row deletes its preview row and all its
												// calls. A child row deletes only that call: if it
												// was the caller's last one (count 1), the preview
												// row goes too; otherwise the preview size becomes
												// count minus one, e.g. 3 calls leaves size "2".
												if (treeElement.isMhasChild()) {	
													String caller = treeElement.getNumber();
													dbMissedCall_Preview.deleteRow(caller);
													dbMissedCall.deleteCallNum(caller);
												} else {												
													TreeElement childElement = parentArrayList.get(focusIndex);
													String caller = childElement.getNumber();
													Cursor c = dbMissedCall.querySameNum(caller);
													if (c.getCount() - 1 == 0) {
														dbMissedCall.deleteRow(treeElement.getId());
														dbMissedCall_Preview.deleteRow(caller);
													} else {
														dbMissedCall.deleteRow(treeElement.getId());
														dbMissedCall_Preview.updateSize(caller,(c.getCount() - 1) + "");
													}
													c.close();
												}
												// Rebuilds from the tables, so the screen matches
												// whatever was deleted.
												updateListView();
												
											}
										}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

											}
										}).show();
								break;
							}
							case 5:{
								new AlertDialog.Builder(mContext)
								.setTitle(R.string.delete_dialog_title)
								.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												dbMissedCall.deleteAll();
												dbMissedCall_Preview.deleteAll();
												updateListView();
											}
										}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {

											}
										}).show();			
								break;
							}
						}
					}
				}).show();
		return true;
	}
	
	/**
	 * Acts only on an unread child row: it marks the row read in memory and in dbMissedCall, then
	 * walks upward to the nearest caller row, which is the one it belongs to. It lowers that
	 * caller's read_num and marks the caller read at zero. Example: with read_num 2, one click
	 * leaves 1, and a second click leaves 0 and marks the caller read in the preview table.
	 */
	private void procListItemState(int position) {
		
		TreeElement childElement = parentArrayList.get(position);
		if (childElement==null||
				childElement.isMhasChild()||
				!childElement.getRead().equals("0")) {
			return;
		}
		childElement.setRead("1");
		dbMissedCall.updateIsRead(childElement.getId());
		//设置父项的状态
		for(int i=position-1;i>=0;i--){
			TreeElement parentElement=parentArrayList.get(i);
			if(parentElement.isMhasChild()){
				// Keeps the count from going negative when the caller was already marked read by
				// expanding it.
				if(parentElement.getRead_num()>0){
					parentElement.setRead_num(parentElement.getRead_num()-1);
				}
				if (parentElement.getRead_num()==0) {
					parentElement.setRead("1");
					dbMissedCall_Preview.updateIsRead(parentElement.getId());
				}
				break;
			}
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(20110523);
		treeViewAdapter.notifyDataSetChanged();
	}
	
	private void procListDeleteAll() {
		parentArrayList.removeAll(parentArrayList);
		treeViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Caller rows toggle between expanded and collapsed. Child rows dial only when isPhoneIcon is
	 * set.
	 */
	private void procListItemClick(final int index) {

		if (parentArrayList.get(index).isMhasChild()) {
			if (parentArrayList.get(index).isExpanded()) { // 收缩
				CLog.v("List", "setExpanded(true)");
				
				dbMissedCall_Preview.updateIsRead(parentArrayList.get(index).getId());
				dbMissedCall_Preview.updateIsExpanded(parentArrayList.get(index).getNumber(), 0);
				CLog.d(TAG, "updateIsExpanded id="+parentArrayList.get(index).getId());
				parentArrayList.get(index).setExpanded(false);
				TreeElement element = parentArrayList.get(index);
				ArrayList<TreeElement> temp = new ArrayList<TreeElement>();
				// Walks the rows after the caller until the next row whose level is not deeper,
				// which is the next caller. Each child passed is marked read and collected.
				for (int i = index + 1; i < parentArrayList.size(); i++) {
					if (element.getLevel() >= parentArrayList.get(i)
							.getLevel()) {
						dbMissedCall_Preview.updateIsExpanded(
								parentArrayList.get(index).getNumber(), 0);
						break;
					}
					// 设置该父节点下的所有子节点设置为已读
					parentArrayList.get(i).setRead("1");
					dbMissedCall.updateIsRead(parentArrayList.get(i).getId());
					temp.add(parentArrayList.get(i));
				}
				// Removing after the loop, rather than inside it, keeps the indexes stable while
				// the loop scans forward.
				parentArrayList.removeAll(temp);
				treeViewAdapter.notifyDataSetChanged();
				return;
			} else {// 展开
				// Expanding clears the caller's unread state, in memory and in the preview table,
				// before its children are inserted.
				parentArrayList.get(index).setRead("1");
				parentArrayList.get(index).setRead_num(0);
				dbMissedCall_Preview.updateIsExpanded(parentArrayList.get(index).getNumber(), 1);
				dbMissedCall_Preview.updateIsRead(parentArrayList.get(index).getId());
				parentArrayList.get(index).setExpanded(true);

				currentExpandedcaller = parentArrayList.get(index).getNumber();
				int i = 0;
				int level = parentArrayList.get(index).getLevel();
				// Children are inserted at index+1+i in the order they appear in childArrayList,
				// which is the order setListData read them from querySameNum.
				for (TreeElement element : childArrayList) {
					if (element.getParent() == parentArrayList
							.get(index).getId()) {
						dbMissedCall.updateIsRead( element.getId());
						element.setLevel(level + 1);
						element.setExpanded(false);
						parentArrayList.add(index + 1 + i, element);
						i++;
					}
				}

				// nextIndex is the first caller row after the children just inserted, or -1 when
				// this caller is the last.
				int nextIndex = -1;
				for (int j = index + 1; j < parentArrayList.size(); j++) {
					if (parentArrayList.get(j).getLevel() == 0) {
						nextIndex = j;
						break;
					}
				}
				CLog.d("Tree", "index==" + nextIndex);
				ArrayList<TreeElement> temp = new ArrayList<TreeElement>();
				if (nextIndex != -1) {
					// Only one caller stays open. Every other expanded caller below is collapsed
					// and marked read, and every child row below is marked read and queued for
					// removal.
					for (int j = nextIndex; j < parentArrayList.size(); j++) {
						if (parentArrayList.get(j).getLevel() == 0&& parentArrayList.get(j).isExpanded()) {
							parentArrayList.get(index).setRead_num(0);
							parentArrayList.get(j).setExpanded(false);
							dbMissedCall_Preview.updateIsExpanded(parentArrayList.get(j).getNumber(), 0);
							parentArrayList.get(j).setRead("1");
							dbMissedCall_Preview.updateIsRead(parentArrayList.get(j).getId());
						} else if (parentArrayList.get(j).getLevel() == 1) {
							dbMissedCall.updateIsRead(parentArrayList.get(j).getId());
							
							parentArrayList.get(j).setRead("1");
							temp.add(parentArrayList.get(j));
						}
					}
				}
				// The same scan for rows above. Because removal waits for removeAll(temp), index
				// and nextIndex stay valid through both scans.
				for(int j=index-1;j>=0;j--){
					if (parentArrayList.get(j).getLevel() == 0&& parentArrayList.get(j).isExpanded()) {
						parentArrayList.get(j).setExpanded(false);
						parentArrayList.get(index).setRead_num(0);
						dbMissedCall_Preview.updateIsExpanded(
										parentArrayList.get(j).getNumber(), 0);
						dbMissedCall_Preview.updateIsRead(parentArrayList.get(j).getId());
						parentArrayList.get(j).setRead("1");
					}else if(parentArrayList.get(j).getLevel() == 1){
						dbMissedCall.updateIsRead(parentArrayList.get(j).getId());
						
						parentArrayList.get(j).setRead("1");
						temp.add(parentArrayList.get(j));
					}
				}
				// Clears the notification only when no preview row is still unread.
				if (cancelNotification()) {
					NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(20110523);
				}
				
				parentArrayList.removeAll(temp);
				treeViewAdapter.notifyDataSetChanged();
			}
		} else if(!parentArrayList.get(index).isMhasChild()&&parentArrayList.get(index).isPhoneIcon()){		
			//最后一级(详细信息)，且点击的是拨打电话图标，则跳转到拨打的界面
			Intent call_intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+parentArrayList.get(index).getCaller()));
			startActivity(call_intent);
		}
	}

	/**
	 * Asks for confirmation, then empties both tables and rebuilds; this matches long-press option
	 * 5.
	 */
	public void showAlertDialog(){
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.delete_dialog_title)
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dbMissedCall.deleteAll();
						dbMissedCall_Preview.deleteAll();
						updateListView();
					}
			}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
			}).show();
	}
	
	/**
	 * The back key unregisters the receiver if it is registered and marks the expanded caller
	 * read. Unlike onResume and the back button, it does not first check that the caller is still
	 * expanded. It returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (registerBroadCastFlag) {
				CLog.d(TAG, "");
				registerBroadCastFlag = false;
				unregisterReceiver(mReceiver);
			}
			if (currentExpandedcaller != null && currentExpandedcaller.length() > 0) {
				dbMissedCall.updateCallerRead(currentExpandedcaller);
				dbMissedCall_Preview.updateRead(currentExpandedcaller);
			}
			finish();
			CLog.v(TAG, "commassistant SmsInfoShow Activity Exit======");
			return false;
		}
		return false;
	}

	/**
	 * ***********************************Menu*****************************************
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_UPDATE, 1, R.string.up_data).setIcon(R.drawable.ic_refresh_normal);
		menu.add(Menu.NONE, MENU_DELETE_ALL, 2, R.string.delete_all).setIcon(R.drawable.deleteall_normal);
		menu.add(Menu.NONE, MENU_HELP, 3, R.string.help).setIcon(R.drawable.help_normal);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_UPDATE: {
			if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
				NetworkUtil.showNoNetworkDialog(mContext);
			} else {
				updateMissCallRecord();
			}
			break;
		}
		case MENU_DELETE_ALL: {
			showAlertDialog();
			break;
		}
		case MENU_HELP: {
			menu_show = true;
			showMenuDialog(CALL_SMS_REMIND_INFO);
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * 获取新的未接来电信息
	 */
	public void updateMissCallRecord() {
		CLog.v(TAG, "updateMissCallRecord");
		NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		nm.cancel(20110523);
		if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
			Toast.makeText(mContext, R.string.error_network_state, Toast.LENGTH_SHORT).show();
		} else {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(RECEIVER_INTENT_FILTER);
			if (!registerBroadCastFlag) {
				registerReceiver(mReceiver, intentFilter);
				registerBroadCastFlag = true;
			}
			// A new dialog is created on each call, and handler dismisses whichever one was
			// created last.
			mWaitDialog = new ProgressDialog(mContext);
			mWaitDialog.setMessage(mContext.getResources().getText(R.string.update_missed_call));
			mWaitDialog.show();

			Intent service = new Intent(mContext, CommunicateService.class);
			service.setAction("missedCall_action");
			startService(service);
		}
	}

	/**
	 * Forwards the broadcast's extras to handler as message 1, so processing and the dialog
	 * dismissal run through the handler's message queue.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			CLog.v(TAG, "onReceive, action=" + action);
			Bundle data = intent.getExtras();
			Message msg = handler.obtainMessage();
			msg.setData(data);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Created as a field without a Looper argument, so it is bound to the thread that builds the
	 * activity. On message 1 it unregisters the receiver, so each refresh takes one reply, and
	 * then processes the data. The wait dialog is dismissed for any message.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				unregisterReceiver(mReceiver);
				registerBroadCastFlag = false;
				Bundle data = msg.getData();
				procMissCallRecord(data);
				CLog.v(TAG, "handleMessage");
				break;
			}
			}
			mWaitDialog.dismiss();
		}
	};

	// 处理返回的数据，然后刷新列表
	private void procMissCallRecord(Bundle data) {

		// Whatever the Result value is, the list is always rebuilt from the databases at the end.
		String state = data.getString("Result");
		CLog.v(TAG, "procMissCallRecord, state=" + state);
		if (!"SUCCESS".equals(state)) {
			String errorReason = data.getString("Error-Reason");
			String errorCode = data.getString("Error-Code");
			if ("534".equals(errorCode)) { // no recent record , do not show

			} else {

			}
		}

		updateListView();
	}

	/** 号码配比 **/
	private int matchPhoneNum(String[] phonenums, String phonenum) {
		if (null != phonenums && phoneNums.length > 0) {
			for (int i = 0; i < phonenums.length; i++) {
				if (phonenum.equals(phonenums[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Expects "yyyy-M-d H:mm". When the date part equals today's year, month and day, it returns
	 * the missed_call_data_state_today text followed by the time part, e.g. the label plus "9:07".
	 * Any other date is returned unchanged. A date part that does not split into three pieces
	 * gives "". Each piece must be numeric, and on a match the input must contain a space before
	 * the time.
	 */
	private String currentDate(String date) {// 形如 yyyy-M-d H:mm
		String d = "";
		String[] timeArray = split(date, " ");
		String[] dateArray = split(timeArray[0], "-");
		Time t = new Time(); 
		t.setToNow(); // 取得系统时间
		int currentyear = t.year;
		// Time.month counts from 0, so 1 is added to compare with the stored month.
		int currentmonth = t.month + 1;
		int currentdate = t.monthDay;
		if (dateArray.length == 3) {
			int oldyear = Integer.valueOf(dateArray[0]);
			int oldMonth = Integer.valueOf(dateArray[1]);
			int olddate = Integer.valueOf(dateArray[2]);
			if (currentyear == oldyear && currentmonth == oldMonth&& currentdate == olddate) {
				d = mContext.getResources().getString(R.string.missed_call_data_state_today)+ timeArray[1];
			} else {
				d = date;
			}
		}
		return d;
	}

	/**
	 * 分割字符串
	 * 
	 * @param source 原始内容
	 * @param spliter 分隔符
	 * @return
	 */
	public static String[] split(String source, String spliter) {
		String tmp = source;
		Vector vArray = new Vector();
		int index;
		while ((index = tmp.indexOf(spliter)) != -1) {
			vArray.add(tmp.substring(0, index));
			tmp = tmp.substring(index + spliter.length());
		}
		if (tmp.length() > 0)
			vArray.add(tmp);
		String[] b = new String[vArray.size()];
		vArray.toArray(b);
		return b;
	}

	/**
	 * Renders parentArrayList, the same list the activity edits. The icons are decoded once in the
	 * constructor and shared by every row.
	 */
	private class TreeViewAdapter extends ArrayAdapter {
		public TreeViewAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			this.mInflater = LayoutInflater.from(context);
			this.mfilelist = objects;
			this.mIconNoExpand = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.missed_no_expand);
			this.mIconExpand = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.missed_expand);
			this.mIconRead = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.missed_noread);
			this.mIconPhone = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.phone);
			this.mIconSmallRead = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.missed_small);
			this.mIconCall = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.is_call);
			this.mIconSizeBg = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.size_bg);
			drawable = context.getResources().getDrawable(R.drawable.bg_list_item_center);
		}

		@Override
		public int getCount() {
			return mfilelist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the TreeElement; callers that need the
			// element read parentArrayList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through ViewHolder, so every branch below sets each view for both row
		 * kinds. Otherwise a recycled view would keep the text, badge or bold style of the row it
		 * last showed.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			String date = mfilelist.get(position).getDate();
			CLog.v("Time","View Time===="+date);
			ViewHolder holder;			
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.missed_call_list, null);
				holder = new ViewHolder();
				holder.expandImageView = (ImageView) convertView
						.findViewById(R.id.item_isExpand);
				holder.callTextView = (TextView) convertView
						.findViewById(R.id.item_caller);
				holder.sizeTextView = (TextView) convertView
						.findViewById(R.id.item_size);
				holder.addressTextView = (TextView) convertView
						.findViewById(R.id.item_address);
				holder.dateTextView = (TextView) convertView
						.findViewById(R.id.item_date);
				holder.callerImageView = (ImageView) convertView
						.findViewById(R.id.item_call_phone);
				holder.callImageView = (ImageView) convertView
						.findViewById(R.id.item_isCall);
				holder.sizeBackgroundView = (ImageView) convertView
						.findViewById(R.id.item_size_bg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (mfilelist.get(position).isMhasChild()) {
				convertView.setBackgroundResource(R.drawable.bg_list_item_center);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			int level = mfilelist.get(position).getLevel();
			if (mfilelist.get(position).isMhasChild()) {
				holder.callTextView.setText(mfilelist.get(position).getCaller()); // 联系人姓名或号码
			} else {
				holder.callTextView.setText(null);
			}
			if (mfilelist.get(position).isMhasChild()) {
				// The badge and its background are cleared when a caller has no unread calls.
				if (mfilelist.get(position).getRead_num()==0) {
					holder.sizeBackgroundView.setImageBitmap(null);
					holder.sizeTextView.setText(null);
				}else{
					holder.sizeBackgroundView.setImageBitmap(mIconSizeBg);
					holder.sizeTextView.setText(mfilelist.get(position).getRead_num()+"");
				}
			} else {
				holder.sizeBackgroundView.setImageBitmap(null);
				holder.sizeTextView.setText(null);
			}

			if (!mfilelist.get(position).isMhasChild()) {
				// Unread child rows (read "0") are drawn in bold at size 14; read ones are drawn
				// plain at the same size.
				if(mfilelist.get(position).getRead().equals("0")) {
					holder.addressTextView.getPaint().setFakeBoldText(true);
					holder.addressTextView.setTextSize(14);
				}
				else {
					holder.addressTextView.getPaint().setFakeBoldText(false);
					holder.addressTextView.setTextSize(14);
				}							
				holder.addressTextView.setText(mfilelist.get(position).getAddress()); // 号码归属地
			} else {
				holder.addressTextView.setTextSize(16);
				holder.addressTextView.getPaint().setFakeBoldText(false);
				holder.addressTextView.setText(mfilelist.get(position).getAddress()); // 号码归属地
			}

			if (!mfilelist.get(position).isMhasChild()) {
				holder.dateTextView.setPadding(0, 0, 20, 0);
				if(mfilelist.get(position).getRead().equals("0")) {
					holder.dateTextView.getPaint().setFakeBoldText(true);
					holder.dateTextView.setTextSize(14);
				}else {
					holder.dateTextView.getPaint().setFakeBoldText(false);
					holder.dateTextView.setTextSize(14);
				}	
				holder.dateTextView.setText(mfilelist.get(position).getDate());// 来电时间
			} else {
				holder.addressTextView.getPaint().setFakeBoldText(false);
				holder.addressTextView.setTextSize(16);
				holder.dateTextView.setPadding(0, 0, 0, 0);
				holder.dateTextView.setText(mfilelist.get(position).getDate());// 来电时间
			}

			// Only level-0 rows show the expand or collapse arrow; child rows clear it.
			if (level == 0) {// 最外层

				if (mfilelist.get(position).isExpanded()){					
					holder.expandImageView.setImageBitmap(mIconExpand);
				}
				else{					
					holder.expandImageView.setImageBitmap(mIconNoExpand);
				}				
				holder.callerImageView.setImageBitmap(mIconRead);// 电话图标

			} else {
				holder.expandImageView.setImageBitmap(null);
			}

			if (mfilelist.get(position).isMhasChild())
				holder.callImageView.setImageBitmap(null);
			else {
				if(mfilelist.get(position).isCallPhone())					
					holder.callImageView.setImageBitmap(mIconCall);
				else 
					holder.callImageView.setImageBitmap(null);
			}
			
			// On caller rows the phone icon marks one child as called, then dials the caller's
			// number. When the caller is collapsed, this is its first child in childArrayList;
			// when it is expanded, it is the row directly below the caller.
			if (mfilelist.get(position).isMhasChild()&&mfilelist.get(position).isPhoneIcon()) {
				holder.callerImageView.setImageBitmap(mIconPhone);
				holder.callerImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mfilelist.get(position).isExpanded()) {
							for (TreeElement element : childArrayList) {
								if (element.getParent()==parentArrayList.get(position).getId()) {
									element.setCallPhone(true);
									dbMissedCall.updateIsCallPhone(element.getId());
									break;
								}
							}
						} else {
							// Guards the position+1 read when the caller is the last row.
							if (position < mfilelist.size() - 1) {
								if (!mfilelist.get(position + 1).isMhasChild()) {
									mfilelist.get(position+1).setCallPhone(true);
									dbMissedCall.updateIsCallPhone(mfilelist.get(position+1).getId());
								}							
							}
						}
						Intent call_intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mfilelist.get(position).getNumber()));
						startActivity(call_intent);  	
					}
				});
			} else {
				holder.callerImageView.setImageBitmap(null);
			}
			return convertView;
		}

		/**
		 * Caches the row's child views so getView skips findViewById on recycled rows.
		 */
		class ViewHolder {
			ImageView expandImageView;
			TextView callTextView;
			TextView sizeTextView;
			TextView addressTextView;
			TextView dateTextView;
			ImageView callerImageView;
			ImageView callImageView;
			ImageView sizeBackgroundView;
			RelativeLayout bottomLayout;
		}

		private List<TreeElement> mfilelist;
		private LayoutInflater mInflater;
		private Bitmap mIconExpand;
		private Bitmap mIconNoExpand;
		private Bitmap mIconRead;
		private Bitmap mIconPhone;
		private Bitmap mIconSmallRead;
		private Bitmap mIconCall;
		private Bitmap mIconSizeBg;
		private Drawable drawable;
	}

	@Override
	protected void onDestroy() {
		// Stops the analytics tracker started in onCreate.
		tracker.stop();
		if (registerBroadCastFlag) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Scans every preview row and returns true only when none has is_read "0". An empty table
	 * returns true.
	 */
	public boolean cancelNotification(){
		// only if there is no unread record, then it
        // is able to cancel the notification
		boolean flag=true;
		Cursor c = dbMissedCall_Preview.queryTable();		
		while (c.moveToNext()) {
			String is_read = c.getString(c
					.getColumnIndex("is_read"));
			String caller = c.getString(c
					.getColumnIndex("caller_number"));
			CLog.d(TAG, "cancel caller= "+caller);
			CLog.d(TAG, "cancel read="+is_read);
			if (is_read.equals("0")) {
				flag=false;
			}
		}
		c.close();
		return flag;
	}
}
