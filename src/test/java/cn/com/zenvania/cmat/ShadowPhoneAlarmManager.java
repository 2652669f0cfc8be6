package cn.com.zenvania.cmat;

import android.app.AlarmManager;
import android.app.PendingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The phone's AlarmManager for an app that targets SDK 8: cancel(null) is logged and ignored, as
 * AlarmManager does below SDK 24, where Robolectric's shadow throws.
 */
@Implements(AlarmManager.class)
public class ShadowPhoneAlarmManager extends ShadowAlarmManager {
	@Implementation
	@Override
	protected void cancel(PendingIntent operation) {
		if (operation != null) {
			super.cancel(operation);
		}
	}
}
