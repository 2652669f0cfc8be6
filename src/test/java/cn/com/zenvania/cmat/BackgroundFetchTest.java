package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cn.com.zenvania.cmat.DataBase.MissedCallData;
import cn.com.zenvania.cmat.DataBase.VoiceMailData;
import cn.com.zenvania.cmat.activity.MissedCallActivity;
import cn.com.zenvania.cmat.activity.VoiceMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundFetchTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void thePollingAlarmFetchesCallsAndVoiceMailsAndNotifies() throws Exception {
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		assertTrue(host.toDashboard());
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

		host.passTime(5 * 60 * 1000);
		assertTrue(host.pumpUntil(() -> shadowOf(nm).getNotification(20110602) != null, 60000));

		assertEquals(3, new MissedCallData(host.app).getAllMissed().getCount());
		assertEquals(1, new VoiceMailData(host.app).getAllVoiceMessage().getCount());
		Notification missed = shadowOf(nm).getNotification(20110523);
		assertEquals(3, missed.number);
		assertEquals(MissedCallActivity.class.getName(),
				shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());
		Notification voice = shadowOf(nm).getNotification(20110602);
		assertEquals(1, voice.number);
		assertEquals(VoiceMessage.class.getName(),
				shadowOf(voice.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
