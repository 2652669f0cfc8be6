package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.com.zenvania.cmat.activity.RegistActivity;
import cn.com.zenvania.cmat.service.CommunicateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private SharedPreferences prefs() {
		return host.app.getSharedPreferences("default_preferences_setting_name", Context.MODE_PRIVATE);
	}

	private void sync(String data) throws Exception {
		host = new Host(data, Host.IMSI, false);
		assertTrue(host.toDashboard());
	}

	@Test
	public void theSyncStoresAnOrderedPhonesSettings() throws Exception {
		sync("stubs/server/sample-data.txt");
		host.app.startService(new Intent(host.app, CommunicateService.class).setAction("sync_action"));
		assertTrue(host.pumpUntil(() -> "2".equals(prefs().getString("ordered_business_preference_key", "0")), 20000));
		assertEquals("2", prefs().getString("regist_state_preference_key", "0"));
		assertTrue(prefs().getBoolean("power_on_alert_preference_key_state", false));
		assertEquals("C2011061004.wav", prefs().getString("specific_tone_preference_key_tone_id", null));
		assertEquals("tel:**62*13900000000%23", host.outside.get(host.outside.size() - 1).getData().toString());
	}

	@Test
	public void aSyncAnswerOfNotRegisteredResetsBothStates() throws Exception {
		sync(Host.data("phone|" + Host.IMSI + "|reg=0|order=0"));
		prefs().edit().putString("regist_state_preference_key", "2").putString("ordered_business_preference_key", "2").commit();
		host.app.startService(new Intent(host.app, CommunicateService.class).setAction("sync_action"));
		assertTrue(host.pumpUntil(() -> host.current instanceof RegistActivity, 20000));
		assertEquals("0", prefs().getString("regist_state_preference_key", null));
		assertEquals("0", prefs().getString("ordered_business_preference_key", null));
	}
}
