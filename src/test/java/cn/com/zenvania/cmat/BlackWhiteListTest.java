/*
 * Tests the black and white list screen through a Host with no server data, seeded with two
 * contacts and one call-log number. setUp reaches the dashboard and opens the list screen from
 * ImageButton_4. The helpers add a number through the add dialog, pick a row's menu item, or
 * import rows from the selector screen. Every check reads the stored lists through a fresh
 * BlackWhiteListManager rather than the screen, so it tests what was saved.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import cn.com.zenvania.cmat.activity.BlackWhiteListManager;
import cn.com.zenvania.cmat.activity.BlackWhiteListSelectorView;
import cn.com.zenvania.cmat.activity.BlackWhiteListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlackWhiteListTest {
	private Host host;
	private BlackWhiteListView view;

	@Before
	public void setUp() throws Exception {
		host = new Host(null, Host.IMSI, false);
		host.phone.addContact("张三", "13800138000");
		host.phone.addContact("李四", "13900210000");
		host.phone.addCall("13700000001");
		assertTrue(host.toDashboard());
		// The click only queues the start; pumpUntil lets Host build the activity, waiting up to 5
		// seconds.
		host.current.findViewById(R.id.ImageButton_4).performClick();
		assertTrue(host.pumpUntil(() -> host.current instanceof BlackWhiteListView, 5000));
		view = (BlackWhiteListView) host.current;
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/**
	 * Takes chooser item 0, fills both fields of the dialog that then shows and confirms it; the
	 * 100 ms pump lets the main looper run the save before the caller reads the lists.
	 */
	private void addByHand(String number, String name) {
		view.findViewById(R.id.bw_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.add_phone_number)).setText(number);
		((EditText) dialog.findViewById(R.id.add_phone_name)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump(100);
	}

	/**
	 * Clicking a row opens its menu dialog; the tests use items 0 and 2 on black rows and item 1
	 * on white rows, with results traced at each call.
	 */
	private void rowMenu(int list, int row, int item) {
		ListView l = (ListView) view.findViewById(list);
		// No row view is passed; the position and the id are both the row index.
		l.performItemClick(null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		host.pump(100);
	}

	/**
	 * creatListDB is called before either list is read; any type other than "black" reads the
	 * white list, and numbers come back in stored row order.
	 */
	private List<String> numbers(String type) {
		BlackWhiteListManager m = new BlackWhiteListManager();
		m.creatListDB(host.app);
		List<String> out = new ArrayList<String>();
		for (HashMap<String, Object> row : "black".equals(type) ? m.getBlackList() : m.getWhiteList()) {
			out.add((String) row.get("mobile"));
		}
		return out;
	}

	@Test
	public void numbersAreAddedMovedDeletedAndCleared() {
		addByHand("13800138000", "张三");
		// An empty name is still accepted, so both numbers are stored.
		addByHand("13900210000", "");
		assertEquals(List.of("13800138000", "13900210000"), numbers("black"));
		// Item 2 on the first black row moves it: the black list keeps only the second number and
		// the white list gets the first.
		rowMenu(R.id.item_black, 0, 2);
		assertEquals(List.of("13900210000"), numbers("black"));
		assertEquals(List.of("13800138000"), numbers("white"));
		// Item 0 on the only remaining black row deletes it, leaving the black list empty.
		rowMenu(R.id.item_black, 0, 0);
		assertEquals(List.of(), numbers("black"));
		((TabHost) view.findViewById(R.id.bw_tabhost)).setCurrentTabByTag("white");
		// After the tab switch, item 1 on the white list's only row leaves that list empty.
		rowMenu(R.id.item_white, 0, 1);
		assertEquals(List.of(), numbers("white"));
	}

	@Test
	public void deletingANumberAlreadyGoneLeavesTheOthers() {
		addByHand("13800138000", "张三");
		addByHand("13900210000", "");
		// Another screen took the first number off meanwhile.
		BlackWhiteListManager m = new BlackWhiteListManager();
		m.creatListDB(host.app);
		// The number leaves the database while the screen still shows it as row 0.
		m.deleteSelectList("13800138000");
		// Deleting that stale row must leave the other number stored.
		rowMenu(R.id.item_black, 0, 0);
		assertEquals(List.of("13900210000"), numbers("black"));
	}

	@Test
	public void aNumberAlreadyListedIsRefused() {
		addByHand("13800138000", "张三");
		// The same number again under another name brings the "already exists" toast and the list
		// keeps one entry.
		addByHand("13800138000", "again");
		assertEquals(view.getString(R.string.black_white_list_menu_add_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("13800138000"), numbers("black"));
	}

	/**
	 * The chooser item picks the source, 1 for contacts and 3 for the call log in these tests;
	 * every row the selector shows is ticked, and btn_bottomleft must return to the same list view
	 * instance.
	 */
	private void importFrom(int item, int checked) {
		view.findViewById(R.id.bw_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The adapter is awaited too, since its row count is read right after.
		assertTrue(host.pumpUntil(() -> host.current instanceof BlackWhiteListSelectorView
				&& ((ListView) host.current.findViewById(R.id.list)).getAdapter() != null, 5000));
		ListView list = (ListView) host.current.findViewById(R.id.list);
		assertEquals(checked, list.getAdapter().getCount());
		for (int i = 0; i < checked; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		host.current.findViewById(R.id.btn_bottomleft).performClick();
		assertTrue(host.pumpUntil(() -> host.current == view, 5000));
	}

	@Test
	public void numbersAreImportedFromTheContactsAndTheCallLog() {
		// Two contact rows, then one call-log row; they are stored in that order, giving three
		// black numbers.
		importFrom(1, 2);
		importFrom(3, 1);
		assertEquals(List.of("13800138000", "13900210000", "13700000001"), numbers("black"));
		// The list on screen also shows three rows, so it was refreshed on return.
		assertEquals(3, ((ListView) view.findViewById(R.id.item_black)).getAdapter().getCount());
		// The threads that stored them end once their notice has had its time.
		ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
		assertTrue(host.pumpUntil(() -> Host.threads(BlackWhiteListSelectorView.class.getName() + "$") == 0, 10000));
	}
}
