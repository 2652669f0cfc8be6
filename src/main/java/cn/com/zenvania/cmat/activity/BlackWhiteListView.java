/*
 * Shows the black and white number lists in two tabs. Each tab is backed by a list of maps held by
 * BlackWhiteListManager and shown through a SimpleAdapter. Numbers are added by hand in
 * addListFromUser, or through a selector activity started by addContact, whose return reaches
 * onActivityResult. Adds, deletes, moves and delete-all end in upDataList, which reloads both
 * lists and rebuilds both adapters.
 */
package cn.com.zenvania.cmat.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.com.zenvania.cmat.DataBase.BlackWhiteListDataBase;
import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.StringTokenizer;

public class BlackWhiteListView extends DialogActivity {
	TabHost black_white;
	TabHost.TabSpec black_ts, white_ts;
	Context context;
	TabWidget tw;
	ListView black_list, white_list;
	BlackWhiteListManager bw_manger;

	AlertDialog.Builder builder;
	AlertDialog ad;
	private static String TAG = "BlackWhiteListView";
	/**
	 * Passed as the "type" extra to the selector activity. The add dialog sends these four values
	 * for its item positions 1 to 4 in this order.
	 */
	public static final int FROM_CONTACT = 12;
	public static final int FROM_INBOX = 13;
	public static final int FROM_RECORD = 14;
	public static final int FROM_SIM = 15;
	BlackWhiteListDataBase bwDataBase;
	GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first, because DialogActivity inflates the help view there and
		// showMenuDialog below writes into it.
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_bw_list);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Dispatch collected events every 30 seconds
		tracker.start("UA-XXXXXXXX-X", 30, this);
		tracker.trackPageView("/Commassistant/HeiBaiMingDan");

		PreferencesUtils pu = new PreferencesUtils(this,
				"default_preferences_setting_name");
		// The key stays false until the notice is dismissed with its checkbox unchecked. menu_show
		// is cleared so that showMenuDialog uses the checkbox variant.
		boolean remind = pu.getBoolean(CALLER_NOTIFY_INFO_KEY, false);
		if (!remind) {
			this.menu_show = false;
			showMenuDialog(CALLER_NOTIFY_INFO);
		}
		black_white = (TabHost) findViewById(R.id.bw_tabhost);
		black_white.setup();

		bw_manger = new BlackWhiteListManager();
		bw_manger.creatListDB(context);
		init();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CLog.v(TAG, "Back!!!!!");
		// Request code 0 is the one addContact uses. resultCode is not checked, so a cancelled
		// selection also reloads both lists.
		if (requestCode == 0) {
			upDataList();
		}
	}

	private void init() {

		TextView title = (TextView) findViewById(R.id.title_value);
		title.setText(R.string.black_white_list_name);

		black_ts = black_white.newTabSpec("black");

		View black = LayoutInflater.from(context).inflate(
				R.layout.tab_indicator, null);
		ImageView tab_image_black = (ImageView) black
				.findViewById(R.id.tab_image);
		tab_image_black.setBackgroundResource(R.drawable.tab_black_list);
		TextView tab_Text_black = (TextView) black.findViewById(R.id.tab_text);
		tab_Text_black.setText(R.string.black_white_list_name_balck);
		black_ts.setIndicator(black);

		white_ts = black_white.newTabSpec("white");

		View white = LayoutInflater.from(context).inflate(
				R.layout.tab_indicator, null);
		ImageView tab_image_white = (ImageView) white
				.findViewById(R.id.tab_image);
		tab_image_white.setBackgroundResource(R.drawable.tab_white_list);
		TextView tab_Text_white = (TextView) white.findViewById(R.id.tab_text);
		tab_Text_white.setText(R.string.black_white_list_name_white);
		white_ts.setIndicator(white);

		black_list = (ListView) findViewById(R.id.item_black);
		white_list = (ListView) findViewById(R.id.item_white);

		black_ts.setContent(R.id.item_black);
		white_ts.setContent(R.id.item_white);

		upDataList();

		black_white.addTab(black_ts);
		black_white.addTab(white_ts);

		ImageButton button_add = (ImageButton) findViewById(R.id.bw_add);
		button_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tab tag is read when the add button is pressed and handed to the selector,
				// so imported numbers go to whichever tab was showing then.
				final String tab = black_white.getCurrentTabTag();
				new AlertDialog.Builder(context)
						.setItems(
								R.array.items_black_white_list_menu_import_dialog,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int position) {
										// Positions follow the order of the items array resource:
										// 0 is manual entry, and 1 to 4 open the selector with the
										// matching FROM_ constant and a source string.
										switch (position) {
										case 0:
											addListFromUser();
											break;
										case 1:
											addContact(FROM_CONTACT, tab,
													"contoct");
											break;
										case 2:
											addContact(FROM_INBOX, tab, "inbox");
											break;
										case 3:
											addContact(FROM_RECORD, tab,
													"record");
											break;
										case 4:
											addContact(FROM_SIM, tab, "sim");
											break;
										}
									}
								}).show();
			}
		});

		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BlackWhiteListView.this.finish();
			}
		});
	}

	/**
	 * Builds a new adapter over bw_manger.black on every call, mapping each item's "name" and
	 * "mobile" entries to the two text views of the row layout.
	 */
	public void initBlackList() {
		simpleAdapter = new SimpleAdapter( // 用simpleAdaper连接一映射adaper.
				context, // Context
				bw_manger.black, // View contain:HashMap -each item
				R.layout.listitem_bwlist, // Item Layout
				new String[] { "name", "mobile" }, new int[] { R.id.item_top,
						R.id.item_bottomleft });
		black_list.setAdapter(simpleAdapter);
		black_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// position indexes bw_manger.black as it stood when this adapter was built.
					// Successful actions call upDataList, so the next click sees the reloaded
					// list.
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						new AlertDialog.Builder(context)
								.setItems(
										R.array.items_bwList_black_dialog,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (which) {
												// Option 0 deletes only the tapped number and option
												// 1 clears the whole black list. On success the list
												// is reloaded and the handler returns.
												case 0:
													if (bw_manger.deleteSelectList(bw_manger.black
															.get(position).get(
																	"mobile")
															.toString())) {
														upDataList();
														return;
													}
													break;
												case 1:
													if (bw_manger
															.deleteBlackList()) {
														upDataList();
														return;
													}
												// Option 2 moves the tapped number to the "white"
												// list and shows a success toast when moveList
												// returns true. The lists are reloaded either way.
												case 2:
													if (bw_manger
															.moveList(
																	bw_manger.black
																			.get(position)
																			.get("mobile")
																			.toString(),
																	"white")) {

														bw_manger
																.showToast(context
																		.getResources()
																		.getText(
																				R.string.black_white_list_menu_add_success));
													}
													upDataList();
													break;
												default:
													upDataList();
													break;
												}
											}
										}).show();

					}

				});
	}

	/**
	 * Same as initBlackList, but over bw_manger.white and simpleAdapter1, with the white-list item
	 * menu; moving sends the number to "black".
	 */
	public void initWhiteList() {
		simpleAdapter1 = new SimpleAdapter( // 用simpleAdaper连接一映射adaper.
				context, // Context
				bw_manger.white, // View contain:HashMap -each item
				R.layout.listitem_bwlist, // Item Layout
				new String[] { "name", "mobile" }, new int[] { R.id.item_top,
						R.id.item_bottomleft });
		white_list.setAdapter(simpleAdapter1);
		white_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						new AlertDialog.Builder(context)
								.setItems(
										R.array.items_bwList_white_dialog,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (which) {
												case 0:
													if (bw_manger.deleteSelectList(bw_manger.white
															.get(position).get(
																	"mobile")
															.toString())) {
														upDataList();
														return;
													}
													break;
												case 1:
													if (bw_manger
															.deleteWhiteList()) {
														upDataList();
														return;
													}
												case 2:
													if (bw_manger
															.moveList(
																	bw_manger.white
																			.get(position)
																			.get("mobile")
																			.toString(),
																	"black")) {

														bw_manger
																.showToast(context
																		.getResources()
																		.getText(
																				R.string.black_white_list_menu_add_success));
													}
													upDataList();
													break;
												default:
													upDataList();
													break;
												}
											}
										}).show();

					}
				});
	}

	SimpleAdapter simpleAdapter = null;
	SimpleAdapter simpleAdapter1 = null;

	/**
	 * The order matters: getAllList refreshes the manager's black and white lists before both
	 * adapters are rebuilt over them.
	 */
	private void upDataList() {
		bw_manger.getAllList();
		initBlackList();
		initWhiteList();
	}

	private void addListFromUser() {

		View phone = LayoutInflater.from(context).inflate(
				R.layout.dialog_add_contact, null);
		final EditText phone_value = (EditText) phone
				.findViewById(R.id.add_phone_number);
		final EditText name_value = (EditText) phone
				.findViewById(R.id.add_phone_name);
		// Keeps the Add button enabled only while the number field is non-empty. ad is assigned by
		// builder.show() below, before any typing can fire this callback.
		phone_value.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (phone_value.getText().toString().length() > 0) {
					ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else {
					ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}

		});

		builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.black_white_list_menu_title);
		builder.setView(phone);
		builder.setPositiveButton(R.string.add,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = null;
						// A name made only of spaces counts as empty and is replaced by the
						// unknown-contact string. Otherwise the name is kept exactly as typed,
						// spaces included.
						if (removeSpaces(name_value.getText().toString())
								.length() <= 0) {
							name = context
									.getResources()
									.getString(
											R.string.black_white_getContact_unKnow);
						} else {
							name = name_value.getText().toString();
						}

						// removeCharact returns null when three or fewer characters remain after
						// stripping. For example, "*123#" becomes null and shows the error toast.
						String phone = removeCharact(phone_value.getText()
								.toString());
						if (phone == null || phone.length() <= 3) {
							bw_manger
									.showToast(context
											.getResources()
											.getString(
													R.string.black_white_list_menu_add_contact_error));
						} else {
							// The current tab tag picks the target list. A false return from
							// addBlackList or addWhiteList is reported as an existing entry, and
							// the lists are reloaded in both cases.
							if (black_white.getCurrentTabTag().equals("black")) {
								if (!bw_manger.addBlackList(phone, name,
										"user", null, null)) {

									bw_manger
											.showToast(context
													.getResources()
													.getText(
															R.string.black_white_list_menu_add_exist));
								}
								upDataList();
							} else if (black_white.getCurrentTabTag().equals(
									"white")) {
								if (!bw_manger.addWhiteList(phone, name,
										"user", null, null)) {
									bw_manger
											.showToast(context
													.getResources()
													.getText(
															R.string.black_white_list_menu_add_exist));
								}
								upDataList();
							}
						}
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		// getButton returns the button only once the dialog is shown. So Add is disabled right
		// after show() and stays disabled until the watcher sees input.
		ad = builder.show();
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	private void addContact(int type, String tab, String from) {
		Intent AddContactIntent = null;
		// Build.VERSION.SDK holds the API level as a string. Levels above 4 use
		// BlackWhiteListSelectorView, and lower ones use BlackWhiteListSelectorView_old.
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() > 4) {
			AddContactIntent = new Intent(this,
					BlackWhiteListSelectorView.class);
		} else {
			AddContactIntent = new Intent(this,
					BlackWhiteListSelectorView_old.class);
		}
		AddContactIntent.putExtra("type", type).putExtra("tab", tab).putExtra(
				"from", from);
		startActivityForResult(AddContactIntent, 0);
	}

	/**
	 * Drops every space by joining the tokens between them, so " a b " becomes "ab" and an
	 * all-space string becomes empty. Tabs and other whitespace are kept.
	 */
	public static String removeSpaces(String s) {
		StringTokenizer st = new StringTokenizer(s, " ", false);
		String t = "";
		while (st.hasMoreElements())
			t += st.nextElement();
		return t;
	}

	/**
	 * Removes every '+', '*' and '#' in three passes, then returns null unless more than three
	 * characters remain. A leading "86" is cut only when the result is longer than 11. So
	 * "+8612345678901" becomes "8612345678901" (13 characters), then "12345678901".
	 */
	private String removeCharact(String in) {
		StringTokenizer st = new StringTokenizer(in, "+", false);
		String t = "";
		while (st.hasMoreElements())
			t += st.nextElement();

		StringTokenizer st1 = new StringTokenizer(t, "*", false);
		String o = "";
		while (st1.hasMoreElements())
			o += st1.nextElement();

		StringTokenizer st2 = new StringTokenizer(o, "#", false);
		String p = "";
		while (st2.hasMoreElements())
			p += st2.nextElement();

		String buff = null;
		if (p.length() > 3) {
			if (p.substring(0, 2).equals("86") && p.length() > 11) {
				buff = p.substring(2, p.length());
			} else {
				buff = p;
			}
		}
		return buff;
	}

	/**
	 * MENU_HELP sets menu_show so that showMenuDialog shows the plain help text. Every item is
	 * reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_ALL:
			userDeleteAllList();
			break;
		case MENU_HELP:
			menu_show = true;
			showMenuDialog(CALLER_NOTIFY_INFO);
			break;
		}
		return true;
	}

	/**
	 * After confirmation, removes entries through a new BlackWhiteListDataBase rather than the
	 * manager, then reloads both lists so the tabs show the result.
	 */
	private void userDeleteAllList() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.black_white_list_menu_delete_title)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								bwDataBase = new BlackWhiteListDataBase(context);
								bwDataBase.deleteAll();
								upDataList();

							}
						}).setNegativeButton(R.string.cancel,

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		tracker.stop();
		super.onDestroy();
	}
}
