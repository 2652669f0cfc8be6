/*
 * Tests the update paths against server data built for each test: a manual version check with and
 * without a newer release, and the release download in four cases (whole, resumed from a partial
 * file, resumed after the network returns, and failing without a server). It also covers the daily
 * check's notification and the install of newer region data. start() writes the release files
 * beside the data and reaches the dashboard; checkVersion() and installPrompted() read results
 * from dialogs and from intents sent outside the app. The APK path is cleared around each test so
 * no earlier download leaks in.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.telephony.ServiceState;

import cn.com.zenvania.cmat.activity.AppUpdateDialog;
import cn.com.zenvania.cmat.activity.SettingPreference;
import cn.com.zenvania.cmat.service.AppUpdateService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final File APK = new File("/sdcard/CommAssistant/CommAssistant.apk");
	/**
	 * 50,000 bytes from a fixed formula, compared byte for byte against the file the app saves.
	 */
	private static final byte[] RELEASE = new byte[50000];
	private Host host;

	static {
		for (int i = 0; i < RELEASE.length; i++) {
			// For example, i = 8 gives 8 * 31 + 8 / 7 = 249, which the cast keeps as the byte -7.
			RELEASE[i] = (byte) (i * 31 + i / 7);
		}
	}

	@Before
	public void clean() {
		APK.delete();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		APK.delete();
	}

	private void start(boolean newer) throws Exception {
		// With newer, the data also lists an app release and a region release, each naming a file
		// that the next lines place in the data file's folder.
		String data = newer ? Host.data("phone|" + Host.IMSI + "|reg=1|order=1",
				"release|app|2.2.0|3|CommAssistant.apk", "release|region|20120101|phone_attr.zip")
				: Host.data("phone|" + Host.IMSI + "|reg=1|order=1");
		File dir = new File(data).getParentFile();
		Files.write(new File(dir, "CommAssistant.apk").toPath(), RELEASE);
		Files.copy(new File("stubs/server/phone_attr.zip").toPath(), new File(dir, "phone_attr.zip").toPath());
		host = new Host(data, Host.IMSI, false);
		assertTrue(host.toDashboard());
	}

	private String checkVersion() {
		shadowOf(host.current).clickMenuItem(android.view.Menu.FIRST + 4);
		// The dialog first shows the checking message; the wait ends when another message replaces
		// it, and that message is the result.
		assertTrue(host.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
				&& !host.app.getString(R.string.check_update_dialog_message).contentEquals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 20000));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private boolean installPrompted() {
		for (Intent i : host.outside) {
			if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getComponent() != null
					&& i.getComponent().getClassName().endsWith("PackageInstallerActivity")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void checkingWithNothingNewerSaysSo() throws Exception {
		start(false);
		assertEquals(host.app.getString(R.string.confirm_update_dialog_no_ver_message), checkVersion());
		// The system restarts the update service without an intent: it waits for the next.
		Robolectric.buildService(AppUpdateService.class).create().get().onStart(null, 2);
	}

	@Test
	public void aNewerReleaseIsDownloadedAndOffered() throws Exception {
		start(true);
		assertEquals(host.app.getString(R.string.confirm_update_dialog_new_ver_message), checkVersion());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.pumpUntil(this::installPrompted, 20000));
		assertArrayEquals(RELEASE, Files.readAllBytes(APK.toPath()));
	}

	@Test
	public void anInterruptedDownloadResumesWithRangeToTheWholeFile() throws Exception {
		start(true);
		// A 12,345-byte prefix of the release stands for a download that was cut short before the
		// check.
		Files.write(APK.toPath(), Arrays.copyOf(RELEASE, 12345));
		checkVersion();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.pumpUntil(this::installPrompted, 20000));
		assertArrayEquals(RELEASE, Files.readAllBytes(APK.toPath()));
	}

	@Test
	public void aDownloadLeftWhenTheNetworkWentGoesOnWhenItComesBack() throws Exception {
		start(true);
		checkVersion();
		// Marks a download as pending, so the service-state broadcast should pick it up.
		AppUpdateService.setDownloadState(true);
		long before = System.currentTimeMillis();
		host.app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", ServiceState.STATE_IN_SERVICE));
		// Runs only the work that is due now, so the timing check measures the broadcast's
		// handling alone; the 3 s idle after it lets delayed work run.
		shadowOf(Looper.getMainLooper()).idle();
		// The screen is not held while the network settles.
		assertTrue(System.currentTimeMillis() - before < 2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(host.pumpUntil(this::installPrompted, 20000));
		assertArrayEquals(RELEASE, Files.readAllBytes(APK.toPath()));
	}

	@Test
	public void aDownloadThatCannotReachTheServerIsToldAsFailed() throws Exception {
		start(true);
		checkVersion();
		// Stopping the server between the check and the confirmation leaves the download itself
		// unable to connect.
		host.server.stop();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.pumpUntil(() -> host.app.getString(R.string.download_dialog_failed)
				.equals(ShadowToast.getTextOfLatestToast()), 20000));
	}

	private PreferenceActivity settings() {
		host.current.findViewById(R.id.ImageButton_7).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof SettingPreference, 5000));
		return (PreferenceActivity) host.current;
	}

	@Test
	@SuppressWarnings("deprecation")
	public void theDailyCheckNotifiesOfANewerRelease() throws Exception {
		start(true);
		PreferenceActivity settings = settings();
		// Calls the preference's onClick by reflection, as a tap would.
		ReflectionHelpers.callInstanceMethod(settings.findPreference("settings_software_auto_update"), "onClick");
		host.passTime(1000);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.pumpUntil(() -> shadowOf(nm).getNotification(0) != null, 20000));
		Notification n = shadowOf(nm).getNotification(0);
		// The notification must open the update dialog activity.
		assertEquals(AppUpdateDialog.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void newRegionDataIsInstalledAndUsed() throws Exception {
		start(true);
		host.ring("15905711234");
		// This number's area is unknown before the update and known after it, which proves the new
		// data is used and not only stored.
		assertEquals("15905711234\n号码归属地未知地区", ShadowToast.getTextOfLatestToast());
		PreferenceActivity settings = settings();
		android.preference.Preference check = settings.findPreference("settings_phone_attr_check_update");
		check.getOnPreferenceClickListener().onPreferenceClick(check);
		assertTrue(host.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& host.app.getString(R.string.phone_attr_update_dialog_success_msg).contentEquals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 20000));
		// Settings is closed and reopened so the version summary is read from a freshly built
		// screen.
		host.current.finish();
		host.pump(200);
		host.current.findViewById(R.id.ImageButton_7).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof SettingPreference, 5000));
		assertEquals("20120101", ((PreferenceActivity) host.current)
				.findPreference("software_info_tel_number_version").getSummary().toString());
		host.ring("15905711234");
		assertEquals("15905711234\n号码归属地杭州", ShadowToast.getTextOfLatestToast());
	}
}
