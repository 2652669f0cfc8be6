/*
 * Drives the app's login through the Host harness against a stub server loaded from sample data.
 * The tests check five outcomes: the session id held in Globe, the stored order number, a login
 * over mobile data, the failure message after repeated validation for an unknown IMSI, and a fresh
 * login when the server expires sessions mid-request. Each test gets a new Host in setUp, and
 * tearDown closes whatever host is current.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.zenvania.cmat.activity.CallHelperMain;
import cn.com.zenvania.cmat.bean.SubscribeUtil;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.CommunicateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/sample-data.txt", Host.IMSI, false);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void loginLeadsToTheDashboardWithASession() {
		assertTrue(host.toDashboard());
		// Globe.SESSION_ID is a static field, so it is checked for both null and empty rather than
		// for a value from this test.
		assertTrue(Globe.SESSION_ID != null && Globe.SESSION_ID.length() > 0);
		// The login's body was read: the order command the server gave is stored.
		assertEquals("10086", new SubscribeUtil(host.app).getSubscribeSMSNumber());
	}

	@Test
	public void onMobileDataWithoutAnApnNameTheLoginGoesThrough() {
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so "MOBILE" is written into the field directly; the info
		// carries no extra (APN) string, which is the case the test covers.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		assertTrue(host.toDashboard());
		// The session may be set after toDashboard returns, so the test waits up to 10000 ms for
		// it.
		assertTrue(host.pumpUntil(() -> Globe.SESSION_ID != null && Globe.SESSION_ID.length() > 0, 10000));
	}

	@Test
	public void anUnknownPhoneIsToldTheLoginFailedAndGetsOneDashboard() throws Exception {
		// The host from setUp is closed before being replaced, because tearDown closes only the
		// current one.
		host.close();
		host = new Host("stubs/server/sample-data.txt", "460005555555555", false);
		Activity login = host.launch();
		// requests counts calls per endpoint; getOrDefault gives 0 before the first arrives, and
		// the wait ends only at the third info_validate.
		assertTrue(host.pumpUntil(() -> host.server.requests.getOrDefault("info_validate", 0) == 3, 20000));
		// More pumping lets the screen show the failure after the last request is counted.
		host.pump(1000);
		assertEquals(host.app.getString(R.string.login_failed_msg),
				((TextView) login.findViewById(R.id.wait_msg)).getText().toString());
		assertTrue(host.current instanceof CallHelperMain);
		// A failed login must open CallHelperMain once, not once per attempt.
		assertEquals(1, host.count(CallHelperMain.class));
	}

	@Test
	public void anExpiredSessionLogsInAgainAndTheCallGoesThrough() {
		assertTrue(host.toDashboard());
		String first = Globe.SESSION_ID;
		// After this, the first session id is no longer accepted, so the feedback can reach the
		// server only if the service logs in again.
		host.server.expireSessions();

		Intent feedback = new Intent(host.app, CommunicateService.class);
		Bundle b = new Bundle();
		b.putString("receiver_intent_filter", "FeedBack_receiver");
		b.putString("request_url", "http://api.server.example:8080/mas/v2.1/info_feedback");
		b.putString("request_body", "<?xml version='1.0' encoding='UTF-8'?><mas><feedback><content>hello</content></feedback></mas>");
		feedback.putExtras(b);
		host.app.startService(feedback);

		// Success is judged at the server: this phone's feedback list gains an entry.
		assertTrue(host.pumpUntil(() -> !host.server.phones.get(Host.IMSI).feedback.isEmpty(), 20000));
		// A changed SESSION_ID shows that a second login took place.
		assertNotEquals(first, Globe.SESSION_ID);
	}
}
