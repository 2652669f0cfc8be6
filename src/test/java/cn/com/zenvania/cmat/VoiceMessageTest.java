/*
 * Tests voice mail from the phone's side. setUp adds a contact, reaches the dashboard and runs one
 * background fetch, so the list starts with one mail. The tests download and play that mail,
 * refresh for a newly arrived one, delete it and fetch again, and check what a refused download
 * and a missing file leave behind. The downloaded file is removed before and after each test.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.zenvania.cmat.DataBase.VoiceMailData;
import cn.com.zenvania.cmat.activity.VoiceMessage;
import cn.com.zenvania.cmat.activity.VoiceMessageDialog;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
	private static final File FILE = new File(VoiceMessageDialog.VOICE_MAIL_FILE_FOLDER, "vm0001.wav");
	private Host host;

	@Before
	public void setUp() throws Exception {
		FILE.delete();
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		// With this contact in place, the mail's caller shows in the list as the name, which is
		// what the state checks expect.
		host.phone.addContact("张三", "13800138000");
		assertTrue(host.toDashboard());
		fetch(1);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		FILE.delete();
	}

	/** The background fetch, as the polling alarm starts it. */
	private void fetch(int mails) {
		// Five minutes of passed time lets the polling alarm fire. Requiring missQueryRunning to
		// be false means the count is read after the query ends, not midway through it.
		host.passTime(5 * 60 * 1000);
		assertTrue(host.pumpUntil(() -> !cn.com.zenvania.cmat.service.CommunicateService.missQueryRunning
				&& new VoiceMailData(host.app).getAllVoiceMessage().getCount() == mails, 60000));
	}

	private ListView openList() {
		host.current.findViewById(R.id.ImageButton_1).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof VoiceMessage, 5000));
		return (ListView) host.current.findViewById(R.id.item_voicemessage);
	}

	private String state(ListView list) {
		// Builds row 0 anew from the adapter so the text reflects current data; the top text is
		// the caller and the bottom-right text is the download state.
		android.view.View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(R.id.item_top)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.item_bottomright)).getText();
	}

	@Test
	public void aFetchedVoiceMailIsDownloadedPlayedAndShownDownloaded() {
		ListView list = openList();
		assertEquals("张三|下载", state(list));
		list.performItemClick(null, 0, 0);
		assertTrue(host.pumpUntil(() -> host.current instanceof VoiceMessageDialog, 5000));
		VoiceMessageDialog dialog = (VoiceMessageDialog) host.current;
		Button play = (Button) dialog.findViewById(R.id.isPlay);
		dialog.findViewById(R.id.isDownload).performClick();
		// The play button turns on when the download ends, so its enabled state is the signal to
		// wait for.
		assertTrue(host.pumpUntil(play::isEnabled, 20000));
		assertEquals(4044, FILE.length());
		play.performClick();
		assertEquals(dialog.getString(R.string.stop), play.getText().toString());
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.pumpUntil(() -> host.current instanceof VoiceMessage, 5000));
		assertEquals("张三|已下载", state(list));
	}

	@Test
	public void theRefreshShowsAMailThatCameIn() {
		ListView list = openList();
		// The mail is added only on the server, so the list reaches 2 rows only if the refresh
		// button fetches it.
		host.server.phones.get(Host.IMSI).voiceMails.add(new String[] { "13900210000",
				cn.com.zenvania.cmat.utils.DateTimeUtil.getStringDate(), "vm0002.wav" });
		host.current.findViewById(R.id.voice_message_update).performClick();
		assertTrue(host.pumpUntil(() -> list.getAdapter().getCount() == 2, 60000));
	}

	@Test
	public void aDeletedVoiceMailDoesNotComeBackOnTheNextFetch() {
		ListView list = openList();
		// Calls the long-click listener directly with a null view, then accepts the confirmation
		// dialog it opens.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump(100);
		assertEquals(0, list.getAdapter().getCount());
		// The server still lists the mail, so fetch(0) passes only if the app keeps it deleted.
		fetch(0);
	}

	@Test
	public void aDownloadTheServerRefusesLeavesTheMailNotDownloaded() {
		host.server.phones.get(Host.IMSI).voiceMails.clear();
		ListView list = openList();
		list.performItemClick(null, 0, 0);
		assertTrue(host.pumpUntil(() -> host.current instanceof VoiceMessageDialog, 5000));
		host.current.findViewById(R.id.isDownload).performClick();
		// Nothing signals the refusal, so a fixed 3 s wait comes before the checks.
		host.pump(3000);
		assertFalse(host.current.findViewById(R.id.isPlay).isEnabled());
		assertFalse(FILE.exists());
		host.current.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.pumpUntil(() -> host.current instanceof VoiceMessage, 5000));
		assertEquals("张三|下载", state(list));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aFileTheServerDoesNotHaveIsToldAndCanBeTriedAgain() {
		// The server's file table is not public, so the test reaches it by reflection; removing
		// the entry makes the file request fail while the mail itself stays listed.
		Map<String, byte[]> files = (Map<String, byte[]>) ReflectionHelpers.getField(host.server, "files");
		byte[] wav = files.remove("/voice/vm0001.wav");
		openList().performItemClick(null, 0, 0);
		assertTrue(host.pumpUntil(() -> host.current instanceof VoiceMessageDialog, 5000));
		host.current.findViewById(R.id.isDownload).performClick();
		assertTrue(host.pumpUntil(() -> host.app.getString(R.string.err_download_fail).equals(ShadowToast.getTextOfLatestToast()), 20000));
		files.put("/voice/vm0001.wav", wav);
		host.current.findViewById(R.id.isDownload).performClick();
		assertTrue(host.pumpUntil(() -> FILE.length() == 4044, 20000));
	}
}
