/*
 * Shows missed-call records grouped by caller in a two-level expandable list, backed by two local
 * tables: a preview table with one row per caller number (count, read flag, expanded flag) and a
 * detail table with one row per call. setListData rebuilds the parent and child TreeElement lists
 * from those tables plus contact names, and TreeViewAdapter draws parentArrayList, which holds
 * exactly the visible rows: level-0 caller rows, each followed by its level-1 call rows when
 * expanded. Clicks expand or collapse rows in place and write read and expanded flags to both
 * tables and to memory, keeping at most one caller expanded. A refresh starts CommunicateService
 * and registers mReceiver; the service's broadcast reaches handler, which rebuilds the list from
 * the database.
 */
package cn.com.zenvania.cmat.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

/** Activity showing the missed call records grouped by caller. */
public class MissedCallActivity_old extends DialogActivity
{
	Context mContext;
	/**
	 * Rows currently on screen, in display order. The adapter holds this same list object, so
	 * edits here followed by notifyDataSetChanged change the screen directly.
	 */
	private ArrayList<TreeElement> parentArrayList = new ArrayList<TreeElement>();
	/**
	 * Every call row for every caller, kept whether or not its caller is expanded; expanding a
	 * caller copies the matching rows from here into parentArrayList.
	 */
	private ArrayList<TreeElement> childArrayList = new ArrayList<TreeElement>();
	private TreeViewAdapter oAdapter = null; 
	ListView missedListView;
	TextView emptyTextView;
	private static String TAG = "MissCallActivity";
	private MissedCallData dbMissedCall;
	private MissedCallData_preview dbMissedCall_Preview;
	private String mLatestUpdateTime;
	/**
	 * Stays false until the first onResume, so the resume that follows onCreate skips a second
	 * reload of the list onCreate has just built.
	 */
	private boolean notificationFlag;
	private ProgressDialog mWaitDialog;
	private SharedPreferences mSharePreferences;
	static final String PREFERENCE_LATEST_UPDATE = "latest_update_time";
	BlackWhiteListManager bw_manger;
	/**
	 * Tracks whether mReceiver is registered, so it is registered at most once and unregistered
	 * only while registered.
	 */
	private boolean registerBroadCastFlag;
	/**
	 * Static, so it is shared by every instance: the automatic refresh on opening the screen
	 * happens only once per process.
	 */
	public static boolean firstUpdateMissedCall=true;
	/**
	 * Filled in parallel with userNames from the contacts query, so index i of both arrays
	 * describes the same contact.
	 */
	private String[] phoneNums;
	private String[] userNames;
	public static final String RECEIVER_INTENT_FILTER = "miss_call_update_receiver";
	/**
	 * Number of the caller most recently expanded; when the user leaves or returns, all calls of
	 * that caller are marked read.
	 */
	private String currentExpandedcaller;
	GoogleAnalyticsTracker tracker;

	/** Activity life cycle, called when the activity resumes */
	@Override
	protected void onResume()
	{
		// On every resume except the first, calls of the last expanded caller are marked read if
		// the preview table still shows that caller expanded, and the list is then rebuilt from
		// the database so changes made while away become visible.
		if (notificationFlag)
		{
			if (currentExpandedcaller != null && currentExpandedcaller.length() > 0
					&& dbMissedCall_Preview.queryIsExpanded(currentExpandedcaller))
			{
				dbMissedCall.updateCallerRead(currentExpandedcaller);
				dbMissedCall_Preview.updateRead(currentExpandedcaller);
			}
			updateListView();
		}
		else
		{
			notificationFlag = true;
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Closes any earlier instance the app object holds, then registers this one.
		CommAssistantApp.getInstance().missedExit();
		CommAssistantApp.getInstance().addMissedActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.missed_call_view);
		
		NotificationManager nMgr = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		// The missed-call notification is cleared because the user is now looking at the records.
		nMgr.cancel(20110523);
		
		PreferencesUtils pu = new PreferencesUtils(this,"default_preferences_setting_name");
		
		tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-XXXXXXXX-X", 30, this);
        tracker.trackPageView("/Commassistant/LouHuaTiXing");
        CLog.d(TAG, "into MissedCallActivity OnCreate()");
		((TextView) findViewById(R.id.title_value))
				.setText(R.string.missedCall_name);
		emptyTextView = (TextView) findViewById(R.id.hint_empty);
		mContext = this;
		bw_manger = new BlackWhiteListManager();
		bw_manger.creatListDB(MissedCallActivity_old.this);
		dbMissedCall_Preview = new MissedCallData_preview(this);
		dbMissedCall = new MissedCallData(this);

		// Each new instance starts with every caller collapsed in the preview table, so the first
		// load shows only level-0 rows.
		dbMissedCall_Preview.setDisableExpanded();// 设置列表扩展的数据为折叠
		CommAssistantApp.initAddressData(this);// 获取电话号码归属地

		mLatestUpdateTime = new PreferencesUtils(mContext, "missed_call_preference").getString(
				"missed_call_upData_time", null);
		missedListView = (ListView) findViewById(R.id.item_missedcall);
		// Needs the database helpers, emptyTextView and missedListView assigned above, because
		// setListData and updateList use all of them.
		initListData();// 初始化数据
		//判断是否第一次使用（false为第一次）
		boolean hasHelpInfo=pu.getBoolean("call_sms_remind_info", false);
		
		// 处理点击通知调用该Activty时的事件
		Intent intent = getIntent();
		String action = intent.getAction();
		// When opened from the notification the list is reloaded. Otherwise, on first use with the
		// help flag unset, the refresh is not run now: it is handed to setUpdateListener, and the
		// listener clears firstUpdateMissedCall when it fires.
		if (action != null && action.equals("notification"))
		{
			updateListView();
		}
		else
		{
			
			if(hasHelpInfo==false  && firstUpdateMissedCall){
				setUpdateListener(new OnUpdataListener() {
					
					public void update() {
						firstUpdateMissedCall=false;
						updateMissCallRecord();					
					}
				});
				
				
			}
		}
		
		// On first use the dialog from showMenuDialog is shown with menu_show cleared; the help
		// menu item shows the same dialog with menu_show set.
		if(hasHelpInfo==false){
			menu_show=false;
			showMenuDialog(CALL_SMS_REMIND_INFO);
	
		}
		// Once help has been seen, the first open in this process refreshes automatically. The
		// flag is cleared only after the refresh starts, so an open with no network leaves it set
		// and the next open tries again.
		if(hasHelpInfo  && firstUpdateMissedCall){
			if (NetworkUtil.checkNetworkStatus(mContext) == 0)
			{
				NetworkUtil.showNoNetworkDialog(mContext);
			}
			else
			{
				updateMissCallRecord();
			
				firstUpdateMissedCall=false;
			}	
			
			
		}

		ImageButton button = (ImageButton) findViewById(R.id.missedcallupdate);
		button.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (NetworkUtil.checkNetworkStatus(mContext) == 0)
				{
					NetworkUtil.showNoNetworkDialog(mContext);
				}
				else
				{
					updateMissCallRecord();
				}
			}
		});

		ImageButton backImageButton = (ImageButton) findViewById(R.id.back);
		backImageButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// Unregisters a receiver still waiting for a refresh result and marks the calls of
				// the last expanded caller read. Unlike the back key, this path does not first
				// check that the caller is still expanded.
				if (registerBroadCastFlag)
				{
					registerBroadCastFlag = false;
					unregisterReceiver(mReceiver);
				}
				if (currentExpandedcaller != null && currentExpandedcaller.length() > 0)
				{
					dbMissedCall.updateCallerRead(currentExpandedcaller);
					dbMissedCall_Preview.updateRead(currentExpandedcaller);
				}
				finish();
			}
		});
		missedListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> arg0, View arg1, int location, long arg3)
			{
				// The read state is updated first, so procListItemClick sees the already corrected
				// read flag and unread count.
				procListItemState(location);
				procListItemClick(location);
			}
		});

		missedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int location, long arg3)
			{
				procListItemState(location);
				return procListItemLongClick(location);
			}
		});

	}

	private void initListData()
	{
		// Builds the data before creating the adapter, because the adapter is bound to
		// parentArrayList as filled at that point.
		setListData();
		updateList();
	}

	private void updateList()
	{
		oAdapter = new TreeViewAdapter(this, R.layout.missed_call_list, parentArrayList);
		missedListView.setAdapter(oAdapter);
	}

	/**
	 * Rebuilds both lists from scratch. For example, a preview row for 5551234 with is_expanded
	 * "1" and three detail rows, two with is_read "0", gives one parent row with read_num 2, three
	 * child rows in childArrayList, and the same three children inserted into parentArrayList
	 * right after the parent.
	 */
	private void setListData()
	{
		CLog.d(TAG, "setListData");
		Globe.MISSED_NO_READ = 0;
		Globe.MISSED_NO_READ_MATCH=0;
		parentArrayList.clear();
		childArrayList.clear();
			
		Cursor c = dbMissedCall_Preview.queryTable();
		
		// Contacts are read once per rebuild into two arrays sized by the cursor's row count, then
		// searched for every caller.
		Cursor cur = getContentResolver().query(Contacts.People.CONTENT_URI, null, null, null, null);
		int size = cur.getCount();
		CLog.d(TAG, "size===" + size);
		phoneNums = new String[size];
		userNames = new String[size];
		int i = 0;

		while (cur.moveToNext())
		{
			String name = cur.getString(cur.getColumnIndex("name"));
			String number = cur.getString(cur.getColumnIndex("number"));
			// A contact saved without a name is shown by its number.
			if (name == null)
			{
				name = number;
			}
			// When a contact name contains "+86" anywhere, its first three characters are removed.
			if (name.indexOf("+86") != -1)
			{
				name = name.substring("+86".length(), name.length());

			}
			userNames[i] = name;
			phoneNums[i] = number;
			i++;
		}
		cur.close();
		
		if (c != null)
		{
			while (c.moveToNext())
			{
				String caller_num = c.getString(c.getColumnIndex("caller_number"));
				String timeStr = c.getString(c.getColumnIndex("time"));
				String id = c.getString(c.getColumnIndex("_id"));
				String is_read = c.getString(c.getColumnIndex("is_read"));
				String is_expanded = c.getString(c.getColumnIndex("is_expanded"));	
				CLog.d(TAG,caller_num+"   expanded="+ is_expanded+"  id="+id);
				boolean hasExpanded=false;
				
				// The expanded flag is the string "1" in the table; any other value means
				// collapsed.
				if(is_expanded.equals("1")){
					hasExpanded=true;
				}else{
					hasExpanded=false;
				}
				// parent node
				TreeElement parentElement = new TreeElement(id,false, true, "00",0,hasExpanded);
				String pCaller = caller_num;

				String pitem_Address = CommAssistantApp.getMobileAddress(this, caller_num);
				
				long time = System.currentTimeMillis(); 
				
			
				String callerSize = c.getString(c.getColumnIndex("size"));
					
				// Exact string match against contact numbers; when no contact matches, the raw
				// number stays as the displayed caller.
				int index = matchPhoneNum(phoneNums, pCaller);
				if (index != -1)
				{
					pCaller = userNames[index];
				}	
				
				
				parentElement.setContent(pCaller, caller_num, callerSize, pitem_Address, currentDate(timeStr),is_read,true,false);
			
				parentArrayList.add(parentElement);

				int read_num = 0;
				int childSize = 0;
				Cursor childC = dbMissedCall.querySameNum(caller_num);
				CLog.d("Read", "child count=" + childC.getCount());
				
				while (childC.moveToNext())
				{
					String childTime = childC.getString(childC.getColumnIndex("time"));
					CLog.d("Time","DATA Time="+childTime);
					String childID = childC.getString(childC.getColumnIndex("_id"));
					String read = childC.getString(childC.getColumnIndex("is_read"));
					String hasCallStr=childC.getString(childC.getColumnIndex("type"));// 是否已经回复
					CLog.d("Read", "child read=" + read);
					// A read flag of "0" means unread, and only those calls count toward the
					// parent's badge.
					if (read.equals("0"))
					{
						read_num++;
					}
					childSize++;
					//第二级的node
					TreeElement childElement = new TreeElement(childID ,true, false, id,1,false);
		
					boolean callPhone=false;
					if(hasCallStr.equals("1")){
						callPhone=true;
					}else{
						callPhone=false;
					}
					childElement.setContent(pCaller, caller_num, null, pitem_Address, currentDate(childTime),read,false,callPhone);
					childArrayList.add(childElement);
		
					// Children of an expanded caller are appended right after their parent inside
					// this loop, which keeps the parent-then-children order the click handlers
					// rely on.
					if (parentElement.isExpanded())
					{					
						parentArrayList.add(childElement);
					}
				}
				parentElement.setRead_num(read_num);

				childC.close();	
			}
			c.close();
		}
		// The empty hint is shown only when no caller rows were loaded.
		if (parentArrayList.size() == 0)
		{
			emptyTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyTextView.setVisibility(View.GONE);
		}
	}

	/** Update missed call list */
	protected void updateListView()
	{
		// A full rebuild with a new adapter, so in-memory state is reset from whatever the two
		// tables now hold.
		CLog.v(TAG, ">>>updateListView");
		setListData();
		updateList();
	}

	// 处理长按列表项事件
	private boolean procListItemLongClick(final int focusIndex)
	{

		// The dialog's choices by index are: send SMS, call, add to black list, add to white list,
		// delete this row, delete everything.
		new AlertDialog.Builder(mContext).setItems(R.array.items_missed_dialog,
				new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						// Uses the row at the long-pressed index, read when a choice is made, so
						// the number belongs to that row whether it is a caller row or a call row.
						String number=parentArrayList.get(focusIndex).getNumber();	
						String caller=parentArrayList.get(focusIndex).getCaller();	
						switch (which)
						{
						case 0:
						{
							Uri uri = Uri.parse("smsto:"+number);
							Intent it = new Intent(Intent.ACTION_SENDTO, uri);
							startActivity(it);
							break;
						}
						case 1:
						{
							Intent call_intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:"+number));
							startActivity(call_intent);
							break;
						}
						
						case 2:{
							final String blackPhone =parentArrayList.get(focusIndex).getNumber();	
							final String blackName =parentArrayList.get(focusIndex).getCaller();	
							
							new AlertDialog.Builder(mContext)
							.setTitle(R.string.black_white_list_name_balck)
							.setMessage(R.string.black_list_add_message)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											
											// A false return from addBlackList is reported to the
											// user with the "already exists" text.
											if (bw_manger.addBlackList(blackPhone,blackName,"record",null,null) == false) {
												bw_manger.showToast(mContext.getResources().getText(R.string.black_white_list_menu_add_exist));
											} 																	
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int which)
										{
										}
									}).show();
							break;
						}
						case 3:{
							final String whitePhone =parentArrayList.get(focusIndex).getNumber();	
							final String whiteName =parentArrayList.get(focusIndex).getCaller();	
							
							new AlertDialog.Builder(mContext)
							.setTitle(R.string.black_white_list_name_white)
							.setMessage(R.string.white_list_add_message)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											CLog.d(TAG, whiteName+" "+whitePhone);

											// A false return from addWhiteList is reported with
											// the same "already exists" text as the black list.
											if (bw_manger.addWhiteList(whitePhone,whiteName,"record",null,null) == false) {
												bw_manger.showToast(mContext.getResources().getText(R.string.black_white_list_menu_add_exist));
											} 																	
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int which)
										{
										}
									}).show();
							break;
						}
						case 4:{
							new AlertDialog.Builder(
									mContext).setTitle(R.string.delete_dialog_title).setPositiveButton(
									R.string.ok,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											TreeElement tree = parentArrayList.get(focusIndex);
											Log.d(TAG,tree.getDate());
											Log.d(TAG,tree.getId());
											TreeElement treeElement=parentArrayList.get(focusIndex);
											// Deleting a caller row removes its preview row and
											// every detail row for the number. Deleting a call row
											// checks how many calls remain: with 3 calls, the
											// count becomes 3-1 = 2 and the preview size is set to
											// "2"; with 1 call, 1-1 = 0, so the preview row is
											// deleted as well.
											if(treeElement.isMhasChild()){
												String caller=treeElement.getNumber();
												dbMissedCall_Preview.deleteRow(caller);
												dbMissedCall.deleteCallNum(caller);
											}else{
												TreeElement childElement=parentArrayList.get(focusIndex);
												String caller=childElement.getNumber();
												Cursor c = dbMissedCall.querySameNum(caller);
												if((c.getCount()-1) == 0)
												{
													dbMissedCall.deleteRow(treeElement.getId());
													dbMissedCall_Preview.deleteRow(caller);
												}else{
													dbMissedCall.deleteRow(treeElement.getId());
													dbMissedCall_Preview.updateSize(caller,(c.getCount()-1)+"");	
												}
												c.close();
											}
											updateListView();
											
										}
									}).setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
										}
									}).show();
							break;
						}
						case 5:{
							new AlertDialog.Builder(
									mContext).setTitle(R.string.delete_dialog_title).setPositiveButton(
									R.string.ok,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// Clears both tables, then rebuilds the list, which is
											// then empty and shows the hint.
											dbMissedCall.deleteAll();
											dbMissedCall_Preview.deleteAll();
											updateListView();
											
										}
									}).setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
										}
									}).show();
							break;
						}
						}
					}
				}).show();

		return true;
	}

	// 点击先处理是否消除列表项的未读状态
	private void procListItemState(int position)
	{	
		// Only an unread call row is changed. Walking upward from it, the first row with children
		// is its caller; that caller's unread count drops by one, never below zero. For example, a
		// count of 2 becomes 1, then 0 on the next unread call, at which point the caller is also
		// marked read in the preview table.
		TreeElement childElement = parentArrayList.get(position);
		
		if (childElement != null && !childElement.isMhasChild() && childElement.getRead().equals("0"))
		{
			childElement.setRead("1");
			dbMissedCall.updateIsRead(childElement.getId());
			
			for(int i=position-1;i>=0;i--){
				TreeElement parentElement = parentArrayList.get(i);
				if(parentElement.isMhasChild()){
					if (parentElement.getRead_num() > 0)
					parentElement.setRead_num(parentElement.getRead_num() - 1);
					if(parentElement.getRead_num()==0){
						parentElement.setRead("1");
						dbMissedCall_Preview.updateIsRead(parentElement.getId());
					}
					break;
				}
			}
			
			
			NotificationManager nMgr = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears the missed-call notification once a call is read, then redraws the rows from
			// the updated elements.
			nMgr.cancel(20110523);
			
			oAdapter.notifyDataSetChanged();			
		}
	}

	// 全部删除列表项时重置列表
	private void procListDeleteAll()
	{
		// Empties the shared list in place, so the adapter stays bound to the same list object.
		parentArrayList.removeAll(parentArrayList);
		oAdapter.notifyDataSetChanged();
	}

	// 点击列表项
	private void procListItemClick(int position)
	{
		// A caller row toggles expansion; a call row with its phone icon set dials instead.
		if (parentArrayList.get(position).isMhasChild())
		{
			// Collapsing: the caller is marked read and collapsed in the database and in memory.
			// The rows after it with a deeper level are its children; each is marked read,
			// collected, and removed in one step after the walk, which keeps the indices used
			// during the walk valid.
			if (parentArrayList.get(position).isExpanded())//进行折叠			
			{
				CLog.v("List", "setExpanded(true)");
				dbMissedCall_Preview.updateIsRead(parentArrayList.get(position).getId());
				dbMissedCall_Preview.updateIsExpanded(parentArrayList.get(position).getNumber(),0);
				CLog.d(TAG,"updateIsExpanded id="+parentArrayList.get(position).getId());
				parentArrayList.get(position).setExpanded(false);		
						
				TreeElement element=parentArrayList.get(position);
				ArrayList<TreeElement> temp = new ArrayList<TreeElement>();
			
					for (int i = position + 1; i < parentArrayList.size(); i++)
					{					
						if (element.getLevel() >= parentArrayList.get(i).getLevel())
						{
							dbMissedCall_Preview.updateIsExpanded(parentArrayList.get(position).getNumber(),0);
							break;
						}else{
							parentArrayList.get(i).setRead("1");
							dbMissedCall.updateIsRead(parentArrayList.get(i).getId());
							temp.add(parentArrayList.get(i));
						}		
					}
					
				parentArrayList.removeAll(temp);
				oAdapter.notifyDataSetChanged();
				
			}
			else//如果没有进行折叠
			{
				// Expanding: the caller is marked read with a zero badge, its expanded flag is
				// saved, and it is remembered as currentExpandedcaller.
				parentArrayList.get(position).setRead("1");
				parentArrayList.get(position).setRead_num(0);
				dbMissedCall_Preview.updateIsExpanded(parentArrayList.get(position).getNumber(),1);
				dbMissedCall_Preview.updateIsRead(parentArrayList.get(position).getId());
				parentArrayList.get(position).setExpanded(true);
				currentExpandedcaller=parentArrayList.get(position).getNumber();	
				int level=parentArrayList.get(position).getLevel();
				level=level+1;
				int j=1;
				//得到几个相同号码的
				for (TreeElement element : childArrayList)
				{
					if (element.getParent() == parentArrayList.get(position).getId())
					{
						element.setLevel(level);
						element.setExpanded(false);
						
						
						dbMissedCall.updateIsRead(element.getId());
						parentArrayList.add(position + j, element);
						j++;
					}
				}
				//关闭其他的大项
				//将所有折叠
				ArrayList<TreeElement> temp = new ArrayList<TreeElement>();
				// Other callers are then collapsed so only this one stays open. The first level-0
				// row after the inserted children marks where the other callers start; from there,
				// expanded callers are collapsed and marked read, and level-1 rows of other
				// callers are marked read and collected for removal.
				int index=-1;
				for (int i = position+1; i < parentArrayList.size(); i++)
				{
					if (parentArrayList.get(i).getLevel() == 0)
					{
						index=i;					
						break;
					}
				}
				CLog.d("Tree", "index=="+index);
				if(index!=-1){
					for (int i = index; i < parentArrayList.size(); i++)
					{
						if(parentArrayList.get(i).getLevel()==0&&parentArrayList.get(i).isExpanded()){
							parentArrayList.get(position).setRead_num(0);
							parentArrayList.get(i).setExpanded(false);
							dbMissedCall_Preview.updateIsExpanded(parentArrayList.get(i).getNumber(),0);
							parentArrayList.get(i).setRead("1");
							dbMissedCall_Preview.updateIsRead(parentArrayList.get(i).getId());
						}else if(parentArrayList.get(i).getLevel()==1){
							
							dbMissedCall.updateIsRead(parentArrayList.get(i).getId());
							parentArrayList.get(i).setRead("1");
							temp.add(parentArrayList.get(i));
						}
					}
				}
				// The same pass runs over the rows above this caller, so callers expanded earlier
				// in the list are collapsed too.
				for(int i=position-1;i>=0;i--){
					if(parentArrayList.get(i).getLevel()==0&&parentArrayList.get(i).isExpanded()){	
						parentArrayList.get(i).setExpanded(false);
						parentArrayList.get(position).setRead_num(0);
						dbMissedCall_Preview.updateIsExpanded(parentArrayList.get(i).getNumber(),0);
						dbMissedCall_Preview.updateIsRead(parentArrayList.get(i).getId());
						parentArrayList.get(i).setRead("1");
					}else if(parentArrayList.get(i).getLevel()==1){
						dbMissedCall.updateIsRead(parentArrayList.get(i).getId());
						parentArrayList.get(i).setRead("1");
						temp.add(parentArrayList.get(i));
					}					
				}
				
				// The notification is cancelled only when no preview row is still unread.
				if(cancelNotification()){
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(20110523);
				}
				// Rows are removed only after both passes, because the passes index into this
				// list.
				parentArrayList.removeAll(temp);
				oAdapter.notifyDataSetChanged();
		
			
			}
			return;
		}
		// 拨电话
		if (!parentArrayList.get(position).isMhasChild()&&parentArrayList.get(position).isPhoneIcon())
		{
			Intent call_intent = new Intent(Intent.ACTION_CALL, Uri
					.parse("tel:"+parentArrayList.get(position).getCaller()));

			startActivity(call_intent);
		}
	}

	/** Show the alert to confirm deleting all items */
	public void showAlertDialog()
	{
		// Asks for confirmation, then clears both tables and rebuilds the list, like the last
		// long-press choice.
		new AlertDialog.Builder(
				mContext).setTitle(R.string.delete_dialog_title).setPositiveButton(
				R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dbMissedCall.deleteAll();
						dbMissedCall_Preview.deleteAll();
						updateListView();
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).show();
	}

	/** Handling the back key event */
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Back unregisters a receiver still waiting for a result and marks the last expanded
		// caller's calls read only if the preview table still shows it expanded, then closes the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			if (registerBroadCastFlag)
			{
				CLog.d(TAG, "");
				registerBroadCastFlag = false;
				unregisterReceiver(mReceiver);
			}
			if (currentExpandedcaller != null && currentExpandedcaller.length() > 0
					&& dbMissedCall_Preview.queryIsExpanded(currentExpandedcaller))
			{
				dbMissedCall.updateCallerRead(currentExpandedcaller);
				dbMissedCall_Preview.updateRead(currentExpandedcaller);
			}
			finish();
			CLog.v(TAG, "commassistant SmsInfoShow Activity Exit======");
		}
		return false;
	}

	/** Initial options menu */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		
		menu.add(0, MENU_UPDATE, 1, R.string.up_data).setIcon(R.drawable.ic_refresh_normal);
		menu.add(0, MENU_DELETE_ALL, 2, R.string.delete_all).setIcon(R.drawable.deleteall_normal);				
	    menu.add(0, MENU_HELP, 3, R.string.help).setIcon(R.drawable.help_normal);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

		case MENU_UPDATE:
			
			// The network is checked here for the dialog, and updateMissCallRecord checks it again
			// for its own toast.
			if (NetworkUtil.checkNetworkStatus(mContext) == 0)
			{
				NetworkUtil.showNoNetworkDialog(mContext);
			}
			else
			{
				updateMissCallRecord();
			}
			
			break;

		case MENU_DELETE_ALL:
			showAlertDialog();
			break;
		case MENU_HELP:		
			menu_show=true;
			showMenuDialog(CALL_SMS_REMIND_INFO);
			break;
			}
		return true;
	}

	/**
	 * Starts a refresh: it clears the notification, stops with a toast when there is no network,
	 * registers mReceiver once, shows the wait dialog and starts CommunicateService with action
	 * "missedCall_action". The result comes back as a RECEIVER_INTENT_FILTER broadcast handled by
	 * mReceiver and handler.
	 */
	public void updateMissCallRecord(){
		CLog.v(TAG, "updateMissCallRecord");
		NotificationManager nMgr = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(20110523);		
		
		    if(NetworkUtil.checkNetworkStatus(mContext) == 0){
		    	Toast.makeText(mContext, R.string.error_network_state, Toast.LENGTH_SHORT).show();
				return;
		    }
		    
		    
		    IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(RECEIVER_INTENT_FILTER);
			// The flag keeps a second tap before the result arrives from registering the receiver
			// twice.
			if(!registerBroadCastFlag){
				registerReceiver(mReceiver, intentFilter);
				registerBroadCastFlag=true;
			}
		    
			//提示正在更新数据 
			mWaitDialog = new ProgressDialog(mContext);
			mWaitDialog.setMessage(mContext.getResources().getText(R.string.update_missed_call));
			mWaitDialog.show();
			
			Intent service = new Intent(mContext,CommunicateService.class);
			service.setAction("missedCall_action");
			startService(service);		
	}
	/**
	 * Passes the broadcast's extras on to handler as message 1 so the result is processed in
	 * handleMessage.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			CLog.v(TAG, "onReceive, action=" + action);
			Bundle data = intent.getExtras();
			
			Message msg = handler.obtainMessage();
			msg.setData(data);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};
	Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				// Unregistering after the first result means each refresh gets one result;
				// clearing the flag lets the next refresh register again.
				unregisterReceiver(mReceiver);
				registerBroadCastFlag=false;
				Bundle data = msg.getData();
				procMissCallRecord(data);
				CLog.v(TAG, "handleMessage");
				break;

			default:

				break;

			}
			// The wait dialog is dismissed for any message, including ones other than 1.
			mWaitDialog.dismiss();
		}

	};

	private void procMissCallRecord(Bundle data)
	{

		String state = data.getString("Result");
		CLog.v(TAG, "procMissCallRecord, state=" + state);
		// A result other than "SUCCESS" reads the error fields, but the list is rebuilt from the
		// database in every case.
		if (!"SUCCESS".equals(state))
		{
			String errMsg = data.getString("Error-Reason");
			String errCode = data.getString("Error-Code");
			if ("534".equals(errCode))
			{}
		}
		updateListView();
	}

	/**
	 * Linear search that returns the index of the first exact match, so with numbers {"111","222"}
	 * and "222" it returns 1; it returns -1 when nothing matches.
	 */
	private int matchPhoneNum(String[] phonenums, String phonenum)
	{
		if (phonenums != null && phoneNums.length > 0)
		{
			for (int i = 0; i < phonenums.length; i++)
			{
				if (phonenum.equals(phonenums[i]))
				{
					return i;
				}
			}
		}
		return -1;
	}

	private String currentDate(String date)
	{
		// The part before the first space is split on '-'. If it has three parts equal to today's
		// year, month and day, the result is the "today" label followed by the text after the
		// first space; another day returns the input unchanged; any other shape returns the empty
		// string.
		String[] timeArray = split(date, " ");
		String[] dateArray = split(timeArray[0], "-");
		Time t = new Time();
		t.setToNow();
		int currentyear = t.year;
		// Time.month counts from zero, so one is added to compare with the stored month.
		int currentmonth = t.month + 1;
		int currentdate = t.monthDay;

		String s = "";
		if (dateArray.length == 3)
		{
			int oldyear = Integer.valueOf(dateArray[0]);
			int oldMonth = Integer.valueOf(dateArray[1]);
			int olddate = Integer.valueOf(dateArray[2]);
			if (currentyear == oldyear && currentmonth == oldMonth && currentdate == olddate)
			{
				s = mContext.getResources().getString(R.string.missed_call_data_state_today)
						+ timeArray[1];
			}
			else
			{
				s = date;
			}
		}
		return s;
	}

	/**
	 * Splits on every occurrence of spliter and keeps empty pieces between separators but drops a
	 * trailing empty piece: split("a-b--c", "-") gives a, b, "" and c, while split("a-", "-")
	 * gives only a.
	 */
	public static String[] split(String source, String spliter)
	{
		java.lang.String tmp = source;
		Vector vArray = new Vector();
		int index;
		while ((index = tmp.indexOf(spliter)) != -1)
		{
			vArray.add(tmp.substring(0, index));
			tmp = tmp.substring(index + spliter.length());
		}
		if (tmp.length() > 0)
		{
			vArray.add(tmp);
		}
		String[] b = new String[vArray.size()];
		vArray.toArray(b);
		return b;
	}

	/**
	 * Draws the rows of mfilelist, which is parentArrayList itself. getItem returns the position,
	 * not the element, so callers must read the list directly.
	 */
	private class TreeViewAdapter extends ArrayAdapter
	{
		private LayoutInflater mInflater;
		private Bitmap mIconNoExpand;
		private List<TreeElement> mfilelist;
		private Bitmap mIconExpand;
		private Bitmap mIconRead;
		private Bitmap mIconPhone;
		private Bitmap mIconSmallRead;
		private Bitmap mIconCall;
		private Bitmap mIconSizeBg;
		private Drawable drawable;

		public TreeViewAdapter(Context context, int textViewResouceId, List objects)
		{
			super(context, textViewResouceId, objects);
			mInflater = LayoutInflater.from(context);
			mfilelist = objects;

			// Icons are decoded once per adapter; because updateList builds a new adapter on every
			// rebuild, they are decoded again each time.
			mIconNoExpand = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.missed_no_expand);
			mIconExpand = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.missed_expand);
			mIconRead = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.missed_noread);
			mIconPhone = BitmapFactory.decodeResource(context.getResources(), R.drawable.phone);
			mIconSmallRead = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.missed_small);
			mIconCall = BitmapFactory
					.decodeResource(context.getResources(), R.drawable.is_call);
			mIconSizeBg=BitmapFactory.decodeResource(context.getResources(), R.drawable.size_bg);
			drawable = context.getResources().getDrawable(R.drawable.bg_list_item_center);		
		}

		public int getCount()
		{
			return mfilelist.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Views are recycled through ViewHolder, so every branch below sets each property it
		 * touches, such as text size, bold and images, to avoid keeping the look of the row the
		 * view last showed.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			String date = mfilelist.get(position).getDate();
			CLog.v("Time", "View Time===="+date);
			final ViewHolder holder;	
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.missed_call_list, null);
				holder = new ViewHolder();
				holder.expandImageView = (ImageView) convertView.findViewById(R.id.item_isExpand);
				holder.callTextView = (TextView) convertView.findViewById(R.id.item_caller);
				holder.sizeTextView = (TextView) convertView.findViewById(R.id.item_size);
				holder.addressTextView = (TextView) convertView.findViewById(R.id.item_address);
				holder.dateTextView = (TextView) convertView.findViewById(R.id.item_date);
				holder.callerImageView = (ImageView) convertView.findViewById(R.id.item_call_phone);
				holder.callImageView = (ImageView) convertView.findViewById(R.id.item_isCall);
				holder.sizeBackgroundView = (ImageView) convertView.findViewById(R.id.item_size_bg);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// Caller rows use the list item background; call rows get a transparent background.
			if(mfilelist.get(position).isMhasChild()){
				convertView.setBackgroundResource(R.drawable.bg_list_item_center);
			}else{
				convertView.setBackgroundColor(0);
			}
				
			int level = mfilelist.get(position).getLevel();
			if (mfilelist.get(position).isMhasChild())
			{
				holder.callTextView.setText(mfilelist.get(position).getCaller());
			}
			else
			{
				holder.callTextView.setText(null);
			}
			// 显示未读
			if (mfilelist.get(position).isMhasChild())
			{
				// The unread badge shows only on caller rows with a nonzero count.
				if (mfilelist.get(position).getRead_num() == 0)
				{
					holder.sizeBackgroundView.setImageBitmap(null);
					holder.sizeTextView.setText(null);
				}
				else
				{
					holder.sizeBackgroundView.setImageBitmap(mIconSizeBg);
					holder.sizeTextView.setText(""+mfilelist.get(position).getRead_num());
				}
			}
			else
			{
				holder.sizeBackgroundView.setImageBitmap(null);
				holder.sizeTextView.setText(null);
			}
			
			// Unread call rows are drawn in bold; caller rows always use plain, larger text.
			if (!mfilelist.get(position).isMhasChild())
			{
				if (mfilelist.get(position).getRead().equals("0"))
				{
					holder.addressTextView.getPaint().setFakeBoldText(true);
					holder.addressTextView.setTextSize(14);
				}
				else
				{
					holder.addressTextView.getPaint().setFakeBoldText(false);
					holder.addressTextView.setTextSize(14);
				}
				holder.addressTextView.setText(mfilelist.get(position).getAddress());	
			}
			else
			{
				holder.addressTextView.setTextSize(16);
				holder.addressTextView.getPaint().setFakeBoldText(false);
				holder.addressTextView.setText(mfilelist.get(position).getAddress());
			}
			
			
			if(!mfilelist.get(position).isMhasChild()){
				holder.dateTextView.setPadding(0, 0, 20, 0);
				if (mfilelist.get(position).getRead().equals("0"))
				{
					holder.dateTextView.getPaint().setFakeBoldText(true);
					holder.dateTextView.setTextSize(14);
						
				}
				else
				{
					holder.dateTextView.getPaint().setFakeBoldText(false);
					holder.dateTextView.setTextSize(14);
				}
				holder.dateTextView.setText(mfilelist.get(position).getDate());
			
			}else{
				holder.addressTextView.getPaint().setFakeBoldText(false);
				holder.addressTextView.setTextSize(16);
				holder.dateTextView.setPadding(0, 0, 0, 0);
				holder.dateTextView.setText(mfilelist.get(position).getDate());
			}
			
			// Level-0 rows show the expand or collapse arrow and a default caller icon, which the
			// phone-icon check below then replaces or clears.
			if (level == 0)
			{
				if (mfilelist.get(position).isExpanded())
				{
					holder.expandImageView.setImageBitmap(mIconExpand);
				}
				else
				{
					holder.expandImageView.setImageBitmap(mIconNoExpand);
				}
				holder.callerImageView.setImageBitmap(mIconRead);			
			}
			else
			{
				holder.expandImageView.setImageBitmap(null);
			}
	
			
			if (mfilelist.get(position).isMhasChild())
			{
				holder.callImageView.setImageBitmap(null);
			}
			else
			{
				if (mfilelist.get(position).isCallPhone())
				{
					holder.callImageView.setImageBitmap(mIconCall);	
				}
				else
				{
					holder.callImageView.setImageBitmap(null);
				}
			}
			
			
			// Before dialing, one call is flagged as called back: when the caller is collapsed,
			// the first matching child in childArrayList; when expanded, the row directly below,
			// if it is a call row.
			if (mfilelist.get(position).isMhasChild()&&mfilelist.get(position).isPhoneIcon())
			{
				holder.callerImageView.setImageBitmap(mIconPhone);
				holder.callerImageView.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{	
						if(!mfilelist.get(position).isExpanded()){
							for(TreeElement element:childArrayList){							
								if(element.getParent()==parentArrayList.get(position).getId()){
									element.setCallPhone(true);
									dbMissedCall.updateIsCallPhone(element.getId());
									break;
								}
							}			
						}else{
							//已被展开
							if(position<mfilelist.size()-1){
								if(!mfilelist.get(position+1).isMhasChild()){
									mfilelist.get(position+1).setCallPhone(true);
									dbMissedCall.updateIsCallPhone(mfilelist.get(position+1).getId());
								}					
							}									
						}
						Intent call_intent = new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:"+mfilelist.get(position).getNumber()));
						startActivity(call_intent);		
					}
				});
			}
			else
			{
				holder.callerImageView.setImageBitmap(null);
			}
			
			return convertView;
		}

		/**
		 * Caches the child views of one row so findViewById runs only when a row view is first
		 * inflated.
		 */
		class ViewHolder
		{
			ImageView expandImageView;
			TextView callTextView;
			TextView sizeTextView;
			ImageView sizeBackgroundView;
			TextView addressTextView;
			TextView dateTextView;
			ImageView callerImageView;
			ImageView callImageView;
			RelativeLayout bottomLayout;
		}

	}

	@Override
	protected void onDestroy()
	{

		// Stops the tracker that onCreate started.
		tracker.stop();
		if (registerBroadCastFlag)
		{
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Returns false if any record is still unread, meaning the notification can not be cancelled
	 */
	public boolean cancelNotification(){
		// Scans every preview row and returns false if any is unread; an empty table returns true.
		boolean flag=true;
		String is_read="";
		String caller="";
		Cursor c = dbMissedCall_Preview.queryTable();
		while(c.moveToNext()){
			is_read=c.getString(c.getColumnIndex("is_read"));
			caller=	c.getString(c.getColumnIndex("caller_number"));
			CLog.d(TAG, "cancel caller= "+caller);
			CLog.d(TAG, "cancel read="+is_read);	
			if(is_read.equals("0")){
				flag=false;
			}
		}
		c.close();
		
		return flag;
	}
	
}
