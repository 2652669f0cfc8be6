/*
 * Checks a server for a newer app version and downloads the APK to the SD card, resuming a partial
 * file. onStart picks the work by action: both check actions start a CheckUpdateThread that maps
 * the server's Result header to an AppUpdate code, and do_update_action starts a DownloadAppThread
 * unless one is already running. Both threads post results to the handler, which turns them into
 * broadcasts: manual check results and download progress or errors go out under
 * Globe.BROADCAST_PERMISSION, and automatic check results go to app_update_receiver_check_result.
 * Static DOWNLOADING lets other code stop a running download, and the static notification fields
 * are shared with cancelNotification.
 */
package cn.com.zenvania.cmat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.activity.AppUpdate;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * @ClassName:   AppUpdateService   
 *
 * @Description: APP升级  
 *
 */
public class AppUpdateService extends Service {

    private CheckUpdateThread checkUpdateThread;
    private DownloadAppThread downloadAppThread;
    

    /**
     * Read when the result arrives, so it reflects the most recently started check and decides
     * which broadcast carries the result.
     */
    private boolean isAutoCheckUpdate = false;
    /**
     * Static so the static cancelNotification can reach the same notification and manager.
     */
    private static Notification mNotification;
    private static NotificationManager mNotificationManager;
    public final static int CHECK_UPDATE = 0;
    public final static int UPDATE_DOWNLOAD_APP_PROGRESS_DIALOG = 1;
    public final static int UPDATE_DOWNLOAD_APP_PROGRESS_ERROR = 2;
   
    //下载状态
    private static Boolean DOWNLOADING = false;
    
    /**
     * Set in onStart and cleared in the download thread's finally block, so a second
     * do_update_action is ignored while a download runs.
     */
    private static Boolean THREADRUNNING = false;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        CLog.i("AppUpdateService", "onStart--------------->");
        // A null intent carries no action, so there is nothing to start.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("check_update_action".equals(action)) {
            CLog.i("CHECK_UPDATE_ACTION", "begin--------------->");
            isAutoCheckUpdate = false;
            checkUpdateThread = new CheckUpdateThread(handler);
            checkUpdateThread.start();
        } else if ("auto_check_update_action".equals(action)) {
            isAutoCheckUpdate = true;
            checkUpdateThread = new CheckUpdateThread(handler);
            checkUpdateThread.start();
        } else if ("do_update_action".equals(action)) {
        	CLog.i("DO_UPDATE_ACTION", "begin--------------->");        	
        	Bundle bundle = intent.getExtras();
        	String fileUrl =  bundle.getString("new_ver_app_url");
        	if (!THREADRUNNING) {
        		THREADRUNNING = true;
        		downloadAppThread = new DownloadAppThread(handler,fileUrl);
            	downloadAppThread.start();	
        	}   	
        }
    }

    Handler handler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
        	// The handler runs on the thread that created the service, so the worker threads never
        	// broadcast themselves.
        	Bundle data = msg.getData();
            switch (msg.what) {
            case CHECK_UPDATE:
            	CLog.i("Handler CHECK_UPDATE", "CHECK_UPDATE--------------->");
            	//查询新版本
            	int check_update_result = data.getInt("check_update_result");
            	String new_ver_app_url = data.getString("new_ver_app_url");
            	Bundle des_data = new Bundle();
            	des_data.putInt("check_update_result", check_update_result);
            	des_data.putString("new_ver_app_url", new_ver_app_url);
            	// A manual check reports to the UI via sendStateBroadcast; an automatic check
            	// broadcasts to app_update_receiver_check_result, which AppUpdateReceiver handles.
            	if (!isAutoCheckUpdate) {
            		sendStateBroadcast("check_update_result_intent_action", des_data);	
            	} else {
            		CLog.i("AppUpdateService", "isAutoCheckUpdate-----------");
            		Intent checkUpdateResultIntent = new Intent("app_update_receiver_check_result");
            		checkUpdateResultIntent.putExtras(des_data);
            		sendBroadcast(checkUpdateResultIntent);
            	}
            	break;

            case UPDATE_DOWNLOAD_APP_PROGRESS_DIALOG:
            	int curr_offset = data.getInt("curr_offset");
            	Bundle progress_data = new Bundle();
            	progress_data.putInt("curr_offset", curr_offset);
            	sendStateBroadcast("download_progress_update_result_intent_action", progress_data);
            	break;

            case UPDATE_DOWNLOAD_APP_PROGRESS_ERROR:
            	sendStateBroadcast("download_progress_update_error_intent_action", null);
            	break;	
            default:
                break;
            }
        }
    };

    /**
     * setAction replaces the action given to the constructor, so the sent action is intentAction;
     * only receivers holding Globe.BROADCAST_PERMISSION get it.
     */
    private void sendStateBroadcast(String intentAction, Bundle data) {
        Intent i = new Intent("app_update_state_changed");
        i.setAction(intentAction);
        if (null != data) {
            i.putExtras(data);
        }
        sendBroadcast(i, Globe.BROADCAST_PERMISSION);
    }
    
    private class DownloadAppThread extends Thread {
    	Handler mHandler;
    	String fileUrl;
    	int currOffSet;
    	
    	DownloadAppThread(Handler h, String furl) {
    		this.mHandler = h;
    		this.fileUrl = furl;
    	}
    	
    	@Override
    	public void run(){
    		CLog.i("AppUpdateService", "download new ver from :" + fileUrl);
    		// Size of the partial APK already on the card is the resume offset (File.length gives
    		// 0 if absent), e.g. 300000 yields Range: bytes=300000-.
    		long fileLenINT = new File(File.separator + "sdcard" + File.separator + "CommAssistant" + File.separator
    				+ "CommAssistant.apk").length();
    		String fileLen = String.valueOf(fileLenINT);

    		try {
    			URL url = new URL(fileUrl);
    			NetworkInfo netWorkInfo = getCurrentNetStatus();
				// With no network the thread returns without a broadcast, though finally still
				// clears THREADRUNNING and stops the service.
				if (netWorkInfo == null || !netWorkInfo.isAvailable()) {
					CLog.i("no network", "xxxxxxxxxxxxx");
					return;
				}	
				//TODO cmwap router procss
    			if (netWorkInfo.getTypeName().equals("MOBILE") && netWorkInfo.getExtraInfo().equals("cmwap")){
    				CLog.i("CommunicateThread",
						"CONNECT TO SERVER WITH CMWAP !!!USE PROXY 10.0.0.172:80 TO CONNECT!! --------------->");
					// 设置代理
					Properties prop = System.getProperties();
					prop.put("http.proxyHost", "10.0.0.172");
					prop.put("http.proxyPort", "80");
				}
    			HttpURLConnection con = (HttpURLConnection) url.openConnection();
    			con.setReadTimeout(30000);
    			con.setRequestMethod("GET");
    			con.setRequestProperty("Range", "bytes=" + fileLen + "-");
    			CLog.v("OpenConnection============", fileUrl);
    			InputStream is = con.getInputStream();
    			// a server that ignores the range sends the whole file: it is written from the start
    			if (con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
    				fileLenINT = 0;
    			}
    			//compute product bar.
    			int contentLength = con.getContentLength();
    			if (contentLength > 0) {
    				CLog.v("contentLen============", String.valueOf(contentLength));
    				byte[] bs = new byte[1024];
    				int len;
    				OutputStream os = new FileOutputStream(File.separator + "sdcard" + File.separator
    						+ "CommAssistant" + File.separator + "CommAssistant.apk", fileLenINT > 0);
    				long readLength = fileLenINT;
    				//check progress is change
    				int tempOffSet = -1;
    				setUpNotification();
    				AppUpdateService.setDownloadState(true);
    				while ((len = is.read(bs)) != -1) {
    					readLength += len;
    					os.write(bs, 0, len);

    					// Progress is reported at 10, 20 … 90 percent; currOffSet is computed
    					// after this check, so it describes the previous chunk, and 100 is sent
    					// once the loop ends.
    					if (currOffSet != 0
    							&& currOffSet % 10 == 0
    							&& tempOffSet != currOffSet) {
    						
    						RemoteViews contentView = mNotification.contentView;    		            		
    						contentView.setTextViewText(R.id.rate, currOffSet + "%");
    						contentView.setProgressBar(R.id.progress, 100, currOffSet, false);
    						mNotificationManager.notify(0, mNotification);
    		            	tempOffSet = currOffSet;
    		            	//send message to update UI
    		            	Message msg = mHandler.obtainMessage();
    		            	msg.what = UPDATE_DOWNLOAD_APP_PROGRESS_DIALOG;
    		            	Bundle b = new Bundle();
    		            	b.putInt("curr_offset", currOffSet);
    		            	msg.setData(b);
    		            	mHandler.sendMessage(msg);
    					}
    					if (!AppUpdateService.getDownloadState()) {
    						os.close();
    						is.close();
    						con.disconnect();
    						return;
    					} else {
    						// Percent of the whole file, counting resumed bytes: resuming at
    						// 300000 with 700000 remaining, after 400000 new bytes readLength is
    						// 700000 and 700000 / 1000000 * 100 = 70.
    						currOffSet = (int) ((double) readLength / (contentLength + fileLenINT) * 100);
    					}						
    				}
    				// Normal completion removes the ongoing notification, clears DOWNLOADING and
    				// reports 100 percent.
    				os.close();
    				cancelNotification();
    				AppUpdateService.setDownloadState(false);
    				
    				Message msg = mHandler.obtainMessage();
	            	msg.what = UPDATE_DOWNLOAD_APP_PROGRESS_DIALOG;
	            	Bundle b = new Bundle();
	            	b.putInt("curr_offset", 100);
	            	msg.setData(b);
	            	mHandler.sendMessage(msg);
    			}
    			is.close();
    			con.disconnect();
    		} catch (Exception e) {
    			e.printStackTrace();
    			//Send message to UI update msgbox.
    			Message msg = mHandler.obtainMessage();
            	msg.what = UPDATE_DOWNLOAD_APP_PROGRESS_ERROR;
            	mHandler.sendMessage(msg);
    		}finally{
    			// Runs on every exit path, allowing a later download request and stopping the
    			// service.
    			THREADRUNNING = false;
    			Intent stopIsrv = new Intent("cn.com.zenvania.cmat.service.AppUpdateService").setPackage(getPackageName());
				stopService(stopIsrv);
    		}
    	}
    }
    

    private class CheckUpdateThread extends Thread {
    	private Handler mHandler;
    	private String newVerAppUrl;
    	
        public CheckUpdateThread(Handler h) {
            mHandler = h;
        }

        @Override
        public void run() {
            try {
                // checkNewApp catches its own failures and returns an error code, so a result
                // message is sent whenever it returns.
                int check_update_result = checkNewApp();
                Message msg = mHandler.obtainMessage();
                msg.what = CHECK_UPDATE;
                Bundle data = new Bundle();
                data.putInt("check_update_result", check_update_result);
                data.putString("new_ver_app_url", newVerAppUrl);
                msg.setData(data);
                mHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int checkNewApp() {
            // Stays the result when no network is available, since the request block is then
            // skipped.
            int check_update_result = AppUpdate.CHECK_UPDATE_CONNECT_ERROR;
            try {
            	CLog.i("CHECK_UPDATE_ACTION", "checkNewApp--------------->");
            	HttpParams httpParameters = new BasicHttpParams();
    			// Set the timeout in milliseconds until a connection is established.
    			// 30 seconds
    			int timeoutConnection = Globe.TIMEOUT_CONNECTION;
    			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout
    			// for waiting for data 45 seconds
    			int timeoutSocket = Globe.TIMEOUT_SOCKET;
    			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

    			// Set the HttpClient with the  parameters.
    			HttpClient httpClient = new DefaultHttpClient(httpParameters);
    			NetworkInfo netWorkInfo = getCurrentNetStatus();
    			if (netWorkInfo != null && netWorkInfo.isAvailable()){
					//cmwap router
    				if (netWorkInfo.getTypeName().equals("MOBILE") && netWorkInfo.getExtraInfo().equals("cmwap")) {
						CLog.i("CommunicateThread",
								"CONNECT TO SERVER WITH CMWAP !!!USE PROXY 10.0.0.172:80 TO CONNECT!! --------------->");
						// 设置代理
						HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
						httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					} 
    				HttpPost httpRequest = new HttpPost("http://api.server.example:8080/mas/v2.1/client_upgrade");
    				// The request sends the session id, device name, minimum wallpaper size and
    				// the installed versionCode.
    				httpRequest.setHeader("Session-ID", Globe.SESSION_ID);
    				httpRequest.setHeader("Device-Type", Build.DEVICE);
    				httpRequest.setHeader("Height", String.valueOf(getWallpaperDesiredMinimumHeight()));
    				httpRequest.setHeader("Width", String.valueOf(getWallpaperDesiredMinimumWidth()));
    				httpRequest.setHeader("Version", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionCode));

    				HttpResponse httpResponse = httpClient.execute(httpRequest);  
    	        	if(httpResponse.getStatusLine().getStatusCode() == 200) {  
    	        		// Result header SUCCESS means no update and UPDATE_VER means a new
    	        		// version; any other value, a missing header or a non-200 status gives
    	        		// CHECK_UPDATE_CONNECT_ERROR.
    	        		Header[] resResult = httpResponse.getHeaders("Result");
    	        		if(resResult != null && resResult.length > 0) {   	        			
    	        			String result = resResult[0].getValue();
    	        			if ("SUCCESS".equals(result)) {
        	            		check_update_result = AppUpdate.CHECK_UPDATE_NO_NEWS;         	            		
            	            } else if ("UPDATE_VER".equals(result)) {
            	            	EntityUtils.toString(httpResponse.getEntity());
            	            	//TODO 修改解析XML内容；
            	            	newVerAppUrl = "";
            	            	check_update_result = AppUpdate.CHECK_UPDATE_HAS_NEW_VERSION;
            	            } else {
        	            		check_update_result = AppUpdate.CHECK_UPDATE_CONNECT_ERROR;
            	            }
    	        		} else {
    	        			check_update_result = AppUpdate.CHECK_UPDATE_CONNECT_ERROR;
    	        		}    	        			
    	            } else {
    	            	check_update_result = AppUpdate.CHECK_UPDATE_CONNECT_ERROR;
    	            }
    			}
            } catch (Exception e) {
                e.printStackTrace();
                check_update_result = AppUpdate.CHECK_UPDATE_CONNECT_ERROR;
            }
            return check_update_result;
        }
    }
    
    /**
	 * get the current network status.
	 * 
	 * @return
	 */
	private NetworkInfo getCurrentNetStatus() {
		// Returns null when there is no active network, which both threads check for.
		ConnectivityManager conManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return conManager.getActiveNetworkInfo();
	}
    
    /**
     * Posts an ongoing notification with id 0 showing the file name, progress and rate in a custom
     * layout; tapping it opens AppUpdate, and the download loop updates this same notification.
     */
    private void setUpNotification() {
		
		int icon = R.drawable.profile_icon;
		CharSequence tickerText = "开始下载";
		long when = System.currentTimeMillis();
		mNotification = new Notification(icon, tickerText, when);

		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		
		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.download_notification_layout);
		contentView.setTextViewText(R.id.fileName, "CommAssistant.apk");
		mNotification.contentView = contentView;
		
		Intent notificationIntent = new Intent(this, AppUpdate.class); 		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;		
		mNotificationManager.notify(0, mNotification);
	}
    
    /**
     * Static so other code can stop a running download.
     */
    public static void setDownloadState(Boolean stateValue)  {
    	DOWNLOADING = stateValue;
    }
    
    public static Boolean getDownloadState(){
    	return DOWNLOADING;
    }
    
    public static void cancelNotification() {
    	// a download that failed before it began has no notification
    	if (mNotification == null) {
    		return;
    	}
    	// Makes the notification auto-cancel and drops its view before removing id 0.
    	mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    	mNotification.contentView = null;
		mNotificationManager.cancel(0);
	}
}
