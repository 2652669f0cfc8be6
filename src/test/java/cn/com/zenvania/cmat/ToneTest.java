/*
 * Tests the tone screen from the dashboard: refreshing the tone list, downloading a tone from a
 * row's menu, setting it on the server, and picking one for the profile editor. The tone file is
 * deleted before and after each test so every download starts from nothing. refresh() sets the
 * shared list field, which row() and the tests then read.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.zenvania.cmat.activity.ProfileListEditView;
import cn.com.zenvania.cmat.activity.ProfileListView_old;
import cn.com.zenvania.cmat.activity.SpecficToneActivity;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ToneTest {
	private static final String SPRING = "C2011061005.wav";
	private Host host;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		new File(SpecficToneActivity.TONE_FILE_FOLDER, SPRING).delete();
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		assertTrue(host.toDashboard());
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		new File(SpecficToneActivity.TONE_FILE_FOLDER, SPRING).delete();
	}

	private void refresh() {
		list = (ListView) host.current.findViewById(R.id.item_black);
		host.current.findViewById(R.id.refresh).performClick();
		// The refresh runs in the background, so this polls for up to 20 s until the adapter holds
		// 3 rows.
		assertTrue(host.pumpUntil(() -> list.getAdapter().getCount() == 3, 20000));
	}

	@SuppressWarnings("unchecked")
	private int row(String desc) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is a HashMap whose shown name sits under the mName key.
			if (desc.equals(((HashMap<String, Object>) list.getAdapter().getItem(i)).get("mName"))) {
				return i;
			}
		}
		// An absent name fails the test with that name as the message; the method never returns
		// -1.
		throw new AssertionError(desc);
	}

	/** Refresh, then download 春天 from the row's menu. */
	private void download() {
		host.current.findViewById(R.id.ImageButton_2).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof SpecficToneActivity, 5000));
		refresh();
		list.performItemClick(null, row("春天"), 0);
		// Item 0 of the row's menu starts the download; the tests use item 1 to set the tone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(host.pumpUntil(() -> new File(SpecficToneActivity.TONE_FILE_FOLDER, SPRING).length() == 4044, 20000));
		// A short extra pump lets the screen finish handling the completed download before the
		// next click.
		host.pump(300);
	}

	private String setRing() {
		return host.app.getSharedPreferences("specific_tone_set", Context.MODE_PRIVATE).getString("set-ring", null);
	}

	@Test
	public void aToneIsDownloadedAndSetOnTheServer() {
		download();
		list.performItemClick(null, row("春天"), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Success has to show on both sides: in the local specific_tone_set preference and in the
		// tone recorded for this phone on the server.
		assertTrue(host.pumpUntil(() -> SPRING.equals(setRing()), 20000));
		assertEquals(SPRING, host.server.phones.get(Host.IMSI).tone);
	}

	@Test
	public void settingAToneTheServerDoesNotKnowChangesNothing() {
		download();
		host.server.tones.remove(SPRING);
		list.performItemClick(null, row("春天"), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// With the tone removed from the server's list, no reply marks the refusal, so a fixed 3 s
		// wait comes before the checks that neither side changed.
		host.pump(3000);
		assertNotEquals(SPRING, setRing());
		assertEquals("C2011061004.wav", host.server.phones.get(Host.IMSI).tone);
	}

	@Test
	public void thePickerGivesTheChosenToneToTheProfileEditor() {
		host.open(new Intent(host.app, ProfileListView_old.class));
		host.current.findViewById(R.id.profile_add).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof ProfileListEditView, 5000));
		ProfileListEditView editor = (ProfileListEditView) host.current;
		editor.findViewById(R.id.ring).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof SpecficToneActivity, 5000));
		refresh();
		list.performItemClick(null, row("海浪"), 0);
		assertTrue(host.pumpUntil(() -> host.current == editor, 5000));
		TextView ring = (TextView) ((android.view.ViewGroup) editor.findViewById(R.id.ring)).getChildAt(0)
				.findViewById(R.id.item_bottomleft);
		assertEquals("海浪", ring.getText().toString());
	}
}
