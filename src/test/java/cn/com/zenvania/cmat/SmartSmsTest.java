/*
 * Opens the canned-text list as the profile editor would and works it through its dialogs: adding,
 * editing and deleting a text, then picking one. Picking finishes the screen with the chosen text
 * as the result. The helpers find rows by text and act on the latest dialog.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.zenvania.cmat.activity.SmartSMSListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartSmsTest {
	private Host host;
	private ListView list;

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/**
	 * Collects the item_top text of each freshly built row, in adapter order.
	 */
	private List<String> texts() {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_top)).getText().toString());
		}
		return out;
	}

	private void enter(String text) {
		// Fills the latest dialog's editText and confirms it, as the add and edit dialogs both
		// use.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump(100);
	}

	private void rowMenu(String text, int item) {
		// A text not in the list gives index -1, so callers pass only texts that are shown.
		list.performItemClick(null, texts().indexOf(text), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		host.pump(100);
	}

	@Test
	public void cannedTextsAreAddedEditedDeletedAndPicked() throws Exception {
		host = new Host(null, Host.IMSI, false);
		assertTrue(host.toDashboard());
		// The screen is opened with type ProfileListEditView and a starting value, and begins with
		// 4 texts.
		Activity screen = host.open(new Intent(host.app, SmartSMSListView.class)
				.putExtra("type", "ProfileListEditView").putExtra("value", "我正在开会，稍后回电。"));
		list = (ListView) screen.findViewById(R.id.item_smart);
		assertEquals(4, texts().size());

		screen.findViewById(R.id.smartSMS_add).performClick();
		enter("稍后联系");
		assertTrue(texts().contains("稍后联系"));
		// In the row menu, item 2 edits, item 1 deletes and item 0 picks the text.
		rowMenu("稍后联系", 2);
		enter("稍后再联系");
		assertTrue(texts().contains("稍后再联系"));
		rowMenu("稍后再联系", 1);
		// Adding then deleting leaves the count at 4.
		assertEquals(4, texts().size());

		rowMenu("我正在开车，稍后回电。", 0);
		assertTrue(screen.isFinishing());
		// The result extra is keyed "massage", exactly as the screen sets it.
		assertEquals("我正在开车，稍后回电。", shadowOf(screen).getResultIntent().getStringExtra("massage"));
	}
}
