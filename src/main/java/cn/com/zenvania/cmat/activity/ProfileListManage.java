/*
 * Wraps the profile table and builds tel: URIs that turn call forwarding on and off. creatListDB
 * must be called first: it sets the context used by showToast and dial, and it lazily opens
 * ProfileListDataBase, creating the table if it is absent. Add and update copy their arguments
 * into instance fields and then write them, using the name column as the unique key. The
 * forwarding methods share the ussd field and read TRANSFER_NUMBER_NOW and Globe.IMSI to choose
 * the code form.
 */
package cn.com.zenvania.cmat.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.com.zenvania.cmat.DataBase.ProfileListDataBase;
import cn.com.zenvania.cmat.globe.Globe;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileListManage {
	
	static final String PROFILE_ON = "on";
	static final String PROFILE_OFF = "off";
		
	static final String PROFILE_NAME = "name";
	static final String PROFILE_MODE = "mode";
	static final String PROFILE_TIME_MODE = "time_mode";
	static final String PROFILE_TIME_VALUE = "time_value";
	static final String PROFILE_TIME_SINGLE = "single";
	static final String PROFILE_TIME_REPEAT = "repeat";
	static final String PROFILE_BW_TYPE = "bw_type";
	public static final String PROFILE_BW_BLACK_ON = "black_on";
	public static final String PROFILE_BW_STRANGER_CALL = "stranger_call";
	public static final String PROFILE_BW_ALL_CALL = "all_call";
	public static final String PROFILE_BW_WHITE_ON = "white_on";
	static final String PROFILE_RING_KEY = "ring_key";
	static final String PROFILE_RING_VALUE = "ring_value";
	public static final String PROFILE_RING_ON = "on";
	public static final String PROFILE_RING_OFF = "off";
	static final String PROFILE_SMS_VALUE = "sms_value";
	static final String PROFILE_SMS_MODE = "sms_mode";
	/**
	 * SMS flags are the strings "true" and "false", unlike the "on" and "off" used for mode and
	 * ring.
	 */
	public static final String PROFILE_SMS_ON = "true";
	public static final String PROFILE_SMS_OFF = "false";
	static final String PROFILE_DELETE = "delete_type";
	 
	String name;
	String mode;
	String time_value;
	String time_mode;
	String bw_type;
	String ring_key;
	String ring_value;
	String sms_value;
	String sms_mode;
	String delete_type;
	
	private static final int SLEEP_TIME = 1000;
	
	public static String TRANSFER_NUMBER_DEF = "05550100000";
	/**
	 * Target number for the forwarding codes. It is read each time startCallForwarding runs, so it
	 * must be set beforehand.
	 */
	public static String TRANSFER_NUMBER_NOW; 
	
	private ProfileListDataBase pld;
	private Context context;
	
	public void creatListDB(Context ct){
		context = ct;
		// A second call only replaces the context; the existing database object is reused.
		if(pld==null) {
			pld = new ProfileListDataBase(ct);
			if(!pld.isTableExits()) {
				pld.createTable();
			}
		}
	}
	
	private String getName() {
		return name;
	}
	private String getMode() {
		return mode;
	}
	private String getTimeValue() {
		return time_value;
	}
	private String getTimeMode() {
		return time_mode;
	}
	private String getBWType() {
		return bw_type;
	}
	private String getRingKey() {
		return ring_key;
	}
	private String getRingValue() {
		return ring_value;
	}
	private String getSmsMode() {
		return sms_mode;
	}
	private String getSmsValue() {
		return sms_value;
	}
	private String getDeleteType() {
		return delete_type;
	}
	
	private void setName(String in) {
		name = in;
	}
	private void setMode(String in) {
		mode = in;
	}
	private void setTimeValue(String in) {
		time_value = in;
	}
	private void setTimeMode(String in) {
		time_mode = in;
	}
	private void setBWType(String in) {
		bw_type = in;
	}
	private void setRingKey(String in) {
		ring_key = in;
	}
	private void setRingValue(String in) {
		ring_value = in;
	}
	private void setSmsMode(String in) {
		sms_mode =in;
	}
	private void setSmsValue(String in) {
		sms_value = in;
	}
	private void setDeleteType(String in) {
		delete_type = in;
	}
	
	public ArrayList<HashMap<String, Object>> getAll() {
		// Both queries need creatListDB to have run, because pld starts as null.
		return pld.queryTable();
	}
	
	public ArrayList<HashMap<String, Object>> getSelect(String name) {
		return pld.queryList(name);
	}
	
	public boolean addProfileList(String name, String mode, String time_value, String time_mode, String bw_type,
			String ring_key, String ring_value, String sms_mode, String sms_value, String delete_type) {
		boolean b = false;
		setName(name);
		setMode(mode);
		setTimeValue(time_value);
		setTimeMode(time_mode);
		setBWType(bw_type);
		setRingKey(ring_key);
		setRingValue(ring_value);
		setSmsMode(sms_mode);
		setSmsValue(sms_value);
		setDeleteType(delete_type);
		
		
		// Names are unique: if filterList finds the name already stored, nothing is written and
		// false is returned.
		if(pld.filterList(PROFILE_NAME, getName())) {
			b = false;
		}else {
			// insertTable takes the SMS value before the SMS mode.
			pld.insertTable(getName(), getMode(), getTimeValue(), getTimeMode(),
					getBWType(), getRingKey(), getRingValue(),
					getSmsValue(), getSmsMode(), getDeleteType());
			b = true;
		}
		return b;
	}

	
	public boolean upDateSelectList(String old_name, String new_name, String mode, String time_value, String time_mode, String bw_type,
			String ring_key, String ring_value, String sms_mode, String sms_value, String delete_type){	
		boolean b = false;
		setName(new_name);
		setMode(mode);
		setTimeValue(time_value);
		setTimeMode(time_mode);
		setBWType(bw_type);
		setRingKey(ring_key);
		setRingValue(ring_value);
		setSmsMode(sms_mode);
		setSmsValue(sms_value);
		setDeleteType(delete_type);
		
		// Keeping the same name skips the duplicate check, since the existing row would match
		// itself.
		if(old_name.equals(new_name)) {
			pld.upDateList(old_name, getName(), getMode(), getTimeValue(), getTimeMode(),
					getBWType(), getRingKey(), getRingValue(),
					getSmsValue(), getSmsMode(), getDeleteType());
			b = true;
		}else if(pld.filterList(PROFILE_NAME, new_name)) {
			b = false;
		}else {
			pld.upDateList(old_name, getName(), getMode(), getTimeValue(), getTimeMode(),
					getBWType(), getRingKey(), getRingValue(),
					getSmsValue(), getSmsMode(), getDeleteType());
			b = true;
		}
		return b;
	}
	public void upDateSelectProfileState(String name, String state) {
		// Changes only the mode column of the row with this name.
		pld.updateListBy(PROFILE_NAME, name, PROFILE_MODE, state);
	}
	public boolean deleteSelectList(String name) {
		boolean b = false;
		// Returns true only when a row with this name existed and was deleted.
		if(pld.filterList(PROFILE_NAME, name)) {
			pld.deleteBy(PROFILE_NAME,name);
			b = true;
		}
		return b;
	}
	
	

	/**
	 * 调用Context进行操作，显示信息
	 *@param info 所要显示信息 CharSequence
	 * ****/
	public void showToast(CharSequence info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}
	
	private String encodedHash = null;

    /** 用户来电转移.*/
    public static final int ALL_CALLS_TRANSFER = 1;

    /** 示忙*/
    public static final int BUSY_TRANSFER = 2;

    /** 用户已关机或者无信号被叫*/
    public static final int OUT_OF_REACH_TRANSFER = 3;

    /** 手机一直未被接听转移*/
    public static final int NO_ANSWER_TRANSFER = 4;
	
    public ProfileListManage() {
    	// Uri.encode turns '#' into "%23", so the hash stays part of the number when Uri.parse
    	// reads the tel: URI instead of starting a fragment.
    	encodedHash = Uri.encode("#");
    }
    /**
     * Shared by both code builders, and each call overwrites it. A which value matching no case
     * leaves the previous code in place, so that code is returned again.
     */
    private String ussd = "";
    
    public Uri startCallForwarding(int which) {
        switch (which) {
        case ALL_CALLS_TRANSFER:
        	// A null IMSI, or one not starting with "46003", gets the **code*number# form; any
        	// other IMSI gets the star-prefixed short form.
        	if(Globe.IMSI == null || !Globe.IMSI.startsWith("46003")) {
        		ussd ="**21*" + TRANSFER_NUMBER_NOW + encodedHash;
        	}else {
        		ussd = "*72" + TRANSFER_NUMBER_NOW;
        	}
            break;
        case BUSY_TRANSFER:
        	// For the conditional cases, unconditional forwarding is first cancelled by placing a
        	// call, and the thread then blocks for SLEEP_TIME (1000 ms) before the new code is
        	// built. This step needs creatListDB to have set the context.
        	dial(cancelCallForwarding(ALL_CALLS_TRANSFER));
        	callForwordingSleep(SLEEP_TIME);
        	if(Globe.IMSI == null || !Globe.IMSI.startsWith("46003")) {
        		ussd ="**67*" + TRANSFER_NUMBER_NOW + encodedHash;
        	}else {
        		ussd ="*90" + TRANSFER_NUMBER_NOW;
        	}
            break;
        case OUT_OF_REACH_TRANSFER:
        	dial(cancelCallForwarding(ALL_CALLS_TRANSFER));
        	callForwordingSleep(SLEEP_TIME);
            // This case has no short form and builds the same code whatever the IMSI.
            ussd ="**62*" + TRANSFER_NUMBER_NOW + encodedHash;
            break;
        case NO_ANSWER_TRANSFER:
        	dial(cancelCallForwarding(ALL_CALLS_TRANSFER));
        	callForwordingSleep(SLEEP_TIME);
        	ussd ="**61*" + TRANSFER_NUMBER_NOW + encodedHash;
            break;
        }
        return Uri.parse("tel:" + ussd);
    }
    public Uri cancelCallForwarding(int which) {
        switch (which) {
        case ALL_CALLS_TRANSFER:
        	if(Globe.IMSI == null || !Globe.IMSI.startsWith("46003")) {
        		// Cancel codes are two hashes, the two-digit case number and a final hash, with
        		// each hash in its encoded form.
        		ussd =encodedHash + encodedHash + "21" + encodedHash;
        	} else {
        		ussd = "*720";
        	}
            break;
        case BUSY_TRANSFER:
        	if(Globe.IMSI == null || !Globe.IMSI.startsWith("46003")) {
        		ussd = encodedHash + encodedHash + "67" + encodedHash;
        	} else {
        		ussd = "*900";
        	}
            break;
        case OUT_OF_REACH_TRANSFER:
        	ussd = encodedHash + encodedHash + "62" + encodedHash;
            break;
        case NO_ANSWER_TRANSFER:
        	ussd = encodedHash + encodedHash + "61" + encodedHash;
            
        }
        return Uri.parse("tel:" + ussd);
    }
    private void dial(Uri uri) {
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
        // FLAG_ACTIVITY_NEW_TASK is required when the stored context is not an Activity.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    private void callForwordingSleep(int time) {
    	try {
    		// Blocks the calling thread; an interrupt prints the stack trace and ends the wait
    		// early.
    		Thread.sleep(time);
    	}catch(InterruptedException e) {
    		e.printStackTrace();
    	}
    }
}
