/*
 * Runs the app under Robolectric through the Host harness and a stub server. The first test lets
 * the polling alarm fire, then checks the stored missed calls and voice mails, the rearmed alarm
 * and both notifications with their targets. The second feeds indented XML straight to
 * XmlReadAdapter and checks that both records are stored and that &amp; comes back as &. The third
 * checks that a fetch stops at a call older than the stored gate and still keeps the newer call.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cn.com.zenvania.cmat.DataBase.MissedCallData;
import cn.com.zenvania.cmat.DataBase.MissedCallData_preview;
import cn.com.zenvania.cmat.DataBase.VoiceMailData;
import cn.com.zenvania.cmat.activity.MissedCallActivity;
import cn.com.zenvania.cmat.activity.VoiceMessage;
import cn.com.zenvania.cmat.adapter.XmlReadAdapter;
import cn.com.zenvania.cmat.service.CommunicateService;
import cn.com.zenvania.cmat.utils.DateTimeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundFetchTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		// Each test makes its own Host, which must be closed after it.
		host.close();
	}

	@Test
	public void thePollingAlarmFetchesCallsAndVoiceMailsAndNotifies() throws Exception {
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		// The polling interval chosen before: 10 minutes.
		host.app.getSharedPreferences("polling_time", Context.MODE_PRIVATE).edit().putInt("time", 10).commit();
		assertTrue(host.toDashboard());
		// The sync after the login stores the mail the server holds; a new one comes in later, both unread.
		assertTrue(host.pumpUntil(() -> new VoiceMailData(host.app).getAllVoiceMessage().getCount() == 1, 20000));
		// The new mail is stamped with the current time, so it is newer than the one already
		// stored.
		host.server.phones.get(Host.IMSI).voiceMails.add(new String[] { "13900210000", DateTimeUtil.getStringDate(), "vm0002.wav" });
		// The server lists one call twice: it is still one call.
		java.util.List<String[]> calls = host.server.phones.get(Host.IMSI).missed;
		// The clone is a separate array with equal fields, so the fetch must drop it by content
		// and not by identity.
		calls.add(calls.get(0).clone());
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

		// 10 minutes, 600000 ms, matches the 10 stored as the polling interval.
		host.passTime(10 * 60 * 1000);
		// The next poll is armed with the chosen interval too, and its alarm is taken once.
		assertTrue(Math.abs(host.alarmIn("polling_alarm_filter") - 600000L) < 30000L);
		// Exactly one receiver for the polling filter shows that the alarm handler was not
		// registered twice.
		assertEquals(1, shadowOf(host.app).getReceiversForIntent(new android.content.Intent("polling_alarm_filter")).size());
		// The voice notification is the last sign that the fetch has ended, so the counts are
		// checked only after it.
		assertTrue(host.pumpUntil(() -> shadowOf(nm).getNotification(20110602) != null, 60000));

		assertEquals(3, new MissedCallData(host.app).getAllMissed().getCount());
		assertEquals(2, new VoiceMailData(host.app).getAllVoiceMessage().getCount());
		Notification missed = shadowOf(nm).getNotification(20110523);
		// The notification's number equals the count of stored missed calls.
		assertEquals(3, missed.number);
		assertEquals(MissedCallActivity.class.getName(),
				shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());
		Notification voice = shadowOf(nm).getNotification(20110602);
		assertEquals(2, voice.number);
		assertEquals(VoiceMessage.class.getName(),
				shadowOf(voice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void anIndentedReplyIsReadWhole() throws Exception {
		host = new Host(null, Host.IMSI, false);
		String time = DateTimeUtil.getStringDate();
		// The newlines and spaces between tags must not break the parse.
		assertTrue(XmlReadAdapter.getXmlStr(host.app, "<mas>\n"
				+ "  <sms-rules>\n    <rule-record>\n      <rule-type>1</rule-type>\n"
				+ "      <rule-content>hello</rule-content>\n    </rule-record>\n  </sms-rules>\n"
				+ "  <call-notify>\n    <call-notify-record>\n      <caller-number>13800138000</caller-number>\n"
				+ "      <time>" + time + "</time>\n    </call-notify-record>\n  </call-notify>\n"
				+ "  <voice-mail>\n    <voice-mail-record>\n      <caller-number>13900210000</caller-number>\n"
				+ "      <time>" + time + "</time>\n      <message-name>vm0001.wav</message-name>\n"
				+ "      <message-url>http://api.server.example:8080/voice?id=1&amp;name=vm0001.wav</message-url>\n"
				+ "    </voice-mail-record>\n  </voice-mail>\n</mas>"));
		// The single call record yields one entry for its caller.
		assertEquals(1, new MissedCallData_preview(host.app).queryCallerNum("13800138000"));
		android.database.Cursor c = new VoiceMailData(host.app).getAllVoiceMessage();
		assertTrue(c.moveToFirst());
		assertEquals("13900210000", c.getString(c.getColumnIndex("caller_number")));
		// The stored URL has the &amp; entity decoded to a plain &.
		assertEquals("http://api.server.example:8080/voice?id=1&name=vm0001.wav", c.getString(c.getColumnIndex("net_url")));
		c.close();
	}

	@Test
	public void aCallBeforeTheStoredGateEndsTheFetchAndTheOthersAreStored() throws Exception {
		// The older call is not kept in the fetch's temporary table, so its caller has no date there.
		host = new Host(Host.data("phone|" + Host.IMSI + "|reg=1|order=1", "missed|" + Host.IMSI + "|13800000001|1999-12-31 23:00:00",
				"missed|" + Host.IMSI + "|13800138000|now-1h"), Host.IMSI, false);
		assertTrue(host.toDashboard());
		host.passTime(5 * 60 * 1000);
		// Waits until the fetch flag clears with one call stored: the 1999 call is dropped and the
		// call from an hour ago is kept.
		assertTrue(host.pumpUntil(() -> !CommunicateService.missQueryRunning
				&& new MissedCallData(host.app).getAllMissed().getCount() == 1, 60000));
	}
}
