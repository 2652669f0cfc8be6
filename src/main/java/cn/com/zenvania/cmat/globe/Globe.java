/*
 * Holds app-wide configuration and state in static fields: server endpoint URLs built from one
 * base address, HTTP header and response names, shared-preference file and key names, string and
 * int state codes, and mutable runtime values such as the session, device identifiers and
 * counters. The endpoint constants are concatenated from BASE_URL, so changing it moves every
 * endpoint together. Three static helpers keep the last 11 characters of a phone number, report
 * whether a debug flag file exists, and append timestamped log lines to a file.
 */
package cn.com.zenvania.cmat.globe;

import android.content.Context;
import android.os.Build;

import cn.com.zenvania.cmat.utils.DateTimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeSet;

public class Globe {
	/**
	 * Starts null and holds whatever Context was last assigned to it, since it is public and
	 * non-final.
	 */
	public static Context CONTEXT_ACTVITY_EXIT = null; 
	/**
	 * Each constant below that joins BASE_URL with a literal is itself a compile-time constant, so
	 * any class compiled against it carries the joined string and must be recompiled to pick up a
	 * new base.
	 */
	public static final String BASE_URL    = "http://api.host.example:8080/mas/v2.1";
	public static final String IP_SERVICE   ="api.host.example:8080";
	public static final String DEFAULT_PREFERENCES_SETTING_NAME = "default_preferences_setting_name";//默认信息
	public static final int TIMEOUT_CONNECTION = 30000;//连接超时
	public static final int TIMEOUT_SOCKET = 45000;//读取数据超时
	public static final int RETRY_TIMES = 3;//重试次数
	public static final String SERVICE_TYPE    = "10";//服务类别P
	/**
	 * Replaces every hyphen in the OS release string with a dot, so a release such as "a-b"
	 * becomes "a.b"; it must stay declared above APP_PLATFORM, because static fields initialise in
	 * textual order and APP_PLATFORM reads it.
	 */
	public static String VERSION_RELEASE = Build.VERSION.RELEASE.replace("-", ".");
	/**
	 * Yields "Android-", then the release string, then "-*-*", with each asterisk filling one of
	 * the slots named in the trailing comment.
	 */
	public static String APP_PLATFORM = "Android" + "-" + VERSION_RELEASE
			+ "-" + "*" + "-" + "*"; // android版本，手机型号，操作系统位数
	public static final String MD5_CHARS     = "CommAssistant";
			
	
	public static final String FILE_NAME   = "CommAssistant.apk";
    
    public static final String JESESSIONID = "jsessionid";
    public static final String ROOT_LOGIN  = "login";  
    public static final String ROOT_LOGIN_UPDATE  = "update";  
    
    public static final String ROOT_SMS_RECORD = "sms-record";
    public static final String ROOT_RING_RECORD = "ring-record";
    public static final String ROOT_VOICE_MAIL_RECORD = "voice-mail-record";
    public static final String ROOT_PHONE_BOOK_RECORD = "phone-book-record";


    public static final String SMS_RULE_RECORD = "rule-record";
    public static final String SMS_RULE_VER    = "sms_rule_ver";
    public static final String SUBSCRIBE_RECORD= "subscribe-record";
    public static final String SUBSCRIBE       = "subscribe_ver";

    public static final String REQUEST_URL     = "request_url"; 
    public static final String REQUEST_BODY    = "request_body";  
    //提取号码和日期
	public static final String REQUEST_HEADER_NUMBER    ="Number";
    public static final String REQUEST_HEADER_REGION_VERSION  ="Region-Version";
    public static final String REQUEST_HEADER_CATEGORY  ="Category";    
    public static final String REQUEST_HEADER_CATEGORY_VALUE  ="TXZL_GENERAL";  
    //    卸载程序中需要的常量
	public static final String REQUEST_HEADER_OPERATION_TYPE  ="Operation-Type";
	public static final String REQUEST_HEADER_OPERATION_VALUE  ="Operation-Value";
    //response
    public static final String RESPONSE_HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String RESPONSE_CONTENT               = "content";
    public static final String RESPONSE_HEADER_RESULT          = "Result";
    public static final String RESPONSE_HEADER_ERROR_CODE     = "Error-Code";
    public static final String RESPONSE_HEADER_ERROR_REASON   = "Error-Reason";
    public static final String RESPONSE_HEADER_RETURN_VALUE   = "Return-Value";
    public static final String RESPONSE_HEADER_SESSIONID      ="Session-ID";
    
    //sp中用到过的常量
    public static final String PREFERENCES_NAME          = "commassistant";
    public static final String ORDERED_BUSINESS_PREFERENCE_KEY = "ordered_business_preference_key";
    /**
     * Order states are strings and not ints, so they must be compared with equals; the
     * registration states below reuse the same three codes, "0", "1" and "2".
     */
    public static final String ORDERED_STATE_ORDERED = "2";
    public static final String ORDERED_STATE_UNORDER = "0";
    public static final String ORDERED_STATE_ORDERING = "1";
    
    public static final String REGIST_STATE_PREFERENCE_KEY = "regist_state_preference_key";
    public static final String REGIST_STATE_UNREGIST = "0";//服务未注册
    public static final String REGIST_STATE_REGISTING = "1";//服务注册中
    public static final String REGIST_STATE_REGISTED = "2";//已注册	

    public static final String POLLING_TIME = "polling_time";//中心时间

    public static final String NUMBER_CHANGE_PREFERENCE_KEY_NUMBER = "number_change_preference_key_number";//换号码	
    public static final String POWER_ON_ALERT_PREFERENCE_KEY_STATE = "power_on_alert_preference_key_state";//开机不提醒

    public static final String SPECIFIC_TONE_PREFERENCE_FILE_NAME = "specific_tone_preference";
    public static final String SPECIFIC_TONE_PREFERENCE_KEY_TONE_ID = "specific_tone_preference_key_tone_id";//个性音号	
    public static final String CALLER_REMINDER_PREFERENCE_FILE_NAME = "caller_reminder_preference";//呼叫消息提醒
    
    public static final String REQUEST_HEADER_SERVICE_STATUS_BUSSINESS_TYPE  ="Bussiness-Type";
    public static final String RESPONSE_HEADER_SERVICE_STATUS_BUSSINESS_TYPE ="Bussiness-Type";

    public static final String RESPONSE_HEADER_SERVICE_STATUS_BUSSINESS_STATUS="Business-Status";

    
    public static final String VOICE_MAIL_PREFERENCE = "voice_mail_preference";
    public static final String PHONE_NO_SIGNAL_TRANSFER_KEY = "phone_no_signal_transfer_key";//呼叫转移
    public static final String CALLFORWARDING_FILE_NAME = "callforwarding_preference";//呼叫转移
    public static boolean PROFILE_STATIC = false;//用于判断每次关闭了应用程序后是否能够在comman_command.写应用程序的默认情景模式
	public static boolean transfer_state = false;
    public static final String MISSED_CALL_PREFERENCE ="missed_call_preference"; //未接来电提醒
    public static final String MISSED_CALL_UPDATA_TIME ="missed_call_upData_time"; //未接时间
    public static final String DELETE_MISSED_TABLE_NAME = "delete_missed_table_name";
    public static final String CONTEXTUAL_MODE_PREFERENCE_FILE_NAME ="contextual_mode_preference"; //情景模式设置
    public static final String CONTEXTUAL_MODE_PREFERENCE_NAME_FILE_NAME ="contextual_mode_preference_name"; //情景模式设置
    public static final String CONTEXTUAL_MODE_PREFERENCE_TIME_FILE_NAME ="contextual_mode_preference_time"; //情景模式设置
    public static final String SHOW_PHONE_ATTR_PREFERENCE_KEY="show_phone_attr_preference_key"; //归属地显示 用于开关
    public static final String PHONE_ATTR_VERSION_PREFERENCE_KEY="phone_attr_version_preference_key"; //归属地库版本号
    public static final String PHONE_ATTR_VERSION_FILE_NAME = "version";
    public static final String PHONE_ATTR_VERSION_UPDATE_PACKAGE_NAME = "phone_attr.zip";
    public static final String PHONE_ATTR_SEGMENT_FILE_NAME = "segment10.db";
    public static final String PHONE_ATTR_CITY_FILE_NAME = "city.db";
    public static final String SETTINGS_ICON_SHOW = "settings_icon_show";
    
    public static final String SETTINGS_SOFTWARE_AUTO_UPDATE_PREFERENCE_KEY ="settings_software_auto_update_preference_key"; //软件自动更新	
    public static final String SETTINGS_SOFTWARE_AUTO_UPDATE_NEED_LED_PREFERENCE_KEY_NUMBER ="settings_software_auto_update_need_led_preference_key_number"; //软件自动更新 是否需要loading
    public static final String SETTINGS_SET_NETWORK = "settings_set_network";
    
    public static final String REQUEST_HEADER_TAGS ="Tags";
    /**
     * Has the same value as RESPONSE_HEADER_SESSIONID, so the session header has the same name in
     * requests and responses.
     */
    public static final String REQUEST_HEADER_SESSION_ID ="Session-ID";
    public static final String REQUEST_HEADER_SERVICE_TYPE ="Service-Type";
    public static final String REQUEST_HEADER_LOGING_PLATFORM ="Platform";
    public static final String REQUEST_HEADER_LOGING_PROTOCOL ="Protocol";
    public static final String REQUEST_HEADER_LOGING_REQ_TIME ="Req-Time";
    public static final String REQUEST_HEADER_LOGING_LOGIN_TYPE ="Login-Type";
    public static final String REQUEST_HEADER_DEVICE_TYPE="Device-Type";
    /**
     * Has the same value as REQUEST_HEADER_DEVICE_TYPE, so either constant produces the same
     * header.
     */
    public static final String REQUEST_HEADER_LOGING_DEVICE_TYPE="Device-Type";
    public static final String REQUEST_HEADER_VERSION_TYPE="Version-Type";
    public static final String REQUEST_HEADER_CHANNEL_ID="Channel-ID";
    public static final String REQUEST_HEADER_LOGING_VERSION="Version";
    public static final String REQUEST_HEADER_LOGING_WIDTH ="Width";
    public static final String REQUEST_HEADER_LOGING_HEIGHT ="Height";
    public static final String REQUEST_HEADER_LOGING_IMEI ="IMEI";
    public static final String REQUEST_HEADER_LOGING_IMSI ="IMSI";
    public static final String REQUEST_HEADER_LOGING_M_DIGEST ="M-Digest";
    /**
     * The three filter codes are the distinct ints 1 to 3, so any new code needs a value outside
     * that set to stay distinguishable.
     */
    public static final int SMS_FILTER_MISSED_CALL = 1;
    public static final int SMS_FILTER_VOICE_MAIL = 2;
    public static final int SMS_FILTER_SECOND_CONFIRM = 3;
    
    /**
     * Has no initializer and stays null until assigned, whereas SESSION_ID starts as an empty
     * string, so readers must allow for both.
     */
    public static  String CHANNEL_ID; //渠道号
    public static boolean CHANNEL_DISPLAY = true; //渠道号显示
    public static  String SESSION_ID = "";//sessionid
    /**
     * IMSI and IMEI start null and keep that value until some code assigns them.
     */
    public static  String IMSI = null;//IMSI
    public static  String IMEI = null;//IMEI
    /**
     * An absolute path that ends in a slash, so a file name can be appended directly;
     * PHONE_ATTR_BASE_TEMP_PATH below has no initializer and stays null until set.
     */
    public static String PHONE_ATTR_BASE_PATH = "/data/data/cn.com.zenvania.cmat/files/phone_attr/";
    public static String PHONE_ATTR_BASE_TEMP_PATH;
    public static String CHANNEL_ID_MD5KEY = "CHANNEL_ID_MD5_KEY_PLACEHOLDER";
    /**
     * The product 24*3600*1000 is computed in int arithmetic as 86,400,000, which fits in an int,
     * and is then widened to long; that is the number of milliseconds in 24 hours.
     */
    public  static final long AUTO_CHECK_UPDATE_DURATION = 24*3600*1000;//自动检查软件更新的周期

    public static String LocalNumber = null;    
    /**
     * Holds 26 three-digit strings; the array is public and non-final, so both the reference and
     * its elements can be changed at runtime.
     */
    public static String[] numRange={"130","131","132","133","134","135","136",
		"137","138","139","147","150","151","152","153","156","157",
		"158","159","180","181","182","186","187","188","189"};
    /**
     * These counters, like screen_height and screen_width, are ints without initializers and so
     * start at 0.
     */
    public static int MISSED_NO_READ;//未接电话未读个数
    public static int MISSED_NO_READ_MATCH;//手机通知匹配
    
    public static int screen_height;//屏幕高
    public static int screen_width;//屏幕宽
    public static String USER_TIME_INTERVAL = null;
    public static long lastCheckUpdateDateTime = 0;
    public static final boolean ENABLE_AUTO_CHECK_NOTIFICATION = true;
    public static final String ACTION_NOTIFY_MAIN_UI = "acction_for_main_ui";
    /** The app's own results are broadcast with it, and its update receivers take only those. */
    public static final String BROADCAST_PERMISSION = "cn.com.zenvania.cmat.permission.BROADCAST";
    
    public static String FILE_PATH    = null;
    public static String FILE_URL_PATH    = null;
    
    public static final boolean RELEASE_VERSION = true;//true表示发布的时候编译
    //网络连接类型
    public static int NETWORK_APN_NET = 1; //net连接
    public static int NETWORK_APN_WAP = 2; //wap连接
    public static int NETWORK_APN_WIFI = 3;//WIFI
    /**
     * Starts at 0, the "no APN" case in the comment, while the three named network types above use
     * 1, 2 and 3.
     */
    public static int curr_apn_type;//0.无APN  1.EXNET  2.EXWAP  3.WIFI
    
    /**
     * Returns the input unchanged when it has 11 or fewer characters, and otherwise keeps only its
     * last 11; for example, a 13-character input becomes substring(2, 13). A null argument throws
     * NullPointerException at length().
     */
    public static String getNumber(String number)
	{
		int len = number.length();
		// Inputs of 11 or fewer characters skip the cut, so substring never gets a negative start
		// index, and short inputs are never padded.
		if(len > 11)
		{
			number = number.substring(len - 11, len);
		}
		
		return number;
	}

	/**
	 * TreeSet keeps the numbers in natural string order and ignores duplicates, so adding the same
	 * number twice leaves one entry; the set is not synchronised.
	 */
	public static TreeSet<String> treeMissCall = new TreeSet<String>();//保存未接来电号码
    
    public static final String PHONE_BOOK_UPLOAD_URL = Globe.BASE_URL + "/address_book";//通讯录上传

    public static final String SYNC_SETTINGS_SERV_INTERFACE_URL = Globe.BASE_URL + "/ld_service";	
	
    
	//服务订购
    public static final String REG_URL              = Globe.BASE_URL + "/login";//注册
    public static final String USER_ACTIVE_URL      = Globe.BASE_URL + "/net_ascertain";//服务订购
    /**
     * Resolves to the same /client_status endpoint as ORDER_BUSINESS_SERV_INTERFACE_URL below.
     */
    public static final String REGIST_SERV_INTERFACE_URL = Globe.BASE_URL + "/client_status";//用户激活用的服务和用户状态统一接口
    public static final String ORDER_BUSINESS_SERV_INTERFACE_URL = Globe.BASE_URL + "/client_status";//服务订购
    public static final String NUMBER_CHANGE_SERV_INTERFACE_URL = Globe.BASE_URL + "/number_change";//换号码    
    /**
     * Resolves to the same /service_status endpoint as STATE_QUERY_URL further down.
     */
    public static final String SERVICE_STATUS_SERV_INTERFACE_URL = Globe.BASE_URL + "/service_status";//服务状态查询
    public static final String SPECIFIC_TONE_SERV_INTERFACE_URL1 = Globe.BASE_URL + "/specific_tone_list";//个性音列表查询		
    public static final String SPECIFIC_TONE_SERV_SET = "specific_tone_set";//个性音设置	
    public static final String SPECIFIC_TONE_SET_URL = Globe.BASE_URL + "/call_specific_tone";//个性音设置	
    public static final String CALLER_REMINDER_SERV_INTERFACE_URL = Globe.BASE_URL + "/caller_notify";//呼叫提醒	
    public static final String CALLER_REMINDER_SERV_XML_ROOT = "sms-record";//呼叫提醒
    public static String CALL_LISTEN = "12550309";//侦听
/*---------------------------------------------短信话费提醒-----------------------------------------------------------*/    
	public static int ORDER_NUM = 3;   
	public static String  SENDTO = "10086";
	public static String  MESSAGE = "ktldtx";
	public static boolean FLAG_SELECT_SMS_FILTER = false;  //短信话费提醒   4种选项 默认只支持回呼
	public static final String REGIST_SMS_SENDTO = "12114"; //注册时发送短信
	/**
	 * The subscription channels use 0 for SMS and 1 for IVR, and REGISTE_BY_SMS uses 2, so all
	 * three codes stay distinct.
	 */
	public static final int REGISTE_BY_SMS = 2; //用于服务订购
	public static final int SUBSCRIBE_BY_IVR = 1; //用于服务订购
	public static final int SUBSCRIBE_BY_SMS = 0; //用于服务订购
   
    public static   int CALL_SMS_COUNT = 0;   
    public static   int VOICE_MESSAGE_COUNT = 0;   
    public static int VOICE_NO_READ;//未读的留言数目
    public static int SOFT_VERSION_UPDATE = 0;
    public static String SOFT_VERSION_URL = null;
    public static String ATTR_VERSION_URL = null; 
    /**
     * A boxed Boolean set to false through autoboxing; because it is non-final it can be set to
     * null, and unboxing a null value throws NullPointerException.
     */
    public static Boolean AppUpdate = false;

    public  static final String CHECK_UPDATE_PATH = Globe.BASE_URL +"/client_upgrade";//检查更新
    
    /**
     * An absolute directory path with a trailing slash, so a file name can be appended directly.
     */
    public static final String VOICE_MESSAGE_LOCAL_URL          = "/sdcard/commassistant/voicemail/";//语音下载文件夹
    public static final String VOICE_MESSAGE_NET_WORK_URL       = "";        //网络上所有语音文件的路径 
    /**
     * Built from IP_SERVICE and not from BASE_URL, so it carries the host and port but not the
     * base path.
     */
    public static final String VOICE_MESSAGE_TRUE_URL       	= "http://" + IP_SERVICE + "/voice/";        //服务器上文件夹voice 
   
    public static final String VOICE_MESSAGE_DOWN_URL           =Globe.BASE_URL + "/voice_mail_down";//语音文件下载
    public static final String STATE_QUERY_URL                  =Globe.BASE_URL + "/service_status";//服务状态查询
    public static final String VOICE_MAIL_URL                   =Globe.BASE_URL + "/voice_mail";//设置语音邮箱
    public static final String FEEDBACK_URL                     =Globe.BASE_URL + "/info_feedback";//反馈意见
    public static final String MISSEDCASS_VOICEMESSAGE_URL      =Globe.BASE_URL + "/get_call_and_voice";//查询未接和留言个数
    /**
     * Resolves to the same /situation_mode endpoint as CONTEXT_MODE_URL on the next line.
     */
    public static final String CONTEXTUAL_MODEL_SERV_INTERFACE_URL     =Globe.BASE_URL + "/situation_mode";//设置情景模式
    public static final String CONTEXT_MODE_URL                 =Globe.BASE_URL + "/situation_mode";//设置情景模式
    public static final String MISS_CALL_URL          			=Globe.BASE_URL + "/call_notify";//删除和获取未接来电
    public static final String CONNECT_ERROR_CODE = "407";//407连接超时
    
    public static final String INFO_VALIDATE_RESPONSE_HEADER_DATE = "Validate-Date";
    public static final String INFO_VALIDATE = Globe.BASE_URL + "/info_validate";//信息验证
    
    public static final String debugFlagFileName = "debugcommassistant";
    
    public static boolean PROFILE_STATE = false;//判断当前是那种情景模式
    public static String PROFILE_STATE1 = "profile_name";//保存当前情景模式的常量
    //是否是debug版本 SD卡目录下是否有该标志文件
    public static boolean hasDebugFlag() {
		// Stays false unless both the /sdcard/ directory and the flag file inside it exist.
		boolean flag = false;
		// Any exception thrown by the existence checks is swallowed, which leaves the result
		// false.
		try {
			String pathName = "/sdcard/";
			String fileName = debugFlagFileName;
			File path = new File(pathName);
			File file = new File(pathName + fileName);
			if (!path.exists()) {
				flag = false;
			} else {
				if (file.exists()) {
					flag = true;
				}
			}
		} 
		catch (Exception e) {
			
		}
		return flag;
	}
    
    /**将日志信息写入文件***/
    public static void saveInfo(String url, String msg) {
		// The timestamp is taken before any file work, so each line records when saveInfo was
		// entered.
		String str_date = DateTimeUtil.getStringDate();
		String fileName = "test.txt";
		String sdCardDir = url;
		File f = new File(sdCardDir);
		// mkdirs creates every missing parent directory; its boolean result is not checked, and if
		// creation fails the stream constructor below throws, which the catch then prints.
		if (!f.exists()) {
			f.mkdirs();
		}
		// The file name is fixed, so every message logged to the same directory goes into the same
		// test.txt.
		File myTempFile = new File(sdCardDir, fileName);
		// The true argument opens the file in append mode, and try-with-resources closes the
		// stream even when write throws.
		try (FileOutputStream output = new FileOutputStream(myTempFile, true)) {
			// Each record is the date, three spaces, the message and a newline, encoded with the
			// platform default charset; for msg "x" the line reads "<date>   x".
			byte[] b = (str_date + "   " + msg + "\n").getBytes();
			output.write(b);
		} catch (Exception e) {
			// The error is printed and not rethrown, so callers never learn that the write failed.
			e.printStackTrace();
		}
	}
    
}
