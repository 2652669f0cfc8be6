/*
 * Lists stored SMS text entries and lets the user pick, delete, edit or add them through dialogs,
 * handing the chosen text back to the caller in the "massage" result extra. onCreate reads the
 * "type" and "value" extras, then init opens a SmartSMSListManager and fills the list. Every
 * change made through the manager is followed by upDateList, which reloads all rows and rebuilds
 * the adapter. The "type" extra decides which menu a tapped row shows, and old_value carries the
 * tapped row's text from the row menu into the edit dialog.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class SmartSMSListView extends DialogActivity {
	private static String TAG = "SmartSMSListView";
	AlertDialog ad;  
	AlertDialog.Builder builder;
	String old_value;
	Context context;
	
	ListView smartSMS_list;

	/**
	 * Holds one map per row with the keys smart_value, smart_profile_type and smart_del; it is
	 * replaced on every reload, so row positions always index into the latest load.
	 */
	ArrayList<HashMap<String, Object>> list_date = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter simpleAdapter = null;
	
	SmartSMSListManager smart_manager;
	
	/**
	 * Modes for addMassageList: "new" inserts a row, while "edit" replaces the row whose text is
	 * held in old_value.
	 */
	static final String ADD_TYPE_NEW = "new";
	static final String ADD_TYPE_EDIT = "edit";
	/**
	 * Both come from the launching intent; value is the text handed back when the user leaves
	 * without choosing a row.
	 */
	private String type;
	private String value;
	
	GoogleAnalyticsTracker tracker;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_smart_list);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts the analytics session that onDestroy stops; the second argument is the dispatch
		// period the library uses.
		tracker.start("UA-XXXXXXXX-X", 30, this);
		tracker.trackPageView("/Commassistant/DuanXinHuiFu");
		
		type = this.getIntent().getStringExtra("type");
		value = this.getIntent().getStringExtra("value");
		
		new PreferencesUtils(this, "default_preferences_setting_name");
		init();
	}

	private void init(){
		TextView title = (TextView) findViewById(R.id.title_value);
		title.setText(R.string.smartSMS_list_name);
		
		smartSMS_list = (ListView) findViewById(R.id.item_smart);
		
		// creatListDB must run before any other manager call in this activity.
		smart_manager = new SmartSMSListManager();
		smart_manager.creatListDB(context);
		upDateList();
		
		ImageButton smart_add = (ImageButton) findViewById(R.id.smartSMS_add);
		smart_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addMassageList(ADD_TYPE_NEW);
			}
		});
		
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving by the on-screen back button returns the incoming value unchanged, so
				// the caller keeps its current text.
				getIntent().putExtra("massage", value);
			    setResult(Activity.RESULT_OK, getIntent());
				finish();
			}
		});
		
	}
	
	/**
	 * The hardware back key does the same as the back button, returning the incoming value as an
	 * OK result.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getIntent().putExtra("massage", value);
            setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
		return false;
	}

	/**
	 * Reloading and rebuilding the adapter together keeps list_date and the rows on screen in
	 * step.
	 */
	private void upDateList(){
		list_date = smart_manager.getAll();
		initListDate();
	}

	private void initListDate() {
		// Each row shows smart_value as its top text and smart_profile_type at its bottom left.
		simpleAdapter = new SimpleAdapter(context,
				list_date,// 数据源
				R.layout.listitem_smart_sms,// 显示布局
				new String[] { "smart_value", "smart_profile_type"}, // 显示的数据
				new int[] { R.id.item_top, R.id.item_bottomleft }); // 显示布局中的相应资源id
		smartSMS_list.setAdapter(simpleAdapter);
		smartSMS_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// A tapped row opens a menu whose items come from one of two arrays, chosen by
				// whether the caller passed type "ProfileListEditView"; the item index is handled
				// by the switch below.
				new AlertDialog.Builder(context)
						.setItems(
								type.equals("ProfileListEditView")? R.array.items_smart_set_dialog : R.array.items_smart_manage_dialog,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
											// The row is read when the menu item is chosen, using
											// the position captured when the row was tapped.
											old_value = list_date.get(arg2).get("smart_value").toString();
											String del= list_date.get(arg2).get("smart_del").toString();
											String tape_value= list_date.get(arg2).get("smart_profile_type").toString();
											String default_type = context.getResources().getString(R.string.smart_profile_default_type);
										switch (which) {
										// "Select" acts only in ProfileListEditView mode and only
										// on a row whose profile type equals the default type
										// string; any other row shows the smart_use toast.
										case 0:
											if(type.equals("ProfileListEditView")){
												if(!tape_value.equals(default_type)){
													smart_manager.showToast(context.getResources().getText(R.string.smart_use));
												}else{
													// When the incoming value differs from the chosen
													// text and from the default type string,
													// upDateSelectSMSDateBy is called with the
													// smart_value key, that value and the default type
													// before the chosen text is returned.
													if(!value.equals(old_value)&&!value.equals(default_type)){
														SmartSMSListManager sm = new SmartSMSListManager();
														sm.creatListDB(context);
														sm.upDateSelectSMSDateBy("smart_value", value, "smart_profile_type",context.getResources().getString(R.string.smart_profile_default_type));
													}
													getIntent().putExtra("massage", old_value);
												    setResult(Activity.RESULT_OK, getIntent());
													finish();
													break;
												}
												
											}
											break;
										// Deleting needs smart_del "yes" and the default profile
										// type. The checks run in order, so a row that cannot be
										// deleted and is also in use gets the
										// smart_default_delete_no toast.
										case 1:
											if(del.equals("yes") && tape_value.equals(default_type)){
												if(smart_manager.deleteSelectList(old_value)){
													smart_manager.showToast(context.getResources().getText(R.string.profile_delete_success));
													upDateList();
												}
												
											}else if (!del.equals("yes")) {
												smart_manager.showToast(context.getResources().getText(R.string.smart_default_delete_no));
											}else if (!tape_value.equals(default_type)){
												smart_manager.showToast(context.getResources().getText(R.string.smart_delete_use));
											}
											break;
										// Editing uses the same two conditions and toasts as
										// deleting, and opens the edit dialog prefilled with
										// old_value.
										case 2:
											if(del.equals("yes") && tape_value.equals(default_type)){
												addMassageList(ADD_TYPE_EDIT);
											}else if (!del.equals("yes")) {
												smart_manager.showToast(context.getResources().getText(R.string.smart_default_edit_no));
											}else if (!tape_value.equals(default_type)){
												smart_manager.showToast(context.getResources().getText(R.string.smart_edit_use));
											}
											break;
										}
									}

								}).show();

			}

		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_DELETE_ALL, 1, R.string.delete_all).setIcon(
				R.drawable.deleteall_normal);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_ALL:
			showAlertDialog();
			break;
		}
		return true;
	}

	/**
	 * Asks for confirmation, then deletes every row and reloads the list.
	 */
	public void showAlertDialog() {
		new AlertDialog.Builder(context).setTitle(R.string.delete_dialog_title)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								smart_manager.deleteAll();
								upDateList();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						}).show();
	}
	
	/**
	 * Builds the text-entry dialog used both for adding and for editing a row.
	 */
	private void addMassageList(final String addType){
		View massage = LayoutInflater.from(context).inflate(R.layout.dalog_add_smart, null);
		final EditText new_value = (EditText) massage.findViewById(R.id.editText);
		builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.items_smart_dialog_top);
		builder.setView(massage);
		if(addType.equals(ADD_TYPE_EDIT)){
			new_value.setText(old_value);
		}
		
		// The watcher is added after any prefill, so setting the prefilled text does not fire it
		// while ad is not yet assigned. After that, OK is enabled only while the field is
		// non-empty.
		new_value.addTextChangedListener(new TextWatcher(){ 
			public void afterTextChanged(Editable arg0) {} 
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {} 
			public void onTextChanged(CharSequence s, int start,int before, int count) {  
				if(new_value.getText().toString().length() > 0){
					ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}else{
					ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			} 
		});
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					if(addType.equals(ADD_TYPE_NEW)){
						// New rows are stored as "normal" with the default profile type; a false
						// result shows the toast saying the entry already exists.
						if(!smart_manager.addSMSList("normal",new_value.getText().toString(),context.getResources().getText(R.string.smart_profile_default_type).toString())){
							smart_manager.showToast(context.getResources().getText(R.string.black_white_list_menu_add_exist));
						}
					}else if(addType.equals(ADD_TYPE_EDIT)) {
						if(!smart_manager.upDateSelectSMSList("normal",old_value,new_value.getText().toString(),context.getResources().getText(R.string.smart_profile_default_type).toString())){
							smart_manager.showToast(context.getResources().getText(R.string.black_white_list_menu_add_exist));
						}
					}
					// The list reloads whether or not the add or update succeeded.
					upDateList();
				}
			});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {}});
		ad = builder.show();
		// getButton only returns a button once the dialog has been shown, so OK is disabled here
		// after show.
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	
	@Override
	protected void onDestroy() {
		 // Stops the tracker session started in onCreate.
		 tracker.stop();
		super.onDestroy();
	}
}
