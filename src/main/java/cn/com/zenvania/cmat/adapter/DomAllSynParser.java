/*
 * Parses a synchronization XML response with DOM into one SettingSyn per mas element. Each record
 * is filled from the mas element's direct children: service status, power-on alert, ring list,
 * user tone, voice mail, number change, situation mode and customer status. While parsing, two
 * values are also written into static fields of other classes: sdk-flag goes to
 * Globe.CHANNEL_DISPLAY and call-forwarding-num to ProfileListManage.TRANSFER_NUMBER_NOW. Parsing
 * therefore changes app state even if the returned list is discarded. Any parse or read error is
 * rethrown as a RuntimeException, so callers get either the complete list or no list.
 */
package cn.com.zenvania.cmat.adapter;

import cn.com.zenvania.cmat.activity.ProfileListManage;
import cn.com.zenvania.cmat.bean.ContextUalModeRecord;
import cn.com.zenvania.cmat.bean.QueryCustomerStatus;
import cn.com.zenvania.cmat.bean.RingRecord;
import cn.com.zenvania.cmat.bean.SettingSyn;
import cn.com.zenvania.cmat.bean.VoiceMailRecord;
import cn.com.zenvania.cmat.globe.Globe;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomAllSynParser extends BaseAllSynParser 
{

	static final String TAG = "DomAllSynParser";
	
	public DomAllSynParser(String xml) 
	{
		super(xml);
	}

	/**
	 * Visits each mas element's child nodes once. Whitespace text nodes are named #text, match no
	 * branch and are passed over. If a section occurs twice in one mas, its setter is called again
	 * with the later value.
	 */
	public List<SettingSyn> parse() 
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations so no external entities are resolved
		try
		{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e)
		{
			// feature not supported by this parser
		}
		List<SettingSyn> settingSyns = new ArrayList<SettingSyn>();
		SettingSyn settingSyn;
		
		try 
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Builds the whole tree in memory from the constructor's string. A null stream or
			// malformed XML fails here and reaches the catch at the end.
			Document dom = builder.parse(this.getInputStream());
			Element root = dom.getDocumentElement();
			
			// getElementsByTagName searches all descendants in document order, so mas elements at
			// any depth each produce a SettingSyn. The root itself is not included, even if it is
			// named mas.
			NodeList items = root.getElementsByTagName(MAS);
			
			NodeList properties;
			String name;
			
			int length_items = items.getLength();
			for (int i = 0; i < length_items; i++)
			{
				// A fresh record is created for each mas element and added to the result even if
				// none of its children match.
				settingSyn = new SettingSyn();
				
				Node item = items.item(i);
				properties = item.getChildNodes();
				
				int length = properties.getLength();
				for (int j = 0; j < length; j++) 
				{
					Node property = properties.item(j);
					
					name = property.getNodeName();
					
					// Only this check and the next two guard against an element with no text. Most
					// reads below call getFirstChild().getNodeValue() directly, so an empty
					// element in those places throws, and the whole parse ends with a
					// RuntimeException.
					if (name.equalsIgnoreCase(SERVICE_STATUS) && property.getFirstChild() != null)
					{
						settingSyn.setService_status(property.getFirstChild().getNodeValue());
					}
					
					if (name.equalsIgnoreCase(CHANNEL_STATUS))
					{
						Node channel_Node = property.getFirstChild();
						if (channel_Node != null)
						{
							String sdk_flag = channel_Node.getNodeValue();
							
							if (sdk_flag != null)
							{
								// Only exactly "0" or "1" changes the flag. Any other value leaves
								// Globe.CHANNEL_DISPLAY as it was before this parse.
								if (sdk_flag.equals("0"))
								{
									Globe.CHANNEL_DISPLAY = false;
								}
								else if (sdk_flag.equals("1"))
								{
									Globe.CHANNEL_DISPLAY = true;
								}
							}
						}
					}
					
					if (name.equalsIgnoreCase(CALL_FORWARDING_NUM)) {
						Node cfNumberNode = property.getFirstChild();
						if (cfNumberNode != null) {
							String cfNumber = cfNumberNode.getNodeValue();
							// The number is stored in a static field, not on settingSyn, so the
							// last call-forwarding-num seen across all mas elements is the one
							// that remains.
							ProfileListManage.TRANSFER_NUMBER_NOW = cfNumber;
						}
					}

					// Every poa-status child is read in turn, so when several are present the last
					// one sets the value.
					if (name.equalsIgnoreCase(POWER_ON_ALERT))
					{
						NodeList poList = property.getChildNodes();
						for (int k = 0; k < poList.getLength(); k++)
						{
							Node poa_status = poList.item(k);
							String poa_name = poa_status.getNodeName();
							if (poa_name.equalsIgnoreCase(POA_STATUS))
							{
								settingSyn.setPoa_status(poa_status.getFirstChild().getNodeValue());
							}
						}
					}
					else if (name.equalsIgnoreCase(SPECIFIC_TONE))
					{
						NodeList specList = property.getChildNodes();
						int specLength = specList.getLength();
						
						Node specNode;
						String specName;
						// One list covers the whole specific-tone element. A result child adds a
						// RingRecord holding only the result, and each ring-record adds one record
						// with its ring fields. For example, a result followed by a list of two
						// ring-record elements gives three entries, with the result entry first.
						List<RingRecord> ringReList = new ArrayList<RingRecord>();
						
						for (int k = 0; k < specLength; k++)
						{
							specNode = specList.item(k);
							specName = specNode.getNodeName();
							
							if (specName.equalsIgnoreCase(RESULT))
							{
								RingRecord record = new RingRecord();
								record.setResult(specNode.getFirstChild().getNodeValue());
								ringReList.add(record);
							}
							
							if (specName.equalsIgnoreCase(SPECIFIC_TONE_LIST))
							{
								NodeList ringList = specNode.getChildNodes();
								
								Node ringNode;
								String ringName;
								for (int l = 0; l < ringList.getLength(); l++)
								{
									ringNode = ringList.item(l);
									ringName = ringNode.getNodeName();
									// A record is created for every child of the list, including
									// whitespace text, but it is only added when the child is a
									// ring-record.
									RingRecord record = new RingRecord();
									
									if (ringName.equalsIgnoreCase(RING_RECORD))
									{
										NodeList recordList = ringNode.getChildNodes();
										Node recordNode;
										String recordName;
										
										// Unknown child tags inside a ring-record are ignored, and
										// any ring field that is absent stays unset on the record.
										for (int m = 0; m < recordList.getLength(); m++)
										{
											recordNode = recordList.item(m);
											recordName = recordNode.getNodeName();
											
											if (recordName.equalsIgnoreCase(RING_NAME))
											{
												record.setRing_name(recordNode.getFirstChild().getNodeValue());										
											}
											else if (recordName.equalsIgnoreCase(RING_DESC))
											{
												record.setRing_desc(recordNode.getFirstChild().getNodeValue());
											}
											else if (recordName.equalsIgnoreCase(RING_GROUP_TYPE))
											{
												record.setRing_group_type(recordNode.getFirstChild().getNodeValue());
											}
											else if (recordName.equalsIgnoreCase(RING_GROUP_NAME))
											{
												record.setRing_group_name(recordNode.getFirstChild().getNodeValue());
											}
											else if (recordName.equalsIgnoreCase(RING_URL))
											{
												record.setRing_url(recordNode.getFirstChild().getNodeValue());
											}
										}
										
										ringReList.add(record); 
									}
								}
								
							}
						}
						settingSyn.setRingRecord(ringReList);
					}
					else if (name.equalsIgnoreCase(USER_SPECIFIC_TONE))
					{
						NodeList userList = property.getChildNodes();
						int userLength = userList.getLength();
						
						Node specificNode;
						String specificName;
						String ringValue;
						for (int k = 0; k < userLength; k++)
						{
							specificNode = userList.item(k);
							specificName = specificNode.getNodeName();
							if (specificName.equalsIgnoreCase(SPECIFIC_TONE_VALUE))
							{
								ringValue = specificNode.getFirstChild().getNodeValue();
								settingSyn.setSpecific_tone_value(ringValue);
							}
						}
					}
					else if (name.equalsIgnoreCase(VOICE_MAIL))
					{
						// Built the same way as the ring list. A result child becomes a
						// VoiceMailRecord with only the result set. Each voice-mail-record becomes
						// one record with caller number, time and message fields. Entries keep
						// document order.
						List<VoiceMailRecord> voiceList = new ArrayList<VoiceMailRecord>();
						
						NodeList voice_mails = property.getChildNodes();
						
						int length_voice_mail = voice_mails.getLength();
						VoiceMailRecord vMailRecord;
						for (int k = 0; k < length_voice_mail; k++)
						{
							Node voice_mail_record = voice_mails.item(k);
							String voice_mail_name = voice_mail_record.getNodeName();
							
							if (voice_mail_name.equalsIgnoreCase(RESULT))
							{
								vMailRecord = new VoiceMailRecord();
								
								vMailRecord.setResult(voice_mail_record.getFirstChild().getNodeValue());

								voiceList.add(vMailRecord);
							}
							
							if (voice_mail_name.equalsIgnoreCase(VOICE_MAIL_RECORD))
							{
								NodeList voice_List =  voice_mail_record.getChildNodes();
								int voice_Length = voice_List.getLength();
								
								vMailRecord = new VoiceMailRecord();
								
								Node voiceNode;
								String voice_mail_record_name; 
								
								for (int l = 0; l < voice_Length; l++)
								{
									voiceNode = voice_List.item(l);
									
									voice_mail_record_name = voiceNode.getNodeName();
									
									if (voice_mail_record_name.equalsIgnoreCase(CALLER_NUMBER))
									{
										vMailRecord.setCaller_numer(voiceNode.getFirstChild().getNodeValue());
									}
									else if (voice_mail_record_name.equalsIgnoreCase(TIME))
									{
										vMailRecord.setTime(voiceNode.getFirstChild().getNodeValue());
									}
									else if (voice_mail_record_name.equalsIgnoreCase(MESSAGE_NAME))
									{
										vMailRecord.setMessage_name(voiceNode.getFirstChild().getNodeValue());
									}
									else if (voice_mail_record_name.equalsIgnoreCase(MESSAGE_URL))
									{
										vMailRecord.setMessage_url(voiceNode.getFirstChild().getNodeValue());
									}
								}
								
								
								voiceList.add(vMailRecord);
							}
						}
						
						settingSyn.setVoice_mail_record(voiceList);
					}
					else if (name.equalsIgnoreCase(NUMBER_CHANGE))
					{
						NodeList numberList = property.getChildNodes();
						int numberLength = numberList.getLength();
						
						Node numberNode;
						String numberName;
						for (int k = 0; k < numberLength; k++)
						{
							numberNode = numberList.item(k);
							numberName = numberNode.getNodeName();
							// number-change writes directly onto the SettingSyn instead of a list.
							// result must contain text, while an empty number element is skipped
							// and leaves number unset.
							if (numberName.equalsIgnoreCase(RESULT))
							{
								settingSyn.setResult(numberNode.getFirstChild().getNodeValue());
							}
							if (numberName.equalsIgnoreCase(NUMBER))
							{
								if(numberNode.getFirstChild() != null){
									settingSyn.setNumber(numberNode.getFirstChild().getNodeValue());
								}
							}
						}
					}
					else if(name.equalsIgnoreCase(CONTEXTUAL_MODE)){
						
						List<ContextUalModeRecord> contextualRecordList=new ArrayList<ContextUalModeRecord>();
						
						NodeList contextNode=property.getChildNodes();
						int length_contextNode=contextNode.getLength();
						// One record is made per situation-mode element, created before the loop
						// so that a repeated child tag overwrites the earlier value. The list
						// therefore always holds exactly one entry.
						ContextUalModeRecord contextualRecord= new ContextUalModeRecord();
						
						for(int k=0;k<length_contextNode;k++){
							Node contextual_record=contextNode.item(k);
							String contextual_record_names=contextual_record.getNodeName();
							
							if(contextual_record_names.equalsIgnoreCase(MODE_TYPE)){
								String modeType=contextual_record.getFirstChild().getNodeValue();
								contextualRecord.setModeType(modeType);
							}else if(contextual_record_names.equalsIgnoreCase(MODE_RING)){
								contextualRecord.setModeRing(contextual_record.getFirstChild().getNodeValue());
							}else if(contextual_record_names.equalsIgnoreCase(DURATION)){
								contextualRecord.setDuration(contextual_record.getFirstChild().getNodeValue());
							}else if(contextual_record_names.equalsIgnoreCase(PREVIOUS_RING)){
								contextualRecord.setPreviousRing(contextual_record.getFirstChild().getNodeValue());
							}
						}
						contextualRecordList.add(contextualRecord);
						settingSyn.setContextualModeRecord(contextualRecordList);
					}
					else if(name.equalsIgnoreCase(CUSTOMER)){
						
						List<QueryCustomerStatus> queryStatusList=new ArrayList<QueryCustomerStatus>();
						
						// Same pattern as situation-mode: one QueryCustomerStatus per customer
						// element, in a single-entry list. Within it, only service-status is
						// checked for an empty element before being read.
						QueryCustomerStatus query=new QueryCustomerStatus();
						NodeList customerNode=property.getChildNodes();
						int length_Node=customerNode.getLength();
						for(int k=0;k<length_Node;k++){
							Node customer=customerNode.item(k);
							String customer_names=customer.getNodeName();
							if(customer_names.equalsIgnoreCase(SERVICE_TYPE)){
								String serviceType=customer.getFirstChild().getNodeValue();
								query.setServiceType(serviceType);
							}else if(customer_names.equalsIgnoreCase(SERVICE_STATUS) && customer.getFirstChild() != null){
								String businessInfo=customer.getFirstChild().getNodeValue();
								query.setServiceStatus(businessInfo);
							}else if(customer_names.equalsIgnoreCase(REG_STATUS)){
								String regInfo=customer.getFirstChild().getNodeValue();
								query.setRegStatus(regInfo);
							}
						}
						queryStatusList.add(query);
						settingSyn.setQueryStatus(queryStatusList);
					}
				}				
				settingSyns.add(settingSyn);
			}
			
			return settingSyns;
		}
		catch (Exception e) 
		{
			// Wrapping keeps parse() free of checked exceptions. The original parse or read
			// failure is kept as the cause, so callers can still inspect it.
			throw new RuntimeException(e);
		}
	}

	
}
