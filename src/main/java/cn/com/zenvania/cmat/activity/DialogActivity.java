/*
 * Base activity that shows numbered help notices and adds a shared options menu. onCreate inflates
 * a help view holding a message text and a checkbox. Subclasses call showMenuDialog with one of
 * the _INFO ids, which indexes helpStr, message and help_key together. A listener set through
 * setUpdateListener runs once, when the first-run notice is dismissed.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

public class DialogActivity extends Activity{
	protected OnUpdataListener updateListener;
	
	/**
	 * MENU_UPDATE, MENU_DELETE_ALL, MENU_HELP and MENU_CLOSE are Menu.FIRST plus 0, 1, 2 and 3
	 * respectively. A subclass constant with the same value is matched by the same menu item.
	 */
	protected static final int MENU_UPDATE = Menu.FIRST;
	protected static final int MENU_HELP = Menu.FIRST + 2;
	private String TAG = "DIALOGACTIVITY";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must run before any showMenuDialog call, because the help view and its widgets are
		// created here and reused by every first-run dialog.
		super.onCreate(savedInstanceState);
		res = getResources();
		helpStr = res.getStringArray(R.array.help_title);
		help = LayoutInflater.from(this).inflate(R.layout.layout_help, null);
		help_msg = (TextView)help.findViewById(R.id.help_msg);
		help_choose = (CheckBox)help.findViewById(R.id.help_choose);
	}

	protected static final int MENU_CLOSE = Menu.FIRST + 3;
	protected static final int MENU_DELETE_ALL = Menu.FIRST + 1;

	protected static final String  VOICE_MESSAGE_INFO_KEY = "voice_message_info";
	protected static final int VOICE_MESSAGE_INFO = 1;
	protected static final String  CALL_SMS_REMIND_INFO_KEY = "call_sms_remind_info";
	protected static final int CALL_SMS_REMIND_INFO = 0;
	protected static final String  BOOT_REMIND_INFO_KEY = "boot_remind_info";
	protected static final int BOOT_REMIND_INFO = 2;
	protected static final String  SPECIFIC_TONE_INFO_KEY = "specific_tone_info";
	protected static final int SPECIFIC_TONE_INFO = 3;
    /* 电讯云名片 */
	protected static final String  PHONE_BOOK_INFO_KEY = "phone_book_info";
	protected static final int PHONE_BOOK_INFO = 4;	
	protected static final String  CALLER_NOTIFY_INFO_KEY = "caller_nofity_info";
	protected static final int CALLER_NOTIFY_INFO = 5;
	/* 号码前缀转换 */
	protected static final String  NUMBER_CHANGE_MESSAGE_INFO_KEY = "number_change_message_info";
	protected static final int NUMBER_CHANGE_MESSAGE_INFO = 6;
	protected static final String  PHONE_BOOK_REMIND_INFO_KEY = "phone_book_remind";
	protected static final int PHONE_BOOK_REMIND_INFO = 7;	
	
	/**
	 * Indexed by the same id as helpStr and message. Each _INFO_KEY string equals the entry at its
	 * _INFO index, so CALLER_NOTIFY_INFO (5) gives "caller_nofity_info".
	 */
	protected static final String[] help_key=new String[]{
		"call_sms_remind_info",
		"voice_message_info",
		"boot_remind_info",
		"specific_tone_info",
		"phone_book_info",
		"caller_nofity_info",
		"number_change_message_info",
		"phone_book_remind" };
	
    
	
    View help;
    TextView help_msg;
    CheckBox help_choose;
    String[] helpStr;
    Resources res;
    /**
     * false selects the first-run dialog with the checkbox, and true selects the plain help dialog
     * opened from the menu.
     */
    boolean menu_show;
	   
	private int[] message = {
			R.string.callSmsRemindInfo,
			R.string.voiceMessageInfo,
			R.string.smartSMS_list_name,
			R.string.bootRemindInfo,
			R.string.specificToneInfo,
			R.string.phoneBookInfo,
			R.string.callerNotifyInfo,
			R.string.bootRemindInfo1};
	
	protected void showMenuDialog(final int id){
		// In the first-run form, dismissing with the checkbox unchecked stores true under
		// help_key[id], which callers read to skip the notice. The update listener, if set, runs
		// and is then cleared, so it fires at most once.
		if(!menu_show){
			help_msg.setText(message[id]);
			final PreferencesUtils pu = new PreferencesUtils(this, "default_preferences_setting_name");
			new AlertDialog.Builder(this)
			.setTitle(helpStr[id])
			.setView(help)
			.setNegativeButton(R.string.enable_display,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if(!help_choose.isChecked()){
	            		pu.putBoolean(help_key[id], true);
	            	}
	            	if(updateListener!=null){
	            		updateListener.update();
	            		updateListener = null;
	            	}

	            }
	        })
	        .create()
	        .show();
		}else{
			new AlertDialog.Builder(this)
			.setTitle(helpStr[id])
            .setMessage(message[id])
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create()
            .show();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items appear in every subclass's menu. Selections are handled by the subclass's
		// onOptionsItemSelected.
		menu.add(Menu.NONE, MENU_DELETE_ALL, Menu.FIRST, R.string.delete_all).setIcon(R.drawable.deleteall_normal);
		menu.add(Menu.NONE, MENU_HELP, Menu.FIRST, R.string.help).setIcon(R.drawable.help_normal);
		return true;
	}
	
	public void setUpdateListener(OnUpdataListener updateListener){
		this.updateListener = updateListener;
	}
	
	public interface OnUpdataListener{
		public void update();
	}
}
