/*
 * Lets the user create or edit one profile (name, start time, call-handling type and ring tone)
 * and hands the result back to the starting activity. onCreate reads the "type" extra to choose
 * between blank defaults and an existing entry's map. init then fills the working fields through
 * the setters and builds each row. The working state lives in the upper-case string fields. The
 * time is kept as separate hour and minute strings, and the call-handling type switches between a
 * stored constant and an on-screen label. Pressing the left bottom button copies the widget values
 * back into the fields, validates them and returns a HashMap under "data" with RESULT_OK.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.com.zenvania.cmat.R;

import java.util.HashMap;
import java.util.StringTokenizer;

public class ProfileListEditView extends Activity {
	
	Context context;
	/**
	 * Entry being edited, as passed in the "list_item" extra. It is null in add mode, which makes
	 * initDate fall back to resource defaults.
	 */
	HashMap<String, Object> date;
	
	private String MODE;
	private String NAME;
	private String TIME_VALUE_HOUR;
	private String TIME_VALUE_MIN;
	private String TIME_MODE;
	/**
	 * Holds either a stored constant such as PROFILE_BW_BLACK_ON or the matching label from
	 * items_profile_dialog_type. setBWType turns a constant into a label and getBWType turns a
	 * label back into a constant, so which form it holds depends on the last call.
	 */
	private String BW_TYPE;
	private String RING_KEY;
	private String RING_VALUE;
	private String DELETE_TYPE;
	
	private static final String TAG = "ProfileListEditView";
	EditText profile_name;
	TextView profile_time;
	CheckBox sms_check;
	TextView type_bottom;
	TextView ring_bottom;
	TextView sms_bottom;
	TextView sms_list_bottom;
	View contont;
	Intent add;
	String re;
	/**
	 * Request code for the tone picker; onActivityResult matches it by the literal 22.
	 */
	private int type_ring=22;
	private int type_sms=33;

		


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.layout_profile_edit);
		
		add = getIntent();
		// The caller must supply the "type" extra. Any value other than the two checked ones
		// leaves date null, so the screen behaves as in add mode.
		re = add.getStringExtra("type");
		if(re.equals("ProfileListView_add")) {
			date = null;
		}else if(re.equals("ProfileListView_edit")) {
			date = (HashMap<String, Object>)add.getExtras().getSerializable("list_item");
		}
		init();	
	}
	
	private void init() {
		TextView t = (TextView) this.findViewById(R.id.title_value);
		t.setText(R.string.profile_list_edit);
		// initDate must run first, because the other init methods read the fields it fills.
		initDate();
		initName();
		initTime();
		initType();
		initRing();

		
		((Button)findViewById(R.id.btn_bottomleft)).setOnClickListener(
    			new OnClickListener(){
    				@Override
		            public void onClick(View arg0) {
    					Bundle bData = new Bundle();
    					// Copies the widget values into the fields before they are checked, so
    					// validation and getAddDate see what is on screen.
    					upDate();
             	        // getMinute("0:0") is 0, so a time left at midnight is refused; "7:5"
             	        // gives 7*60+5 = 425 and passes.
             	        if(getMinute(getTimeValue().toString())== 0) {
                        	Toast.makeText(context, R.string.profile_add_time_key_empty, Toast.LENGTH_SHORT).show();
                        } else if(removeSpecialDelimiter(NAME)==null || removeSpecialDelimiter(NAME).length()<=0) {
		             		Toast.makeText(context, R.string.profile_add_name_key_empty, Toast.LENGTH_SHORT).show();
			        	}else {
    					// White-list mode is accepted only when the white list already has at
    					// least one entry.
    					if(getBWType().equals(ProfileListManage.PROFILE_BW_WHITE_ON)) {
    						BlackWhiteListManager bm = new BlackWhiteListManager();
    						bm.creatListDB(context);
    						if(bm.getWhiteList().size()<1) {
    							Toast.makeText(context, R.string.profile_add_white_key_empty, Toast.LENGTH_SHORT).show();
    						}else {
    							// getAddDate calls getBWType, so the returned map holds the stored
    							// constant, not the label.
    							bData.putSerializable("data", getAddDate());
    							add.putExtras(bData);
    	        				setResult(RESULT_OK, add);
    	        				finish();
    						}
    					}else {
    						bData.putSerializable("data", getAddDate());
    						add.putExtras(bData);
            				setResult(RESULT_OK, add);
            				finish();
    					}
        				
			        }
		            }
		        });
		((Button)findViewById(R.id.btn_bottomright)).setOnClickListener(
    			new OnClickListener(){
    				@Override
		            public void onClick(View arg0) {
    					// Leaves without calling setResult, so the caller receives the default
    					// canceled result.
    					ProfileListEditView.this.finish();
    				}
    			});
	}
	
	private void initName() {
		EditText e = (EditText)findViewById(R.id.add_profile_name);
		profile_name = e;
		profile_name.setText(getName());

		// Entries whose delete flag is "no" keep their name fixed by making the field unfocusable.
		// In edit mode the map must contain that key, or toString throws.
		if(date!=null && date.get(ProfileListManage.PROFILE_DELETE).toString().equals("no"))
			profile_name.setFocusable(false);
	}
	
	private void initDate() {
		if(date==null)  {
			setName(context.getResources().getString(R.string.profile_add_name_de));
			setMode(ProfileListManage.PROFILE_OFF);
			setTimeValue(context.getResources().getString(R.string.profile_add_time_de));
			setTimeMode(ProfileListManage.PROFILE_TIME_SINGLE);
			setBWType(ProfileListManage.PROFILE_BW_BLACK_ON);
			setRingKey("C2011061004.wav");
			setRingValue(context.getResources().getString(R.string.profile_add_ring_de));
			// New profiles are marked deletable.
			setDeleteType("yes");
			
		}else {
			// Every key read here must be present in the passed map; a missing one makes toString
			// throw NullPointerException.
			setName(date.get(ProfileListManage.PROFILE_NAME).toString());
			setMode(date.get(ProfileListManage.PROFILE_MODE).toString());
			setTimeValue(date.get(ProfileListManage.PROFILE_TIME_VALUE).toString());
			setTimeMode(date.get(ProfileListManage.PROFILE_TIME_MODE).toString());
			setBWType(date.get(ProfileListManage.PROFILE_BW_TYPE).toString());
			setRingKey(date.get(ProfileListManage.PROFILE_RING_KEY).toString());
			setRingValue(date.get(ProfileListManage.PROFILE_RING_VALUE).toString());
			setDeleteType(date.get(ProfileListManage.PROFILE_DELETE).toString());
		}
	}
	
	private void upDate() {
		setName(profile_name.getText().toString());
		setMode(getMode());
		// setTimeValue splits this back at the last colon, so the hour and minute pair
		// round-trips.
		setTimeValue(TIME_VALUE_HOUR+":"+TIME_VALUE_MIN);
		setTimeMode(getTimeMode());
		// BW_TYPE holds a constant after the dialog or after initType's getBWType call, and
		// setBWType turns it back into a label. A value that matches no constant leaves the field
		// as it is.
		setBWType(BW_TYPE);
		setRingKey(getRingKey());
		// The ring label is taken from the row's text, which onActivityResult updates.
		setRingValue(ring_bottom.getText().toString());
	}
	private void setName(String name) {
		NAME = name;
	}
	private void setMode(String mode) {
		MODE = mode;
	}
	private void setTimeValue(String value) {
		// value must contain ':'. With no colon, lastIndexOf returns -1 and substring throws. For
		// example, "08:30" gives hour "08" and minute "30".
		TIME_VALUE_HOUR = value.substring(0, value.lastIndexOf(":"));
		TIME_VALUE_MIN = value.substring(value.lastIndexOf(":")+1, value.length());
	}
	private void setTimeMode(String mode) {
		TIME_MODE = mode;
	}
	private void setBWType(String type) {
		if(type.equals(ProfileListManage.PROFILE_BW_BLACK_ON)) {
			BW_TYPE = getResources().getStringArray(R.array.items_profile_dialog_type)[0];
		}else if(type.equals(ProfileListManage.PROFILE_BW_STRANGER_CALL)) {
			BW_TYPE = getResources().getStringArray(R.array.items_profile_dialog_type)[1];
		}else if(type.equals(ProfileListManage.PROFILE_BW_ALL_CALL)) {
			BW_TYPE = getResources().getStringArray(R.array.items_profile_dialog_type)[2];
		}else if(type.equals(ProfileListManage.PROFILE_BW_WHITE_ON)) {
			BW_TYPE = getResources().getStringArray(R.array.items_profile_dialog_type)[3];
		}
	}
	private void setRingKey(String key) {
		RING_KEY = key;
	}
	private void setRingValue(String ring) {
		RING_VALUE = ring;
	}
	private void setDeleteType(String type) {
		DELETE_TYPE = type;
	}
	
	private String getName() {
		return NAME;
	}
	private String getMode() {
		return MODE;
	}
	private String getTimeValue() {
		StringBuffer time = new StringBuffer();
		time.append(TIME_VALUE_HOUR).append(":").append(TIME_VALUE_MIN);
		return time.toString();
	}
	private String getTimeMode() {
		return TIME_MODE;
	}
	private String getBWType() {
		// Compares BW_TYPE against each label in array order and overwrites it with the matching
		// constant. If it already holds a constant, nothing matches and it is returned unchanged.
		if(BW_TYPE.equals(getResources().getStringArray(R.array.items_profile_dialog_type)[0])) {
			BW_TYPE = ProfileListManage.PROFILE_BW_BLACK_ON;
		}else if(BW_TYPE.equals(getResources().getStringArray(R.array.items_profile_dialog_type)[1])) {
			BW_TYPE = ProfileListManage.PROFILE_BW_STRANGER_CALL;
		}else if(BW_TYPE.equals(getResources().getStringArray(R.array.items_profile_dialog_type)[2])) {
			BW_TYPE = ProfileListManage.PROFILE_BW_ALL_CALL;
		}else if(BW_TYPE.equals(getResources().getStringArray(R.array.items_profile_dialog_type)[3])) {
			BW_TYPE = ProfileListManage.PROFILE_BW_WHITE_ON;
		}
		return BW_TYPE;
	}
	private String getRingKey() {
		return RING_KEY;
	}
	private String getRingValue() {
		return RING_VALUE;
	}
	private String getDeleteType() {
		return DELETE_TYPE;
	}
	
	private void initRing() {
		LinearLayout ring_ll = (LinearLayout)findViewById(R.id.ring);
		View ring = LayoutInflater.from(context).inflate(R.layout.item_profile_ring, null);
		TextView ring_top = (TextView)ring.findViewById(R.id.item_top);
		ring_top.setText(R.string.profile_add_ring_key);
		ring_bottom = (TextView)ring.findViewById(R.id.item_bottomleft);
		ring_bottom.setText(getRingValue());
		ImageView view = (ImageView)ring.findViewById(R.id.imageView);
		ring_ll.addView(ring);
		ring_ll.setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ProfileListEditView.this, SpecficToneActivity.class);
						intent.putExtra("type", "ProfileListEditView");
						// Sends the current label so the picker can mark it. The result comes back
						// through onActivityResult with request code 22.
						intent.putExtra("ring", ring_bottom.getText());
				        startActivityForResult(intent,type_ring);
					}
				});	
	}
	private void initType() {
		LinearLayout type_ll = (LinearLayout)findViewById(R.id.type);
		View type = LayoutInflater.from(context).inflate(R.layout.item_profile_type, null);
		TextView type_top = (TextView)type.findViewById(R.id.item_top);
		type_top.setText(R.string.profile_add_contect_state_key);
		type_bottom = (TextView)type.findViewById(R.id.item_bottomleft);
		String byff = null;
		// Calling getBWType converts BW_TYPE from label to constant, so the field holds the
		// constant from here on until upDate runs.
		if(getBWType().equals(ProfileListManage.PROFILE_BW_BLACK_ON)) {
			byff = getResources().getStringArray(R.array.items_profile_dialog_type)[0];
		} else if (getBWType().equals(ProfileListManage.PROFILE_BW_STRANGER_CALL)) {
			byff = getResources().getStringArray(R.array.items_profile_dialog_type)[1];
		} else if (getBWType().equals(ProfileListManage.PROFILE_BW_ALL_CALL)) {
			byff = getResources().getStringArray(R.array.items_profile_dialog_type)[2];
		} else if (getBWType().equals(ProfileListManage.PROFILE_BW_WHITE_ON)) {
			byff = getResources().getStringArray(R.array.items_profile_dialog_type)[3];
		}
		type_bottom.setText(byff);
		ImageView view = (ImageView)type.findViewById(R.id.imageView);
		type_ll.addView(type);
		type_ll.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new AlertDialog.Builder(context)
						.setItems(
								R.array.items_profile_dialog_type,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										// which indexes the same array the dialog lists, so the
										// label shown and the constant set stay in step for the
										// four entries.
										type_bottom.setText(getResources().getStringArray(R.array.items_profile_dialog_type)[which]);
										switch (which) {
											case 0:
												BW_TYPE = ProfileListManage.PROFILE_BW_BLACK_ON;
												break;
											case 1:
												BW_TYPE = ProfileListManage.PROFILE_BW_STRANGER_CALL;
												break;
											case 2:
												BW_TYPE = ProfileListManage.PROFILE_BW_ALL_CALL;
												break;
											case 3:
												BW_TYPE = ProfileListManage.PROFILE_BW_WHITE_ON;
												break;
										default:
											break;
										}
										
									}
								}).show();

					}
				});
	}
	
	private void initTime() {
		TextView t = (TextView)findViewById(R.id.add_profile_time);
		profile_time = t;
		// Hour and minute are shown as stored, with no zero padding.
		profile_time.setText(TIME_VALUE_HOUR+context.getResources().getString(R.string.profile_add_time_key_hour)+" "+TIME_VALUE_MIN+context.getResources().getString(R.string.profile_add_time_key_min));
        profile_time.setFocusable(false);
		profile_time.setOnClickListener(new OnClickListener()
		{	
			public void onClick(View arg0) {
			// The picker always opens at 0:00 in 24-hour form, not at the stored time.
			TimePickerDialog tpd = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

				public void onTimeSet(TimePicker arg0, int arg1, int arg2) {
					// Values are stored unpadded: 7 and 5 become "7" and "5", which getTimeValue
					// joins as "7:5".
					TIME_VALUE_HOUR = String.valueOf(arg1);
					TIME_VALUE_MIN = String.valueOf(arg2);
					profile_time.setText(TIME_VALUE_HOUR+context.getResources().getString(R.string.profile_add_time_key_hour)+" "+TIME_VALUE_MIN+context.getResources().getString(R.string.profile_add_time_key_min));
				}
			} ,0,0,true);
			tpd.setTitle(R.string.profile_add_time_key);
			tpd.show();
			
			}});		
	}
	private HashMap<String, Object> getAddDate() {
		HashMap<String, Object> buff = new HashMap<String, Object>();
		buff.put(ProfileListManage.PROFILE_NAME, getName());
		buff.put(ProfileListManage.PROFILE_MODE, getMode());
		buff.put(ProfileListManage.PROFILE_TIME_MODE, getTimeMode());
		buff.put(ProfileListManage.PROFILE_TIME_VALUE, getTimeValue());
		buff.put(ProfileListManage.PROFILE_BW_TYPE, getBWType());
		buff.put(ProfileListManage.PROFILE_RING_KEY, getRingKey());
		buff.put(ProfileListManage.PROFILE_RING_VALUE, getRingValue());
		// This screen has no SMS settings, so every returned entry gets an empty SMS value and SMS
		// off.
		buff.put(ProfileListManage.PROFILE_SMS_VALUE, "");
		buff.put(ProfileListManage.PROFILE_SMS_MODE, ProfileListManage.PROFILE_SMS_OFF);
		buff.put(ProfileListManage.PROFILE_DELETE, getDeleteType());
		return buff;
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the tone picker changes anything; other results are ignored.
		switch (resultCode)
		{
		case RESULT_OK:
			switch (requestCode)
			{
				case 22:
					// The picker returns the display name and the key separately. The name goes
					// straight into the row, and upDate later reads it back into RING_VALUE.
					ring_bottom.setText(data.getStringExtra("ringName"));
					setRingKey(data.getStringExtra("ringKey"));
				break;
				default:
				break;
			}
			default:
			break;
		}
	}
	

	
	/**
	 * Runs one tokenizer pass per delimiter. For example, " a b\r\n" becomes "ab", and an empty or
	 * all-blank input becomes "".
	 */
	public String removeSpecialDelimiter(String src) {
		String[] delimiter = {" ", "\r", "\n" };

		String srcStr = src;

		// 去掉空格和换行
		for (int i = 0; i < delimiter.length; i++) {
			srcStr = romoveDelimiter(srcStr, delimiter[i]);
		}

		return srcStr;
	}

	private String romoveDelimiter(String src, String delimiter) {
		// With returnDelims false the tokens exclude the delimiter, so joining them removes every
		// occurrence of it.
		StringTokenizer st = new StringTokenizer(src, delimiter, false);
		String s = "";
		while (st.hasMoreElements()) {
			s += st.nextElement();
		}
		return s;
	}

	/**
	 * Expects "hour:minute" and returns minutes since midnight. The string needs a colon with
	 * digits on both sides, or the indexing or parseInt throws.
	 */
	private int getMinute(String timeStr) {
		String[] time = timeStr.split(":");
		int hour, minute;
		// Drops a leading '0' from two-character parts. For "08" the prefix is "0", so "8" is
		// parsed; for "7" the prefix is empty, so "7" is parsed whole.
		if (time[0].substring(0, time[0].length() - 1).equals("0")) {
			hour = Integer.parseInt(time[0].substring(1));
		} else {
			hour = Integer.parseInt(time[0]);
		}
		if (time[1].substring(0, time[1].length() - 1).equals("0")) {
			minute = Integer.parseInt(time[1].substring(1));
		} else {
			minute = Integer.parseInt(time[1]);
		}

		// For example, "08:30" gives 8*60+30 = 510.
		return hour * 60 + minute;
	}
}
