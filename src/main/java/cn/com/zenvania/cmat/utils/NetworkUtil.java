/*
 * Groups network helpers: a storage-folder check, a classifier for the active connection, a prompt
 * shown when there is no network, and an airplane-mode read. checkNetworkStatus writes the static
 * mWapProxy whenever it finds a WAP APN, and getWapProxy returns that field. So the proxy address
 * reflects the most recent WAP classification, or the default before any.
 */
package cn.com.zenvania.cmat.utils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.globe.Globe;

import java.io.File;

public class NetworkUtil {

    final static String TAG = "Util";
    /**
     * Changed only when a WAP APN is detected; a later NET or Wi-Fi result leaves the last WAP
     * proxy in place.
     */
    public static String mWapProxy = "10.0.0.172";

    /**
     * To check whether the specific folder exists, if not, create it.
     * 
     * @return true is the folder exists, false if fail to make the dir
     */
    public static boolean checkStorageFolder(String voiceFolder) {
        // Returns true when the path already exists or mkdirs creates it, and false only when it
        // was missing and creation failed; a plain file at that path also yields true, since
        // exists() does not check for a directory.
        boolean bReturn = false;
        File path = new File(voiceFolder);
        if (!path.exists()) {
            if (path.mkdirs())
                bReturn = true;
        } else {
            bReturn = true;
        }
        return bReturn;
    }

    public static int checkNetworkStatus(Context context) {
        // Stays 0 when there is no active network or it is not available; otherwise it is replaced
        // by one of the Globe network constants.
        int connectType = 0;
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netwrokinfo = conManager.getActiveNetworkInfo();
        CLog.v(TAG, "netwrokInfo=" + netwrokinfo);
        if ((netwrokinfo != null) && (netwrokinfo.isAvailable())) {
            // The type name is compared case-insensitively with "MOBILE"; every other type, not
            // only Wi-Fi, is reported as NETWORK_APN_WIFI.
            if (netwrokinfo
                    .getTypeName()
                    .equalsIgnoreCase("MOBILE")) {
                /* mobile net work */
                String netType = netwrokinfo.getExtraInfo();
                // A null extra-info string becomes empty, so it matches no WAP name and falls
                // through to NETWORK_APN_NET.
                if (netType == null) {
                    netType = "";
                }
                if ((netType.indexOf("cmwap") >= 0)
                        || (netType.indexOf("uniwap") >= 0)
                        || (netType.indexOf("3gwap") >= 0)) {
                    /* wap APN */
                    mWapProxy = "10.0.0.172";
                    connectType = Globe.NETWORK_APN_WAP;
                } else if (netType.indexOf("ctwap") >= 0) {
                    /* China telecommunication net wap */
                    mWapProxy = "10.0.0.200";
                    connectType = Globe.NETWORK_APN_WAP;
                } else {
                    connectType = Globe.NETWORK_APN_NET;
                }
            } else {
                connectType = Globe.NETWORK_APN_WIFI;
            }
        }
        return connectType;
    }

    public static void showNoNetworkDialog(final Context c) {
        // The dialog's checkbox writes "settings_set_network"; once it is true, later calls show
        // only a short toast instead of the dialog.
        PreferencesUtils pu = new PreferencesUtils(c, "default_preferences_setting_name");
         boolean isRemind = pu.getBoolean("settings_set_network",
                         false);
        if (isRemind) {
            Toast.makeText(c, c.getResources().getText(R.string.net_unknown),
                    Toast.LENGTH_SHORT).show();
        } else {
            String[] arrs = new String[] { c.getResources()
                    .getText(R.string.net_dialog_checkBox).toString() };
            // Positive button opens the system Settings wireless screen, negative just dismisses,
            // and the single checkbox starts unchecked.
            AlertDialog builder = new AlertDialog.Builder(c)
                    .setTitle(
                            c.getResources().getText(R.string.net_dialog_content))
                    .setPositiveButton(
                            c.getResources().getText(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // The "/" action is replaced two lines later; the explicit
                                    // component is what selects the target activity.
                                    Intent mIntent = new Intent("/");
                                    ComponentName comp = new ComponentName(
                                            "com.android.settings",
                                            "com.android.settings.WirelessSettings");
                                    mIntent.setComponent(comp);
                                    mIntent.setAction("android.intent.action.VIEW");
                                    c.startActivity(mIntent);
                                }
                            })
                    .setNegativeButton(
                            c.getResources().getText(R.string.cancel), null)
                    .setMultiChoiceItems(arrs,
                            new boolean[] { false },
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                                    // Each toggle saves the current checked state at once, so
                                    // unticking before closing the dialog sets the preference back
                                    // to false.
                                    PreferencesUtils pu = new PreferencesUtils(
                                            c, "default_preferences_setting_name");
                                    if (isChecked) {
                                        pu.putBoolean(
                                                "settings_set_network", true);
                                    } else {
                                        pu.putBoolean(
                                                "settings_set_network", false);
                                    }
                                }
                            }).create();
            builder.show();
        }
    }

    public static String getWapProxy() {
        return mWapProxy;
    }

    /**
     * 判断是否处于飞行模式下
     */
    public static boolean isAirPlaneMode(Context context) {
        // Reads the global airplane-mode setting with 0 as the default when it is absent; only the
        // value 1 counts as on.
        int isAirplaneMode = Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
        return (isAirplaneMode == 1) ? true : false;
    }
}
