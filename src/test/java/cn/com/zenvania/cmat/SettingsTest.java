/*
 * Opens the settings screen from the dashboard. With a registered phone, it checks that the
 * sign-in entry is hidden, that two toggles store their values, and that the phone and software
 * details are shown. With no SIM data, it checks the forwarding switch's dial codes. Each test
 * builds its own Host and tearDown closes it.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import cn.com.zenvania.cmat.activity.SettingPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void theSettingsStoreTheirTogglesAndShowThePhone() throws Exception {
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		assertTrue(host.toDashboard());
		android.content.SharedPreferences p = host.app.getSharedPreferences("default_preferences_setting_name", Context.MODE_PRIVATE);
		// The registration sync must finish first, or the sign-in entry would still be shown.
		assertTrue(host.pumpUntil(() -> "2".equals(p.getString("regist_state_preference_key", "0")), 20000));
		host.current.findViewById(R.id.ImageButton_7).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof SettingPreference, 5000));
		PreferenceActivity settings = (PreferenceActivity) host.current;

		// The sync after the login found the phone registered: no sign-in entry.
		assertNull(settings.findPreference("settings_sign_in"));
		// callInstanceMethod runs the preference's own onClick, as a tap would, flipping its
		// stored value.
		ReflectionHelpers.callInstanceMethod(settings.findPreference("settings_show_phone_attr"), "onClick");
		ReflectionHelpers.callInstanceMethod(settings.findPreference("settings_icon"), "onClick");
		// The default of true makes this a real change: after one click the value reads false.
		assertFalse(p.getBoolean("show_phone_attr_preference_key", true));
		assertTrue(p.getBoolean("settings_icon_show", false));
		assertFalse(((CheckBoxPreference) settings.findPreference("settings_show_phone_attr")).isChecked());

		// The IMSI and IMEI summaries must match what the Host phone reports.
		assertEquals(Host.IMSI, settings.findPreference("phone_info_imsi").getSummary().toString());
		assertEquals(Host.IMEI, settings.findPreference("phone_info_imei").getSummary().toString());
		assertEquals("20110101", settings.findPreference("software_info_tel_number_version").getSummary().toString());
		assertEquals("TXZL_GENERAL2.1.0", settings.findPreference("software_info_software_version").getSummary().toString());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void withoutASimTheForwardingSwitchDialsItsCodes() throws Exception {
		// Null data and null IMSI give a phone with no SIM.
		host = new Host(null, null, false);
		assertTrue(host.toDashboard());
		host.current.findViewById(R.id.ImageButton_7).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof SettingPreference, 5000));
		android.preference.Preference transfer = ((PreferenceActivity) host.current).findPreference("settings_transfer");
		// Each click is followed by 100 ms of pumping, so the two dials are sent in order.
		ReflectionHelpers.callInstanceMethod(transfer, "onClick");
		host.pump(100);
		ReflectionHelpers.callInstanceMethod(transfer, "onClick");
		host.pump(100);
		// The switch starts on: off, then on again.
		assertEquals("tel:%2362%23", host.outside.get(host.outside.size() - 2).getData().toString());
		// Only the prefix is checked; the number that follows is not compared.
		assertTrue(host.outside.get(host.outside.size() - 1).getData().toString().startsWith("tel:**62*"));
	}
}
