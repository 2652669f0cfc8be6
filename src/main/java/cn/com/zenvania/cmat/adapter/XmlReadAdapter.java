/*
 * Parses XML from a string or a URL with a namespace-aware SAX reader, passing all content events
 * to an XmlReadHandler. The handler decides what the parsed data updates. Each entry point builds
 * a new parser, turns off external entities on the reader, and returns true only when the whole
 * document parsed without an exception. Otherwise it logs the exception and returns false.
 */
package cn.com.zenvania.cmat.adapter;

import android.content.Context;

import cn.com.zenvania.cmat.bean.XmlReadHandler;
import cn.com.zenvania.cmat.utils.CLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlReadAdapter 
{
	static final String TAG = "XmlReadAdapter";
	
	// Keep the reader from resolving external entities where the parser allows it
	private static void disableExternalEntities(XMLReader xr)
	{
		try
		{
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			// feature not supported by this parser
		}
	}
	
	/**
	 * Gives the context to the handler. A null or empty string returns false without parsing. The
	 * full content is logged before that check.
	 */
	public static boolean getXmlStr(Context context, String content)
	{
		CLog.v(TAG, "content=" + content);
		try
		{
			if (content != null && !("").equals(content))
			{
				StringReader read = new StringReader(content);
				
				InputSource source = new InputSource(read);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				disableExternalEntities(xr);
				
				XmlReadHandler handler = new XmlReadHandler(context);
				xr.setContentHandler(handler);
				
				// Parsing runs synchronously, so the handler has received every event by the time
				// true is returned.
				xr.parse(source);
				
				return true;
			}
		}
		catch (Exception e)
		{
			CLog.w(TAG, "Except=" + e.toString());
		}
		
		return false;
	}
	
	
	/**
	 * Same as the context version, but the handler is built without a context and the content is
	 * logged only when it is non-empty.
	 */
	public static boolean getXmlStr(String content)
	{
		try
		{
			if (content != null && !("").equals(content))
			{	
				CLog.v(TAG, content);
				
				StringReader read = new StringReader(content);
				
				InputSource source = new InputSource(read);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				disableExternalEntities(xr);
				
				XmlReadHandler handler = new XmlReadHandler();
				xr.setContentHandler(handler);
				
				xr.parse(source);
				
				return true;
			}
		}
		catch (Exception e)
		{
			CLog.w(TAG, "Except=" + e.toString());
		}
		
		return false;
	}
	
	/**
	 * Reads the document through the stream opened by URL.openStream(). A malformed URL, a network
	 * error and a parse error all produce false.
	 */
	public static boolean getUrlStr(String netUrl)
	{
		boolean ret = false;
		InputStream in = null;
		try
		{
			URL url = new URL(netUrl);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlreader = parser.getXMLReader();
			disableExternalEntities(xmlreader);
			
			XmlReadHandler handler = new XmlReadHandler();
			xmlreader.setContentHandler(handler);
			
			in = url.openStream();
			InputSource is = new InputSource(in);
			
			xmlreader.parse(is);
			
			ret = true;
		}
		catch (Exception e)
		{
			CLog.w(TAG, "Except=" + e.toString());
		}
		finally
		{
			// The stream is closed whether or not parsing succeeded. A failure to close is ignored
			// because the result has already been decided.
			try
			{
				if (in != null) in.close();
			}
			catch (IOException e)
			{
			}
		}
		
		return ret;
	}

}
