/*
 * Runs against the sample server data. Checks that an empty feedback message sends nothing and a
 * filled one reaches the server HTML-escaped. Checks that Help shows its texts, and that the
 * feedback screen's help dialog stops showing once its negative button is pressed.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import cn.com.zenvania.cmat.activity.FeedBackView;
import cn.com.zenvania.cmat.activity.Help;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAndHelpTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		assertTrue(host.toDashboard());
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private FeedBackView openFeedback() {
		host.current.findViewById(R.id.ImageButton_5).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof FeedBackView, 5000));
		return (FeedBackView) host.current;
	}

	@Test
	public void feedbackReachesTheServerAndAnEmptyOneIsNotSent() {
		FeedBackView feedback = openFeedback();
		feedback.findViewById(R.id.feedBack_send).performClick();
		// One second is long enough for a send to begin; no info_feedback request may be counted.
		host.pump(1000);
		assertEquals(null, host.server.requests.get("info_feedback"));
		((EditText) feedback.findViewById(R.id.feedBackMsg)).setText("漏话提醒很好用 <谢谢>");
		feedback.findViewById(R.id.feedBack_send).performClick();
		assertTrue(host.pumpUntil(() -> !host.server.phones.get(Host.IMSI).feedback.isEmpty(), 10000));
		// The angle brackets arrive as &lt; and &gt;.
		assertEquals(List.of("漏话提醒很好用 &lt;谢谢&gt;"), host.server.phones.get(Host.IMSI).feedback);
	}

	@Test
	public void helpShowsItsTextsAndAScreensHelpShowsUntilDeclined() {
		host.current.findViewById(R.id.ImageButton_8).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof Help, 5000));
		String screen = host.screen();
		assertTrue(screen.contains(host.app.getString(R.string.tariffInfo88)));
		assertTrue(screen.contains(host.app.getString(R.string.voiceMessageInfo)));
		host.current.finish();
		host.pump(100);

		openFeedback();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		// Opening feedback shows a help dialog titled with help_title entry 6.
		assertEquals(host.app.getResources().getStringArray(R.array.help_title)[6], shadowOf(help).getTitle().toString());
		help.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.pump(100);
		host.current.finish();
		host.pump(100);
		openFeedback();
		// The latest dialog is still the declined one, so no new help dialog was shown.
		assertEquals(help, ShadowAlertDialog.getLatestAlertDialog());
	}
}
