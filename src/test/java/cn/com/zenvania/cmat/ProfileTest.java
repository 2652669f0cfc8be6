/*
 * Drives the profile list of a logged-in, ordered phone against the stub server. Turning a profile
 * on or off changes the server's situation mode, dials forwarding codes, and sets or clears the
 * running flag, notification and end time. The tests also cover refusing a second profile, a
 * single end by alarm, black and white lists on a new profile, closing from the menu, and
 * re-arming after reboot. setUp waits for the order state "2" before opening ProfileListView_old,
 * and the helpers find rows by their text rather than by position.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.com.zenvania.cmat.DataBase.MissedCallData;
import cn.com.zenvania.cmat.activity.BlackWhiteListManager;
import cn.com.zenvania.cmat.activity.CallHelperMain;
import cn.com.zenvania.cmat.activity.ProfileListEditView;
import cn.com.zenvania.cmat.activity.ProfileListManage;
import cn.com.zenvania.cmat.activity.ProfileListView_old;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private Host host;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		assertTrue(host.toDashboard());
		// The settings sync after the login gives the ordered state and the forwarding number.
		assertTrue(host.pumpUntil(() -> "2".equals(prefs("default_preferences_setting_name")
				.getString("ordered_business_preference_key", "0")), 20000));
		// ImageButton_3 on the dashboard opens the profile list.
		host.current.findViewById(R.id.ImageButton_3).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof ProfileListView_old, 5000));
		list = (ListView) host.current.findViewById(R.id.item_profile);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private SharedPreferences prefs(String name) {
		return host.app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Scans the rows by item_top text; a missing profile fails the test with an AssertionError
	 * carrying its name.
	 */
	private int row(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View v = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) v.findViewById(R.id.item_top)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	private void toggle(String name) {
		// The click goes to a newly built row view and acts through the listener the adapter gives
		// it; 500 ms of pumping lets the work that follows run.
		android.view.View v = list.getAdapter().getView(row(name), null, list);
		((ToggleButton) v.findViewById(R.id.profile_item_button)).performClick();
		host.pump(500);
	}

	private String dialled() {
		// Reads the last outgoing intent, so at least one must have been sent, or index -1 throws.
		return host.outside.get(host.outside.size() - 1).getData().toString();
	}

	private Map<String, String> serverMode() {
		// This is the server's record for Host.IMSI; an empty map means no mode is on there.
		return host.server.phones.get(Host.IMSI).situationMode;
	}

	private boolean running() {
		return prefs("callforwarding_preference").getBoolean("profile_start", false);
	}

	@Test
	public void aProfileTurnsOnAndOffWithTheServerAndCallForwarding() {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		toggle("会议");
		// The server receives a duration of "180" minutes for this profile.
		assertTrue(host.pumpUntil(() -> "180".equals(serverMode().get("duration")), 10000));
		assertEquals("会议", serverMode().get("mode-name"));
		// %23 is the URL-encoded '#' in the dialled tel URI.
		assertEquals("tel:**67*13900000000%23", dialled());
		assertTrue(running());
		assertNotNull(shadowOf(nm).getNotification(20110530));
		long end = prefs("default_preferences_setting_name").getLong("contextual_mode_preference_time", 0);
		// 179 minutes leaves one minute of slack below the 180 minutes: end must be later than now
		// plus 10,740,000 ms.
		assertTrue(end > System.currentTimeMillis() + 179 * 60000L);
		host.current.findViewById(R.id.back).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof CallHelperMain, 5000));
		assertTrue(((TextView) host.current.findViewById(R.id.profileText)).getText().toString().startsWith("会议"));

		// The list screen is a new activity, so list must be fetched again before the next toggle.
		host.current.findViewById(R.id.ImageButton_3).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof ProfileListView_old, 5000));
		list = (ListView) host.current.findViewById(R.id.item_profile);
		toggle("会议");
		assertTrue(host.pumpUntil(() -> serverMode().isEmpty(), 10000));
		// Turning the profile off dials the cancel code, clears the running flag and removes the
		// notification.
		assertEquals("tel:%23%2367%23", dialled());
		assertFalse(running());
		assertNull(shadowOf(nm).getNotification(20110530));
	}

	@Test
	public void aSecondProfileIsRefusedWhileOneIsOn() {
		toggle("会议");
		toggle("睡眠");
		// The refusal is shown as a toast, and the first profile stays on while the second stays
		// off.
		assertEquals(host.app.getString(R.string.profile_open_fail), ShadowToast.getTextOfLatestToast());
		assertEquals("on", mode("会议"));
		assertEquals("off", mode("睡眠"));
		// Clicking the running profile's row is answered with the smart_edit_no toast.
		list.performItemClick(null, row("会议"), 0);
		assertEquals(host.app.getString(R.string.smart_edit_no), ShadowToast.getTextOfLatestToast());
	}

	@SuppressWarnings("unchecked")
	private String mode(String name) {
		android.view.View v = list.getAdapter().getView(row(name), null, list);
		// The checked state comes from a freshly built row, so it reflects the adapter's current
		// data.
		return ((ToggleButton) v.findViewById(R.id.profile_item_button)).isChecked() ? "on" : "off";
	}

	@Test
	public void theEndAlarmTurnsTheProfileOffOnceAndATurnedOffOneNoLongerEnds() {
		toggle("会议");
		assertTrue(host.pumpUntil(() -> "180".equals(serverMode().get("duration")), 10000));
		// Forwarding of all calls is cancelled before forwarding when busy is set.
		assertEquals("tel:%23%2321%23", host.outside.get(host.outside.size() - 2).getData().toString());
		toggle("会议");
		assertTrue(host.pumpUntil(() -> serverMode().isEmpty(), 10000));
		// alarmIn returning Long.MIN_VALUE is what the test expects once no CallForwarding_Action
		// alarm is left after turning off.
		assertEquals(Long.MIN_VALUE, host.alarmIn("CallForwarding_Action"));
		toggle("会议");
		assertTrue(host.pumpUntil(() -> "180".equals(serverMode().get("duration")), 10000));
		int before = host.outside.size();
		// 181 minutes is one past the 180-minute duration, so the end alarm is due.
		host.passTime(181 * 60000L);
		assertTrue(host.pumpUntil(() -> serverMode().isEmpty(), 10000));
		assertFalse(running());
		host.pump(300);
		// Only intents sent after before are counted; the cancel code must appear exactly once, so
		// the alarm ends the profile a single time.
		assertEquals(1, host.outside.subList(before, host.outside.size()).stream()
				.filter(i -> "tel:%23%2367%23".equals(String.valueOf(i.getData()))).count());
		assertEquals("off", mode("会议"));
	}

	@Test
	public void aBlackListedCallerIsRejectedAndRecordedAndAWhiteListedOneRings() {
		BlackWhiteListManager lists = new BlackWhiteListManager();
		lists.creatListDB(host.app);
		lists.addBlackList("13800138000", "张三", "user", null, null);
		lists.addWhiteList("13900210000", "李四", "user", null, null);
		// The third entry carries a +86 prefix, stored as given.
		lists.addBlackList("+8613700000001", "王五", "user", null, null);
		AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate is set first so the test can see that this mode is restored after a rejected
		// call.
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		host.current.findViewById(R.id.profile_add).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof ProfileListEditView, 5000));
		((EditText) host.current.findViewById(R.id.add_profile_name)).setText("拒接");
		// btn_bottomleft saves the new profile, named in the editor, and returns to the list.
		host.current.findViewById(R.id.btn_bottomleft).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof ProfileListView_old, 5000));
		list = (ListView) host.current.findViewById(R.id.item_profile);
		toggle("拒接");
		assertTrue(running());

		// callsEnded is static and never reset, so the count is read before ringing and compared
		// by difference.
		int ended = ShadowPhoneTelecomManager.callsEnded;
		host.ring("13800138000");
		assertEquals(ended + 1, ShadowPhoneTelecomManager.callsEnded);
		assertEquals(1, new MissedCallData(host.app).querySameNum("13800138000").getCount());
		// The ringer is back in the mode the user had.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		host.ring("13900210000");
		// The white-listed call ends no call and leaves no missed-call record.
		assertEquals(ended + 1, ShadowPhoneTelecomManager.callsEnded);
		assertEquals(0, new MissedCallData(host.app).querySameNum("13900210000").getCount());
	}

	@Test
	public void theMenuClosesTheProfileThatIsOnBelowTheScreen() {
		ProfileListManage plm = new ProfileListManage();
		plm.creatListDB(host.app);
		// Twenty more profiles push the last one below the visible screen.
		for (int i = 1; i <= 20; i++) {
			plm.addProfileList("模式" + i, "off", "1:0", "single", "all_call", "C2011061004.wav", "", "false", "", "yes");
		}
		// Finishing and reopening the list makes it load the added rows.
		host.current.finish();
		assertTrue(host.pumpUntil(() -> host.current instanceof CallHelperMain, 5000));
		host.current.findViewById(R.id.ImageButton_3).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof ProfileListView_old, 5000));
		list = (ListView) host.current.findViewById(R.id.item_profile);
		toggle("模式20");
		assertTrue(host.pumpUntil(() -> !serverMode().isEmpty(), 10000));
		// Menu item 4 closes the profile that is on, here the one off screen.
		shadowOf(host.current).clickMenuItem(4);
		assertTrue(host.pumpUntil(() -> serverMode().isEmpty(), 10000));
		assertEquals("off", mode("模式20"));
	}

	@Test
	public void afterARebootAProfileStillRunningIsArmedAgain() {
		SharedPreferences.Editor e = prefs("default_preferences_setting_name").edit();
		// The end time, 30 minutes ahead, and the profile name are stored before the boot
		// broadcast, as a running profile would leave them.
		e.putLong("contextual_mode_preference_time", System.currentTimeMillis() + 30 * 60000L);
		e.putString("contextual_mode_preference_name", "会议").commit();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.pumpUntil(() -> shadowOf(nm).getNotification(20110530) != null, 5000));
		// The re-armed alarm must be within 2 minutes of 30 minutes, that is, between 1,680,000
		// and 1,920,000 ms.
		assertTrue(Math.abs(host.alarmIn("CallForwarding_Action") - 30 * 60000L) < 2 * 60000L);
	}
}
