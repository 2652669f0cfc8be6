/*
 * Counts each endCall in the static callsEnded and sets the shadow TelephonyManager's call state
 * to idle, always returning true. The counter is never reset, so tests compare it before and after
 * a ring.
 */
package cn.com.zenvania.cmat;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** The phone's TelecomManager: ending the ringing call hangs it up, so the line goes idle. */
@Implements(TelecomManager.class)
public class ShadowPhoneTelecomManager extends ShadowTelecomManager {
	public static int callsEnded;

	@Implementation
	@Override
	public boolean endCall() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The line is set idle before the count rises, so a listener sees an ended call.
		Shadows.shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		callsEnded++;
		return true;
	}
}
