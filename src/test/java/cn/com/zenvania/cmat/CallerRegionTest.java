/*
 * Checks the region toast for calls. A ringing +86 number shows without that prefix, followed by
 * its region. An unknown number shows the unknown-region text. Once the server sync has dialled
 * its code, a fixed-line outgoing call shows its region.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallerRegionTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void anIncomingCallShowsItsRegionAndAnUnknownNumberSaysSo() throws Exception {
		host = new Host(null, Host.IMSI, false);
		assertTrue(host.toDashboard());
		host.ring("+8613800138000");
		assertEquals("13800138000\n号码归属地北京", ShadowToast.getTextOfLatestToast());
		host.ring("19912345678");
		assertEquals("19912345678\n号码归属地未知地区", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anOutgoingCallToAFixedLineShowsItsRegionAfterTheSyncDialledTheForwardingCode() throws Exception {
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
		assertTrue(host.toDashboard());
		// Host records the app's call intents in outside and places them as calls; this waits up
		// to 20 seconds for that exact dial string.
		assertTrue(host.pumpUntil(() -> host.outside.stream().anyMatch(i -> "tel:**62*13900000000%23".equals(i.getDataString())), 20000));
		host.dial("02161234567");
		assertEquals("02161234567\n号码归属地上海", ShadowToast.getTextOfLatestToast());
	}
}
