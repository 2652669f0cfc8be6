/*
 * Tests the heartbeat alarm and the boot receiver. With a data file for this IMSI and an interval
 * of 5, the first alarm_filter is about 10 minutes out. Firing it makes one net_ascertain request
 * and re-arms it 5 hours out, with one receiver for each action. With auto-update on, boot arms
 * the update, polling and heartbeat alarms and fetches three missed calls from the sample data.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import cn.com.zenvania.cmat.DataBase.MissedCallData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatAndBootTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void theHeartbeatIsReArmedWithTheServersInterval() throws Exception {
		host = new Host(Host.data("phone|" + Host.IMSI + "|reg=1|order=1", "interval|5"), Host.IMSI, false);
		assertTrue(host.toDashboard());
		assertTrue(Math.abs(host.alarmIn("alarm_filter") - 600000L) < 30000L);
		// passTime fires each pending alarm due within 10 minutes once, without moving the clock.
		host.passTime(600000L);
		assertTrue(host.pumpUntil(() -> Math.abs(host.alarmIn("alarm_filter") - 5 * 3600000L) < 60000L, 10000));
		assertEquals(Integer.valueOf(1), host.server.requests.get("net_ascertain"));
		// Re-armed, the heartbeat still takes its alarm and its reply once each.
		assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent("alarm_filter")).size());
		assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent("check_avtive")).size());
	}

	@Test
	public void bootArmsTheUpdateCheckAndStartsTheFetchAndServices() throws Exception {
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		host.app.getSharedPreferences("default_preferences_setting_name", Context.MODE_PRIVATE).edit()
				.putBoolean("settings_software_auto_update_preference_key", true).commit();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.pump(500);
		// Above -60000 lets the update check be due up to a minute ago.
		assertTrue(host.alarmIn("app_update_receiver_start_check") > -60000L);
		assertTrue(host.alarmIn("polling_alarm_filter") > 0);
		assertTrue(host.alarmIn("alarm_filter") > 0);
		// The fetch runs in the background, so the test waits up to 60 seconds for three stored
		// missed calls.
		assertTrue(host.pumpUntil(() -> new MissedCallData(host.app).getAllMissed().getCount() == 3, 60000));
	}
}
