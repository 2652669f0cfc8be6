/*
 * Runs the app's background network work: each start intent is sent by its action to a worker
 * thread or handler that posts to the server and reports back by broadcast. The workers share the
 * static session id in Globe. When it is empty they log in first, through a two-step
 * validate-then-login exchange, and send the request on the next loop pass; a session-expiry reply
 * clears the id and triggers a new login. communicate2Serv builds each POST from a header map,
 * where a "request_body" key becomes the body, and returns a map with "headers" and "content" that
 * sendResult flattens into a broadcast. Other parts keep the missed-call and voice-mail tables in
 * sync, raise notifications, and use AlarmManager to end timed call-forwarding profiles.
 */
package cn.com.zenvania.cmat.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.zenvania.cmat.DataBase.MissedCallData;
import cn.com.zenvania.cmat.DataBase.MissedCallData_Temp;
import cn.com.zenvania.cmat.DataBase.MissedCallData_preview;
import cn.com.zenvania.cmat.DataBase.SpecificToneListDataBase;
import cn.com.zenvania.cmat.DataBase.VoiceMailData;
import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.activity.AppUpdate;
import cn.com.zenvania.cmat.activity.CallHelperMain;
import cn.com.zenvania.cmat.activity.LoginActivity;
import cn.com.zenvania.cmat.activity.MissedCallActivity;
import cn.com.zenvania.cmat.activity.MissedCallActivity_old;
import cn.com.zenvania.cmat.activity.OrderBusiness;
import cn.com.zenvania.cmat.activity.ProfileListManage;
import cn.com.zenvania.cmat.activity.ProfileListView_old;
import cn.com.zenvania.cmat.activity.RegInfo;
import cn.com.zenvania.cmat.activity.RegistActivity;
import cn.com.zenvania.cmat.activity.VoiceMessage;
import cn.com.zenvania.cmat.adapter.DomAllSynParser;
import cn.com.zenvania.cmat.adapter.ErrorStatus;
import cn.com.zenvania.cmat.adapter.XmlReadAdapter;
import cn.com.zenvania.cmat.bean.ContextUalModeRecord;
import cn.com.zenvania.cmat.bean.PhoneAttr;
import cn.com.zenvania.cmat.bean.QueryCustomerStatus;
import cn.com.zenvania.cmat.bean.SessionTimeOutException;
import cn.com.zenvania.cmat.bean.SettingSyn;
import cn.com.zenvania.cmat.bean.SmsRulesUtil;
import cn.com.zenvania.cmat.bean.SpecficToneUtil;
import cn.com.zenvania.cmat.bean.VoiceMailRecord;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.DateTimeUtil;
import cn.com.zenvania.cmat.utils.Md5Encode;
import cn.com.zenvania.cmat.utils.NetworkUtil;
import cn.com.zenvania.cmat.utils.PreferencesUtils;
import cn.com.zenvania.cmat.utils.QueryStatusTimer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A started, never bound, service. mContext is set only in onStart, so any inner object that reads
 * it, such as the forwarding handlers' NotificationManager fields, must be created after a start.
 */
public class CommunicateService extends Service{
	private Context mContext;
	private SpecficToneUtil specficToneUtil;
	/**
	 * Kept across starts so that a new forwarding request can unregister the previous handler's
	 * receiver before replacing it.
	 */
	CallForwardingHandler callForwardingHandler = null;
	ReCallForwardingHandler recallForwardingHandler = null;
	/**
	 * Key, in the extras and in result maps, naming the broadcast action on which the caller wants
	 * its reply.
	 */
	public static final String RECEIVER_INTENT_FILTER = "receiver_intent_filter";
	public static final String CALLFORWARDING_SERVICE_INTENT_FILTER_ACTION = "callforwarding_action";
	public static final String PROFILE_TIME_INTENT_ACTION = "profile_time_intent_action";
	public static final String COMMUNICATE_SERVICE_INTENT_FILTER_LOGIN_ACTION = "login_action";
	public static final String COMMUNICATE_SERVICE_INTENT_FILTER_SYNC_ACTION = "sync_action";
	public static final String COMMUNICATE_SERVICE_INTENT_FILTER_STATE_QUERY = "stateQuery_action";
	public static final String COMMUNICATE_SERVICE_INTENT_FILTER_SPECIFICTONE_ACTION = "specific_tone_action";

	public static final String COMMUNICATE_SERVICE_INTENT_FILTER_CHECK_UPDATE_ACTION = "checkUpdate_action";
	public static final String FILE_DOWNLOAD_SERVICE_INTENT_FILTER_CHECK_UPDATE_ACTION = "file_download";
	public static final String CONTEXTUAL_MODEL_SERVICE_INTENT_FILTER_ACTION="contextualModel_action";
	public static final String MISSEDCALL_ACTION = "missedCall_action";
	public static final String MISSEDCALL_VOICEMESSAGE_INTENT_ACTION = "missedcall_voicemessage_action";
	public static final String USER_ACTIVE_ACTION = "user_active";
	/**
	 * Character buffer size used when reading response bodies.
	 */
	private final static int BUFFER_SIZE = 8192;
	/**
	 * Handler message codes. Both the progress code and the error code are relayed to the download
	 * caller's receiver.
	 */
	private static final int UPDATE_FILE_DOWNLOAD_PROGRESS_DIALOG = 991;
	private static final int UPDATE_FILE_DOWNLOAD_PROGRESS_DIALOG_ERROR = 992;
	public static final String APP_ACTIVE_UPDTAE_ACTION="app_active_update_action";
	/**
	 * Set while a CallVoiceThread is fetching, so that onStart does not start a second missed-call
	 * and voice query.
	 */
	public static boolean missQueryRunning = false;
	/**
	 * When set, the next missed-call and voice query gets three attempts instead of one, and the
	 * flag is then consumed.
	 */
	public static boolean firstFetch = false;
	/**
	 * Temporary missed-call table. Each sync run assigns a new instance here.
	 */
	MissedCallData_Temp dbMissedCall_temp ;
	DomAllSynParser dom;
	final static String TAG = "CommService2";
	@Override
	public void onStart(Intent intent, int startId) {
		// Set before anything is started, because the workers and handlers read mContext.
		mContext = this;
		Bundle data = intent.getExtras();
		String action = intent.getAction();
		CLog.i(TAG, "action="+action);
		if (COMMUNICATE_SERVICE_INTENT_FILTER_LOGIN_ACTION.equals(action)){
			LoginThread lt = new LoginThread();
			lt.start();
		}else {
			if (COMMUNICATE_SERVICE_INTENT_FILTER_SYNC_ACTION.equals(action)){
				SyncSettingsThread sst = new SyncSettingsThread();
				sst.start();
			}else if (COMMUNICATE_SERVICE_INTENT_FILTER_CHECK_UPDATE_ACTION.equals(action)){
				CheckUpdateThread cut = new CheckUpdateThread(data);
				cut.start();
			}else if (FILE_DOWNLOAD_SERVICE_INTENT_FILTER_CHECK_UPDATE_ACTION.equals(action)){
				FileDownloadThread fdt = new FileDownloadThread(data);
				fdt.start();
			}else if (COMMUNICATE_SERVICE_INTENT_FILTER_SPECIFICTONE_ACTION.equals(action)){
				SpecificToneThread stt = new SpecificToneThread(data);
				stt.start();
			}else if (CONTEXTUAL_MODEL_SERVICE_INTENT_FILTER_ACTION.equals(action)){
				ContextualModelThread thread = new ContextualModelThread(data);
				thread.start();
			}else if (CALLFORWARDING_SERVICE_INTENT_FILTER_ACTION.equals(action)){
				// Unregisters only while the old receiver is still registered. cancelAlarmManager
				// clears listening when it unregisters, and unregistering a receiver twice throws
				// IllegalArgumentException.
				if (callForwardingHandler != null && callForwardingHandler.listening)
					unregisterReceiver(callForwardingHandler.mReceiver);
				callForwardingHandler = new CallForwardingHandler(data);
				callForwardingHandler.execute();
			}else if (PROFILE_TIME_INTENT_ACTION.equals(action)){
				recallForwardingHandler = new ReCallForwardingHandler(data);
				recallForwardingHandler.execute();
			}else if (USER_ACTIVE_ACTION.equals(action)){
				UserActiveCheck thread = new UserActiveCheck(data);
				thread.start();
			}else if (COMMUNICATE_SERVICE_INTENT_FILTER_STATE_QUERY.equals(action)){
				StateQueryThread thread = new StateQueryThread(data);
				thread.start();
			}else if (MISSEDCALL_VOICEMESSAGE_INTENT_ACTION.equals(action)){
				CLog.d(TAG, "MissQueryRunning="+missQueryRunning);
				// Skips the request while a query thread is running. The first fetch after
				// firstFetch is set may retry up to three times; later fetches try once.
				if (!missQueryRunning){
					CallVoiceThread thread=new CallVoiceThread(data);
					if (firstFetch){
						thread.setTryCount(3);
						firstFetch = false;
					}else{
						thread.setTryCount(1);
					}
					thread.start();
				}
			}else if(APP_ACTIVE_UPDTAE_ACTION .equals(action)){
				 new   ActiveUpateThread().start();
			}else if(MISSEDCALL_ACTION .equals(action)){
				// 查询未接电话
				 new   MissCalledThread().start();
			}else{
				// Generic request path for any action not listed above.
				CommunicateThread thread = new CommunicateThread(data);
				thread.start();
			}
		}
	}
	/**
	 * Turns a communicate2Serv result into a broadcast on the action stored under
	 * RECEIVER_INTENT_FILTER. It copies the body and five named headers into extras, and any
	 * missing header becomes a null extra. The map must hold a "headers" map, or this throws
	 * NullPointerException.
	 */
	public void sendResult(HashMap<String, Object> res){
		String intentFilter = (String) res.get(RECEIVER_INTENT_FILTER);
		CLog.v(TAG, "sendResult, intentFilter="+intentFilter);
		Intent intent = new Intent();
		intent.setAction(intentFilter);
		@SuppressWarnings("unchecked")
		HashMap<String, String> headers = (HashMap<String, String>) res.get("headers");
		Bundle data = new Bundle();
		data.putString("content", (String) res.get("content"));
		data.putString("Result", headers.get("Result"));
		data.putString("Content-Length", headers.get("Content-Length"));
		data.putString("Error-Code", headers.get("Error-Code"));
		data.putString("Error-Reason", headers.get("Error-Reason"));
		data.putString("Business-Status", headers.get("Business-Status"));
		intent.putExtras(data);
		// Only receivers that hold Globe.BROADCAST_PERMISSION get the reply.
		sendBroadcast(intent, Globe.BROADCAST_PERMISSION);
	}
	
	/**
	 * Sends one POST and returns a map whose "headers" entry is a String map, with "content" added
	 * only for HTTP 200. Any other status yields a made-up ERROR result: code 407, length 0, a
	 * localized network-error reason and no content. A 200 reply whose Result is ERROR with code
	 * 421 or 422 clears the session and throws SessionTimeOutException; the worker loops catch
	 * that and log in again.
	 */
	protected HashMap<String, Object> communicate2Serv(String requestUrl, HashMap<String, String> data) throws ClientProtocolException, IOException, SessionTimeOutException, Exception {
		CLog.d(TAG, "communicate2Serv, request="+requestUrl);
		
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = Globe.TIMEOUT_CONNECTION;
		CLog.v(TAG, ">>>>>>>>>>>>>>设置超时时间："+timeoutConnection+"<<<<<<<<<<<<<<");
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data. 
		int timeoutSocket = Globe.TIMEOUT_SOCKET;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		CLog.v(TAG, ">>>>>>>>>>>>>>建立链接方式：HttpClient<<<<<<<<<<<<<<");
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		setNetworkProxy(httpClient);
		// Every request also carries the current session id in the URL, as a path parameter.
		String servUrl = requestUrl+";jsessionid="+Globe.SESSION_ID;
		CLog.v(TAG, ">>>>>>>>>>>>>>建立链接类型：HttpPost<<<<<<<<<<<<<<");
		HttpPost httpRequest = new HttpPost(servUrl);
		HashMap<String, Object> result;
		
		try {
			setHeadersAndContent(httpRequest, data);
			CLog.v(TAG, ">>>>>>>>>>>>>>发送请求开始<<<<<<<<<<<<<<");
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() == 200){
				CLog.v(TAG, ">>>>>>>>>>>>>>返回成功<<<<<<<<<<<<<<");
				result = getHeadersAndContent(httpResponse);
				@SuppressWarnings("unchecked")
				HashMap<String, String> resHeaders = (HashMap<String, String>) result.get("headers");				
				String resResult = resHeaders.get("Result");
				String errorCode = resHeaders.get("Error-Code");
				CLog.v(TAG, "resResult="+resResult+"Error="+errorCode);
				// Both of these codes are handled as an expired session.
				if ("ERROR".equals(resResult)&& ("421".equals(errorCode)|| "422".equals(errorCode)) ){
					/**初始化SESSION*/
					Globe.SESSION_ID = null ;
					throw new SessionTimeOutException();
				}
			}else {
				CLog.v(TAG, ">>>>>>>>>>>>>>返回失败<<<<<<<<<<<<<<");
				CLog.i(TAG, "response code : "+httpResponse.getStatusLine().getStatusCode());
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Result", "ERROR");
				headers.put("Content-Length", "0");
				headers.put("Error-Code", "407");
				String ErrorReason=mContext.getResources().getString(R.string.net_error_message);
				
				headers.put("Error-Reason", ErrorReason);
				result = new HashMap<String, Object>();
				result.put("headers", headers);
			}
		} finally{
			// Releases the connection on every path: normal return, thrown exception, or the
			// session check.
			httpClient.getConnectionManager().shutdown();
		}
		CLog.v(TAG, "communicate2Serv exit");
		return result;
	}

	/**
	 * Reads the whole body as UTF-8 and copies every response header into a map. Each header value
	 * is decoded again by taking its ISO-8859-1 bytes as GB2312, so text sent raw in headers comes
	 * out readable. A Session-ID header also replaces the global session id, and an Error-Code
	 * header adds a localized Error-Reason from ErrorStatus.
	 */
	private HashMap<String, Object> getHeadersAndContent(HttpResponse httpResponse) throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		HttpEntity e = httpResponse.getEntity();
		BufferedReader br = new BufferedReader(new InputStreamReader(e.getContent(), "UTF-8"), BUFFER_SIZE);
		StringBuffer sb = new StringBuffer("");
		// readLine drops line terminators, so a multi-line body ends up as one joined line.
		for (String line =br.readLine(); line!=null; line = br.readLine()){
			sb.append(line);
		}
		String strResult = sb.toString();
		result.put("content", strResult);
		HashMap<String,String> headers = new HashMap<String,String>();
		HeaderIterator ite = httpResponse.headerIterator();
		while (ite.hasNext()) {
			Header header = ite.nextHeader();
			String key = header.getName();
			String value = header.getValue();
			// This check does not exclude the store below. Session-ID is also kept in the map,
			// which is where doLogin reads it.
			if ("Session-ID".equals(key))
				Globe.SESSION_ID = value ;
				else if("Error-Code".equals(key)){
					ErrorStatus es=new ErrorStatus();
					String error_reson=es.getError_Reason(this, value);
					headers.put("Error-Reason", error_reson);
					headers.put(key, value);
				}
			// Runs for every header, including the two cases above, so each stored value is the
			// re-decoded form.
			headers.put(key, new String(value.getBytes("ISO-8859-1"), "GB2312"));
		}
		result.put("headers", headers);
		return result;
	}

	/**
	 * Builds the POST from the request map. The "request_body" entry becomes a UTF-8, non-chunked
	 * body and is skipped when null or empty. Every other entry becomes a header. A null map sends
	 * a POST with no headers or body.
	 */
	@SuppressWarnings("unchecked")
	private void setHeadersAndContent(HttpPost httpRequest, HashMap<String, String> requestMap) throws UnsupportedEncodingException {
		if (requestMap != null) {
			Set<String> keys = requestMap.keySet();
			Iterator<String> keyIte = keys.iterator();
			while (keyIte.hasNext()) {
				String key = keyIte.next();
				String value = requestMap.get(key);
				if ("request_body".equals(key)) {
					CLog.v(TAG, ">>>>>>>>>>>>>>set Body<<<<<<<<<<<<<<");
					if(value != null && !"".equals(value)){
						ByteArrayEntity reqEntity = new ByteArrayEntity(value.getBytes("UTF-8"));
						reqEntity.setChunked(false);
						httpRequest.setEntity(reqEntity);
					}
				} else {
					CLog.v(TAG, ">>>>>>>>>>>>>>set Hader<<<<<<<<<<<<<<");
					httpRequest.setHeader(key, value);
				}
			}
		}
	}
	
	/**
	 * Tells the main UI, through action acction_for_main_ui with type 1, that no network is
	 * available. No permission is attached to this broadcast.
	 */
	private void sendNoNetworkMessage() {
		Intent intent = new Intent("acction_for_main_ui");
		Bundle bundle = new Bundle();
		bundle.putInt("type", 1);
		intent.putExtras(bundle);
		sendBroadcast(intent);		
	}
	/**
	 * Logs in in two steps. First it calls info_validate with IMSI and IMEI. Then it calls login
	 * with the full device header set and a digest built from the Validate-Date that the first
	 * step returned. It returns "SUCCESS", "continue", "login failed" or "network_not_available".
	 * A failure returns "continue" while times is below 2, so loops that count 0..2 give up on
	 * their third pass, while LoginThread, counting 1..3, gets "login failed" from its second try
	 * on.
	 */
	private String doLogin(int times) throws ClientProtocolException, IOException, SessionTimeOutException, Exception {
		CLog.v(TAG, "doLogin");
		// Empties the session first, so a failed login never leaves an old id behind; callers then
		// see an empty id and log in again.
		Globe.SESSION_ID = "";

		HashMap<String, Object> res=null;
		
		CLog.v(TAG, ">>>>>>>>>>>>>get phone info<<<<<<<<<<<<<<");
		RegInfo regInfo = new RegInfo(this);
		Bundle bundle = regInfo.generalRequestHeader();
		
		// Status 0 means no usable network. The UI is told and no request is sent.
		if (NetworkUtil.checkNetworkStatus(mContext) == 0) {
			sendNoNetworkMessage();
			return "network_not_available";
		}
		
		HashMap<String, String> requestHeaderMap = new HashMap<String, String>();
		requestHeaderMap.put("IMSI", bundle.getString("IMSI"));
		requestHeaderMap.put("IMEI", bundle.getString("IMEI"));
		
		try{
			CLog.v(TAG, ">>>>>>>>>>>>>one request start<<<<<<<<<<<<<<");
			res = communicate2Serv("http://api.server.example:8080/mas/v2.1/info_validate", requestHeaderMap);
		}catch(SocketException se){
			CLog.e(TAG, "SocketException:"+se.toString());
			return "continue";//连接失败，暂时不做处理
		}catch (Exception e){
			// Any other failure of the first step, including a session-expiry throw, counts
			// against the retry budget.
			CLog.e(TAG, "Exception:"+e.toString());
			return times<2 ? "continue" : "login failed";
		}

		@SuppressWarnings("unchecked")
		HashMap<String, String> responseHeaders = (HashMap<String, String>) res.get("headers");
		String responseResult = responseHeaders.get("Result");
		CLog.v(TAG, ">>>>>>>>>>>>>one request over<<<<<<<<<<<<<<"+responseResult);
		if ("SUCCESS".equals(responseResult)) {
			CLog.d(TAG, "doLogin INFO_VALIDATE success.");
			String responseDate = responseHeaders.get("Validate-Date");
			requestHeaderMap = setRequestHeaders(bundle, responseDate);
			CLog.v(TAG, ">>>>>>>>>>>>>two request start<<<<<<<<<<<<<<");
			// The second call is outside the try, so its exceptions, SessionTimeOutException
			// included, reach the calling thread's catch blocks.
			res = communicate2Serv("http://api.server.example:8080/mas/v2.1/login", requestHeaderMap);
			@SuppressWarnings("unchecked")
			HashMap<String, String> responseHeaders1 = (HashMap<String, String>) res.get("headers");
			String responseSessionId = responseHeaders1.get("Session-ID");
			String responseResult1 = responseHeaders1.get("Result");
			CLog.v(TAG, ">>>>>>>>>>>>>two request over<<<<<<<<<<<<<<"+responseResult1);
			// UPDATE_VER also counts as a successful login; in addition it sets Globe.AppUpdate.
			if ("SUCCESS".equals(responseResult1) || "UPDATE_VER".equals(responseResult1)) {
				CLog.d(TAG, "doLogin http://api.server.example:8080/mas/v2.1/login success");
				String content = (String) res.get("content"); // points.xml
				CLog.v(TAG, "Login response:"+content);
				// Taken from the login reply's copy of the headers; getHeadersAndContent has
				// already stored the same value globally.
				Globe.SESSION_ID = responseSessionId; // SESSION_ID
				XmlReadAdapter.getXmlStr(this, content);
				if ("UPDATE_VER".equals(responseResult1))
				Globe.AppUpdate=true;
				return "SUCCESS";
			} else {
				String errorCode = responseHeaders1.get("Error-Code");
				CLog.d(TAG,"doLogin http://api.server.example:8080/mas/v2.1/login failed, result="+ responseResult1 +", code="+errorCode);	
				if (times<2) {
					CLog.i(TAG, "doLogin failed times="+times);
					return "continue";
				} else {
					return "login failed";
				}
			}
		} else {
			CLog.d(TAG, "doLogin INFO_VALIDATE failed.");
			if (times<2) { 
				return "continue";
			} else {
				return "login failed";
			}
		}
	}	
	
	/**
	 * Builds the login headers from the RegInfo bundle. M-Digest is the MD5 of a fixed prefix
	 * joined to the server's Validate-Date, so it changes with every validate reply. Tags carries
	 * the stored SMS rule version, and Login-Type is sent only when the bundle has it.
	 */
	private HashMap<String, String> setRequestHeaders(Bundle bundle, String responseDate) {
		HashMap<String, String> requestHeaderMap = new HashMap<String, String>();
		requestHeaderMap.put("Version", bundle.getString("Version"));
		requestHeaderMap.put("Protocol", bundle.getString("Protocol"));
		requestHeaderMap.put("Width", bundle.getString("Width"));
		requestHeaderMap.put("Height", bundle.getString("Height"));
		requestHeaderMap.put("Device-Type", bundle.getString("Device-Type"));
		requestHeaderMap.put("Platform", bundle.getString("Platform"));
		requestHeaderMap.put("IMSI", bundle.getString("IMSI"));
		requestHeaderMap.put("IMEI", bundle.getString("IMEI"));
		requestHeaderMap.put("M-Digest", Md5Encode
				.getMD5("CommAssistant" + responseDate));
		requestHeaderMap.put("Req-Time", bundle.getString("Req-Time"));
		requestHeaderMap.put("Category", "TXZL_GENERAL");
		if (bundle.getString("Login-Type") != null) {
			requestHeaderMap.put("Login-Type", bundle.getString("Login-Type"));
		}
		requestHeaderMap.put("Tags", new SmsRulesUtil(this).selectSmsRuleVer()); // Tag
		// The channel text is read from the raw resource once and then cached in Globe.
		if(Globe.CHANNEL_ID==null){
			Globe.CHANNEL_ID = getChannelID();
		}
		CLog.v(TAG,"channelid>>>>>>>>>>>>>>>>>>>>"+Globe.CHANNEL_ID.substring(0, Globe.CHANNEL_ID.indexOf(",")));
		// Only the text before the first comma is sent; for example, "abc,xyz" sends "abc". The
		// resource must contain a comma: with indexOf returning -1, substring throws, and the
		// exception leaves doLogin.
		requestHeaderMap.put("Channel-ID",Globe.CHANNEL_ID.substring(0, Globe.CHANNEL_ID.indexOf(",")));
		return requestHeaderMap;
	}
	
	/**
	 * Sends to the given action the same made-up 407 network-error reply that communicate2Serv
	 * builds for a bad status; a null or empty action is ignored. The workers call it after a
	 * failed login or after their last failed pass, so the waiting screen receives a result.
	 */
	public void sendConnect2ServFialed(String receiverIntent) {
		if (receiverIntent!=null && !"".equals(receiverIntent)){				
			HashMap<String, Object> result = new HashMap<String, Object>();
			HashMap<String, String> h = new HashMap<String, String>();
			h.put("Result", "ERROR");
			h.put("Content-Length", "0");
			ErrorStatus es=new ErrorStatus();
			String error_reson=es.getError_Reason(this, "407");
			h.put("Error-Code", "407");
			h.put("Error-Reason", mContext.getResources().getString(R.string.net_error_message));
			result.put("headers", h);
			result.put("receiver_intent_filter", receiverIntent);
			sendResult(result);
		}
	}
	
	/**
	 * Start-only service; binding returns no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Checks for a client upgrade in up to three passes. A pass without a session logs in and
	 * loops; a pass with a session posts client_upgrade and then leaves the loop. If the login
	 * succeeds only on the last pass, no request is sent. The reply goes to the caller's receiver
	 * when one is named; otherwise an UPDATE_VER reply is parsed and, when that sets a download
	 * URL, an update notification is shown.
	 */
	private class CheckUpdateThread extends Thread{
		Bundle data;
		public CheckUpdateThread(Bundle d){
			data = d;
		}
		public void run(){
			for (int i=0; i<3; i++){
				try {
					String oper;
					if (Globe.SESSION_ID==null || Globe.SESSION_ID.length()<=0){
						// The pass index is used as times, so a failed login on pass 2 is final
						// and is reported to the receiver.
						oper = doLogin(i);
						if ("SUCCESS".equals(oper)) {
							/**continue 没有处理**/
						} else if ("continue".equals(oper)){					
						} else if ("login failed".equals(oper)) {
							String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
							if (receiverIntent!=null && !"".equals(receiverIntent)){	
								sendConnect2ServFialed(receiverIntent);
							}								
						}
					}else{

					HashMap<String, String> requestHeaderMap = setRequestHeaders();
					HashMap<String, Object> res = communicate2Serv("http://api.server.example:8080/mas/v2.1/client_upgrade", requestHeaderMap);
		
					String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
					if (receiverIntent!=null && !"".equals(receiverIntent)){	
						res.put(CommunicateService.RECEIVER_INTENT_FILTER, data.getString(CommunicateService.RECEIVER_INTENT_FILTER));
						sendResult(res);						
					} else {
						@SuppressWarnings("unchecked")
						HashMap<String, String> resHeaders = (HashMap<String, String>) res.get("headers");
						String state = resHeaders.get("Result");
						if ("SUCCESS".equals(state)){
						} else if ("UPDATE_VER".equals(state)){
							String resBody = (String) res.get("content");
							XmlReadAdapter.getXmlStr(resBody);
							if (Globe.SOFT_VERSION_URL!=null){
								AppUpdate.enableNotifycation(CommunicateService.this, Globe.SOFT_VERSION_URL);
							}
						} else {
							String s = resHeaders.get("Error-Reason");
							String s1= resHeaders.get("Error-Code");	
						}
					}
					// Leaves the loop after any completed request, whatever its Result.
					break;
				}
				} catch (SessionTimeOutException e) {
					e.printStackTrace();
					CLog.i(TAG, "CheckUpdateThread exception ,retry times is :"+i+" !!!---------------->");
					try {
						doLogin(i);							
					} catch (Exception e1) {
					}
				}catch (Exception e) {
					e.printStackTrace();
					CLog.i(TAG, "CheckUpdateThread exception ,retry times is :"+i+" !!!---------------->");
					// Only the last pass reports failure, so errors on passes 0 and 1 send
					// nothing.
					if (i==2){
						String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
						if (receiverIntent!=null && !"".equals(receiverIntent)){	
							sendConnect2ServFialed(receiverIntent);
						}
					}
				}
			}
		}
		/**
		 * Version-Type "1" sends the app version from RegInfo. Any other value, including null,
		 * sends PhoneAttr's region-number version.
		 */
		private HashMap<String, String> setRequestHeaders() {
			RegInfo regInfo = new RegInfo(CommunicateService.this);
			Bundle bundle = regInfo.generalRequestHeader();
			HashMap<String, String> requestHeaderMap = new HashMap<String, String>();
			requestHeaderMap.put("Session-ID", Globe.SESSION_ID); 
			requestHeaderMap.put("Device-Type", bundle.getString("Device-Type"));
			requestHeaderMap.put("Platform", bundle.getString("Platform"));
			requestHeaderMap.put("Width", bundle.getString("Width"));
			requestHeaderMap.put("Height", bundle.getString("Height"));
			requestHeaderMap.put("Category", "TXZL_GENERAL");
			String versionType = data.getString("Version-Type");
			requestHeaderMap.put("Version-Type", versionType);
			if ("1".equals(versionType)){			
				requestHeaderMap.put("Version", bundle.getString("Version"));
			} else {
				requestHeaderMap.put("Version", new PhoneAttr(CommunicateService.this).getRegionNumberVersion());
			}
			return requestHeaderMap;
		}		
	}
	/**
	 * Fetches the ld_service settings once a session exists and applies them: the service status
	 * of each parsed record leads to the registration screen, the order screen, or stored
	 * subscriber settings. hasLooper ensures Looper.prepare runs at most once on this thread,
	 * since a second call on the same thread throws.
	 */
	private class SyncSettingsThread extends Thread{
		boolean hasLooper = false;
		public void run(){
			CLog.d(TAG, "SyncSettingsThread:run");
			for (int i = 0; i<3; i++){
				try {
					String oper;
					if (Globe.SESSION_ID==null || "".equals(Globe.SESSION_ID)){
						oper = doLogin(i);
						if ("SUCCESS".equals(oper)) {
							/**continue 没有处理**/
						} else if ("continue".equals(oper)){
						} else if ("login failed".equals(oper)) {
						} else if ("network_not_available".equals(oper)){
						}
					}else{
						HashMap<String, String> requestHeaderMap = new HashMap<String, String>();
						requestHeaderMap.put("Session-ID", Globe.SESSION_ID); 
						HashMap<String, Object> res = communicate2Serv("http://api.server.example:8080/mas/v2.1/ld_service", requestHeaderMap);
						@SuppressWarnings("unchecked")
						HashMap<String, String> resHeaders = (HashMap<String, String>) res.get("headers");
						String state = resHeaders.get("Result");
						if ("SUCCESS".equals(state)){
							procServiceResult(res);
						} else {
							String errReason = resHeaders.get("Error-Reason");
							String errCode = resHeaders.get("Error-Code");
							CLog.e(TAG, "fail to sync settings !!----------- reason: "+errReason+"("+errCode+")");
						}
						// Returns after one request, whatever its result; only an exception leads
						// to another pass.
						return;
					}
				}catch (SessionTimeOutException e) {
					// An expired session is followed by a new login, and the next pass sends the
					// request again.
					CLog.e(TAG, "caught exception ,retry times is :"+i+" !!!---------------->");
					try {
						doLogin(i);							
					} catch (Exception e1) {
					}
				}catch (Exception e) {
					e.printStackTrace();
					CLog.i("CommunicateThread", "caught exception ,retry times is :"+i+" !!!---------------->");
				}
			}		
		}

		/**
		 * Status "-1" is handled as not registered, "0" as not subscribed and "1" as subscribed;
		 * any other status value changes nothing.
		 */
		private void procServiceResult(HashMap<String, Object> res) {
			CLog.d(TAG, "SyncSettingsThread success");
			PreferencesUtils pu = new PreferencesUtils(CommunicateService.this, "default_preferences_setting_name");
			String xmlContent = (String) res.get("content");
			CLog.v(TAG, "xmlContent="+xmlContent);
			DomAllSynParser dom = new DomAllSynParser(xmlContent);
			Log.v("SpecificToneThread", "==第一次取===setRingName====" + xmlContent);
			List<SettingSyn> msg = dom.parse();
			for (SettingSyn sts:msg){
				String serviec_status = sts.getService_status();
				CLog.i("SyncSettingsThread", "Service status is "+serviec_status);
				if ("-1".equals(serviec_status)){//未注册
					procNotRegister(pu);
				} else if ("0".equals(serviec_status)){//未订购
					procNotSubscriber(pu);
				} else if ("1".equals(serviec_status)){//已订购
					// Dials forwarding only when the stored number differs from
					// ProfileListManage.TRANSFER_NUMBER_NOW or first_start is not yet set, so a
					// repeat sync with the same number dials nothing.
					if(pu.getString("transfer_num", ProfileListManage.TRANSFER_NUMBER_NOW).equals(ProfileListManage.TRANSFER_NUMBER_NOW) && pu.getBoolean("first_start", false)){
					}else{
						pu.putBoolean("first_start", true);
						pu.putString("transfer_num", ProfileListManage.TRANSFER_NUMBER_NOW);
						String ussd;
						CLog.d(TAG, "R.2 IMSI="+Globe.IMSI);
						CLog.d(TAG, "TRANSFER_NUMBER_NOW"+ProfileListManage.TRANSFER_NUMBER_NOW);
						// IMSIs with this prefix get the other dial-code form. The '#' is
						// URI-encoded because a raw '#' would begin a fragment in the tel: URI.
						if (!Globe.IMSI.startsWith("46003"))
							ussd = "**62*"+ProfileListManage.TRANSFER_NUMBER_NOW+Uri.encode("#");
						else
							ussd = "*68"+ProfileListManage.TRANSFER_NUMBER_NOW;
						Uri uri = Uri.parse("tel:"+ussd);
						// The call_transfer broadcast and the transfer_state flag are both set
						// before the dial is started.
						Globe.transfer_state=true;
						Intent tipIntent = new Intent();
						tipIntent.setAction("call_transfer");
						sendBroadcast(tipIntent);
						Intent callforwardingIntent = new Intent(Intent.ACTION_CALL, uri); //"android.intent.action.CALL"
						callforwardingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(callforwardingIntent);
					}
					procIsSubscriber(pu, sts);
				}
			}
			
		}

		/**
		 * Marks the user as registered and subscribed (value "2"), stores the power-on alert flag
		 * and the tone id, then refreshes the tone prefs and table and imports voice mail.
		 */
		private void procIsSubscriber(PreferencesUtils pu, SettingSyn sts) {
			CLog.i(TAG, "SyncSettingsThread:procIsSubscriber");
			pu.putString("regist_state_preference_key", "2");
			pu.putString("ordered_business_preference_key", "2");
			pu.putBoolean("power_on_alert_preference_key_state", "1".equals(sts.getPoa_status()));
			pu.putString("specific_tone_preference_key_tone_id", sts.getSpecific_tone_value());
			addSpecificTone(sts);
			addVoiceMail(sts);	
		}

		private void addNumberChange(PreferencesUtils pu, SettingSyn sts) {
			if ("".equals(sts.getResult()) || sts.getResult()==null)
			pu.putString("number_change_preference_key_number", sts.getNumber());
		}

		/**
		 * Imports voice mail only when the list is non-empty and its first record has no result
		 * text; in that case every record is inserted. Looper.prepare is guarded by hasLooper
		 * because calling it twice on one thread throws.
		 */
		private void addVoiceMail(SettingSyn sts) {
			if (!hasLooper){
				Looper.prepare();
				hasLooper = true;
			}
			List<VoiceMailRecord> voiceList = sts.getVoice_mail_record();
			if (voiceList!=null && !voiceList.isEmpty() && 
					("".equals(voiceList.get(0).getResult()) || voiceList.get(0).getResult()==null)){
				VoiceMailData dbVoiceMail = new VoiceMailData(CommunicateService.this);
				for (VoiceMailRecord vmr:voiceList){
					String callerNumber = vmr.getCaller_numer();
					String time = vmr.getTime();
					String msgName = vmr.getMessage_name();
					String msgUrl = vmr.getMessage_url();
					CLog.v(TAG, "Get voice mail : caller="+callerNumber+",time="+time+",msgName="+msgName);
					dbVoiceMail.insertNewRecord(callerNumber, time, msgName, msgUrl);
				}
			}
			// nothing is posted to this thread: the loop ends at once, and the sync with it
			Looper.myLooper().quit();
			Looper.loop();
		}

		/**
		 * Clears the specific_tone_set prefs, then stores the synced tone under "set-ring" and in
		 * the tone table, stamped with the current date string. With no tone value it stores the
		 * default file name instead.
		 */
		private void addSpecificTone(SettingSyn sts) {
			SharedPreferences.Editor editor = getSharedPreferences("specific_tone_set",
					Context.MODE_PRIVATE).edit();
			editor.clear().commit();
			String ringValue = sts.getSpecific_tone_value();
			String timeStr = DateTimeUtil.getStringDate();
			SpecificToneListDataBase specificData = new SpecificToneListDataBase(mContext);
			if (ringValue == null) {
				editor.putString("set-ring", "C2011061004.wav");
				Log.v("SpecificToneThread", "==ringValue===ringValue====" + ringValue);
				specificData.setTone("C2011061004.wav",timeStr);
			} else {
				editor.putString("set-ring", ringValue);
				specificData.setTone(ringValue,timeStr);
			}

			editor.commit();
		}

		/**
		 * Counts reminders in the commassistant prefs. The order screen opens while the count is
		 * at most Globe.ORDER_NUM, so with the count starting at 0 it is shown ORDER_NUM + 1 times
		 * in total.
		 */
		private void procNotSubscriber(PreferencesUtils pu) {
			CLog.i(TAG, "SyncSettingsThread:procNotSubscriber");
			pu.putString("regist_state_preference_key", "2");
			pu.putString("ordered_business_preference_key", "0");
			SharedPreferences preferences = CommunicateService.this.getSharedPreferences("commassistant", MODE_PRIVATE);
			int remindTimes = preferences.getInt("remind_order_times", 0);
			CLog.v(TAG, "Not subscribe service:, remind time="+remindTimes);
			if (remindTimes<=Globe.ORDER_NUM){
				Intent order = new Intent(CommunicateService.this,OrderBusiness.class);
				order.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(order);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("remind_order_times", ++remindTimes);
				editor.commit();
			}
			
		}

		private void procNotRegister(PreferencesUtils pu) {
			CLog.i(TAG, "SyncSettingsThread:procNotRegister");
			pu.putString("regist_state_preference_key", "0");
			pu.putString("ordered_business_preference_key", "0");
			// FLAG_ACTIVITY_NEW_TASK is required when a service starts an activity.
			Intent intent = new Intent(CommunicateService.this,RegistActivity.class);	
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	/**
	 * Logs in afresh with times 1, so a failure returns just "continue". It shows the update
	 * notification only when the login succeeded and Globe.SOFT_VERSION_UPDATE is 0 or 1. All
	 * exceptions are dropped.
	 */
	private class ActiveUpateThread extends Thread{

		public void run(){

			try{
				Log.d("ActiveUpateThread", "ActiveUpateThreadActiveUpateThreadActiveUpateThreadActiveUpateThread");
				String oper = doLogin(1);
				
				Log.d("ActiveUpateThread", "Type="+oper);
				if("SUCCESS".equals(oper)){
					if(Globe.SOFT_VERSION_UPDATE==1||Globe.SOFT_VERSION_UPDATE==0){
						showUpdateNotification(R.drawable.icon, 
								getResources().getString(R.string.app_update_service_notifycation_message), 
								getResources().
								getString(R.string.app_name), getResources().			
								getString(R.string.confirm_update_dialog_new_ver_message));

					}
				}
			}catch(Exception e){}
		}
	}
    
    /**
     * Sends one request to the URL in the extras, with no session header, login or retry. A
     * "request_body" extra is used as the body. The result is always broadcast; an exception ends
     * the run with no reply.
     */
    public class UserActiveCheck extends Thread{
    	Bundle data;
    	public UserActiveCheck(Bundle d){
    		data = d;
    	}
    	public void run() {
    		
    		try {
				HashMap<String, String> requestHeaderMap = new HashMap<String, String>();
				if (data.getString("request_body")!=null){
					requestHeaderMap.put("request_body", data.getString("request_body"));
				}
				HashMap<String, Object> res = communicate2Serv(data.getString("request_url"), requestHeaderMap);
				String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
				if (receiverIntent!=null && !"".equals(receiverIntent)){
					res.put(CommunicateService.RECEIVER_INTENT_FILTER, data.getString(CommunicateService.RECEIVER_INTENT_FILTER));
				}				
				sendResult(res);
				return;
				} catch (Exception e) {
		}
    	}
    }
    
    /**
     * Drives the login screen: up to three doLogin tries with times 1 to 3, with progress offsets
     * broadcast on login_activity_receiver.
     */
    private class LoginThread extends Thread{
    	private static final int SERVICE_STATUS_PROGRESS = 1;
    	private static final int LOGIN_PROGRESS = 0;
    	private static final int LOGIN_FAILED = 3;
    	private static final int FINISH_PROGRESS = 100;
    	
    	/**
    	 * Maps a stage to the offset that is sent: login 45, service status 90, finish 100,
    	 * failure 101. An unknown stage sends 0.
    	 */
    	private void sendLoginProgress(int progress) {
    		int offset = 0;
    		switch (progress) {
    			case LOGIN_PROGRESS:
    				offset = 45;
    				break;
    			case SERVICE_STATUS_PROGRESS:
    				offset = 90;
    				break;
    			case LOGIN_FAILED:
    				offset = 101;
    				break;
    			case FINISH_PROGRESS:
    				offset = 100;
    				break;
    			default :
    				break;
    		}
			Intent intent = new Intent("login_activity_receiver");
			intent.putExtra("login_progress_offset", offset);
			sendBroadcast(intent);
    	}
    	
    	public void run(){
    		CLog.d(TAG, "LoginThread:run");
    		// times starts at 1, so only the first try can get "continue". Tries 2 and 3 each
    		// broadcast 101 when they fail, and the loop still runs try 3.
    		for (int i=1; i<=3; i++) {
    			try {
    				String rt = doLogin(i);
    				if ("SUCCESS".equals(rt)){
    					sendLoginProgress(LOGIN_PROGRESS);
    					// On success the settings sync is started as a separate service command,
    					// and offsets 45, 90 and 100 are sent at once without waiting for it.
    					startService(new Intent(COMMUNICATE_SERVICE_INTENT_FILTER_SYNC_ACTION, null, CommunicateService.this, CommunicateService.class));
    					sendLoginProgress(SERVICE_STATUS_PROGRESS);
						sendLoginProgress(FINISH_PROGRESS);
    					return;
    				} else if ("continue".equals(rt)) {
    				} else if ("login failed".equals(rt)){
    					sendLoginProgress(LOGIN_FAILED);
    				}
    			}catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
			// Reached only when no try succeeded; this final 100 follows any 101 already sent.
			sendLoginProgress(FINISH_PROGRESS);
    	}
    }
    
    /**
     * Generic request path. The URL, the service and operation headers, and the body all come from
     * the extras. It uses the same three-pass login and retry scheme as the other workers, and the
     * reply is sent only when a receiver action is named.
     */
    public class CommunicateThread extends Thread{
    	private Bundle data;
    	
    	public CommunicateThread(Bundle d) {
    		data = d;
    	}
    	
    	public void run() {
    		CLog.i(TAG, "CommunicateThread:run");
    		for (int i=0; i<3; i++) {
    			try {
    				String oper;
    				if (Globe.SESSION_ID==null || "".equals(Globe.SESSION_ID)){
    					oper = doLogin(i);
    					if ("SUCCESS".equals(oper)) {
    						/**continue 没有处理**/
    					} else if ("continue".equals(oper)){					
    					} else if ("login failed".equals(oper)) {
    						String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
    						if (receiverIntent!=null && !"".equals(receiverIntent)){	
    							sendConnect2ServFialed(receiverIntent);
    						}								
    					}
    				} else{
	    				HashMap<String, String> requestHeaderMap = new HashMap<String, String>();
						setRequestHeaders(requestHeaderMap);
						// The request is sent once per successful pass; the return below ends the
						// loop, so a completed request is never repeated.
						HashMap<String, Object> res = communicate2Serv(data.getString("request_url"), requestHeaderMap);
						String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
						if (receiverIntent!=null && !"".equals(receiverIntent)){	
							res.put(CommunicateService.RECEIVER_INTENT_FILTER, data.getString(CommunicateService.RECEIVER_INTENT_FILTER));
							sendResult(res);						
						}
						return;
    				}
    			}catch (SessionTimeOutException e) {
    				// An expired session is followed by a new login, and the next pass sends the
    				// request again.
    				CLog.i(TAG, "SessionTimeOutException, retry times is :"+i);
    				try {
    					doLogin(i);							
    				} catch (Exception e1) {
    				}
    			}catch (Exception e) {
    				CLog.i(TAG, "Exception:"+e.toString());
    				CLog.i(TAG, "retry times is :"+i);
					if (i==2){
						String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
						if (receiverIntent!=null && !"".equals(receiverIntent)){	
							sendConnect2ServFialed(receiverIntent);
						}
					}
    			}
    		}
    	}
    	/**
    	 * Operation-Value and Device-Type are added only when present. request_body is always put,
    	 * and setHeadersAndContent skips it when it is null or empty.
    	 */
    	private void setRequestHeaders(HashMap<String, String> requestHeaderMap) {
			requestHeaderMap.put("Session-ID", Globe.SESSION_ID);
			requestHeaderMap.put("Service-Type", data.getString("Service-Type")); 
			requestHeaderMap.put("Operation-Type", data.getString("Operation-Type")); 
			if (data.getString("Operation-Value")!=null){
				requestHeaderMap.put("Operation-Value", data.getString("Operation-Value")); 
			}
			if (data.getString("Device-Type")!=null){
				requestHeaderMap.put("Device-Type", data.getString("Device-Type")); 
			}
			requestHeaderMap.put("request_body", data.getString("request_body"));
		} 
    }

	/**
	 * Downloads the URL in EXTRAS_URL to the file path in EXTRAS_STORE_PATH and posts progress to
	 * the handler, which relays it to the caller's receiver. Progress is a whole percent. The
	 * final message carries 100 and the URL; any failure, including a non-200 status, sends offset
	 * -1 with the error code.
	 */
	public class FileDownloadThread extends Thread{
		public static final String EXTRAS_STORE_PATH = "extras_store_path";
		public static final String EXTRAS_URL = "extras_url";
		public static final String CURR_OFFSET = "curr_offset";		
		Bundle data;
		int currOffSet;
		private String receiverIntent;
		FileDownloadThread(Bundle d){
			data = d;
			receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
		}
		public void run(){
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = Globe.TIMEOUT_CONNECTION;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data. 
			int timeoutSocket = Globe.TIMEOUT_SOCKET;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			try {				
				setNetworkProxy(httpClient);
				HttpPost httpRequest = new HttpPost(data.getString(EXTRAS_URL));
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200){
					HttpEntity entity = httpResponse.getEntity();
					InputStream is = entity.getContent();
					// When the length is unknown (-1) or zero, nothing is written: no file is
					// created and no progress or final message is sent.
					int contentLength = (int) entity.getContentLength();
					if (contentLength > 0) {
						byte[] bs = new byte[1024];  
				        int len;  
				        OutputStream os = new FileOutputStream(data.getString(EXTRAS_STORE_PATH));
				        int readLength = 0;
				        int tempOffSet = -1;
				        while ((len = is.read(bs)) != -1) { 
				        	readLength+=len;
				            os.write(bs, 0, len);  
				            // Posts only when the percent is a multiple of 10 and differs from the
				            // last one posted. The percent is updated after this check, so each
				            // report lags one read. For example, with 10,000 bytes read 1024 at a
				            // time, the values after each read are 10, 20, 30, 40, 51, 61 and so
				            // on, so only 0 to 40 are posted before the final 100.
				            if (currOffSet%10==0 && tempOffSet!=currOffSet){
				            	tempOffSet=currOffSet;
				            	
				            	Message msg = handler.obtainMessage();
				            	msg.what = UPDATE_FILE_DOWNLOAD_PROGRESS_DIALOG;
				            	Bundle b = new Bundle();
				            	b.putInt(CURR_OFFSET, currOffSet);
				            	b.putString("receiver_intent_filter", receiverIntent);
				            	msg.setData(b);				            	
				    			handler.sendMessage(msg);			    			
				            }
				            // Multiplying by 1.0 keeps the division in floating point; integer
				            // division would give 0 until the very end.
				            currOffSet = (int) (readLength*1.0/contentLength*100);
				        } 
				        os.close();
				        Message msg = handler.obtainMessage();
		            	msg.what = UPDATE_FILE_DOWNLOAD_PROGRESS_DIALOG;
		            	Bundle b = new Bundle();
		            	b.putInt(CURR_OFFSET, 100);
		            	b.putString("receiver_intent_filter", receiverIntent);
		            	b.putString("extras_url", data.getString(EXTRAS_URL));		            				            	
		            	msg.setData(b);
		            	handler.sendMessage(msg);				        
					}
					is.close();
				}else{
					throw new Exception();
				}
			}catch (Exception e){
				e.printStackTrace();
				Message msg = handler.obtainMessage();
            	msg.what = UPDATE_FILE_DOWNLOAD_PROGRESS_DIALOG_ERROR  ;
            	Bundle b = new Bundle();
            	b.putInt(CURR_OFFSET, -1);
            	b.putString("extras_url", data.getString(EXTRAS_URL));		            				            	
            	b.putString("receiver_intent_filter", receiverIntent);
            	msg.setData(b);
            	handler.sendMessage(msg);
			}finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Created as a field while the service is built on the main thread, so it runs on the main
	 * looper. The error code falls through into the progress case, and both send the message
	 * bundle, as extras, to the receiver action under the broadcast permission.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data;
			switch (msg.what) {
				case UPDATE_FILE_DOWNLOAD_PROGRESS_DIALOG_ERROR:
					
				case UPDATE_FILE_DOWNLOAD_PROGRESS_DIALOG:
		        	data = msg.getData();
		        	String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
		        	final Intent intent = new Intent(receiverIntent);	
		        	intent.putExtras(data);
		        	sendBroadcast(intent, Globe.BROADCAST_PERMISSION);			        	
					break;

				// Any other message code shows the update notification for the bundle's "url".
				default:
		        	data = msg.getData();
		           	AppUpdate.enableNotifycation(CommunicateService.this, data.getString("url"));
					break;
			}
		
		}
	};
	private NetworkInfo getCurrentNetStatus() {
		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		String type = manager.getActiveNetworkInfo().getTypeName();
			return manager.getActiveNetworkInfo();
		
	}
	/**
	 * Routes the client through the WAP proxy on port 80 only when NetworkUtil reports a WAP APN;
	 * otherwise the connection is direct.
	 */
	private void setNetworkProxy(HttpClient httpClient) {
		NetworkInfo info = getCurrentNetStatus();
		
		if (NetworkUtil.checkNetworkStatus(mContext) == Globe.NETWORK_APN_WAP) {
			CLog.v(TAG, "APN is wap");
			String wapProxy = NetworkUtil.getWapProxy();
			HttpHost proxy= new HttpHost(wapProxy, 80, HttpHost.DEFAULT_SCHEME_NAME);
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			
		}
		
	}
	/**
	 * Posts a tone request built from the extras with the shared session and passes the reply to
	 * the caller's receiver, using the usual three passes of login and retry.
	 */
	private class SpecificToneThread extends Thread{
		Bundle data;
		public SpecificToneThread(Bundle data){
			this.data = data;
		}
		public void run(){
			for (int i = 0; i<3; i++){
				try {
					String oper;
					if (Globe.SESSION_ID==null || "".equals(Globe.SESSION_ID)){
						oper = doLogin(i);
						if ("SUCCESS".equals(oper)) {
							/**continue 没有处理**/
						} else if ("continue".equals(oper)){					
						} else if ("login failed".equals(oper)) {
							String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
							if (receiverIntent!=null && !"".equals(receiverIntent)){	
								sendConnect2ServFialed(receiverIntent);
							}								
						}
					}else{		
						Log.v("SpecificToneThread", "=====SESSION_ID====set");
						HashMap<String, String> requestHeaderMap = new HashMap<String, String>();
						requestHeaderMap.put("Session-ID", Globe.SESSION_ID);
						requestHeaderMap.put("Service-Type", data.getString("Service-Type")); 
						requestHeaderMap.put("Operation-Type", data.getString("Operation-Type")); 
						// The body is added only when the caller supplied one.
						if (data.getString("request_body")!=null){
							requestHeaderMap.put("request_body", data.getString("request_body"));
						}
						HashMap<String, Object> res = communicate2Serv(data.getString("request_url"), requestHeaderMap);
						Log.v("SpecificToneThread", "=====res====" + res);
						String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
						if (receiverIntent!=null && !"".equals(receiverIntent)){
							res.put(CommunicateService.RECEIVER_INTENT_FILTER, data.getString(CommunicateService.RECEIVER_INTENT_FILTER));
							String s = (String) res.get("content");
							sendResult(res);						
						}				
						return;	
					}					
				}catch (SessionTimeOutException e) {
					e.printStackTrace();
					CLog.i("CommunicateThread", "caught exception ,retry times is :"+i+" !!!---------------->");
					try {
						doLogin(i);							
					} catch (Exception e1) {}
				}catch (Exception e) {
					e.printStackTrace();
					CLog.i("CommunicateThread", "caught exception ,retry times is :"+i+" !!!---------------->");
					// Only the final pass reports failure to the receiver.
					if (i==2){
						String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
						if (receiverIntent!=null && !"".equals(receiverIntent)){	
							sendConnect2ServFialed(receiverIntent);
						}
					}						
				}
			}	
		}
	}
	/**
	 * Works like SpecificToneThread, except that for a successful reply to Operation-Type "2" it
	 * parses the body and rewrites the contextual_mode_preference prefs from the returned mode
	 * records before broadcasting.
	 */
	public class ContextualModelThread extends Thread{

		private Bundle data;

		public ContextualModelThread(Bundle d){
			data = d;
		}
		public void run(){			
			for (int i = 0; i<3; i++){
				try {
					String oper;
					if (Globe.SESSION_ID==null || "".equals(Globe.SESSION_ID)){
						oper = doLogin(i);
						if ("SUCCESS".equals(oper)) {
							/**continue 没有处理**/
						} else if ("continue".equals(oper)){					
						} else if ("login failed".equals(oper)) {
							String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
							if (receiverIntent!=null && !"".equals(receiverIntent)){	
								sendConnect2ServFialed(receiverIntent);
							}								
						}
					}else{					
						HashMap<String, String> requestHeaderMap = new HashMap<String, String>();
						requestHeaderMap.put("Session-ID", Globe.SESSION_ID);
						requestHeaderMap.put("Service-Type", data.getString("Service-Type")); 
						requestHeaderMap.put("Operation-Type", data.getString("Operation-Type")); 
						if (data.getString("request_body")!=null){
							requestHeaderMap.put("request_body", data.getString("request_body"));
						}
						HashMap<String, Object> res = communicate2Serv(data.getString("request_url"), requestHeaderMap);
						String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
						if (receiverIntent!=null && !"".equals(receiverIntent)){
							res.put(CommunicateService.RECEIVER_INTENT_FILTER, data.getString(CommunicateService.RECEIVER_INTENT_FILTER));
							String content = (String) res.get("content");
							@SuppressWarnings("unchecked")
							HashMap<String, String> resHeaders = (HashMap<String, String>) res.get("headers");
							String state = resHeaders.get("Result");
							if (state!=null &&state.equals("SUCCESS")){
								// Operation-Type must be present here; otherwise equals throws,
								// and the catch treats the pass as failed.
								if (data.getString("Operation-Type").equals("2")){
									if (content!=null){
										DomAllSynParser dom=new DomAllSynParser(content);
										List<SettingSyn> result = dom.parse();
										List<ContextUalModeRecord> contextUalModeList=null;
										for(SettingSyn sts: result){
											contextUalModeList=sts.getContextualModeRecord();
											int ringLength=contextUalModeList.size();
											if (ringLength>0) {
												// The prefs are cleared only when a record list is
												// non-empty, so an empty list keeps the previous
												// mode.
												SharedPreferences.Editor editor = getSharedPreferences("contextual_mode_preference",
														Context.MODE_PRIVATE).edit();
												editor.clear().commit();
												String modeType;
												String modeRing;
												String duration;
												String previousRing;
												// Every record writes the same four keys, so after
												// the loop the prefs hold the values of the last
												// record.
												for (int j =0; j<ringLength; j++){
													modeType = contextUalModeList.get(j).getModeType();
													editor.putString("mode-type", modeType);
 													modeRing = contextUalModeList.get(j).getModeRing();
													editor.putString("mode-ring", modeRing);														
													duration = contextUalModeList.get(j).getDuration();
													editor.putString("duration", duration);														
													previousRing = contextUalModeList.get(j).getPreviousRing();
													editor.putString("previous-ring", previousRing);
													editor.commit();
													
												}		
											}							
										}
									}									
								} 
							}
							sendResult(res);
						}
						return;
					} 
				}catch (SessionTimeOutException e) {
					e.printStackTrace();
					CLog.i("CommunicateThread", "caught exception ,retry times is :"+i+" !!!---------------->");
					try {
						doLogin(i);							
					} catch (Exception e1) {}
				}catch (Exception e) {
					e.printStackTrace();
					CLog.i("CommunicateThread", "caught exception ,retry times is :"+i+" !!!---------------->");
					if (i==2){
						String receiverIntent = data.getString(CommunicateService.RECEIVER_INTENT_FILTER);
						if (receiverIntent!=null && !"".equals(receiverIntent)){	
							sendConnect2ServFialed(receiverIntent);
						}
					}						
				}
			}
		}		
	}
	
	/**
	 * Pulls missed calls from call_notify, starting from the stored missed_call_upData_time, then
	 * rebuilds the local tables and signals miss_call_update_receiver. An error reply is forwarded
	 * there with its headers; a failed login or a failed final pass sends the made-up 407 reply
	 * instead.
	 */
	public class MissCalledThread extends Thread{
		@Override
		public void run() {	
		for (int i = 0; i<3; i++){
			try {					
				String oper;
				if (Globe.SESSION_ID==null || "".equals(Globe.SESSION_ID)){
					oper = doLogin(i);
					if ("SUCCESS".equals(oper)) {
						/**continue 没有处理**/
					} else if ("continue".equals(oper)){
					} else if ("login failed".equals(oper)) {
						String receiverIntent = "miss_call_update_receiver";
						if (receiverIntent!=null && !"".equals(receiverIntent)){	
							sendConnect2ServFialed(receiverIntent);
						}
					}
				}else {
					HashMap<String, String> requestHeaderMap = new HashMap<String, String>();
					requestHeaderMap.put("Session-ID", Globe.SESSION_ID);
					requestHeaderMap.put("Service-Type", "9"); 
					requestHeaderMap.put("Operation-Type", "1"); 
					PreferencesUtils pu = new PreferencesUtils(mContext,"missed_call_preference");
					CLog.d(TAG, "MISSCallThread update_time="+pu.getString("missed_call_upData_time", null));
					// The body carries the last sync time. With nothing stored, StringBuffer
					// appends the text "null".
					StringBuffer entityBody = new StringBuffer("<?xml version=\"1.0\" encoding=\"uft-8\"?><mas><call-notify>");
					entityBody.append("<comment-date>");
					entityBody.append(pu.getString("missed_call_upData_time", null));
					entityBody.append("</comment-date>");
					entityBody.append("</call-notify></mas>");
					requestHeaderMap.put("request_body", entityBody.toString());
					HashMap<String,Object> res =  communicate2Serv("http://api.server.example:8080/mas/v2.1/call_notify", requestHeaderMap);
					@SuppressWarnings("unchecked")
					HashMap<String, String> resHeaders = (HashMap<String, String>) res.get("headers");
					String state = resHeaders.get("Result");
					if ("SUCCESS".equals(state)){
						String body = (String) res.get("content");
						CLog.v(TAG, "body="+body);
						XmlReadAdapter.getXmlStr(mContext,body);
					// save current week data
					MissedCallData dbMissedCall = new MissedCallData(mContext);
					// The main table keeps its recent data before the new entries are filtered in
					// below.
					dbMissedCall.saveTwoDaysData();
					
					// update time for latest missed call
					Iterator<String> iterator=Globe.treeMissCall.iterator();
					dbMissedCall_temp = new MissedCallData_Temp(mContext);
					// The saved time only moves forward: the temp table's newest date replaces it
					// when it sorts later as a string, which matches time order for the fixed
					// yyyy-MM-dd HH:mm:ss layout.
					String tempTimeStr = dbMissedCall_temp.getLatestRecordDate();
					if(tempTimeStr!=null){
						PreferencesUtils mSharePreferences = new PreferencesUtils(mContext, "missed_call_preference");
						String currentTime = mSharePreferences.getString("missed_call_upData_time", "2000-01-01 01:00:00");
						if(tempTimeStr.compareTo(currentTime) > 0){
							CLog.v(TAG, "currentTime="+currentTime);
							CLog.v(TAG, "compareTo="+tempTimeStr);
							// 将本次成功同步时的时间值，存到share中
							mSharePreferences.putString("missed_call_upData_time", tempTimeStr);
						}
					}
					
					// save new multi data to temp database
					while (iterator.hasNext()) {
						String Tree=iterator.next();
						CLog.d(TAG, "Tree="+Tree);
						dbMissedCall_temp.filterMissed(Tree);
					}
					// The shared set is emptied so that the next sync starts without leftover
					// entries.
					Globe.treeMissCall.clear();
					// preview data save to the latest 3 days
					MissedCallData_preview dbMissedCall_Preview = new MissedCallData_preview(mContext);
					dbMissedCall_Preview.saveTwoDaysData();
					// update time in preview database
					Cursor c = dbMissedCall_Preview.queryTable();
					String caller;
					String time;
					// Gives each preview row its caller's latest time from the main missed-call
					// table.
					while(c.moveToNext()){
						caller = c.getString(c.getColumnIndex("caller_number"));
						time = dbMissedCall.getLatestRecordTime(caller);
						dbMissedCall_Preview.updateCurrentTime(caller, time);
					}
					c.close();
					
					// Sent without extras on success, while the error branch attaches the reply
					// headers.
					Intent intent = new Intent("miss_call_update_receiver");
					sendBroadcast(intent);
						
						
					}else{
						Intent intent = new Intent("miss_call_update_receiver");
						Bundle data = new Bundle();
						data.putString("Result", resHeaders.get("Result"));
						data.putString("Error-Code", resHeaders.get("Error-Code"));
						data.putString("Error-Reason", resHeaders.get("Error-Reason"));
						data.putString("Business-Status", resHeaders.get("Business-Status"));
						intent.putExtras(data);
						sendBroadcast(intent);
					}
					return;
				}
			}catch (SessionTimeOutException e) {
				e.printStackTrace();
				CLog.i("CommunicateThread", "caught exception ,retry times is :"+i+" !!!---------------->");
				try {
					doLogin(i);							
				} catch (Exception e1) {}
			}catch (Exception e) {
				e.printStackTrace();
				CLog.i("CommunicateThread", "caught exception ,retry times is :"+i+" !!!---------------->");
				if (i==2){
					String receiverIntent = "miss_call_update_receiver";
					if (receiverIntent!=null && !"".equals(receiverIntent)){	
						sendConnect2ServFialed(receiverIntent);
					}
				}						
			}
		}
	}
}
    /**
     * Runs one timed profile. execute stores the profile's settings, labels it and sets an alarm;
     * when the alarm broadcasts CallForwarding_Action, the receiver registered in the constructor
     * ends the profile. Because the receiver is registered as soon as the object is built, onStart
     * first unregisters an older handler's receiver. listening records whether the receiver is
     * still registered.
     */
    public class CallForwardingHandler{
    	Bundle data;
    	boolean listening = true;
    	int notification_id = 20110530;
		/**
		 * Initialized from mContext, so this object may be built only after onStart has set it.
		 */
		NotificationManager nm = (NotificationManager)mContext.getSystemService(NOTIFICATION_SERVICE);
    	 public CallForwardingHandler(Bundle data){
    		 this.data = data;	
    		 IntentFilter filter = new IntentFilter();
    		 filter.addAction("CallForwarding_Action");
    		 registerReceiver(mReceiver, filter);
    		}
    	 
    	 public void execute() {

    		 // The forwarding prefs are cleared and rewritten even when the profile is being
    		 // stopped.
    		 boolean profile_start = data.getBoolean("profile_start");
    		     SharedPreferences.Editor editor = getSharedPreferences("callforwarding_preference",
    		    		 Context.MODE_PRIVATE).edit();
    		     editor.clear().commit();
    		     editor.putBoolean("profile_start", profile_start);
    		     editor.putString("profile_state", data.getString("profile_state"));
    		     editor.putString("profile_isSMS", data.getString("profile_isSMS"));
    		     editor.putString("profile_massage", data.getString("profile_massage"));
    		     editor.commit();
    		 if(profile_start){
    			 String profileText1 = data.getString("profile_name");
    			 SharedPreferences.Editor editorRing = getSharedPreferences(Globe.PROFILE_STATE1,
    					 Context.MODE_PRIVATE).edit();
    			 String type=null;
            	//勿打扰模式 
            	if(data.getString("profile_state").equals("black_on")){
            		type=getResources().getStringArray(R.array.items_profile_dialog_type)[0];
            		//只接陌生电话
            	}else if(data.getString("profile_state").equals("stranger_call")){
            		type=getResources().getStringArray(R.array.items_profile_dialog_type)[1];
            		//呼叫转移、
            	}else if(data.getString("profile_state").equals("all_call")){
            		type=getResources().getStringArray(R.array.items_profile_dialog_type)[2];
            		//只接受白名单来电
            	}else if(data.getString("profile_state").equals("white_on")){
            		type=getResources().getStringArray(R.array.items_profile_dialog_type)[3];
            	}
            	editorRing.putString("profile_name",profileText1+"("+type+")").commit();
            	Log.v("SpecificToneThread", "==profileText1存===11=" + profileText1);
            	
            	String minuteStr = data.getString("profile_time");
            	// A duration such as "01:30" becomes an alarm 90 minutes from now.
            	int minute = getMinute(minuteStr);
            	 createAlarmManager(minute);
    		 }else{
    			 cancelAlarmManager();
    		 }
    	 }
 		/**
 		 * Schedules CallForwarding_Action minute minutes from now with RTC_WAKEUP, so it fires
 		 * even while the device sleeps. The same action and request code 0 make a new alarm
 		 * replace any earlier one. It also marks the profile active in Globe and in prefs, and
 		 * shows an ongoing notification that opens the profile list.
 		 */
 		private void createAlarmManager(int minute) {
			Intent intent = new Intent();
			intent.setAction("CallForwarding_Action");
			PendingIntent sender = PendingIntent.getBroadcast(CommunicateService.this, 0, intent, 0);
			Calendar calendar = Calendar.getInstance();
			CLog.v(TAG, "start server time>>>>>>>>"+minute+"<<<<<<<<time");
			Globe.PROFILE_STATE=true;
			SharedPreferences sp = getSharedPreferences(Globe.PROFILE_STATE1, Context.MODE_PRIVATE);
			sp.edit().putBoolean("profile_state",true).commit();
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// For example, 90 minutes adds 90*60*1000 = 5,400,000 ms; int arithmetic holds up to
			// about 35,000 minutes.
			alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis()+minute*60*1000, sender);

			showNotification(R.drawable.profile_icon, 
					mContext.getResources().getString(R.string.app_run_notifycation_point), 
					mContext.getResources().getString(R.string.app_name), data.getString("profile_name")+
					mContext.getResources().getString(R.string.app_run), 0);
		}
		/**
		 * Ends the profile. It resets the forwarding prefs, unregisters the receiver and clears
		 * listening, cancels the alarm by building an equal PendingIntent, and clears the active
		 * flags. It then either shows a plain running notification or removes the notification,
		 * depending on settings_icon_show and Globe.CONTEXT_ACTVITY_EXIT.
		 */
		private void cancelAlarmManager() {
			SharedPreferences.Editor editor = getSharedPreferences("callforwarding_preference",
				Context.MODE_PRIVATE).edit();
			editor.clear().commit();
			editor.putBoolean("profile_start", false);
			editor.commit();
			// Valid only while the receiver is registered; unregistering it a second time throws
			// IllegalArgumentException.
			unregisterReceiver(mReceiver);
			listening = false;
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(
					PendingIntent.getBroadcast(CommunicateService.this, 0, new Intent("CallForwarding_Action"), 0));

			Globe.PROFILE_STATE = false;
			SharedPreferences sp = getSharedPreferences(Globe.PROFILE_STATE1, Context.MODE_PRIVATE);
			sp.edit().putBoolean("profile_state", false).commit();

			 PreferencesUtils pu = new PreferencesUtils(mContext, "default_preferences_setting_name");
			 pu.putLong("contextual_mode_preference_time", 0);
			 if (pu.getBoolean("settings_icon_show", false)){
				 if (Globe.CONTEXT_ACTVITY_EXIT==null){
					 closeNotification();
				 } else {
						showNotification(R.drawable.profile_icon, 
								mContext.getResources().getString(R.string.app_run_notifycation_point), 
								mContext.getResources().getString(R.string.app_name), 
								mContext.getResources().getString(R.string.app_run_notifycation_content), 1);
				 }
			 } else {
				 closeNotification();
			 }
		}
		 /** 
	     * 根据时间获取分钟的数字
	     * **/    		
		private int getMinute(String timeStr){
			// Parses "hh:mm" into total minutes. A two-character part that starts with "0" has the
			// zero removed before parsing, so "01:30" gives 1*60+30 = 90. Both parts must be
			// present and non-empty, or this throws.
			String [] time = timeStr.split(":");
			int hour;
			if(time[0].substring(0, time[0].length()-1).equals("0")){
				hour = Integer.parseInt(time[0].substring(1));
			}else{
				hour = Integer.parseInt(time[0]);
			}
			int minute;
			if(time[1].substring(0, time[1].length()-1).equals("0")){
				minute = Integer.parseInt(time[1].substring(1));
			}else{
				minute = Integer.parseInt(time[1]);
			}
			return hour*60+minute;
		}

		/**
		 * State 0 opens ProfileListView_old (both SDK branches choose it) and state 1 opens
		 * CallHelperMain; only these two states are handled. The ongoing flag keeps the
		 * notification until closeNotification cancels the same id, and each call replaces the
		 * previous one.
		 */
		public void showNotification(int icon, String tickertext, String title, String content, int state) {
			Notification notification = new Notification(icon, 
					tickertext, System.currentTimeMillis());
			Intent notificationIntent1 = null;
			if(state==0){
				if(Integer.valueOf(Build.VERSION.SDK).intValue()>4){
					notificationIntent1 = new Intent(mContext, ProfileListView_old.class);
				}else{
					notificationIntent1 = new Intent(mContext, ProfileListView_old.class);
				}
			}else if(state==1){
				notificationIntent1 = new Intent(mContext,CallHelperMain.class);
			}
			notificationIntent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pt = PendingIntent.getActivity(mContext, 
					0, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.setLatestEventInfo(mContext, title, 
					content, pt);
			nm.notify(notification_id, notification);
		}
		public void closeNotification() {
			nm.cancel(notification_id);
		}
		
    	/**
    	 * When the alarm action arrives, it ends the profile and broadcasts contextualModel_action
    	 * with server_close. It then marks the profile off in the list database, dials the
    	 * busy-forward cancel code, and asks SimSignalStrengthReceiver for a missed-call and voice
    	 * query.
    	 */
    	BroadcastReceiver mReceiver = new BroadcastReceiver() {
			public void onReceive(final Context context, Intent intent) {
				if(intent.getAction().equals("CallForwarding_Action")){
					cancelAlarmManager();
					//关闭服务器数据同步
					Intent server = new Intent("contextualModel_action");
					Bundle datab = new Bundle();
					datab.putBoolean("server_close", true);
					server.putExtras(datab);
					sendBroadcast(server);
					//关闭情景模式
					ProfileListManage pm=new ProfileListManage();
            		pm.creatListDB(context);
            		pm.upDateSelectProfileState(data.getString("profile_name"),"off");
         			Uri uri = new ProfileListManage().cancelCallForwarding(ProfileListManage.BUSY_TRANSFER);
         			Intent callforwardingIntent = new Intent(Intent.ACTION_CALL, uri); //"android.intent.action.CALL"
         			callforwardingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         			startActivity(callforwardingIntent);
         			SimSignalStrengthReceiver.queryMissedcallVoice(context);
         			CLog.v(TAG, "time over close server>>>>>>>>");
				}
			}
		}; 
    }
    /**
     * Restores a profile timer. When pro_state is set, pro_time is converted to hour:minute text
     * and an alarm is set that many minutes ahead. Otherwise it broadcasts CallForwarding_Action
     * at once, so its own receiver ends the profile. Its cancel path also clears
     * contextual_mode_preference_name.
     */
    public class ReCallForwardingHandler{
    	Bundle data;
    	int notification_id = 20110530;
		NotificationManager nm = (NotificationManager)mContext.getSystemService(NOTIFICATION_SERVICE);
    	 public ReCallForwardingHandler(Bundle data){
    		 this.data = data;	
    		 IntentFilter filter = new IntentFilter();
    		 filter.addAction("CallForwarding_Action");
    		 registerReceiver(mReceiver, filter);
    		}
    	 
    	 public void execute() {   
    		 boolean profile_start = data.getBoolean("pro_state");
    		 if(profile_start){
    			 long minuteStr = data.getLong("pro_time");
    			String hour_min=DateTimeUtil.getHour_minDate(minuteStr);
    			 // The hour:minute text from DateTimeUtil is read as a number of minutes to wait.
    			 int minute = getMinute(hour_min);
    			 createAlarmManager(minute);
    		 }else{
    			 Intent intent = new Intent();
    			 intent.setAction("CallForwarding_Action");
    			 sendBroadcast(intent);
    		 }
    	 }
 		/**
 		 * Sets the same alarm and notification as CallForwardingHandler, but labels the
 		 * notification with pro_name.
 		 */
 		private void createAlarmManager(int minute) {
			Intent intent = new Intent();
			intent.setAction("CallForwarding_Action");
			PendingIntent sender = PendingIntent.getBroadcast(CommunicateService.this, 0, intent, 0);
			Calendar calendar = Calendar.getInstance();
			CLog.v(TAG, "start server time>>>>>>>>"+minute+"<<<<<<<<time");
			Globe.PROFILE_STATE=true;
			SharedPreferences sp = getSharedPreferences(Globe.PROFILE_STATE1, Context.MODE_PRIVATE);
			sp.edit().putBoolean("profile_state",true).commit();
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis()+minute*60*1000, sender);

			showNotification(R.drawable.profile_icon, 
					mContext.getResources().getString(R.string.app_run_notifycation_point), 
					mContext.getResources().getString(R.string.app_name), data.getString("pro_name")+
					mContext.getResources().getString(R.string.app_run), 0);
		}
		/**
		 * Ends the profile the same way as CallForwardingHandler, also blanking the stored mode
		 * name.
		 */
		private void cancelAlarmManager() {
			SharedPreferences.Editor editor = getSharedPreferences("callforwarding_preference",
				Context.MODE_PRIVATE).edit();
			editor.clear().commit();
			editor.putBoolean("profile_start", false);
			editor.commit();
			unregisterReceiver(mReceiver);

			Globe.PROFILE_STATE = false;
			SharedPreferences sp = getSharedPreferences(Globe.PROFILE_STATE1, Context.MODE_PRIVATE);
			sp.edit().putBoolean("profile_state", false).commit();

			 PreferencesUtils pu = new PreferencesUtils(mContext, "default_preferences_setting_name");
			 pu.putLong("contextual_mode_preference_time", 0);
			 pu.putString("contextual_mode_preference_name", "");
			 if (pu.getBoolean("settings_icon_show", false)){
				 if (Globe.CONTEXT_ACTVITY_EXIT==null){
					 closeNotification();
				 } else {
						showNotification(R.drawable.profile_icon, 
								mContext.getResources().getString(R.string.app_run_notifycation_point), 
								mContext.getResources().getString(R.string.app_name), 
								mContext.getResources().getString(R.string.app_run_notifycation_content), 1);
				 }
			 } else {
				 closeNotification();
			 }
		}
		 /** 
	     * 根据时间获取分钟的数字
	     * **/    		
		private int getMinute(String timeStr){
			// Same parsing as CallForwardingHandler.getMinute; for example, "00:45" gives 45.
			String [] time = timeStr.split(":");
			int hour;
			if(time[0].substring(0, time[0].length()-1).equals("0")){
				hour = Integer.parseInt(time[0].substring(1));
			}else{
				hour = Integer.parseInt(time[0]);
			}
			int minute;
			if(time[1].substring(0, time[1].length()-1).equals("0")){
				minute = Integer.parseInt(time[1].substring(1));
			}else{
				minute = Integer.parseInt(time[1]);
			}
			return hour*60+minute;
		}

		public void showNotification(int icon, String tickertext, String title, String content, int state) {
			Notification notification = new Notification(icon, 
					tickertext, System.currentTimeMillis());
			Intent notificationIntent1 = null;
			if(state==0){
				if(Integer.valueOf(Build.VERSION.SDK).intValue()>4){
					notificationIntent1 = new Intent(mContext, ProfileListView_old.class);
				}else{
					notificationIntent1 = new Intent(mContext, ProfileListView_old.class);
				}
			}else if(state==1){
				notificationIntent1 = new Intent(mContext,CallHelperMain.class);
			}
			notificationIntent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pt = PendingIntent.getActivity(mContext, 
					0, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.setLatestEventInfo(mContext, title, 
					content, pt);
			nm.notify(notification_id, notification);
		}
		public void closeNotification() {
			nm.cancel(notification_id);
		}
		
    	/**
    	 * On the alarm action it ends the profile and signals the server sync to close. Only when
    	 * pro_name is non-empty does it turn the profile off, dial the cancel code chosen from the
    	 * IMSI prefix, and request a missed-call query.
    	 */
    	BroadcastReceiver mReceiver = new BroadcastReceiver() {
			public void onReceive(final Context context, Intent intent) {
				if(intent.getAction().equals("CallForwarding_Action")){
					cancelAlarmManager();
					//关闭服务器数据同步
					PendingIntent sender = PendingIntent.getBroadcast(CommunicateService.this, 0, new Intent(), 0);
					AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
					am.cancel(sender);
					Intent server = new Intent("contextualModel_action");
					Bundle datab = new Bundle();
					datab.putBoolean("server_close", true);
					server.putExtras(datab);
					sendBroadcast(server);
					//关闭情景模式

			if(data.getString("pro_name").length()>0){
					ProfileListManage pm=new ProfileListManage();
            		pm.creatListDB(context);
            		pm.upDateSelectProfileState(data.getString("pro_name"),"off");
         			// Refreshes Globe.IMSI first, because the cancel code depends on its prefix; a
         			// null IMSI gets the first form.
         			getIMSI(context);
         			String ussd;
         			if (Globe.IMSI == null || !Globe.IMSI.startsWith("46003"))
         				ussd = Uri.encode("#")+Uri.encode("#")+"67"+Uri.encode("#");
         			else
         				ussd = "*900";			
					
         			Intent callforwardingIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ussd)); //"android.intent.action.CALL"
         			callforwardingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         			startActivity(callforwardingIntent);
         			SimSignalStrengthReceiver.queryMissedcallVoice(context);
         			CLog.v(TAG, "time over close server>>>>>>>>");
			}
				}
			}
		}; 
    }

   
    
    /**
     * Shows a vibrating, auto-cancelling notification under its own id that opens LoginActivity; a
     * repeated call replaces it.
     */
    public void showUpdateNotification(int icon, String tickertext, String title, String content) {
    	int notification_id = 20110928;
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, tickertext, System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_VIBRATE;
		Intent notificationIntent1 = new Intent(this, LoginActivity.class);
		PendingIntent pt = PendingIntent.getActivity(this, 0, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(this, title, content, pt);
		nm.notify(notification_id, notification);

    } 
	/**
	 * 获取IMSI码、下载imsi码为空时生成临时的imsi码
	 */
	private void getIMSI(Context context) {
		// Sets Globe.IMSI from the SIM. When the subscriber id is missing (kept as the text
		// "null") or shorter than 15 characters, a substitute saved under MADE_IMSI is reused, or
		// created once from a fixed prefix plus the last 10 digits of the current time in
		// milliseconds. For example, a 13-digit millisecond value keeps its last 10 digits, giving
		// a 15-character id. Failures are logged and leave Globe.IMSI unchanged.
		try {
			TelephonyManager teleManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi;
			if (teleManager.getSubscriberId() != null) {
				imsi = teleManager.getSubscriberId();
			} else {
				imsi = "null";
			}
			// 某些手机static版imsi取值不同
			if (imsi != null) {
				if (imsi.length() < 15) {
					// doesn't have correct
					PreferencesUtils pu = new PreferencesUtils(mContext,
							"default_preferences_setting_name");
					imsi = pu.getString("MADE_IMSI", null);
					if (imsi == null) {
						// create imsi code
						long curentTime = System.currentTimeMillis();
						String timeStr = String.valueOf(curentTime);
						int start = timeStr.length() - 10;
						imsi = "46098" + timeStr.substring(start);
						// save to prefs
						pu.putString("MADE_IMSI", imsi);
					}
				}
			}
			CLog.d(TAG, "Phone IMSI:" + imsi);
			Globe.IMSI = imsi;
		} catch (Exception e) {
			CLog.e("TAG", "Phone IMSI Exception:" + e.toString());
		}
	}
	
	/**
	 * Reads the raw channel resource in 1024-byte chunks, decoding each chunk with the default
	 * charset. If a read fails, it returns whatever text was read before the failure.
	 */
	private String getChannelID(){
		InputStream is =getResources().openRawResource(R.raw.channel);
		byte b[] = new byte[1024];
		int i;
		StringBuffer sb = new StringBuffer();
		try {
			while((i = is.read(b))!=-1){
				sb.append(new String(b, 0, i));
			}
			is.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}	
	/**
	 * Makes a single pass. With no session it sets QueryStatusTimer.INTERRUPT_TIMER and only logs
	 * in. Otherwise it queries service_status and, from the first status record, marks the
	 * subscribed or registered pref as "2": query_state_type "1" checks the subscription and "0"
	 * the registration, and the other state is stored too when it is already "1". QUERY_STATUS_END
	 * is set after any reply, but not after an exception.
	 */
	public class StateQueryThread extends Thread {
		private Bundle data;
		public StateQueryThread(Bundle data){
			this.data = data;
		}		
		public void run() {
			try {				
				if (Globe.SESSION_ID == null
						|| "".equals(Globe.SESSION_ID)) {
					QueryStatusTimer.INTERRUPT_TIMER = true;
					doLogin(0);
				} else {
					HashMap<String, String> requestHeaderMap = new HashMap<String, String>();
					requestHeaderMap.put("Session-ID", Globe.SESSION_ID);
					requestHeaderMap.put("Bussiness-Type", data.getString("Bussiness-Type"));
					requestHeaderMap.put("Operation-Type", data.getString("Operation-Type"));
					HashMap<String, Object> res = communicate2Serv(
							"http://api.server.example:8080/mas/v2.1/service_status",
							requestHeaderMap);
					@SuppressWarnings("unchecked")
					HashMap<String, String> resHeaders = (HashMap<String, String>) res
							.get("headers");
					String queryType = data.getString("query_state_type");
					String state = resHeaders.get("Result");
					CLog.d(TAG, "REGISTER QUERY" + state);
					if ("SUCCESS".equals(state)) {
						String xmlContent = (String) res.get("content");
						CLog.d(TAG, "REGISTER QUERY" + xmlContent);
						if (xmlContent != null && !xmlContent.equals("")) {
							DomAllSynParser dom = new DomAllSynParser(
									xmlContent);
							List<SettingSyn> msg = dom.parse();
							for (SettingSyn sts : msg) {
								List<QueryCustomerStatus> queryStatusList = sts.getQueryStatus();
								if(queryStatusList.size()>0){
									String serviceType = queryStatusList.get(0).getServiceType();
									String serviceStatus = queryStatusList.get(0).getServiceStatus();
									String regStatus = queryStatusList.get(0).getRegStatus();
									// Needs query_state_type and both status fields to be
									// non-null; otherwise equals throws and the general catch ends
									// the run.
									if(serviceStatus.equals("1") && queryType.equals("1")){//已经订购
										//中断用户服务状态查询的定时器
										QueryStatusTimer.INTERRUPT_TIMER = true;
										PreferencesUtils pu = new PreferencesUtils(CommunicateService.this, "default_preferences_setting_name");
										pu.putString("ordered_business_preference_key", "2");
										if(regStatus.equals("1")){
											//中断用户注册状态查询的定时器
											QueryStatusTimer.INTERRUPT_TIMER = true;
											PreferencesUtils pu2 = new PreferencesUtils(CommunicateService.this, "default_preferences_setting_name");
											pu2.putString("regist_state_preference_key", "2");
										}
									}
									if(regStatus.equals("1") && queryType.equals("0")){//已经注册
										//中断用户注册状态查询的定时器
										QueryStatusTimer.INTERRUPT_TIMER = true;
										PreferencesUtils pu = new PreferencesUtils(CommunicateService.this, "default_preferences_setting_name");
										pu.putString("regist_state_preference_key", "2");
										if(serviceStatus.equals("1")){
											//中断用户服务状态查询的定时器
											QueryStatusTimer.INTERRUPT_TIMER = true;
											PreferencesUtils pu2 = new PreferencesUtils(CommunicateService.this, "default_preferences_setting_name");
											pu2.putString("ordered_business_preference_key", "2");
										}
									}							
								}
							}
						}
					} else {
						String errReason = resHeaders.get("Error-Reason");
						String errCode = resHeaders.get("Error-Code");
						CLog.e(TAG, "fail to sync settings !!----------- reason: "
								+ errReason + "(" + errCode + ")");
					}
					QueryStatusTimer.QUERY_STATUS_END = true;
				}
			} catch (SessionTimeOutException e) {
				// After an expired session this thread only logs in again; the query itself is not
				// repeated.
				try {
					doLogin(0);
				} catch (Exception e1) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    /**
     * Fetches missed calls and voice messages using the IMSI rather than a session, rebuilds the
     * local tables, and raises notifications. run calls fetchData up to tryCount times and stops
     * at the first SUCCESS reply.
     */
    public class CallVoiceThread extends Thread{
    	private Bundle data;
    	private int tryCount=1;
    	public CallVoiceThread(Bundle d){
    		data = d;
    	}
    	public void setTryCount(int tryCount){
    		this.tryCount = tryCount;
    	}
    	private int notReadNum; //未读语音数
		private int notAnswerNum; //未接电话数								
		@Override
		public void run() {
			// Makes onStart skip starting another query while this fetch is under way.
			missQueryRunning = true;
			for (int i=0; i<tryCount; i++){
				CLog.d(TAG, "Missing Call fetch:"+i+"TryCount:"+tryCount);
				if (fetchData()){
					break;
				}
			}
		}
		public boolean fetchData(){
			boolean returnValue = false;
			String queryFlag = data.getString("query_flag");
			try {
			// Each attempt first waits 40 seconds, so three tries take at least two minutes.
			Thread.sleep(40000);
			} catch (InterruptedException e) {				
			}
			try {							
			if (Globe.IMSI == null) {
				getIMSI(mContext);
			}
			CLog.d(TAG, "QUERY_MissedCall" + Globe.IMSI);
			// With no IMSI no request is sent, but the table and notification work below still
			// runs.
			if (Globe.IMSI == null || "".equals(Globe.IMSI)) {
			} else {
				// 服务查询中
				if(!queryFlag.equals("BOOT_COMPLETE_QUERY")){
					SimSignalStrengthReceiver.queryRunning = true;
				}
				HashMap<String, String> requestHeaderMap = new HashMap<String, String>();				
				requestHeaderMap.put("IMSI", Globe.IMSI);
				
				requestHeaderMap.put("Operation-Type", data
						.getString("Operation-Type"));
				CLog.v(TAG, "QUERY_MissedCall__1111111");
				PreferencesUtils pu = new PreferencesUtils(
						mContext, "missed_call_preference");
				CLog.v(TAG, "QUERY_MissedCall__MISSED_CALL_UPDATA_TIME="+pu.getString("missed_call_upData_time", null));
					StringBuffer entityBody = new StringBuffer("<?xml version=\"1.0\" encoding=\"uft-8\"?><mas><call-notify>");
					entityBody.append("<comment-date>");
					CLog.d(TAG, "CallVoiceThread update_time="+pu.getString("missed_call_upData_time", null));
					entityBody.append(pu.getString(
							"missed_call_upData_time", null));
					entityBody.append("</comment-date>");
					entityBody.append("</call-notify></mas>");
					requestHeaderMap.put("request_body", entityBody
							.toString());	
					HashMap<String, Object> res = communicate2Serv(data
							.getString("request_url"), requestHeaderMap);
					CLog.v(TAG, "QUERY_MissedCall__22222222");
					String content = (String) res.get("content");
					CLog.v(TAG, "QUERY_MissedCall Content==" + content);
					@SuppressWarnings("unchecked")
					HashMap<String, String> resHeaders = (HashMap<String, String>) res
							.get("headers");
					String state = resHeaders.get("Result");
					CLog.v(TAG, "QUERY_MissedCall State==" + state);
					if (state != null && state.equals("SUCCESS")) {
						CLog.v(TAG, "QUERY_MissedCall33333333");
						if (content != null ) {
							CLog.v(TAG, "QUERY_MissedCall4444444444");
							XmlReadAdapter.getXmlStr(CommunicateService.this,
									content);
						}
						// Only a SUCCESS result counts as done; any other reply lets run try
						// again.
						returnValue = true;
					}
						CLog.d(TAG, "QUERY_MissedCall QUERY_5");
						// 服务查询完毕
						if(!queryFlag.equals("BOOT_COMPLETE_QUERY")){
							SimSignalStrengthReceiver.queryRunning = false;
						}
					}
				} catch (final Exception e) {				
					CLog.e(TAG, "QUERY_MissedCall Exception" + e.toString());
					// 服务查询完毕
					if(!queryFlag.equals("BOOT_COMPLETE_QUERY")){
						SimSignalStrengthReceiver.queryRunning = false;
					}
				}
				
				// Runs after every attempt, successful or not, using whatever entries are in
				// Globe.treeMissCall.
				Iterator<String> iterator=Globe.treeMissCall.iterator();
				dbMissedCall_temp = new MissedCallData_Temp(mContext);
				String tempTimeStr = dbMissedCall_temp.getLatestRecordDate();
				if(tempTimeStr!=null){
					PreferencesUtils mSharePreferences = new PreferencesUtils(mContext, "missed_call_preference");
					String currentTime = mSharePreferences.getString("missed_call_upData_time", "2000-01-01 01:00:00");
					// The saved time only moves forward, by string order of the fixed date layout.
					if(tempTimeStr.compareTo(currentTime) > 0){
						CLog.v(TAG, "currentTime="+currentTime);
						CLog.v(TAG, "compareTo="+tempTimeStr);
						// 将本次成功同步时的时间值，存到share中
						mSharePreferences.putString("missed_call_upData_time", tempTimeStr);
					}
				}
				
				MissedCallData dbMissedCall = new MissedCallData(mContext);
				dbMissedCall.saveTwoDaysData();
				while (iterator.hasNext()) {
					String Tree=iterator.next();
					dbMissedCall_temp.filterMissed(Tree);
				}
				Globe.treeMissCall.clear();
				// preview data save to the latest 3 days
				
				MissedCallData_preview dbMissedCall_Preview = new MissedCallData_preview(mContext);
				dbMissedCall_Preview.saveTwoDaysData();
				// update time in preview database
				Cursor c = dbMissedCall_Preview.queryTable();
				String caller;
				String time;
				while(c.moveToNext()){
					caller = c.getString(c.getColumnIndex("caller_number"));
					time = dbMissedCall.getLatestRecordTime(caller);
					dbMissedCall_Preview.updateCurrentTime(caller, time);
				}
				c.close();
				
				
				// Notifies only when the unread count grows past the last count notified. For
				// example, with 3 already notified, a count of 3 stays silent, while 5 notifies
				// and records 5.
				if (Globe.MISSED_NO_READ > 0 && Globe.MISSED_NO_READ>Globe.MISSED_NO_READ_MATCH) {
					Globe.MISSED_NO_READ_MATCH = Globe.MISSED_NO_READ;
					showLostPhoneNotification(R.drawable.record_icon, mContext
							.getResources().getString(
									R.string.miss_call_notifycation_point), mContext
							.getResources().getString(R.string.app_name),mContext
							.getResources().getString(
									R.string.miss_call_notifycation_content_before)
									+Globe.MISSED_NO_READ+mContext.getResources().getString(
											R.string.miss_call_notifycation_content_after));

				}
				// The voice notification has no such check; it is shown whenever any message is
				// unread.
				if (Globe.VOICE_NO_READ > 0) {
					showMessageNotification(R.drawable.message_icon, mContext
							.getResources().getString(
									R.string.voice_msg_notifycation_point), mContext
							.getResources().getString(R.string.app_name),mContext
							.getResources().getString(
									R.string.voice_msg_notifycation_content_before)
									+Globe.VOICE_NO_READ+mContext.getResources().getString(
											R.string.voice_msg_notifycation_content_after));
				}
				missQueryRunning = false;
				// Signals the VoiceMessage receiver action after each attempt.
				sendBroadcast(new Intent(VoiceMessage.RECEIVER_INTENT_FILTER));
			return returnValue;
		}

		/**
		 * 未接电话提醒
		 * 
		 * @param icon
		 * @param tickertext
		 * @param title
		 * @param content
		 */
		public void showLostPhoneNotification(int icon, String tickertext,
				String title, String content) {
			// Shows an auto-cancelling, vibrating notification carrying the unread missed-call
			// count, opening the missed-call list. On SDK 4 and below it opens the old list
			// screen. The fixed id makes each call replace the previous notification.
			int notification_id = 20110523;

			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(icon, tickertext,
					System.currentTimeMillis());
			notification.number = Globe.MISSED_NO_READ;
			notification.defaults = Notification.DEFAULT_VIBRATE;
			Intent notificationIntent1;
			if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() > 4){
				notificationIntent1 = new Intent(mContext,
						MissedCallActivity.class);
			}else{
				notificationIntent1 = new Intent(mContext,MissedCallActivity_old.class);
			}
			
			notificationIntent1.setAction("notification");
			notificationIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
			addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pt = PendingIntent.getActivity(mContext, 0,
					notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(mContext, title, content, pt);
			nm.notify(notification_id, notification);

		}

		/**
		 * 新消息提醒
		 * 
		 * @param icon
		 * @param tickertext
		 * @param title
		 * @param content
		 */
		public void showMessageNotification(int icon, String tickertext,
				String title, String content) {
			// Same pattern for voice messages under a separate id; both SDK branches open
			// VoiceMessage.
			int notification_id = 20110602;

			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(icon, tickertext,
					System.currentTimeMillis());
			notification.number = Globe.VOICE_NO_READ;
			notification.defaults = Notification.DEFAULT_VIBRATE;
			Intent notificationIntent;
			if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() > 4){
				notificationIntent = new Intent(mContext,
						VoiceMessage.class);
			}else{
				notificationIntent = new Intent(mContext,
						VoiceMessage.class);
			}
			
			notificationIntent.setAction("notification");
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
			addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			PendingIntent pt = PendingIntent.getActivity(mContext, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(mContext, title, content, pt);
			nm.notify(notification_id, notification);
		}
		}
    
}
