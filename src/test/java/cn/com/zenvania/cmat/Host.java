package cn.com.zenvania.cmat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.zenvania.cmat.activity.LoginActivity;
import cn.com.zenvania.cmat.globe.Globe;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import operator.OperatorServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host part: starts the replacement server, sets the device up as a phone has it (connected
 * Wi-Fi, a ready SIM), and hands each service and activity that the app starts to its real class,
 * idling the main looper in between.
 */
public class Host {
	public static final String IMSI = "460001234567890";
	public static final String IMEI = "860000000000001";
	public final Application app = RuntimeEnvironment.getApplication();
	public OperatorServer server;
	/** The phone's contacts, SMS, call log and SIM. */
	public final PhoneProviders phone = Robolectric.buildContentProvider(PhoneProviders.class)
			.create("com.android.contacts").get();
	public Activity current;
	/** Intents for the phone's own apps (dialler, SMS, installer). */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Object[]> forResult = new ArrayList<Object[]>();
	private final Map<ActivityController<? extends Activity>, Object[]> requesters = new HashMap<ActivityController<? extends Activity>, Object[]>();
	private final java.util.Set<ActivityController<? extends Activity>> paused = new java.util.HashSet<ActivityController<? extends Activity>>();
	private boolean print;
	private final String imsi;
	/** The SMS the app sent, as "number:text". */
	public final List<String> sentSms = new ArrayList<String>();

	public Host(String data, String imsi, boolean print) throws Exception {
		this.print = print;
		this.imsi = imsi;
		// A fresh process: the counters and session the app keeps in static fields start empty,
		// though the test runner keeps the app's classes loaded from one run to the next.
		Globe.MISSED_NO_READ = 0;
		Globe.MISSED_NO_READ_MATCH = 0;
		Globe.VOICE_NO_READ = 0;
		Globe.SESSION_ID = "";
		Globe.SOFT_VERSION_URL = null;
		Globe.AppUpdate = false;
		Globe.transfer_state = false;
		Globe.IMSI = null;
		ReflectionHelpers.setStaticField(cn.com.zenvania.cmat.service.AppUpdateService.class, "mNotification", null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_SMS, Manifest.permission.ANSWER_PHONE_CALLS);
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		// The phone's home screen.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new android.content.pm.ActivityInfo();
		home.activityInfo.packageName = "com.android.launcher";
		home.activityInfo.name = "com.android.launcher.Launcher";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		for (String authority : new String[] { "contacts", "sms", "call_log", "icc" }) {
			ShadowContentResolver.registerProviderInternal(authority, phone);
		}
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(imsi);
		shadowOf(tm).setDeviceId(IMEI);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		if (data != null) {
			server = new OperatorServer(new File(data), "api.server.example", 8080);
			server.start(InetAddress.getByName("127.0.0.1"), 8080);
		}
	}

	/** A media file plays for as long as its WAV header says; a missing or unreadable one cannot be played. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(file, "r")) {
			byte[] h = new byte[44];
			f.readFully(h);
			java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/** A data file for the replacement server with the given lines, in a folder of its own for its releases. */
	public static String data(String... lines) throws java.io.IOException {
		File f = new File(java.nio.file.Files.createTempDirectory("operator").toFile(), "data.txt");
		java.nio.file.Files.write(f.toPath(), java.util.Arrays.asList(lines));
		return f.getPath();
	}

	/** Launches the app as its launcher icon does. */
	public Activity launch() {
		start(new Intent(app, LoginActivity.class));
		return current;
	}

	/** Opens one of the app's screens, as the screen that leads to it does. */
	public Activity open(Intent intent) {
		Activity from = current;
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		pumpUntil(() -> current != from, 5000);
		return current;
	}

	/** Launches the app and hands on until its dashboard shows, as after the login. */
	public boolean toDashboard() {
		launch();
		return pumpUntil(() -> current instanceof cn.com.zenvania.cmat.activity.CallHelperMain, 30000);
	}

	/** Hands what the app started on, until the condition holds or the time is up. */
	public boolean pumpUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			boolean moved = step();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!moved) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
	}

	/**
	 * Lets the given time pass for the alarms: each alarm pending now and due by then fires once,
	 * in time order, as on a phone (the clock itself is not moved, so alarms set while these fire
	 * wait for the next call).
	 */
	public void passTime(long millis) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		long until = System.currentTimeMillis() + millis;
		List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (alarm.triggerAtTime <= until) {
				due.add(alarm);
			}
		}
		due.sort(null);
		for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
			if (shadowOf(am).getScheduledAlarms().contains(alarm)) {
				shadowOf(am).fireAlarm(alarm);
				step();
			}
		}
	}

	/** How long until the alarm of that action goes off; Long.MIN_VALUE when none is set. */
	public long alarmIn(String action) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a.triggerAtTime - System.currentTimeMillis();
			}
		}
		return Long.MIN_VALUE;
	}

	/** An incoming call rings. */
	public void ring(String number) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		step();
	}

	/** The user dials a number. */
	public void dial(String number) {
		placeCall(number);
		step();
	}

	/** The phone places an outgoing call and announces it. */
	private void placeCall(String number) {
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
	}

	public void pump(long millis) {
		pumpUntil(() -> false, millis);
	}

	private boolean step() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean moved = false;
		Intent intent;
		// An SMS the app sent reaches the operator, as the network carries it.
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		if (sms.getLastSentTextMessageParams() != null) {
			if (server != null) {
				server.receiveSms(imsi, sms.getLastSentTextMessageParams().getDestinationAddress(),
						sms.getLastSentTextMessageParams().getText());
			}
			sentSms.add(sms.getLastSentTextMessageParams().getDestinationAddress() + ":"
					+ sms.getLastSentTextMessageParams().getText());
			sms.clearLastSentTextMessageParams();
			moved = true;
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			moved = true;
		}
		// What asks for a result is the screen on top, where the user is.
		for (ActivityController<? extends Activity> c : activities) {
			IntentForResult r;
			while (c.get() == current && (r = shadowOf(c.get()).getNextStartedActivityForResult()) != null) {
				forResult.add(new Object[] { c, r.requestCode, r.intent });
			}
		}
		// The starts are handed on in the order the app made them (the shadow gives the latest first).
		List<Intent> started = new ArrayList<Intent>();
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			started.add(0, intent);
		}
		for (Intent next : started) {
			start(next);
			moved = true;
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = activities.get(i);
			if (c.get().isFinishing()) {
				finish(c);
				moved = true;
			}
		}
		return moved;
	}

	/** A finished activity goes; its result goes back to the one that asked for it, which resumes. */
	@SuppressWarnings("unchecked")
	private void finish(ActivityController<? extends Activity> c) {
		boolean top = c.get() == current;
		activities.remove(c);
		if (!paused.remove(c)) {
			c.pause();
		}
		c.stop().destroy();
		Object[] requester = requesters.remove(c);
		if (activities.isEmpty()) {
			return;
		}
		ActivityController<? extends Activity> back = requester != null
				? (ActivityController<? extends Activity>) requester[0] : activities.get(activities.size() - 1);
		if (requester != null && activities.contains(back)) {
			ReflectionHelpers.callInstanceMethod(Activity.class, back.get(), "onActivityResult",
					ClassParameter.from(int.class, requester[1]),
					ClassParameter.from(int.class, shadowOf(c.get()).getResultCode()),
					ClassParameter.from(Intent.class, shadowOf(c.get()).getResultIntent()));
		}
		if (top) {
			ActivityController<? extends Activity> last = activities.get(activities.size() - 1);
			if (paused.remove(last)) {
				last.resume();
			}
			current = last.get();
			if (print) {
				System.out.println(screen());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				return;
			}
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		ServiceController<? extends Service> controller = services.get(component.getClassName());
		try {
			if (controller == null) {
				controller = Robolectric.buildService(
						(Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
				services.put(component.getClassName(), controller);
			} else {
				controller.withIntent(intent);
			}
			controller.startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			outside.add(intent);
			if (print) {
				System.out.println("[outside the app] " + intent);
			}
			// The phone's dialler places a call the app asks for, as it does the user's own.
			if (Intent.ACTION_CALL.equals(intent.getAction()) && "tel".equals(intent.getScheme())) {
				placeCall(intent.getData().getSchemeSpecificPart());
			}
			return;
		}
		try {
			// A singleTop activity already on top gets the intent, as on a phone.
			if (current != null && !current.isFinishing() && current.getClass().getName().equals(component.getClassName())
					&& app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
				activities.get(activities.size() - 1).newIntent(intent);
				return;
			}
			if (current != null && !current.isFinishing()) {
				for (ActivityController<? extends Activity> c : activities) {
					if (c.get() == current && paused.add(c)) {
						c.pause();
					}
				}
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(component.getClassName()), intent).setup();
			activities.add(controller);
			for (Object[] requester : forResult) {
				if (((Intent) requester[2]).filterEquals(intent)) {
					forResult.remove(requester);
					requesters.put(controller, requester);
					break;
				}
			}
			current = controller.get();
			if (print) {
				System.out.println(screen());
			}
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How many threads of the named class, or of classes nested in it, are alive. */
	public static long threads(String className) {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().startsWith(className)).count();
	}

	/** How many screens of the given class are open. */
	public long count(Class<? extends Activity> cls) {
		return activities.stream().filter(c -> cls.isInstance(c.get())).count();
	}

	/** The visible texts of the current screen, and of the dialog shown over it. */
	public String screen() {
		StringBuilder sb = new StringBuilder("== " + current.getClass().getSimpleName() + " ==\n");
		texts(current.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("-- dialog --\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), sb);
			}
		}
	}

	public void close() throws Exception {
		// A fetch of missed calls still sleeping in the background ends first, so that it cannot
		// reach into the next run; its thread may be started before it marks itself running.
		pumpUntil(() -> !cn.com.zenvania.cmat.service.CommunicateService.missQueryRunning
				&& threads("cn.com.zenvania.cmat.service.CommunicateService$CallVoiceThread") == 0, 90000);
		if (server != null) {
			server.stop();
		}
	}
}
