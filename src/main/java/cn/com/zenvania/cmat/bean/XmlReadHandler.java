/*
 * Parses a server XML reply with SAX and sends each section's values either to a helper object or
 * to static fields in Globe and MissedCallData_Temp. A section tag switches mState, and
 * call-notify, subscribe, sms-rules, voice-mail and specific-tone-list also create a fresh helper
 * bound to mContext. Inside a section, startElement clears a record's fields, characters copies
 * the current child tag's text into the matching field, and endElement hands the finished record
 * to the helper. mNodeName, mNodeValue and mState are shared by the three callbacks, so they rely
 * on the parser's start, text, end order.
 */
package cn.com.zenvania.cmat.bean;

import android.content.Context;

import cn.com.zenvania.cmat.DataBase.MissedCallData_Temp;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.DateTimeUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * 类说明：用于解析xml文件
 *
 */
public class XmlReadHandler extends DefaultHandler {
	
	/**
	 * Tag names under subscribe; a command element groups cmd-type, cmd-content, cmd-code and
	 * cmd-desc into one record.
	 */
	static final String COMMAND = "command";
	static final String CMD_DESC = "cmd-desc";
	static final String CMD_CODE = "cmd-code";
	static final String CMD_CONTENT = "cmd-content";
	static final String CMD_TYPE = "cmd-type";
	static final String SUBSCRIBE_VER = "subscribe-ver";
	static final String SUBSCRIBE_TYPE = "subscribe-type";
	static final String SUBSCRIBE = "subscribe";
	
	
	/**
	 * Tag names under sms-rules; each rule-record carries one rule-type and one rule-content.
	 */
	static final String RULE_VER = "rule-ver";
	static final String RULE_TYPE = "rule-type";
	static final String RULE_CONTENT = "rule-content";
	static final String RULE_RECORD = "rule-record";
	static final String SMS_RULES = "sms-rules";

	//定制来电铃声
	static final String RING_NAME = "ring-name";
	static final String RING_DESC = "ring-desc";
	static final String RING_GROUP_TYPE = "ring-group-type";
	static final String RING_GROUP_NAME = "ring-group-name";
	static final String RING_URL = "ring-url";
	static final String RING_RECORD = "ring-record";
	static final String SPECIFIC_TONE_LIST = "specific-tone-list";

	//语音信箱
	static final String VOICE_MAIL = "voice-mail";
	static final String VOICE_RECORD = "voice-mail-record";

	
	static final String CALL_NOTIFY = "call-notify";
	static final String CALLER_NUMBER = "caller-number";
	/**
	 * CALL_TIME and TIME share the same value, so that tag is read as a missed call time or a
	 * voice mail time depending on mState.
	 */
	static final String CALL_TIME = "time";

	static final String TIME = "time";
	static final String PLAMFORM_DATE = "platform-date";

    static final String MESSAGE_NAME = "message-name";
    static final String MESSAGE_URL = "message-url";
	
	static final String CALL_NOTIFY_RECORD = "call-notify-record";
	
	static final String PHONE_ATTR = "number-region-data";
	
	static final String MA_VER = "ma-ver";
	static final String MA_DESC = "ma-desc";
	static final String MA_URL = "ma-url";
	
	static final String DATA_VER = "data-ver";
	static final String DATA_DESC = "data-desc";
	static final String DATA_URL = "data-url";
	
	static final String VERSION_UPDTATE = "ma-client";
	/**
	 * Both a section tag and its own value; its text is stored in Globe.USER_TIME_INTERVAL.
	 */
	static final String REQUEST_TIME_INTERVAL = "request-time-interval";

	/**
	 * Local name of the element whose text is being read; endElement sets it to null so later text
	 * matches no tag.
	 */
	private String mNodeName;
	private String mNodeValue;
	private Context mContext;
	private String TAG = "XmlReadHandler";
	/**
	 * Only a section tag, or a subscribe-type other than 1, changes this, so it stays set after
	 * the section element closes until the next section tag.
	 */
	private FSM mState;
	private MissedCallUtil mMissedCallUtil;
	private SmsRulesUtil mSmsRulesUtil;
	private VoiceMailUtil mVoiceMailUtil;
	private SubscribeUtil mSubscribeUtil;
	private SpecficToneUtil mSpecficToneUtil;
	
	/**
	 * Starts at -1, which the end of subscribe-type treats like any value other than 1.
	 */
	private int mCurSubscribeType = -1;


	/**
	 * One value per section tag; in NONE, text and child tags are ignored.
	 */
	enum FSM{
		NONE,
		FSM_SUBSCRIBE,
		FSM_VERSION_UPDATE,
		FSM_SMS_RULE,
		FSM_VOICE_MAIL,
		FSM_MISSED_CALL,
		FSM_SPECFIC_TONE,
        FSM_PHONE_ATTR,
        FSM_USER_ACTIVE
	}
	
	/**
	 * 订购
	 */
	private int mCmdType;
	private String mCmdContent;
	private String mCmdCode;
	private String mCmdDesc; 

	/**
	 * 免打扰
	 */
	private int mRuleType;
	/**
	 * mRuleType and mRuleContent are reset at each rule-record, but mRuleVer keeps its value
	 * across records.
	 */
	private String mRuleContent;
	private String mRuleVer;
	
	/**
	 * 语音邮箱的项目
	 */
	private String mMCaller;
	private String mMTime;
	private String mMMsgName;
    private String mMMsgUrl;
	
	
	/**specfic tone**/
	private String ringName;
	/**
	 * With ringName, these are cleared at each ring-record start and passed to mSpecficToneUtil
	 * when it ends; ringGroupName is not cleared.
	 */
	private String ringUrl;
	private String ringType;
	private String ringGroupName;
	private String ringDesc;
	
	/**没有参数的构造方法**/
	public XmlReadHandler(){
		// mContext stays null here and is passed as null to each helper created later.
		mState = FSM.NONE;
	}
	
	/**
	 * 带Context的构造方法
	 * */
	public XmlReadHandler(Context context) {
		mContext = context;
		mState = FSM.NONE;
	}

	@Override
	public void startDocument() throws SAXException {
		
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override 
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attrs) throws SAXException {
		// Set before any branch, so section tags also start their own buffer;
		// request-time-interval depends on this to read its value.
		mNodeName = localName;	
		mNodeValue = "";
		// The first four section tags match regardless of case; the later ones must match exactly.
		if(CALL_NOTIFY.equalsIgnoreCase(mNodeName)){
			mState = FSM.FSM_MISSED_CALL;
			mMissedCallUtil  = new MissedCallUtil(mContext);
		}else if(SUBSCRIBE.equalsIgnoreCase(mNodeName)){
			mState = FSM.FSM_SUBSCRIBE;
			mSubscribeUtil  = new SubscribeUtil(mContext);
		}else if(SMS_RULES.equalsIgnoreCase(mNodeName)){
			mState = FSM.FSM_SMS_RULE;
			mSmsRulesUtil = new SmsRulesUtil(mContext);
		}else if (VOICE_MAIL.equalsIgnoreCase(mNodeName)){
			mState = FSM.FSM_VOICE_MAIL;
			mVoiceMailUtil = new VoiceMailUtil(mContext);
		}else if(SPECIFIC_TONE_LIST.equals(mNodeName)){
			mState = FSM.FSM_SPECFIC_TONE;
			mSpecficToneUtil = new SpecficToneUtil(mContext);
		}else if(PHONE_ATTR.equals(mNodeName)){
			mState = FSM.FSM_PHONE_ATTR;
		}else if(VERSION_UPDTATE.equals(mNodeName)){
			mState = FSM.FSM_VERSION_UPDATE;
		}else if(REQUEST_TIME_INTERVAL.equals(mNodeName)){
			mState = FSM.FSM_USER_ACTIVE;
		}else{
			// Any other tag is a child, routed by the current section; sections without record
			// fields need no start step.
			if(FSM.FSM_SUBSCRIBE == mState){
				startSubscribeElement();
			}else if(FSM.FSM_SMS_RULE == mState){
				startSmsRulesElement();
			}else if(FSM.FSM_MISSED_CALL == mState){
				startMissedCallElement();
			}else if(FSM.FSM_VOICE_MAIL == mState){
				startVoiceMailElement();
			}else if(FSM.FSM_SPECFIC_TONE == mState){
				startSpecficToneElement();
			}
		}
	}
	
	/**
	 * Clearing at each rule-record means a record missing a tag gets -1 or an empty string instead
	 * of the previous record's value.
	 */
	private void startSmsRulesElement(){
		if(RULE_RECORD.equals(mNodeName)){
			mRuleType = -1;
			mRuleContent = "";
		}
	}
	private void startSubscribeElement(){
		if(COMMAND.equals(mNodeName)){
			mCmdType = -1;
			mCmdContent = "";
			mCmdCode = "";
			mCmdDesc = "";
		}
	}
	/**
	 * Caller and time go straight into mMissedCallUtil, so the record start calls its reset
	 * instead of clearing local fields.
	 */
	private void startMissedCallElement(){
		if(CALL_NOTIFY_RECORD.equals(mNodeName)){
			mMissedCallUtil.reset();
		}
	}

	private void startSpecficToneElement(){
		if(RING_RECORD.equals(mNodeName)){
			ringName = "";
			ringUrl = "";
			ringDesc = "";
			ringType = "";
		}
	}
	
	private void startVoiceMailElement(){
		if(VOICE_RECORD.equals(mNodeName)){
			mMCaller = "";
			mMTime = "";
			mMMsgName = "";
            mMMsgUrl = "";
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		String nodeName = localName;
		if(mState == FSM.FSM_MISSED_CALL){
			if (CALL_NOTIFY_RECORD.equalsIgnoreCase(nodeName)){
				// Each record is given type 1 before addRemoteMissedCall is called.
				mMissedCallUtil.setType(1);
				mMissedCallUtil.addRemoteMissedCall();
			}
		}else if(FSM.FSM_SUBSCRIBE == mState){
			if(COMMAND.equals(nodeName)){
				mSubscribeUtil.setSubscribeCommand(mCmdType, mCmdContent, mCmdCode, mCmdDesc);
			}else if (SUBSCRIBE_TYPE.equals(nodeName)){
				// Runs after subscribe-type's text has set mCurSubscribeType; any value but 1
				// drops to NONE, so later command tags in the section are neither read nor passed
				// on. Example: subscribe-type 2 stops the section, 1 keeps it.
				if(1 != mCurSubscribeType){
					mState = FSM.NONE;
				}
			}
		}else if(FSM.FSM_SMS_RULE == mState){
			// Sent at the element's end, after all its text pieces have been joined.
			if(RULE_VER.equals(nodeName)){
				mSmsRulesUtil.setRuleVer(mRuleVer);
			}
			if(RULE_RECORD.equals(nodeName)){
				mSmsRulesUtil.setRuleRecord(mRuleType, mRuleContent);
			}
		}else if (FSM.FSM_VOICE_MAIL == mState){
			if(VOICE_RECORD.equals(nodeName)){
                mVoiceMailUtil.addVoiceMail(mMCaller, mMTime, mMMsgName, mMMsgUrl);
			}
		}else if(FSM.FSM_SPECFIC_TONE == mState){
			if(RING_RECORD.equals(nodeName)){
				mSpecficToneUtil.addSpecficTone(ringName, ringUrl, ringDesc, ringType);
			}
		}
		// text after an element has ended belongs to none
		mNodeName = null;
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// the parser may hand an element's text over in several pieces
		mNodeValue = mNodeValue + new String(ch, start, length); 	
		// Each handler copies the whole buffer again, so after the last piece the field holds the
		// full text.
		if(FSM.FSM_MISSED_CALL == mState){
			charactersMissedCall();
		}else if(FSM.FSM_SUBSCRIBE == mState){
			charactersSubscribe();
		}else if(FSM.FSM_SMS_RULE == mState){
			charactersSmsRules();
		}else if(FSM.FSM_VOICE_MAIL == mState){
			charactersVoiceMail();
		}else if(FSM.FSM_SPECFIC_TONE == mState){
			charactersSpecficTone();
		}else if(FSM.FSM_PHONE_ATTR == mState){
			if(DATA_VER.equals(mNodeName)){
			}
			if(DATA_DESC.equals(mNodeName)){
			}
			// A static field, so the value is visible beyond this handler.
			if(DATA_URL.equals(mNodeName)){
				Globe.ATTR_VERSION_URL = mNodeValue;
			}
		}else if(FSM.FSM_VERSION_UPDATE == mState){
			if(MA_VER.equals(mNodeName)){
			}
			if(MA_DESC.equals(mNodeName)){
			}
			if(MA_URL.equals(mNodeName)){
				Globe.SOFT_VERSION_URL = mNodeValue;
			}
		}else if(FSM.FSM_USER_ACTIVE == mState){
			// mNodeName here is the section tag itself, as set in startElement.
			if(REQUEST_TIME_INTERVAL.equals(mNodeName)){
				Globe.USER_TIME_INTERVAL = mNodeValue;
			}
		}

	}

	private void charactersSpecficTone() {
		if(RING_NAME.equals(mNodeName)){
			ringName = mNodeValue;
		}
		if(RING_DESC.equals(mNodeName)){
			ringDesc = mNodeValue;
		}
		if(RING_GROUP_TYPE.equals(mNodeName)){
			ringType = mNodeValue;
		}
		if(RING_GROUP_NAME.equals(mNodeName)){
			ringGroupName = mNodeValue;
		}
		if(RING_URL.equals(mNodeName)){
			ringUrl = mNodeValue;
		}
	}

	private void charactersSmsRules() {
		if(RULE_VER.equals(mNodeName)){
			mRuleVer = mNodeValue;
		}
		if(RULE_TYPE.equals(mNodeName)){
			// Integer.parseInt throws NumberFormatException for text that is not a whole number,
			// and the exception leaves characters uncaught.
			mRuleType = Integer.parseInt(mNodeValue);
		}
		if(RULE_CONTENT.equals(mNodeName)){
			mRuleContent = mNodeValue;
		}
	}

	/**
	 * One node name matches at most one tag; subscribe-ver goes straight to the helper, while
	 * command fields wait for the end of command.
	 */
	private void charactersSubscribe() {
		if(SUBSCRIBE_VER.equals(mNodeName)){
			mSubscribeUtil.setSubscribeVer(mNodeValue);
		}else if(SUBSCRIBE_TYPE.equals(mNodeName)){
			mCurSubscribeType = Integer.parseInt(mNodeValue);
		}else if(CMD_TYPE.equals(mNodeName)){
			mCmdType = Integer.parseInt(mNodeValue);
		}else if(CMD_CONTENT.equals(mNodeName)){
			mCmdContent = mNodeValue;
		}else if(CMD_CODE.equals(mNodeName)){
			mCmdCode = mNodeValue;
		}else if(CMD_DESC.equals(mNodeName)){
			mCmdDesc = mNodeValue;
		}
	}

	private void charactersMissedCall() {
		if(PLAMFORM_DATE.equals(mNodeName)){
			String systemTime = DateTimeUtil.getStringDate();
			CLog.d(TAG, "system time=" + systemTime);
			CLog.d(TAG, "platform time=" + mNodeValue);
			// The offset between device time and platform date, as computed by
			// DateTimeUtil.getMinusDate, goes into a static field of MissedCallData_Temp rather
			// than the helper.
			MissedCallData_Temp.TIME_MINUS_VALUE = DateTimeUtil.getMinusDate(systemTime, mNodeValue) ;
			CLog.d(TAG, "minus time=" + MissedCallData_Temp.TIME_MINUS_VALUE);
		}
		if(CALLER_NUMBER.equals(mNodeName)){
			// The helper keeps caller and time until the record end adds the call.
			mMissedCallUtil.setCaller(mNodeValue);
		}
		if(CALL_TIME.equals(mNodeName)){
			mMissedCallUtil.setTime(mNodeValue);
		}
	}
	
	private void charactersVoiceMail() {
		if(CALLER_NUMBER.equals(mNodeName)){
			mMCaller = mNodeValue;
		}
		
		// In this section the time tag fills mMTime; under call-notify the same tag goes to the
		// missed call helper.
		if(TIME.equals(mNodeName)){
			mMTime = mNodeValue;
		}
		
		if(MESSAGE_NAME.equals(mNodeName)){
			mMMsgName = mNodeValue;
		}

        if(MESSAGE_URL.equals(mNodeName)){
            mMMsgUrl = mNodeValue;
        }
		
	}
}
