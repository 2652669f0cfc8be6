package cn.com.zenvania.cmat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start as a user starts the app: the replacement server with the data file that -Ddata names
 * ("none" leaves it down), the phone with the IMSI that -Dimsi names, then the launcher activity.
 * Prints each screen's visible texts and ends on the dashboard. Run:
 * mvn -B -q test -Dtest=Start -Ddata=stubs/server/sample-data.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String data = System.getProperty("data", "stubs/server/sample-data.txt");
		Host host = new Host("none".equals(data) ? null : data, System.getProperty("imsi", Host.IMSI), true);
		try {
			assertTrue(host.toDashboard());
			// The settings sync follows the login.
			host.pumpUntil(() -> host.server == null || host.server.requests.containsKey("ld_service"), 10000);
			host.pump(1000);
			System.out.println(host.screen());
			android.content.SharedPreferences p = host.app.getSharedPreferences("default_preferences_setting_name", 0);
			System.out.println("registered: " + p.getString("regist_state_preference_key", "0") + ", ordered: "
					+ p.getString("ordered_business_preference_key", "0"));
		} finally {
			host.close();
		}
	}
}
