/*
 * Listens for service-state and signal-strength broadcasts and, on certain transitions, starts
 * CommunicateService with a quick query for missed calls and voice messages. A power-off state
 * marks airplane mode, so the next in-service state queries at once; any other in-service state
 * queries at most once per 15 minutes. The first signal-strength broadcast registers a
 * PhoneStateListener. That listener queries after the signal has dropped to a low level and then
 * climbed to a high one, also at most once per 15 minutes. The timestamps and flags are static, so
 * they are shared by every receiver instance.
 */
package cn.com.zenvania.cmat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import cn.com.zenvania.cmat.activity.AppUpdate;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;

public class SimSignalStrengthReceiver extends BroadcastReceiver {
    static final String TAG = "SimSignalStrengthRevice";
    /**
     * Thresholds in the GSM signal units returned by getGsmSignalStrength; MIN_SIGNAL arms the
     * drop-and-recover latch and MAX_SIGNAL completes it.
     */
    private final static int MAX_SIGNAL = 25;
    private final static int MIN_SIGNAL = 6;
    /**
     * 60 * 15 * 1000 = 900000 ms, a 15-minute minimum gap between queries, applied separately to
     * the service-state path and the signal path.
     */
    private final static int QUERY_SPACE_TIME = 60 * 15 * 1000;
    /**
     * Starting at 0 means the first qualifying in-service event always passes the gap check,
     * because currentTimeMillis minus 0 is far above 15 minutes.
     */
    private static long signalPreviousTime = 0;
    private static long signalCurrentTime = 0;
    public static boolean queryRunning = false;
    public static final String signalChangeFolder = "/sdcard/testSignalChange";
    private static boolean enableSignal = false;
    private static boolean disableSignal = false;
    /**
     * Set on power-off and cleared on the next in-service state; while set, that in-service state
     * queries without the 15-minute check.
     */
    private static boolean mAirPlaneMode = false;
    private Context mContext;
    public static final String signalStrengthFolder = "/sdcard/testSignalStrength";
    /**
     * Stays true until the first SIG_STR broadcast; because it is static, the listener is
     * registered at most once per process.
     */
    private static boolean signalStrengthflag = true;
    private static long signalStrengthPreviousTime = 0;
    private static long signalStrengthCurrentTime = 0;
    /**
     * Two-step latch: min is set by a weak reading, and max only by a strong reading that comes
     * after it; both are reset only when a query actually fires.
     */
    private static boolean minSignalFlag = false;
    private static boolean maxSignalFlag = false;
    private TelephonyManager telManager;
    private MyPhoneStateListener phoneListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored in the field because the listener created below reads mContext later, when it
        // starts a query.
        mContext = context;
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        if (action.equals("android.intent.action.SERVICE_STATE")) {
            if (bundle != null) {
                int state = bundle.getInt("state");
                CLog.d(TAG, "SERVICE_STATE: state=" + state);
                switch (state) {
                    case ServiceState.STATE_POWER_OFF:
                        mAirPlaneMode = true;
                        enableSignal = false;
                        disableSignal = true;
                        CLog.d(TAG, "Set AirPlaneMode Successful.");
                        break;
                    case ServiceState.STATE_IN_SERVICE:
                        enableSignal = true;
                        CLog.d(TAG, "Connect the net successfully.");
                        CLog.d(TAG, "mAirPlaneMode=" + mAirPlaneMode);
                        // 若有下载任务，重新显示软件更新界面
                        if (AppUpdateService.getDownloadState()) {
                            // A Handler built without a Looper uses the calling thread's Looper,
                            // so the update dialog is shown on the receiver's thread 3 seconds
                            // after the event.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    AppUpdate.showUpdateDialog(context,
                                            Globe.SOFT_VERSION_URL, false, true);
                                }
                            }, 3000);
                        }

                        // Coming back from power-off queries immediately and does not update
                        // signalPreviousTime, so the timed path below keeps its own schedule.
                        if (mAirPlaneMode) {
                            mAirPlaneMode = false;
                            CLog.v(TAG, "Come back from Airplane mode, queryMissedcallVoice");
                            queryMissedcallVoice(context);
                        } else {
                            signalCurrentTime = System.currentTimeMillis();
                            // Example: a query at time T is followed by another in-service event
                            // at T + 10 minutes, which is ignored; an event at T + 15 minutes or
                            // later queries and becomes the new reference time.
                            if (signalCurrentTime - signalPreviousTime >= QUERY_SPACE_TIME) {
                                signalPreviousTime = System.currentTimeMillis();
                                disableSignal = false;
                                enableSignal = false;
                                queryMissedcallVoice(context);
                            }
                        }
                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE:
                        CLog.d(TAG, "Try to connect the net.");
                        break;
                    default:
                        break;
                }
            }
        } else if (action.equals("android.intent.action.SIG_STR")) {
            if (signalStrengthflag) {
                signalStrengthflag = false;
                telManager = null;
                telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                phoneListener = null;
                phoneListener = new MyPhoneStateListener();
                // From here on, signal updates arrive in
                // MyPhoneStateListener.onSignalStrengthsChanged rather than through this receiver.
                telManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        }
    }

    class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int currentStreng = signalStrength.getGsmSignalStrength();
            String str = "current signal:" + Integer.toString(currentStreng);
            // Trace: readings 20, 5, 12, 28 give min=true at 5, nothing at 12, and max=true at 28,
            // which triggers a query if 15 minutes have passed. If they have not, both flags stay
            // set and each later reading re-checks the time.
            if (currentStreng <= MIN_SIGNAL) {
                minSignalFlag = true;
            } else if (minSignalFlag && currentStreng >= MAX_SIGNAL) {
                maxSignalFlag = true;
            }
            if (minSignalFlag && maxSignalFlag) {
                signalStrengthCurrentTime = System.currentTimeMillis();
                if (signalStrengthCurrentTime - signalStrengthPreviousTime >= QUERY_SPACE_TIME) {
                    signalStrengthPreviousTime = System.currentTimeMillis();
                    minSignalFlag = false;
                    maxSignalFlag = false;
                    queryMissedcallVoice(mContext);
                }
            }
        }
    }

    /**
     * Shared by both trigger paths; it hands CommunicateService an intent with a fixed action,
     * request URL, the IMSI from Globe, the QUICK_QUERY flag and Operation-Type "1".
     */
    public static void queryMissedcallVoice(Context context) {
        Intent missedcallVoiceIntent = new Intent(context,
                CommunicateService.class);
        missedcallVoiceIntent
                .setAction("missedcall_voicemessage_action");
        Bundle myBundler = new Bundle();
        myBundler.putString("request_url",
                "http://api.service.example:8080/mas/v2.1/get_call_and_voice");
        myBundler.putString("IMSI", Globe.IMSI);
        myBundler.putString("query_flag", "QUICK_QUERY");
        myBundler.putString("Operation-Type",
                "1");
        missedcallVoiceIntent.putExtras(myBundler);
        context.startService(missedcallVoiceIntent);
    }
}
