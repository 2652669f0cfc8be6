/*
 * Starts the app for an IMSI the stub data marks unregistered or unordered, using inline data
 * lines passed to Host.data. The tests walk the registration and order dialogs, checking the SMS
 * sent and the states stored in default_preferences_setting_name. In the tests here, the state
 * reaches "2" only when an sms line for the phone is given. Without one, order polling stops after
 * six status requests.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import cn.com.zenvania.cmat.activity.CallHelperMain;
import cn.com.zenvania.cmat.activity.OrderBusiness;
import cn.com.zenvania.cmat.activity.ProfileListView_old;
import cn.com.zenvania.cmat.activity.RegistActivity;
import cn.com.zenvania.cmat.utils.QueryStatusTimer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * This IMSI differs from Host.IMSI, so the sample data's phone is not reused.
	 */
	private static final String NEW = "460009876543210";
	private Host host;

	@After
	public void tearDown() throws Exception {
		// QueryStatusTimer comes from getInstance and can outlive the host, so it is stopped
		// before the host closes.
		QueryStatusTimer.getInstance(host.app, "0").stopTimer();
		host.close();
	}

	/** The start; the settings sync after the login finds the phone not registered or not ordered. */
	private void start(String... data) throws Exception {
		host = new Host(Host.data(data), NEW, false);
		host.launch();
	}

	private String state(String key) {
		SharedPreferences p = host.app.getSharedPreferences("default_preferences_setting_name", Context.MODE_PRIVATE);
		// An unset key reads as "0", the same value as a phone not yet registered or ordered.
		return p.getString(key, "0");
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The 200 ms pump lets the click's work run before the next check.
		host.pump(200);
	}

	@Test
	public void registeringBySmsEndsRegisteredWhenTheOperatorSaysSo() throws Exception {
		start("phone|" + NEW + "|reg=0|order=0", "sms|" + NEW + "|register");
		assertTrue(host.pumpUntil(() -> host.current instanceof RegistActivity, 30000));
		answer(AlertDialog.BUTTON_POSITIVE);
		// sentSms must hold exactly this one message; anything more or less fails.
		assertEquals(List.of("12114:ZC"), host.sentSms);
		assertTrue(host.pumpUntil(() -> "2".equals(state("regist_state_preference_key")), 30000));
		// Registering leaves the order state untouched at "0".
		assertEquals("0", state("ordered_business_preference_key"));
	}

	@Test
	public void cancellingTheRegistrationChangesNothing() throws Exception {
		start("phone|" + NEW + "|reg=0|order=0", "sms|" + NEW + "|register");
		assertTrue(host.pumpUntil(() -> host.current instanceof RegistActivity, 30000));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(host.pumpUntil(() -> host.current instanceof CallHelperMain, 5000));
		// Cancelling sends no SMS and leaves the registration state at "0".
		assertEquals(List.of(), host.sentSms);
		assertEquals("0", state("regist_state_preference_key"));
	}

	private void syncToOrder() {
		assertTrue(host.pumpUntil(() -> host.current instanceof OrderBusiness, 30000));
		// The phone is already registered ("2") when the order dialog appears.
		assertEquals("2", state("regist_state_preference_key"));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("10086:KTLDTX"), host.sentSms);
	}

	@Test
	public void orderingBySmsEndsOrderedAndTheProfilesOpen() throws Exception {
		start("phone|" + NEW + "|reg=1|order=0", "sms|" + NEW + "|order");
		syncToOrder();
		// The order state reaches "2", after which the profile list opens from the dashboard.
		assertTrue(host.pumpUntil(() -> "2".equals(state("ordered_business_preference_key")), 30000));
		assertTrue(host.pumpUntil(() -> host.current instanceof CallHelperMain, 5000));
		host.current.findViewById(R.id.ImageButton_3).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof ProfileListView_old, 5000));
	}

	@Test
	public void orderPollingGivesUpAfterSixTries() throws Exception {
		start("phone|" + NEW + "|reg=1|order=0");
		syncToOrder();
		// 75 seconds of pumped time spans the polling; the server must see exactly 6
		// service_status requests.
		host.pump(75000);
		assertEquals(Integer.valueOf(6), host.server.requests.get("service_status"));
		// With no answer, the state stays at "1", not "2".
		assertEquals("1", state("ordered_business_preference_key"));
		host.current.findViewById(R.id.ImageButton_3).performClick();
		host.pump(200);
		// In state "1", ImageButton_3 shows the waiting dialog instead of the profile list.
		assertEquals(host.app.getString(R.string.order_business_waitting_dialog_msg),
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
