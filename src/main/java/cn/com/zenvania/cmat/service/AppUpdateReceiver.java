/*
 * Handles two update broadcasts. A start-check broadcast starts the in-package checkUpdate_action
 * service with Version-Type 1, records the time in Globe.lastCheckUpdateDateTime and has AppUpdate
 * schedule the next check. A check-result broadcast has AppUpdate show the update notification
 * with the new version's URL, only when the result equals CHECK_UPDATE_HAS_NEW_VERSION.
 */
package cn.com.zenvania.cmat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.com.zenvania.cmat.activity.AppUpdate;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;

/**
 * @ClassName:   AppUpdateReceiver   
 *
 * @Description: APP升级  
 *
 */
public class AppUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionStr = intent.getAction();
        Bundle data;
        if ("app_update_receiver_start_check".equals(actionStr)) {
            CLog.i("AppUpdateReceiver", "onReceive AppUpdate.APP_UPDATE_RECEIVER_START_CHECK--------->");
            // setPackage limits the implicit action to services inside this app.
            Intent checkUpdateService = new Intent("checkUpdate_action").setPackage(context.getPackageName());
            data = new Bundle();
            data.putString("Version-Type", "1");
            checkUpdateService.putExtras(data);
            Bundle extras = new Bundle();
            // putExtras merges, so adding an empty bundle leaves Version-Type in place.
            checkUpdateService.putExtras(extras);
            
            context.startService(checkUpdateService);
            Globe.lastCheckUpdateDateTime = System.currentTimeMillis();
            //设置下次检查
            AppUpdate.setNextCheckUpdate(context);
        } else if ("app_update_receiver_check_result".equals(actionStr)) {
            data = intent.getExtras();
            // getInt yields 0 when the extra is missing, which is then compared with the
            // new-version code.
            int check_update_result = data.getInt("check_update_result");
            String new_ver_app_url = data.getString("new_ver_app_url");
            
            if (AppUpdate.CHECK_UPDATE_HAS_NEW_VERSION == check_update_result) {
                //有新版本，则出状态栏图标，点击通知进入升级界面
            	AppUpdate.enableNotifycation(context, new_ver_app_url);
            }
        }
    }
}
