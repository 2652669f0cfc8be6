/*
 * Covers the settings sync that follows the login, with each test building a Host on its own
 * server data. A registered and ordered phone must end with both states at 2, its alert and tone
 * settings stored, the forwarding code dialled and exactly one ld_service request. Phones that are
 * unregistered or unordered must land on the matching dialog, with the states reset as expected.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.zenvania.cmat.DataBase.VoiceMailData;
import cn.com.zenvania.cmat.activity.OrderBusiness;
import cn.com.zenvania.cmat.activity.ProfileListView_old;
import cn.com.zenvania.cmat.activity.RegistActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings sync that follows the login. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Assigned in each test, since each test picks its own data; tearDown closes whatever the test
	 * built.
	 */
	private Host host;

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private SharedPreferences prefs() {
		return host.app.getSharedPreferences("default_preferences_setting_name", Context.MODE_PRIVATE);
	}

	@Test
	public void theStartStoresAnOrderedPhonesSettingsAndTheProfilesOpen() throws Exception {
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		assertTrue(host.toDashboard());
		// Polls for up to 20 s until one voice message is stored and only then reads the
		// preferences, so the checks see what the sync wrote instead of racing it.
		assertTrue(host.pumpUntil(() -> new VoiceMailData(host.app).getAllVoiceMessage().getCount() == 1, 20000));
		assertEquals("2", prefs().getString("ordered_business_preference_key", "0"));
		assertEquals("2", prefs().getString("regist_state_preference_key", "0"));
		assertTrue(prefs().getBoolean("power_on_alert_preference_key_state", false));
		assertEquals("C2011061004.wav", prefs().getString("specific_tone_preference_key_tone_id", null));
		// The last intent sent outside the app dials the forwarding code, with # written as %23 in
		// the URI.
		assertEquals("tel:**62*13900000000%23", host.outside.get(host.outside.size() - 1).getData().toString());
		assertEquals(Integer.valueOf(1), host.server.requests.get("ld_service"));
		host.current.findViewById(R.id.ImageButton_3).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof ProfileListView_old, 5000));
		assertEquals(List.of(), host.sentSms);
		// The sync's thread ends once it has stored all.
		assertTrue(host.pumpUntil(() -> Host.threads("cn.com.zenvania.cmat.service.CommunicateService$SyncSettingsThread") == 0, 10000));
	}

	@Test
	public void aPhoneNotOrderedGetsTheOrderDialog() throws Exception {
		host = new Host(Host.data("phone|" + Host.IMSI + "|reg=1|order=0"), Host.IMSI, false);
		host.launch();
		assertTrue(host.pumpUntil(() -> host.current instanceof OrderBusiness, 30000));
		assertEquals("2", prefs().getString("regist_state_preference_key", null));
		assertEquals("0", prefs().getString("ordered_business_preference_key", null));
	}

	@Test
	public void aPhoneNotRegisteredGetsTheRegistrationDialogAndBothStatesReset() throws Exception {
		host = new Host(Host.data("phone|" + Host.IMSI + "|reg=0|order=0"), Host.IMSI, false);
		// Both states start at 2 so that the test shows the launch resets them to 0, rather than
		// just leaving them unset.
		prefs().edit().putString("regist_state_preference_key", "2").putString("ordered_business_preference_key", "2").commit();
		host.launch();
		assertTrue(host.pumpUntil(() -> host.current instanceof RegistActivity, 30000));
		assertEquals("0", prefs().getString("regist_state_preference_key", null));
		assertEquals("0", prefs().getString("ordered_business_preference_key", null));
	}
}
