/*
 * Opens the missed-call screen from the dashboard and checks how a refresh from the stub server
 * fills it. The list shows one row per caller, with a contact name where one is known, the region
 * and the call count. Clicking a row expands it, calls are stored once in MissedCallData, and
 * deleted callers do not return.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.zenvania.cmat.activity.MissedCallActivity;
import cn.com.zenvania.cmat.DataBase.MissedCallData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {
	private Host host;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		// Added before login, so the server's calls for this number show the contact's name in row
		// 1.
		host.phone.addContact("张三", "13800138000");
		assertTrue(host.toDashboard());
		host.current.findViewById(R.id.ImageButton_0).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof MissedCallActivity, 5000));
		list = (ListView) host.current.findViewById(R.id.item_missedcall);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private void refresh(int rows) {
		host.current.findViewById(R.id.missedcallupdate).performClick();
		// The wait ends only when the adapter holds exactly rows callers and the server's phones
		// map is non-empty; the extra 300 ms lets the list settle.
		assertTrue(host.pumpUntil(() -> list.getAdapter().getCount() == rows
				&& !host.server.phones.isEmpty(), 20000));
		host.pump(300);
	}

	private String row(int i) {
		// Each row is built fresh with no recycled view and flattened to caller|region|count, for
		// example "13900210000|上海|1".
		android.view.View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.item_caller)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.item_address)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.item_size)).getText();
	}

	@Test
	public void refreshListsTheServersCallsByCallerWithRegion() {
		refresh(2);
		// The unknown number with one call comes first, the contact with two calls second.
		assertEquals("13900210000|上海|1", row(0));
		assertEquals("张三|北京|2", row(1));
		assertEquals(R.drawable.bg_list_item_center,
				shadowOf(list.getAdapter().getView(0, null, list).getBackground()).getCreatedFromResId());
		// Opening a caller expands its two calls.
		list.performItemClick(null, 1, 1);
		host.pump(200);
		// Two caller rows plus the two calls opened under the second gives 4.
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void callsAlreadyHeldAreNotStoredAgain() {
		refresh(2);
		refresh(2);
		// A second refresh of the same two callers leaves the contact's number with 2 stored rows,
		// not 4.
		assertEquals(2, new MissedCallData(host.app).querySameNum("13800138000").getCount());
	}

	@Test
	public void aDeletedCallerDoesNotComeBackOnTheNextRefresh() {
		refresh(2);
		// The long press is taken whole: the row is not also clicked open.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
		// In this test, menu item 4 confirmed with the positive button deletes the caller at
		// position 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump(200);
		assertEquals(1, list.getAdapter().getCount());
		// The next refresh still yields one row, so the deleted caller's calls are not added back.
		refresh(1);
		assertEquals("13900210000|上海|1", row(0));
	}
}
