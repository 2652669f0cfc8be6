/*
 * Checks under Robolectric that the app's application class is installed and that the login
 * screen, once set up, shows the login_wait_msg string in its wait_msg view.
 */
package cn.com.zenvania.cmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.com.zenvania.cmat.activity.CommAssistantApp;
import cn.com.zenvania.cmat.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void loginScreenStartsWithItsWaitMessage() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CommAssistantApp);
		// setup() takes the activity through create, start and resume before the view is read.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView waitMsg = (TextView) login.findViewById(R.id.wait_msg);
		assertEquals(login.getString(R.string.login_wait_msg), waitMsg.getText().toString());
	}
}
