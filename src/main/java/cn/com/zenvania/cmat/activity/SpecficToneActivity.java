/*
 * Shows a list of custom ringtones kept in a local database and lets the user refresh it from a
 * server, download a tone, play it and set it as the call tone. Refreshes and set-tone requests go
 * to CommunicateService through startService; each registers a broadcast receiver for its reply
 * action first, and that receiver forwards the extras to the handler, which unregisters it and
 * processes the result. Downloads run in FileDownloadTask, which writes into TONE_FILE_FOLDER and
 * reports finish, cancel or error to the same handler. The "type" extra selects the mode: from
 * "ProfileListEditView" a tap returns the chosen tone to the caller, otherwise it plays, downloads
 * or sets it. mSpecificToneList backs the adapter and is rebuilt in place by loadListData.
 */
package cn.com.zenvania.cmat.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.zenvania.cmat.DataBase.SpecificToneListDataBase;
import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.adapter.XmlReadAdapter;
import cn.com.zenvania.cmat.bean.SpecficToneUtil;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.CommunicateService;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.DateTimeUtil;
import cn.com.zenvania.cmat.utils.NetworkUtil;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class SpecficToneActivity extends DialogActivity{
	static final String TAG = "SpecificToneActivity";

	// down load message ID
	static final int DOWNLOAD_FINISH_MESSAGE = 1;
	/**
	 * Message codes dispatched by handler: 1 to 3 are posted by FileDownloadTask, 10 by mReceiver
	 * after a list refresh, and 110 by mbroadcastReceiver after a set-tone request.
	 */
	static final int DOWNLOAD_CANCEL_MESSAGE = 2;
	static final int DOWNLOAD_ERROR_MESSAGE = 3;
	static final int UPDATE_TONE_MESSAGE = 10;
	static final int SET_RING = 110;
	/**
	 * Matches the action that updateSpecificTone registers and sends to the service, although that
	 * method spells the string out as a literal.
	 */
	public static final String RECEIVER_INTENT_FILTER = "SpecificToneSettingActivity_receiver";
	/** 定制铃音缓存目录 */
	public static final String TONE_FILE_FOLDER = "/sdcard/CommAssistant/Tones/";

	/** UI widgets and implementation */
	private static Context mContext;
	private ImageView backwordButton;
	private ImageView updateButton;

	private AlertDialog alertDialog;
	private AlertDialog mAlertDialog;
	
	/** Ring list to be displayed */
	private ArrayList<HashMap<String, Object>> mSpecificToneList = new ArrayList<HashMap<String, Object>>();
	// mobile personalize ring database
	private SpecificToneListDataBase dbSpecificTone;

	/** Tab host */
	private TabHost specToneTabHost;// 定制音选项卡
	private ListView mListView;

	private TabHost.TabSpec toneGroup1;
	SimpleAdapter mItems;

	/** Media player variables */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Set to true just before prepare in processPlayTone and back to false on completion or an
	 * explicit stop; every stop-and-release block checks it together with a non-null player.
	 */
	private boolean mIsPlaying = false;
	/**
	 * Written by the download worker thread and read on the UI thread in downloadToneFile, hence
	 * volatile.
	 */
	private volatile boolean mIsDownloading = false;
	/**
	 * Cleared in onPreExecute and set in onCancelled; doDownloadFinished skips playback of the new
	 * file while it is true.
	 */
	private volatile boolean mIsCanceling = false;
	private boolean mInBackground = false;

	/** download thread variables */
	private AtomicBoolean bRunFlag = new AtomicBoolean(true);
	private boolean bContinueNewDownload = false;
	/**
	 * Takes the previous mCurrentToneFileName on every click in the non-profile mode.
	 */
	private String mLastToneFileName = "";
	/**
	 * Database row id of the last tapped tone, used by updateToneDB to mark that row as
	 * downloaded.
	 */
	private String mCurrentId;
	private String mCurrentUrl;
	/**
	 * Last path segment of the tapped tone's URL; processPlayTone plays TONE_FILE_FOLDER plus this
	 * name.
	 */
	private String mCurrentToneFileName;
	private ProgressDialog mProgressDialog;

	FileDownloadTask mDownloadTask = null;
	/** 下载中的铃音文件名 */
	String downLoadRingName;
	/** 下载进度(KB) */
	int maxMin;
	/**
	 * Bytes received so far divided by 1024, published as download progress; maxMin is the content
	 * length divided by 1024 and becomes the progress bar maximum.
	 */
	int min;
	
	/** 标识是否是第一次记载   */
	public static boolean firstUpdateSpecficTone = true;
	
	/** 铃音描述  */
	String ringDesc;
	/** 铃音URL */
	String ringUrl;
	/**铃音Key */
	String ringKey;
	/** set ring name */
	String setRingName;
	String ringGroupType;
	/**
	 * Only filled in the profile mode, from the "ring" extra; loadListData marks the row whose
	 * description ends with this value.
	 */
	String ringValue;
	
	// 附加信息
	private Intent set;
	private String mIntentType;
	
	private PreferencesUtils pu;
	
	/**
	 * Horizontal progress bar for a download, created in onPreExecute and dismissed in the task's
	 * finally block or in onCancelled.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Shown by upload and dismissed when the SET_RING reply is handled.
	 */
	private ProgressDialog toneSetDialog;
	/**
	 * Shown by updateSpecificTone and dismissed when the UPDATE_TONE_MESSAGE reply is handled.
	 */
	private ProgressDialog waitDialog;
	
	private SpecficToneUtil specficToneUtil;

	/**
	 * Started in onCreate and stopped in onDestroy.
	 */
	GoogleAnalyticsTracker tracker;
	
	 /**
	  * Reply receiver for list refreshes; updateSpecificTone registers it for each request and the
	  * handler unregisters it on the reply, so registrations and unregistrations pair up one to
	  * one.
	  */
	 BroadcastReceiver mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle b = intent.getExtras();
				CLog.v(TAG, "onReceive, bundle=" + b.toString());

				Message msg = handler.obtainMessage();
				msg.setData(b);
				msg.what = UPDATE_TONE_MESSAGE;
				handler.sendMessage(msg);
			}
		};
		
		/**
		 * Reply receiver for set-tone requests on the "specific_tone_action" action; registered in
		 * upload and unregistered in the SET_RING branch of handler.
		 */
		BroadcastReceiver mbroadcastReceiver =new BroadcastReceiver (){

			@Override
			public void onReceive(Context context, Intent intent) {
				
				Bundle data = intent.getExtras();		
				Message msg=handler.obtainMessage();
				msg.what = SET_RING;
				msg.setData(data);
				Log.v("SpecificToneThread", "=====data===="+data);
				handler.sendMessage(msg);
			}};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// mobile personalize ring database instance
		dbSpecificTone = new SpecificToneListDataBase(mContext);
		
		//获取附加信息
		set = this.getIntent();
		mIntentType = set.getStringExtra("type");
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.layout_ring_list);

		/** Initialize google analytics tracker */
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", 30, this);
		tracker.trackPageView("/Commassistant/LingYinGuanLi");

		/** Title layout rings */
		specToneTabHost = (TabHost) this.findViewById(R.id.bw_tabhost);
		specToneTabHost.setup();

		TextView title = (TextView) this.findViewById(R.id.title_value);
		title.setText(R.string.spec_tone_title);

		toneGroup1 = specToneTabHost.newTabSpec("black");
		View blacklist = LayoutInflater.from(mContext).inflate(R.layout.tab_indicator, null);
		TextView black_text = (TextView) blacklist.findViewById(R.id.tab_text);
		// The tab label depends on whether the type ends with "ProfileListEditView"; only that
		// mode reads ringValue, which loadListData needs to mark the selected row.
		if (!mIntentType.endsWith("ProfileListEditView")) {
			black_text.setText(R.string.spec_tone_group_miss);
		} else {
			black_text.setText(R.string.spec_tone_group_profile);
			ringValue = set.getStringExtra("ring");
		}
		toneGroup1.setIndicator(blacklist);
		toneGroup1.setContent(R.id.item_black);
		specToneTabHost.addTab(toneGroup1);

		/** Front title back button action */
		backwordButton = (ImageView) this.findViewById(R.id.back);
		backwordButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				finish();
			}
		});

		/** Front title upate button action */
		updateButton = (ImageView) this.findViewById(R.id.refresh);
		updateButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Stops any playing preview before the refresh replaces the list.
				if ((mMediaPlayer != null) && (mIsPlaying == true)) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
					mIsPlaying = false;
				}
				
				/** First check network status */
				if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
					NetworkUtil.showNoNetworkDialog(mContext);
				} else {
					updateSpecificTone();
				}
			}

		});

		mListView = (ListView) this.findViewById(R.id.item_black);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The int parameter named id receives the row position from AdapterView, which is the
			// index into mSpecificToneList; the list is reloaded from the database first so the
			// index refers to fresh rows.
			public void onItemClick(AdapterView<?> parent, View view, int id, long pos) {
				updateListView();
				toneItemClicked(id);
			}
		});

		// The local shadows the pu field; the flag read depends on the mode and defaults to false
		// when the preference has never been written.
		PreferencesUtils pu = new PreferencesUtils(this, "default_preferences_setting_name");
		
		boolean firstUpdate = false;
		if (mIntentType != null && mIntentType.trim().equals("ProfileListEditView")) {
			firstUpdate = pu.getBoolean("phone_book_remind", false);
		} else if (mIntentType != null && mIntentType.trim().equals("CallHelperMain")) {
			firstUpdate = pu.getBoolean("specific_tone_info", false);
		}
		// When the flag is false and no refresh has yet run in this process, a callback is handed
		// to DialogActivity through setUpdateListener that refreshes only if a network is present
		// and then clears the static flag.
		if(!firstUpdate & firstUpdateSpecficTone){
			setUpdateListener(new OnUpdataListener() {

				public void update() {
					
					/** First check network status */
					if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
						NetworkUtil.showNoNetworkDialog(mContext);
					} else {
						firstUpdateSpecficTone = false;
						updateSpecificTone();
					}
				}
			});
		}
		
		//第一次进来的
		if (!firstUpdate && mIntentType != null && mIntentType.trim().equals("ProfileListEditView")) {
			menu_show = false;
			showMenuDialog(PHONE_BOOK_REMIND_INFO);
		} else if (!firstUpdate && mIntentType != null && mIntentType.trim().equals("CallHelperMain")) {
			menu_show = false;
			showMenuDialog(SPECIFIC_TONE_INFO);
		}
		
		
		//以前看过的新进来的
		if (firstUpdate && firstUpdateSpecficTone) {
			if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
				NetworkUtil.showNoNetworkDialog(mContext);
			} else {
				updateSpecificTone();
				firstUpdateSpecficTone = false;
			}
		}
		
		// The list is built from the database at once; server results arrive later through the
		// handler and replace it.
		initListView();
	}
	
	/**
	 * Creates a new SimpleAdapter over mSpecificToneList, binding the "img" and "mName" map keys
	 * to the row icon and title.
	 */
	private void initListView(){
		loadListData();
		mItems = new SimpleAdapter(this, mSpecificToneList,
				R.layout.specfic_text_music_list, 
                new String[] {"img","mName"}, 
                new int[] {R.id.m_img,R.id.m_name});
		mListView.setAdapter(mItems);
		
	}
	
	/**
	 * The receiver is registered before the service is started so a fast reply is not missed;
	 * Operation-Type "1" requests the tone list.
	 */
	private void updateSpecificTone() {
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("SpecificToneSettingActivity_receiver");
		mContext.registerReceiver(mReceiver, mFilter);
		
		waitDialog = new ProgressDialog(mContext);
		waitDialog.setMessage(mContext.getResources().getText(R.string.specific_tone_updata));
		waitDialog.show();
		
		Intent serviceIntent = new Intent(mContext, CommunicateService.class);
		Bundle bundle = new Bundle();
		bundle.putString("receiver_intent_filter","SpecificToneSettingActivity_receiver");
		bundle.putString("request_url","http://api.tones.example:8080/mas/v2.1/specific_tone_list");
		bundle.putString("Session-ID", Globe.SESSION_ID);
		bundle.putString("Service-Type", "4");
		bundle.putString("Operation-Type", "1");
		serviceIntent.putExtras(bundle);
		startService(serviceIntent);
	}
	
	
	/**
	 * The adapter holds the same list object that loadListData clears and refills, so
	 * notifyDataSetChanged is enough; initListView must have set the adapter first.
	 */
	protected void updateListView() {
		CLog.v(TAG, ">>>updateListView");
		/** Extract data and display on listview */
		loadListData();
		mItems  = (SimpleAdapter)mListView.getAdapter();
		mItems.notifyDataSetChanged();
	}
	
	private void loadListData() {

		mSpecificToneList.clear();
		/** Extract data from database */
		/** Extract default ringe set name from xml   */
		SharedPreferences ringseting = getSharedPreferences("specific_tone_set", MODE_PRIVATE);
		// The current tone name comes from preferences, with a fixed default when nothing has been
		// stored, and is written into the database through setTone with the current date string
		// before the query.
		setRingName = ringseting.getString("set-ring", "C2011061004.wav");
		Log.v("SpecificToneThread", "默认铃音>>>>"+setRingName);
		String keyStr = DateTimeUtil.getStringDate();
		/** get data from list data base  */
		SpecificToneListDataBase specificData = new SpecificToneListDataBase(mContext); 
		/**  add set ring group to the list  */
		if(setRingName != null){
			specificData.setTone(setRingName, keyStr);
		}
		/** Query all ring group */
		Cursor c = dbSpecificTone.getAllSpecificTone();
		while (c.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String id = c.getString(c.getColumnIndex("_id"));
			String ringKey = c.getString(c.getColumnIndex("ring_name"));
			// Keeps the is_download column in step with whether the file exists in
			// TONE_FILE_FOLDER, for example after the user deletes it by hand.
			if( !checkFile(TONE_FILE_FOLDER + ringKey) ){
				dbSpecificTone.setToneNoDownload( id );
			}else{
				dbSpecificTone.setToneDownloaded( id );
			}
			String ringUrl = c.getString(c.getColumnIndex("ring_url"));
			String ringDescString =c.getString(c.getColumnIndex("ring_desc"));
			int isDownload = c.getInt(c.getColumnIndex("is_download"));
			
			map.put("_id",id);
			
			Log.v("SpecificToneThread", "=====ringKey===="+ringKey);
			Log.v("SpecificToneThread", "=====ringDescString===="+ringDescString);
			map.put("mKey", ringKey);
			map.put("mName", ringDescString);
			map.put("ring_name", ringKey);
			map.put("ring_url", ringUrl);
			map.put("is_download",Integer.toString(isDownload));
			// Icon rule outside the profile mode: the row whose ring_name equals setRingName gets
			// the selected icon, other rows get music_down when is_download is nonzero and
			// music_normal when it is zero. In the profile mode, a row whose description ends with
			// ringValue is selected and all others are normal.
			if (!mIntentType.endsWith("ProfileListEditView")) {
				if (ringKey.equals(setRingName)) {// 判断是不是当前选中的铃音
					Log.v("SpecificToneThread", "=====ringKey===="+ringKey);
					map.put("img", R.drawable.xuanzhong);
					Log.v("SpecificToneThread", "=====setRingName===="+setRingName);
				} else {
					map.put("img", c.getInt(c.getColumnIndex("is_download")) == 0 ? 
							R.drawable.music_normal : R.drawable.music_down);
				}
				
			}else{
				if(ringDescString.endsWith(ringValue)){
					map.put("img", R.drawable.xuanzhong);
				}else{
					map.put("img", R.drawable.music_normal);
				}
			}
			mSpecificToneList.add(map);
		}
		// Closing here pairs with the query above; the list keeps only copied strings and ints.
		c.close();
	}
	/**
	 * 判断文件是否存在
	 * @param voiceFolder
	 * @return
	 */
	private boolean checkFile(String voiceFolder){
		File path = new File(voiceFolder);
		boolean bReturn = true;
		
		if (path.exists() == false){
			bReturn = false;
		}
		
		return bReturn;
	}
	
	/**
	 * delete the ring file
	 * @param voiceFolder
	 * @return
	 */
	private boolean deleteRaingFile(String voiceFolder){
		File path = new File(voiceFolder);
		return path.delete();
	}

	/**
	 * On "SUCCESS" the response body goes to XmlReadAdapter.getXmlStr and a new adapter is built;
	 * on any other result a toast appears unless the error code is "534". The list is reloaded in
	 * both cases.
	 */
	private void procSpecficTone(Bundle b) {

		String result = b.getString("Result");
		CLog.v(TAG, "procMissCallRecord, state=" + result);

		if ("SUCCESS".equals(result)) {
			String body = b.getString("content");
			XmlReadAdapter.getXmlStr(mContext, body);
			Log.v("SpecificToneThread", "=====body===="+body);
			initListView();
		} else {
			String Error = b.getString("Error-Reason");
			String Error_Code = b.getString("Error-Code");
			if(!"534".equals(Error_Code)){
				Toast.makeText(mContext, R.string.net_error_message, Toast.LENGTH_SHORT).show();
			}
		}

		updateListView();
	}
	//处理设置铃音的返回结果
	private void procSpecficToneSet(Bundle b) {
		String result = b.getString("Result");
		
		if ("SUCCESS".equals(result)) {
			Toast.makeText(mContext, R.string.set_suss,Toast.LENGTH_SHORT).show();
			SharedPreferences ringSetting = getSharedPreferences("specific_tone_set", MODE_PRIVATE);
			SharedPreferences.Editor ringEditor = ringSetting.edit();
			ringEditor.clear().commit();//清空数据
			ringEditor.putString("set-ring", setRingName);
			Log.v("SpecificToneThread", "==存===setRingId===="+setRingName);
			ringEditor.commit();
			String keyStr = DateTimeUtil.getStringDate();
			SpecificToneListDataBase specificData = new SpecificToneListDataBase(mContext);
			specificData.setTone(setRingName, keyStr);
			updateListView();
		}else{

			String Error = b.getString("Error-Reason");
			String Error_Code = b.getString("Error-Code");
			if("534".equals(Error_Code)){
			}
		}
	}

	/**
	 * 1(1.)铃音列表的单击事件
	 * @param itemId
	 *            Item id in list view
	 */
	private void toneItemClicked(int itemId) {
		CLog.v(TAG, "toneItemClicked, id=" + itemId);
		//get ring information
		HashMap<String, Object> map = mSpecificToneList.get(itemId);
		if(mIntentType.equals("ProfileListEditView")){
			String ringKey=(String) map.get("mKey");
			String ringName=(String) map.get("mName");
			set.putExtra("ringKey",ringKey);
			set.putExtra("ringName",ringName);
			this.setResult(RESULT_OK,set);
			finish();
		}else{
			String rowIdStr = (String) map.get("_id");
			ringKey = (String) map.get("mKey");
			/** Get field ID for future database updating */
			mCurrentId = rowIdStr;
			mCurrentUrl = (String) map.get("ring_url");
			mLastToneFileName = mCurrentToneFileName;
			// Takes everything after the last '/', for example "a/b/tone.wav" gives "tone.wav"; a
			// URL without '/' gives the whole string because lastIndexOf returns -1.
			mCurrentToneFileName = mCurrentUrl.substring(mCurrentUrl.lastIndexOf('/') + 1);

			String downloadStr = (String) map.get("is_download");

			CLog.v(TAG, "mCurrentUrl=" + mCurrentUrl + "file=" + mCurrentToneFileName);
			/** 如果铃音已经下载过,点击就播放或设置铃音 */
			if (downloadStr.equals("1")) {
				/** Ring down load state is 1 */
				CLog.v("Specific", "======downloadStr ========" + downloadStr);
				if ((mMediaPlayer != null) && (mIsPlaying == true)) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
					mIsPlaying = false;
				}
				playOrSetTone();
			}
			/** 铃音没有下载过 ,就下载 */
			else {
				CLog.v("Specific", "======downloadStr ========" + downloadStr);
				if ((mMediaPlayer != null) && (mIsPlaying == true)) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
					mIsPlaying = false;
				}
				processDownloadTone(itemId);
			}
		}
		
	}

	/**
	 * Item 0 plays the downloaded file and item 1 sends the set-tone request; both use the fields
	 * filled by toneItemClicked.
	 */
	private void playOrSetTone() {
		alertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.set)
				.setItems(mContext.getResources().getStringArray(R.array.items_spec_tone_dialog_type_play_set),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {
										switch (which) {
										/** Play tone */
										case 0:
											processPlayTone();
											break;
										/**
										 * Setup current tone as 来电提醒
										 */
										case 1:
											setRingClicked();
											break;
										default:
											break;
										}
									}
								}).show();

	}

	/**
	 * 2.(3.下载)
	 * @param itemId
	 */
	private void processDownloadTone(int itemId) {
		CLog.d(TAG, "processDownloadTone, item id=" + itemId);
		HashMap<String, Object> map = mSpecificToneList.get(itemId);
		
		CLog.v(TAG, "map=" + map.toString());
		String s = (String) map.get("_id");
		ringKey = (String) map.get("mKey");
		final String ringName = (String) map.get("mName");
		final String ringUrl = (String) map.get("ring_url");
		
		mAlertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.set).setItems(
				mIntentType.equals("ProfileListEditView") ? mContext.getResources().getStringArray(R.array.items_spec_tone_dialog_type_set)
						: mContext.getResources().getStringArray(R.array.items_spec_tone_dialog_type_play),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							if (mIntentType.equals("ProfileListEditView")) {// 编辑用户信息界面跳转
								set.putExtra("ringKey", ringKey);
								set.putExtra("ringName", ringName);
								setResult(RESULT_OK, set);
								finish();
							} else if (mIntentType.equals("CallHelperMain")) {// 设置音铃列表界面下的下载跳转
								final String filename = ringUrl.substring(ringUrl.lastIndexOf('/') + 1);
								Log.v(TAG, "filename=" + filename);
								if (!NetworkUtil.checkStorageFolder(TONE_FILE_FOLDER)) {
									CLog.e(TAG, "Storage folder error:"+ TONE_FILE_FOLDER);
									Toast.makeText(mContext, R.string.sdcarderror, Toast.LENGTH_SHORT).show();
								} else {
									if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
										/** Check network connection */
										NetworkUtil.showNoNetworkDialog(mContext);
									} else {
										downloadToneFile(ringUrl, filename);
									}
								}
							}
							break;
						// 设置当前铃音是来电铃音
						case 1:
							setRingClicked();
							break;

						default:
							break;
						}
					}
				}).show();
	}
	
	/**
	 * 1.1.点击了设置铃声,联网设置铃音
	 */
	private void setRingClicked() {
		/** First make sure the network connection is available */
		if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
			Toast.makeText(mContext, R.string.net_error_message, Toast.LENGTH_SHORT).show();
		} else {
			HashMap<String, String> listDate = new HashMap<String, String>();
			setRingName = ringKey;
			listDate.put("ring-name", ringKey);
			setRing(listDate);
		}
		
	}

	/**
	 * 判断网络状态
	 * @param listDate
	 */
	private void setRing(HashMap<String, String> listDate) {
		if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
			/** Check network connection */
			NetworkUtil.showNoNetworkDialog(mContext);
		} else {
			upload(listDate);
		}
	}

	/**
	 * 通知service上传铃音设置
	 * @param listDate
	 */
	private void upload(HashMap<String, String> listDate) {
		IntentFilter ifilter =new IntentFilter();
		ifilter.addAction("specific_tone_action");
		registerReceiver(mbroadcastReceiver, ifilter);
		/** Show nprogress ialog bar */
		toneSetDialog = new ProgressDialog(mContext);
		
		toneSetDialog.setMessage(mContext.getResources().getText(R.string.specific_tone_set));
		toneSetDialog.show();
		Intent serviceIntent = new Intent(mContext, CommunicateService.class);
		serviceIntent.setAction("specific_tone_action");
		Bundle bundle = new Bundle();
		bundle.putString("receiver_intent_filter",
				"specific_tone_action");
		bundle.putString("request_url",
				"http://api.tones.example:8080/mas/v2.1/call_specific_tone");
		bundle.putString("Session-ID", Globe.SESSION_ID);
		bundle.putString("Service-Type",
				"4");
		bundle.putString("Operation-Type",
				"2");
		// send ring
		String entityBody = generalRequestBody(listDate);
		bundle.putString("request_body", entityBody);
		serviceIntent.putExtras(bundle);
		startService(serviceIntent);
	}

	/**
	 * xml格式标签封装
	 * @param listDate
	 * @return
	 */
	private String generalRequestBody(HashMap<String, String> listDate) {
		StringBuffer entityBody = new StringBuffer("<?xml version=\"1.0\" encoding=\"uft-8\"?>"+
												"<mas><calling-ring>");
		
		entityBody.append("<service-type>").append("4").append("</service-type>");
		entityBody.append("<operation-type>").append("2").append("</operation-type>");
		entityBody.append("<operation-value>").append(listDate.get("ring-name"))
				.append("</operation-value>");

		entityBody.append("</calling-ring></mas>");
		
		String res = entityBody.toString(); 
		Log.v("SpecificToneThread", "=====res===="+res);
		return res;
	}

	/**
	 * Plays TONE_FILE_FOLDER plus mCurrentToneFileName after releasing any playing player. prepare
	 * runs on the calling UI thread, and the completion listener releases the player and clears
	 * mIsPlaying. An IOException is only logged.
	 */
	private void processPlayTone() {
		CLog.v(TAG, "processPlayTone, current file=" + mCurrentToneFileName);
		if (!NetworkUtil.checkStorageFolder(TONE_FILE_FOLDER)) {
			CLog.e(TAG, "Cannot find or create voice folder:"
					+ TONE_FILE_FOLDER);
		} else {
			if ((mMediaPlayer != null) && (mIsPlaying == true)) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				mIsPlaying = false;
			}

			mMediaPlayer = new MediaPlayer();

			String mUrl = TONE_FILE_FOLDER + mCurrentToneFileName;
			CLog.v(TAG, "Tone url=" + mUrl);

			try {
				
				mIsPlaying = true;
				mMediaPlayer.setDataSource(mUrl);
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

					public void onCompletion(MediaPlayer mp) {
						CLog.v(TAG, "onCompletion");
						mIsPlaying = false;
						mp.release();
						
					}
				});
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				
			} catch (IOException e) {
				CLog.e(TAG, "Exception=" + e.toString());
			}
		}
	}

	/**
	 * 1.2.更新已下载铃音的数据库状态
	 */
	private void updateToneDB() {
		
		dbSpecificTone.setToneDownloaded(mCurrentId);
		loadListData();
	}

	/**
	 * 开启FileDownloadTask下载铃音
	 */
	public void downloadToneFile(String urlStr, String fileName) {
		CLog.v(TAG, "downloadToneFile, mIsDownloading=" + mIsDownloading);

		if ((mIsDownloading == true) && (mDownloadTask != null)) {
			mDownloadTask.cancel(true);
			mIsDownloading = false;
			bRunFlag.set(false);
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		mDownloadTask = new FileDownloadTask();
		mDownloadTask.execute(urlStr, fileName);
	}

	/**
	 * Created during field initialisation on the UI thread, so every message, including those
	 * posted by the download worker, is handled there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_FINISH_MESSAGE:
				CLog.v(TAG, "handleMessage=DOWNLOAD_FINISH_MESSAGE");
				doDownloadFinished();
				break;
			case DOWNLOAD_CANCEL_MESSAGE: {
				CLog.v(TAG, "handleMessage=DOWNLOAD_CANCEL_MESSAGE");
				// delete the canceling download file
				if(checkFile(TONE_FILE_FOLDER + downLoadRingName) ){
					deleteRaingFile(TONE_FILE_FOLDER+downLoadRingName);
				}
			}
				break;
			case DOWNLOAD_ERROR_MESSAGE: {
				CLog.v(TAG, "handleMessage=DOWNLOAD_ERROR_MESSAGE");
				Toast.makeText(mContext, R.string.download_dialog_failed, Toast.LENGTH_SHORT).show();
			}
				break;
			case UPDATE_TONE_MESSAGE: {
				CLog.v(TAG, "handleMessage=UPDATE_TONE_MESSAGE");
				unregisterReceiver(mReceiver);
				//2.
				Bundle b = msg.getData();
				procSpecficTone(b);
				waitDialog.dismiss();
			}
				break;
			case SET_RING: {
				unregisterReceiver(mbroadcastReceiver);
				//2.
				Bundle b = msg.getData();
				procSpecficToneSet(b);
				toneSetDialog.dismiss();
			}break;
			default:
				Toast.makeText(SpecficToneActivity.this, R.string.download_dialog_failed, Toast.LENGTH_LONG).show();
				break;
			}
		}

		// Playback of the new file is skipped when onCancelled has set mIsCanceling.
		private void doDownloadFinished() {
			updateToneDB();
			if (mIsCanceling == false) {
				processPlayTone();
			}
			updateListView();
		}
	};

	/**
	 * 0.下载
	 */
	private class FileDownloadTask extends AsyncTask<String, Integer, String> {

		private boolean bHasError = false;

		@Override
		protected void onPreExecute() {
			CLog.v(TAG, "FileDownloadTask:onPreExecute");
			// Resets the shared flags for this run, so flags from an earlier cancelled task do not
			// carry over.
			bRunFlag.set(true);
			bHasError = false;
			mIsCanceling = false;
			
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle(R.string.download_dialog_message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.setCancelable(true);
			progressDialog.show();

			// Cancelling the dialog clears bRunFlag, which the copy loop checks before each read,
			// so the copy stops after the read in progress.
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							CLog.v(TAG, "FileDownloadTask, onCancel");
							Thread.currentThread().interrupt();
							bRunFlag.set(false);
						}
					});
		}

		protected String doInBackground(String... params) {
			CLog.v(TAG, "FileDownloadTask, doInBackground");
			mIsDownloading = true;
			String desc = "";

			// 创建HttpClient执行get请求,返回response
			HttpParams httpParameters = new BasicHttpParams();
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			// 判断APN组,做是否使用代理处理
			if (NetworkUtil.checkNetworkStatus(mContext) == Globe.NETWORK_APN_WAP) {
				CLog.v(TAG, "APN is wap");
				String s_proxy = NetworkUtil.getWapProxy();
				HttpHost proxy = new HttpHost(s_proxy, 80, "http");
				httpclient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			String urlStr = params[0];
			HttpGet httpRequest = new HttpGet(urlStr);

			CLog.d(TAG, "FileDownloadTask, url=" + urlStr);

			String fileName = params[1];

			try {
				HttpResponse httpResponse = httpclient.execute(httpRequest);

				StatusLine status = httpResponse.getStatusLine();

				int statusCode = status.getStatusCode();
				desc = status.getReasonPhrase();

				if (statusCode != 200) {
					CLog.e(TAG, "FileDownloadTask error, resone=" + desc);
					bHasError = true;
				} else {
					HttpEntity httpEntity = httpResponse.getEntity();
					long len = httpEntity.getContentLength();

					// The cast applies to len before the division, so 51200 bytes gives 50; an
					// unknown length of -1 gives 0.
					maxMin = (int) len / 1024;
					progressDialog.setMax(maxMin);
					CLog.v(TAG, "file length=" + len);

					// 保存在本地
					InputStream is = httpEntity.getContent();
					int count = 0;
					byte[] b = new byte[1024];
					int j = 0;

					if (!NetworkUtil.checkStorageFolder(TONE_FILE_FOLDER)) {
						CLog.e(TAG, "Cannot find or create voice folder:"
								+ TONE_FILE_FOLDER);
						throw new IOException();
					}
					File f = new File(TONE_FILE_FOLDER, fileName);
					OutputStream os = new FileOutputStream(f);

					// Reads in 1024-byte chunks and publishes whole kilobytes; after 3000 bytes
					// the progress is 2.
					while (bRunFlag.get()) {
						j = is.read(b);
						// loop forever until end of thefile
						if (j != -1) {
							os.write(b, 0, j);
							count += j;
							// 更新进度条
							min = count / 1024;
							this.publishProgress(min);
						} else {
							break;
						}
					}
					CLog.v(TAG, "after run loop, bRunFlag=" + bRunFlag.get());
					// A short read or an unknown length (-1 against any positive count) is flagged
					// as an error.
					if (len != count) {
						CLog.e(TAG, "download file size error!");
						bHasError = true;
					}

					if (bRunFlag.get() == true) {
						is.close();
						os.close();
						desc = null;
					} else {
						desc = "bRunFlag is false";
					}
				}
			} catch (ClientProtocolException e) {
				bHasError = true;
				desc = null;
				CLog.e(TAG, "Exception=" + e.toString());
				CLog.v(TAG, "bRunFlag" + String.valueOf(bRunFlag));
			} catch (IOException e) {
				bHasError = true;
				desc = null;

				CLog.v(TAG, "bRunFlag11" + String.valueOf(bRunFlag));
				bRunFlag.set(false);
				CLog.e(TAG, "Exception=" + e.toString());
			} finally {
				CLog.v(TAG, "Finally: Thread:" + Thread.currentThread().getName() + " finished.");

				progressDialog.dismiss();
				mIsDownloading = false;
				
				Message m = Message.obtain();
				Log.v("SpecificToneActivity", "down============" + bHasError);
				if (bRunFlag.get()) {
					if (!bHasError) {
						/** Download succeeded */
						m.what = DOWNLOAD_FINISH_MESSAGE;
					} else {
						/** Send message to handler */
						m.what = DOWNLOAD_ERROR_MESSAGE;
					}
				} else {
					m.what = DOWNLOAD_CANCEL_MESSAGE;
				}
				downLoadRingName = fileName;
				handler.sendMessage(m);
			}

			return desc;
		}

		// 刷新进度条
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			CLog.v(TAG, "Task onCancelled");
			bRunFlag.set(false);
			mIsCanceling = true;
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		Log.v("SpecificToneThread", "==onPause====");
		if ((mMediaPlayer != null) && (mIsPlaying == true)) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onPause();
	}

	// Termination
	@Override
	protected void onStop() {
		Log.v("SpecificToneThread", "==onStop====");
		if ((mMediaPlayer != null) && (mIsPlaying == true)) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(Menu.NONE, MENU_UPDATE, 1, R.string.up_data).setIcon(R.drawable.ic_refresh_normal);
		menu.add(Menu.NONE, MENU_HELP, 2, R.string.help).setIcon(R.drawable.help_normal);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case MENU_UPDATE:
			updateSpecificTone();
			break;
		case MENU_HELP:
			if (mIntentType != null && mIntentType.trim().equals("ProfileListEditView")) {
				menu_show = true;
				showMenuDialog(PHONE_BOOK_REMIND_INFO);
			} else if (mIntentType != null && mIntentType.trim().equals("CallHelperMain")) {
				menu_show = true;
				showMenuDialog(SPECIFIC_TONE_INFO);
			}
			break;
		default :
			break;
		}
		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu){
		if ((mMediaPlayer != null) && (mIsPlaying == true)) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mIsPlaying = false;
		}
		return true;
	}
	// destroy application
	public void onDestroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		tracker.stop();
		super.onDestroy();
	}
}
