/*
 * Tests the CallHelperMain dashboard reached through Host.toDashboard, with no server data file.
 * It covers what each tile opens and how tile 3 follows the registration and order preferences. It
 * also checks the menu's polling interval, about and exit items, the back key, SIM-state dialogs,
 * the running notification, the no-network dialog and the call transfer guide. Preferences are
 * committed before the click or launch they are meant to steer.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;

import cn.com.zenvania.cmat.activity.BlackWhiteListView;
import cn.com.zenvania.cmat.activity.CallHelperMain;
import cn.com.zenvania.cmat.activity.FeedBackView;
import cn.com.zenvania.cmat.activity.Help;
import cn.com.zenvania.cmat.activity.MissedCallActivity;
import cn.com.zenvania.cmat.activity.OrderBusiness;
import cn.com.zenvania.cmat.activity.RegistActivity;
import cn.com.zenvania.cmat.activity.SettingPreference;
import cn.com.zenvania.cmat.activity.SpecficToneActivity;
import cn.com.zenvania.cmat.activity.VoiceMessage;
import cn.com.zenvania.cmat.service.CommunicateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	private Host host;
	private CallHelperMain main;

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private void start() throws Exception {
		host = new Host(null, Host.IMSI, false);
		assertTrue(host.toDashboard());
		main = (CallHelperMain) host.current;
	}

	private SharedPreferences prefs(String name) {
		return host.app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Looks up ImageButton_<i> by resource name and pumps 100 ms so a queued start is handed on;
	 * returns main itself when the click only shows a dialog.
	 */
	private Activity tile(int i) {
		main.findViewById(main.getResources().getIdentifier("ImageButton_" + i, "id", main.getPackageName())).performClick();
		host.pump(100);
		return host.current;
	}

	/**
	 * Does nothing when no screen was opened; otherwise Host sees the finishing activity during a
	 * pump and puts main back on top.
	 */
	private void back() {
		if (host.current != main) {
			host.current.finish();
			assertTrue(host.pumpUntil(() -> host.current == main, 5000));
		}
	}

	/**
	 * Reads the message of the most recent alert dialog, whichever screen showed it.
	 */
	private String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void eachTileOpensItsScreen() throws Exception {
		start();
		// Slots 3 and 6 are null: tile 3 depends on preferences and tile 6 leaves the app.
		Class<?>[] screens = { MissedCallActivity.class, VoiceMessage.class, SpecficToneActivity.class, null,
				BlackWhiteListView.class, FeedBackView.class, null, SettingPreference.class, Help.class };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] != null) {
				assertEquals(screens[i], tile(i).getClass());
				back();
			}
		}
		// Tile 6's intent targets another package, so Host records it in outside; its last entry
		// is the SMS compose intent with the recommendation text as body.
		tile(6);
		Intent sms = host.outside.get(host.outside.size() - 1);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(host.app.getString(R.string.app_recommendation), sms.getStringExtra("sms_body"));
	}

	@Test
	public void tileThreeFollowsTheRegistrationAndOrderState() throws Exception {
		start();
		// With no registration state stored, tile 3 opens the registration screen.
		assertEquals(RegistActivity.class, tile(3).getClass());
		back();
		// State "1" shows the registration-waiting dialog instead of a screen.
		prefs("default_preferences_setting_name").edit().putString("regist_state_preference_key", "1").commit();
		tile(3);
		assertEquals(host.app.getString(R.string.regist_waitting_msg), dialog());
		// State "2" opens the order screen.
		prefs("default_preferences_setting_name").edit().putString("regist_state_preference_key", "2").commit();
		assertEquals(OrderBusiness.class, tile(3).getClass());
		back();
		// With registration at "2" and an order marked "1", tile 3 shows the order-waiting dialog.
		prefs("default_preferences_setting_name").edit().putString("ordered_business_preference_key", "1").commit();
		tile(3);
		assertEquals(host.app.getString(R.string.order_business_waitting_dialog_msg), dialog());
	}

	@Test
	public void theMenuSetsThePollingIntervalShowsAboutAndExits() throws Exception {
		start();
		// Chooser item 1 confirmed stores 10 under "time" and arms polling_alarm_filter about
		// 600000 ms (10 minutes) out, within 30 seconds.
		shadowOf(main).clickMenuItem(Menu.FIRST);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump(200);
		assertEquals(10, prefs("polling_time").getInt("time", 0));
		assertTrue(Math.abs(host.alarmIn("polling_alarm_filter") - 600000L) < 30000L);

		// Menu.FIRST + 2 shows the about text; Menu.FIRST + 5 asks to exit, and confirming
		// finishes main.
		shadowOf(main).clickMenuItem(Menu.FIRST + 2);
		assertEquals(host.app.getString(R.string.software_about), dialog());

		shadowOf(main).clickMenuItem(Menu.FIRST + 5);
		assertEquals(host.app.getString(R.string.exit_dialog_title), dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump(200);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backGoesToTheHomeScreen() throws Exception {
		start();
		// The back key starts the home intent, which resolves to the launcher Host registers;
		// being outside the app, it lands in outside.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.pump(100);
		assertEquals("com.android.launcher.Launcher",
				host.outside.get(host.outside.size() - 1).getComponent().getClassName());
	}

	@Test
	public void aSimThatIsNotReadyIsShown() throws Exception {
		host = new Host(null, Host.IMSI, false);
		TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM state is set before launch, so startup already sees it.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertTrue(host.toDashboard());
		assertEquals(host.app.getString(R.string.sim_state_absent), dialog());
	}

	@Test
	public void aSimStateTheAppDoesNotNameIsShownAsUnknown() throws Exception {
		host = new Host(null, Host.IMSI, false);
		TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// A state with no message of its own falls to the unknown-state text.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_NOT_READY);
		assertTrue(host.toDashboard());
		assertEquals(host.app.getString(R.string.sim_state_unknow), dialog());
	}

	@Test
	public void theRunningNotificationShowsTheRunningProfile() throws Exception {
		host = new Host(null, Host.IMSI, false);
		// Both preferences are committed before launch; the first notification's content text is
		// the profile name.
		prefs("default_preferences_setting_name").edit().putBoolean("settings_icon_show", true).commit();
		prefs("profile_name").edit().putBoolean("profile_state", true).putString("profile_name", "会议(拒接陌生电话)").commit();
		assertTrue(host.toDashboard());
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("会议(拒接陌生电话)", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
	}

	@Test
	public void threeFailedConnectionsShowTheNoNetworkDialog() throws Exception {
		start();
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection while CommunicateService runs
		// missedCall_action; the test waits up to 10 seconds for the dialog titled with
		// net_dialog_content.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.app.startService(new Intent(host.app, CommunicateService.class).setAction("missedCall_action"));
		assertTrue(host.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& host.app.getString(R.string.net_dialog_content).equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
	}

	@Test
	public void aCallTransferShowsTheGuide() throws Exception {
		start();
		// A bare "call_transfer" broadcast makes the dashboard show the guide text.
		host.app.sendBroadcast(new Intent("call_transfer"));
		host.pump(100);
		assertEquals(host.app.getString(R.string.guide_content), dialog());
	}
}
