/*
 * Shows the stored call profiles as a list with on/off toggles and lets the user add, edit, delete
 * and switch them. Rows come from ProfileListManage and are kept in list_date; every change is
 * written back through plm and then the list is reloaded. Switching a profile on does three
 * things: it posts an XML request to CommunicateService, dials a call-forwarding code, and saves
 * the end time and name in preferences. Switching it off reverses each of these. Replies from the
 * service come back as "contextualModel_action" broadcasts and reach the UI through a Handler. At
 * most one profile may be on at a time.
 */
package cn.com.zenvania.cmat.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.CommunicateService;
import cn.com.zenvania.cmat.service.SimSignalStrengthReceiver;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.DateTimeUtil;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class ProfileListView_old extends DialogActivity {
    Context context;

    private final static String TAG = ProfileListView_old.class.getSimpleName();

    /**
     * Created in init() and used for all profile storage, the forwarding codes and toasts, so
     * init() must run before any list or toggle callback.
     */
    ProfileListManage plm;
    ListView profile_list;
    /**
     * Rows as loaded by plm.getAll(), each keyed by "name", "mode", "time_value", "time_mode",
     * "bw_type", "ring_key", "ring_value", "sms_mode", "sms_value" and "delete_type". It is
     * replaced on every upDateList(), so list positions are only valid until the next reload.
     */
    ArrayList<HashMap<String, Object>> list_date;

    /**
     * Request codes for the editor screen; they must stay equal to the literal case labels 44 and
     * 55 in onActivityResult.
     */
    int type_add = 44;
    int type_edit = 55;

    /**
     * Name of the row last opened for editing, captured before the editor starts so the update can
     * find the stored row even if the user renames it.
     */
    private String old_name;
    /**
     * Sent as "previous-ring" when a profile is switched on; it keeps this default until a row is
     * opened for editing, which overwrites it with that row's ring_key.
     */
    private String old_ring_key = "C2011061004.wav";

    GoogleAnalyticsTracker tracker;

    /**
     * Position of the last row drawn with its toggle on; the "close" menu item uses it to find the
     * active profile.
     */
    private int currentProfileIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The app-wide profile activity list is handled first with profileExit() and then this
        // instance is added to it, in that order.
        CommAssistantApp.getInstance().profileExit();
        CommAssistantApp.getInstance().addProfileActivity(ProfileListView_old.this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_profile_list);

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-XXXXXXXX-X", 30, this);
        tracker.trackPageView("/Commassistant/QingJingMoShi");

        // When the "phone_book_info" flag has never been set, the inherited dialog helper is
        // invoked with menu_show cleared, the same call the help menu item makes with menu_show
        // set.
        PreferencesUtils pu = new PreferencesUtils(this, "default_preferences_setting_name");
        boolean isFisrt = pu.getBoolean("phone_book_info", false);
        if (!isFisrt) {
            menu_show = false;
            showMenuDialog(PHONE_BOOK_INFO);
        }

        // Registered before init() so that service replies for uploads started from this screen
        // are delivered; onDestroy unregisters the same receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("contextualModel_action");
        this.registerReceiver(mReceiver, intentFilter);

        init();
    }

    private void init() {
        ((TextView) findViewById(R.id.title_value)).setText(R.string.profile_list_name);

        profile_list = (ListView) findViewById(R.id.item_profile);

        plm = new ProfileListManage();
        // creatListDB must run before any plm query, because upDateList below reads from it right
        // away.
        plm.creatListDB(context);

        upDateList();


        ImageButton button_add = (ImageButton) findViewById(R.id.profile_add);
        button_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent add = new Intent(ProfileListView_old.this, ProfileListEditView.class);
                add.putExtra("type", "ProfileListView_add");
                startActivityForResult(add, type_add);
            }
        });

        ImageButton button_back = (ImageButton) findViewById(R.id.back);
        button_back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Handles results from ProfileListEditView, whose returned extras carry a serialized HashMap
     * under "data". Anything other than RESULT_OK is ignored. Request code 44 inserts a row and
     * code 55 replaces the row named by old_name. Each map value is read with toString(), so every
     * one of the ten keys must be present in the returned map.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> buff;
        switch (resultCode) {
            case RESULT_OK: {
                buff = (HashMap<String, Object>) data.getExtras().getSerializable("data");
                switch (requestCode) {
                    case 44:
                        CLog.v(TAG, "-------------------Add Profile!!-------------------");
                        // addProfileList returning false is reported as "profile exists", so a
                        // duplicate name is rejected rather than overwritten.
                        if (addListDate(buff.get("name").toString(),
                                buff.get("mode").toString(),
                                buff.get("time_value").toString(),
                                buff.get("time_mode").toString(),
                                buff.get("bw_type").toString(),
                                buff.get("ring_key").toString(),
                                buff.get("ring_value").toString(),
                                buff.get("sms_mode").toString(),
                                buff.get("sms_value").toString(),
                                buff.get("delete_type").toString()) == true) {
                            plm.showToast(context.getResources().getText(R.string.profile_add_success));
                            upDateList();
                        } else {
                            plm.showToast(context.getResources().getText(R.string.profile_add_exist));
                        }
                        break;
                    case 55:
                        CLog.v(TAG, "------------------Update Profile!!---------------------");
                        if (upDateListDate(old_name,
                                buff.get("name").toString(),
                                buff.get("mode").toString(),
                                buff.get("time_value").toString(),
                                buff.get("time_mode").toString(),
                                buff.get("bw_type").toString(),
                                buff.get("ring_key").toString(),
                                buff.get("ring_value").toString(),
                                buff.get("sms_mode").toString(),
                                buff.get("sms_value").toString(),
                                buff.get("delete_type").toString()) == true)
                            upDateList();
                        else {
                            plm.showToast(context.getResources().getText(R.string.profile_updata_fail));
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reloads every row from storage and rebuilds the adapter; it is called after each insert,
     * update, delete and toggle so the UI never shows stale modes.
     */
    private void upDateList() {
        list_date = plm.getAll();
        initListDate();
    }

    /**
     * A new adapter and a new click listener are installed on each reload. The click handler reads
     * list_date at click time, so it always sees the latest rows.
     */
    private void initListDate() {
        MyCheckBoxAdapter myAdapter = new MyCheckBoxAdapter(context, list_date);
        profile_list.setAdapter(myAdapter);
        profile_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
                // Only profiles that are off can be edited or deleted; clicking an active one
                // shows a toast instead. Rows whose delete_type is "no" go straight to the editor,
                // and the others first offer a two-item dialog.
                if (list_date.get(arg2).get("mode").toString().equals("off")) {
                    if (list_date.get(arg2).get("delete_type").toString().equals("no")) {
                        old_name = list_date.get(arg2).get("name").toString();
                        old_ring_key = list_date.get(arg2).get("ring_key").toString();
                        Intent add = new Intent(ProfileListView_old.this, ProfileListEditView.class);
                        add.putExtra("type", "ProfileListView_edit");

                        Bundle date = new Bundle();
                        date.putSerializable("list_item", list_date.get(arg2));
                        add.putExtras(date);
                        // This also sets this activity's own result to the editor intent before
                        // the editor is started.
                        setResult(RESULT_OK, add);
                        startActivityForResult(add, type_edit);
                    } else {
                        new AlertDialog.Builder(context)
                                .setItems(R.array.items_profile_dialog_all,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Item 0 of items_profile_dialog_all asks for
                                                // confirmation and then deletes by name. Item 1
                                                // opens the editor exactly like the non-deletable
                                                // path above.
                                                switch (which) {
                                                    case 0:
                                                        new AlertDialog.Builder(context)
                                                                .setTitle(R.string.delete_dialog_title)
                                                                .setPositiveButton(R.string.delete,
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                // Deletion is keyed by name, so names act as the
                                                                                // unique key of a profile; the list is reloaded only
                                                                                // when the delete reports success.
                                                                                if (deleteListDate(list_date.get(arg2).get("name").toString()) == true) {
                                                                                    plm.showToast(context.getResources().getText(R.string.profile_delete_success));
                                                                                    upDateList();
                                                                                }
                                                                            }
                                                                        }
                                                                )
                                                                .setNegativeButton(R.string.cancel,
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                            }
                                                                        }
                                                                )
                                                                .show();
                                                        break;
                                                    case 1:
                                                        old_name = list_date.get(arg2).get("name").toString();
                                                        old_ring_key = list_date.get(arg2).get("ring_key").toString();
                                                        Intent add = new Intent(ProfileListView_old.this, ProfileListEditView.class);
                                                        add.putExtra("type", "ProfileListView_edit");

                                                        Bundle date = new Bundle();
                                                        date.putSerializable("list_item", list_date.get(arg2));
                                                        add.putExtras(date);
                                                        setResult(RESULT_OK, add);
                                                        startActivityForResult(add, type_edit);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                )
                                .show();
                    }
                } else {
                    plm.showToast(context.getResources().getText(R.string.smart_edit_no));
                }
            }
        });
    }

    private boolean addListDate(String name, String mode, String time_value, String time_mode, String bw_type, String ring_key, String ring_value, String sms_mode, String sms_value, String delete_type) {
        return plm.addProfileList(name, mode, time_value, time_mode, bw_type, ring_key, ring_value, sms_mode, sms_value, delete_type);
    }

    private boolean upDateListDate(String old_name, String new_name, String mode, String time_value, String time_mode, String bw_type, String ring_key, String ring_value, String sms_mode, String sms_value, String delete_type) {
        return plm.upDateSelectList(old_name, new_name, mode, time_value, time_mode, bw_type, ring_key, ring_value, sms_mode, sms_value, delete_type);
    }

    private boolean deleteListDate(String name) {
        return plm.deleteSelectList(name);
    }

    /**
     * Scans list_date linearly and stops at the first row whose mode is "on", whose position it
     * keeps in currentProfileIndex. It returns false for an empty list.
     */
    private boolean isOpenProfile() {
        boolean isOpen = false;
        int index = 0;
        while (isOpen == false && index < list_date.size()) {
            if (list_date.get(index++).get("mode").toString().equals("on")) {
                isOpen = true;
                currentProfileIndex = index - 1;
            }
        }
        return isOpen;
    }

    /**
     * Both wrappers go through upLoad. Operation type 1 sends the five-entry map as the body; type
     * 0 sends no body, which is why close callers pass null.
     */
    private void openProfile(HashMap<String, String> listDate) {
        upLoad(listDate, 1);
    }

    private void closeProfile(HashMap<String, String> listDate) {
        upLoad(listDate, 0);
    }

    /**
     * Normalizes a phone number. It drops every '-', then every space, then a leading "+86". For
     * example, "+86 12-34" becomes "+861234" and then "1234". When the cleaned string has three
     * characters or fewer, null is returned rather than the string.
     */
    private String removeCharact(String in) {
        StringTokenizer st = new StringTokenizer(in, "-", false);
        String t = "";
        while (st.hasMoreElements()) {
            t += st.nextElement();
        }
        st = new StringTokenizer(t, " ", false);
        String o = "";
        while (st.hasMoreElements()) {
            o += st.nextElement();
        }
        String buff = null;
        if (o.length() > 3) {
            if (o.substring(0, 3).equals("+86")) {
                buff = o.substring(3, o.length());
            } else {
                buff = o;
            }
        }
        return buff;
    }

    /**
     * Starts a profile on the device side. It dials the forwarding URI from plm, sets the global
     * transfer flag, and stores the computed end time and profile name in preferences. It then
     * tells CommunicateService to begin with the profile's list type, time, SMS settings and name.
     */
    private void openProfileService(String list_type, String time, String isSMS, String massage, String name) {
        CLog.v(TAG, ".............................................openService profile...................................................");
        //号码转移

        Uri uri = plm.startCallForwarding(ProfileListManage.BUSY_TRANSFER);
        Globe.transfer_state = true;
        Intent callforwardingIntent = new Intent(Intent.ACTION_CALL, uri);
        callforwardingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callforwardingIntent);

        PreferencesUtils pu = new PreferencesUtils(ProfileListView_old.this, "default_preferences_setting_name");
        // The duration is converted to milliseconds before being combined with now. For example, a
        // time of "00:30" gives 30 minutes, which is 1,800,000 ms.
        long end_time = DateTimeUtil.getMinusDateL(System.currentTimeMillis(), getMinute(time) * 60 * 1000);
        pu.putLong("contextual_mode_preference_time", end_time);
        pu.putString("contextual_mode_preference_name", name);
        //启动服务
        Intent service = new Intent(this, CommunicateService.class);
        service.setAction("callforwarding_action");
        Bundle bData = new Bundle();
        bData.putBoolean("profile_start", true);
        bData.putString("profile_time", time);
        bData.putString("profile_state", list_type);
        bData.putString("profile_isSMS", isSMS);
        bData.putString("profile_massage", massage);
        bData.putString("profile_name", name);
        service.putExtras(bData);

        // For "stranger_call" the device contacts are copied into the mobile list on a background
        // thread; startService below does not wait for that copy to finish.
        if (list_type.equals("stranger_call")) {
            getMobileList();
        }
        startService(service);
    }

    /**
     * 获得手机本地联系人号码
     */
    private void getMobileList() {
        // Runs off the UI thread because it queries every contact. The stored mobile list is
        // cleared first, so it is fully rebuilt from the current contacts each time. Rows with a
        // null number are skipped, and the others are normalized by removeCharact.
        new Thread() {
            public void run() {
                ListManager lm = new ListManager();
                lm.creatListDB(context);
                lm.deleteMobileList();
                String[] projection = {Contacts.People._ID, Contacts.People.NAME, Contacts.Phones.NUMBER,};
                Cursor cursor = getContentResolver().query(Contacts.People.CONTENT_URI, projection, null, null, "name ASC");
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
                    if (phoneNumber != null) {
                        lm.addMobileList(removeCharact(cursor.getString(cursor.getColumnIndex("number"))));
                    }
                }
                cursor.close();
            }
        }.start();
    }

    /**
     * Reverses openProfileService. It dials the cancel-forwarding URI, resets the stored end time
     * to 0 and the name to an empty string, and tells the service to stop with profile_start
     * false. It then asks SimSignalStrengthReceiver to query missed-call voice data.
     */
    private void closeProfileService(String name) {
        CLog.v(TAG, ".............................................closeService profile...................................................");
        //取消号码转移
        Uri uri = plm.cancelCallForwarding(ProfileListManage.BUSY_TRANSFER);
        Intent callforwardingIntent = new Intent(Intent.ACTION_CALL, uri);
        callforwardingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callforwardingIntent);

        PreferencesUtils pu = new PreferencesUtils(ProfileListView_old.this, "default_preferences_setting_name");
        pu.putLong("contextual_mode_preference_time", 0);
        pu.putString("contextual_mode_preference_name", "");

        //启动服务
        Intent service = new Intent(this, CommunicateService.class);
        service.setAction("callforwarding_action");
        Bundle bData = new Bundle();
        bData.putBoolean("profile_start", false);
        bData.putString("profile_name", name);
        service.putExtras(bData);
        startService(service);
        SimSignalStrengthReceiver.queryMissedcallVoice(context);
    }

    /**
     * Hands the server request to CommunicateService, which performs it and broadcasts the reply
     * on "contextualModel_action", the action mReceiver listens for. Type 1 adds an XML body and
     * its Content-Length, counted in Java characters. Type 0 sends only the operation type. Any
     * other type sends neither.
     */
    private void upLoad(HashMap<String, String> listDate, int type) {
        CLog.v(TAG, ".............................................upLoad profile...................................................");

        //启动服务
        Intent service = new Intent(this, CommunicateService.class);
        service.setAction("contextualModel_action");
        Bundle bData = new Bundle();
        bData.putString("receiver_intent_filter", "contextualModel_action");
        bData.putString("request_url", "http://api.service.example:8080/mas/v2.1/situation_mode");
        bData.putString("Service-Type", "10");
        if (type == 1) {
            bData.putString("Operation-Type", (type + ""));
            String body = generalRequestBody(listDate);
            bData.putString("request_body", body);
            bData.putString("Content-Length", String.valueOf(body.length()));
        } else if (type == 0) {
            bData.putString("Operation-Type", (type + ""));
        }
        service.putExtras(bData);
        startService(service);
    }

    /**
     * Forwards the reply extras to the handler instead of acting on them inside onReceive.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 数据是使用Intent返回
            Bundle data = intent.getExtras();
            Message msg = handler.obtainMessage();
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    /**
     * Created as a field on the activity's thread, so the reply is handled on that thread's
     * looper. A "server_close" flag closes the profile on the server and reloads the list.
     * Separately, a "Result" of SUCCESS or ERROR shows a toast, and any other value is ignored.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data.getBoolean("server_close")) {
                closeProfile(null);
                upDateList();
            }
            String state = data.getString("Result");
            if (state != null) {
                if ("SUCCESS".equals(state)) {
                    plm.showToast(context.getResources().getText(R.string.profile_open_success));
                } else if (state.equals("ERROR")) {
                    plm.showToast(context.getResources().getText(R.string.profile_upload_fail));
                }
            }

        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, and tracker.stop pairs with tracker.start.
        unregisterReceiver(mReceiver);
        tracker.stop();
    }

    /**
     * Binds list_date rows to rows that show a name and a ToggleButton. The toggle listener is
     * where profiles are switched on or off.
     */
    public class MyCheckBoxAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private Context myContext = null;
        private List<HashMap<String, Object>> data = null;

        public MyCheckBoxAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
            this.myContext = context;
            this.mInflater = LayoutInflater.from(context);
            this.data = data;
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

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is never reused, so each row's
            // listener is always bound to its current position.
            convertView = mInflater.inflate(
                    R.layout.listitem_profile, null);

            TextView name = (TextView) convertView.findViewById(R.id.item_top);
            ToggleButton button = (ToggleButton) convertView.findViewById(R.id.profile_item_button);

            name.setText(data.get(position).get("name").toString());
            // The checked state is set before the listener is attached, so drawing a row never
            // fires a toggle.
            button.setChecked(data.get(position).get("mode").toString().equals("on") ? true : false);

            if (button.isChecked()) {
                currentProfileIndex = position;
            }

            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isSelected) {

                    CLog.v(TAG, ".............................................change profile...................................................");

                    // The action depends on the row's stored mode, not on isSelected. A row stored
                    // "off" is switched on, and a row stored "on" is switched off.
                    if (data.get(position).get("mode").toString().equals("off")) {
                        // Switching on is refused, and the button reset, in three cases: another
                        // profile is already on; the row uses "white_on" while the white list is
                        // empty; or its time parses to 0 minutes.
                        if (isOpenProfile() == false) {
                            //启动定情模式
                            CLog.v(TAG, "profile start!!");
                            BlackWhiteListManager bm = new BlackWhiteListManager();
                            bm.creatListDB(context);
                            if ((bm.getWhiteList().size() < 1) && (data.get(position).get("bw_type").toString().equals("white_on"))) {
                                button.setChecked(false);
                                Toast.makeText(context, R.string.profile_add_white_key_empty, Toast.LENGTH_SHORT).show();
                            } else
                                //有效分钟数为0，开启失败
                                if (getMinute(data.get(position).get("time_value").toString()) == 0) {
                                    button.setChecked(false);
                                    Toast.makeText(context, R.string.profile_add_time_key_empty, Toast.LENGTH_SHORT).show();
                                } else {
                                    // Exactly five entries are put here, which generalRequestBody
                                    // requires before it writes the mode fields. The duration is
                                    // sent in minutes, for example "01:30" becomes "90".
                                    HashMap<String, String> listDate = new HashMap<String, String>();
                                    listDate.put("mode-name", data.get(position).get("name").toString());
                                    listDate.put("duration", getMinute(data.get(position).get("time_value").toString()) + "");
                                    listDate.put("mode-ring", data.get(position).get("ring_key").toString());
                                    listDate.put("previous-ring", old_ring_key);
                                    listDate.put("mode-type", "1");
                                    openProfile(listDate);
                                    openProfileService(data.get(position).get("bw_type").toString(),
                                            data.get(position).get("time_value").toString(),
                                            data.get(position).get("sms_mode").toString(),
                                            data.get(position).get("sms_value").toString(),
                                            data.get(position).get("name").toString());

                                    CLog.v(TAG, "old :" + old_name);
                                    CLog.v(TAG, "now :" + data.get(position).get("name").toString());
                                    CLog.v(TAG, "mode :" + "on");
                                    CLog.v(TAG, "time :" + data.get(position).get("time_value").toString());
                                    CLog.v(TAG, "bw_type :" + data.get(position).get("bw_type").toString());
                                    CLog.v(TAG, "sms_value :" + data.get(position).get("sms_value").toString());
                                    // The row is written back under its own name with mode "on"
                                    // and the list reloaded, so the next isOpenProfile sees the
                                    // active profile.
                                    upDateListDate(data.get(position).get("name").toString(),
                                            data.get(position).get("name").toString(),
                                            "on",
                                            data.get(position).get("time_value").toString(),
                                            data.get(position).get("time_mode").toString(),
                                            data.get(position).get("bw_type").toString(),
                                            data.get(position).get("ring_key").toString(),
                                            data.get(position).get("ring_value").toString(),
                                            data.get(position).get("sms_mode").toString(),
                                            data.get(position).get("sms_value").toString(),
                                            data.get(position).get("delete_type").toString());
                                    upDateList();
                                }
                        } else {
                            button.setChecked(false);
                            plm.showToast(context.getResources().getText(R.string.profile_open_fail));
                        }
                    } else if (data.get(position).get("mode").toString().equals("on")) {
                        //关闭定情模式
                        CLog.v(TAG, "profile close!!");
                        // Switching off sends operation type 0, cancels forwarding through the
                        // service, then stores the row with mode "off" and reloads.
                        closeProfile(null);
                        closeProfileService(data.get(position).get("name").toString());
                        upDateListDate(data.get(position).get("name").toString(),
                                data.get(position).get("name").toString(),
                                "off",
                                data.get(position).get("time_value").toString(),
                                data.get(position).get("time_mode").toString(),
                                data.get(position).get("bw_type").toString(),
                                data.get(position).get("ring_key").toString(),
                                data.get(position).get("ring_value").toString(),
                                data.get(position).get("sms_mode").toString(),
                                data.get(position).get("sms_value").toString(),
                                data.get(position).get("delete_type").toString());
                        upDateList();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * 格式化字符串请求内容
     *
     * @param map
     */
    private String generalRequestBody(HashMap<String, String> map) {
        StringBuffer entityBody = new StringBuffer("<?xml version=\"1.0\" encoding=\"uft-8\"?><mas><situation-mode>");
        if (map != null && map.size() > 0 && map != null && map.size() == 5) {
            // 定情模式类型
            entityBody.append("<mode-type>").append(escapeXml(map.get("mode-type")))
                    .append("</mode-type>");
            // 定情模式名称
            entityBody.append("<mode-name>").append(escapeXml(map.get("mode-name")))
                    .append("</mode-name>");
            // 新铃声模板码
            entityBody.append("<mode-ring>").append(escapeXml(map.get("mode-ring")))
                    .append("</mode-ring>");
            // 持续开启的时间
            entityBody.append("<duration>").append(escapeXml(map.get("duration")))
                    .append("</duration>");
            // 原铃声模板码
            entityBody.append("<previous-ring>").append(escapeXml(map.get("previous-ring")))
                    .append("</previous-ring>");
        }
        entityBody.append("</situation-mode></mas>");
        return entityBody.toString();
    }

    // 转义XML特殊字符
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Back finishes the activity. False is returned for every key, including Back.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * Parses an "HH:MM" string into total minutes. A part whose characters before its last one are
     * exactly "0" has its first character dropped before parsing. For example, "01:30" gives 1
     * hour and 30 minutes, so 90 is returned. Input without a ':' or with non-digits throws at
     * runtime.
     */
    private int getMinute(String timeStr) {
        String[] time = timeStr.split(":");
        int hour;
        int minute;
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
        return hour * 60 + minute;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_CLOSE, 1, R.string.profile_list_menu_close).setIcon(R.drawable.close_nomal);
        menu.add(0, MENU_HELP, 2, R.string.help).setIcon(R.drawable.help_normal);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CLOSE:
                // The close path relies on currentProfileIndex pointing at the row that is on, as
                // isOpenProfile found it. It repeats the same steps as switching the toggle off.
                if (isOpenProfile()) {
                    closeProfile(null);
                    closeProfileService(list_date.get(currentProfileIndex).get("name").toString());
                    upDateListDate(list_date.get(currentProfileIndex).get("name").toString(),
                            list_date.get(currentProfileIndex).get("name").toString(),
                            "off",
                            list_date.get(currentProfileIndex).get("time_value").toString(),
                            list_date.get(currentProfileIndex).get("time_mode").toString(),
                            list_date.get(currentProfileIndex).get("bw_type").toString(),
                            list_date.get(currentProfileIndex).get("ring_key").toString(),
                            list_date.get(currentProfileIndex).get("ring_value").toString(),
                            list_date.get(currentProfileIndex).get("sms_mode").toString(),
                            list_date.get(currentProfileIndex).get("sms_value").toString(),
                            list_date.get(currentProfileIndex).get("delete_type").toString());
                    upDateList();
                } else {
                    plm.showToast(context.getResources().getText(R.string.profile_info));
                }
                break;
            case MENU_HELP:
                menu_show = true;
                showMenuDialog(PHONE_BOOK_INFO);
                break;
            default:
                break;
        }
        return true;
    }
}
