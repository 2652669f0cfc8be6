/*
 * Looks up a localized message for a server error code in the bundled raw XML resource errors,
 * parsing that resource again on every call. The device's default language selects the
 * error-reason field for Chinese and error-reason_en otherwise. If the code is not found, or
 * anything fails, the string resource net_error_code is returned instead.
 */
package cn.com.zenvania.cmat.adapter;

import android.content.Context;

import cn.com.zenvania.cmat.R;

import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ErrorStatus 
{
	static final String TAG = "ErrorStatus";
	
	/**
	 * Tag of the container elements searched beneath the document root; only error elements inside
	 * such containers are examined.
	 */
	private static final String ROOT = "errors";
	
	public String getError_Reason(Context context, String error_code)
	{	
		String error_reason = null;
		boolean flag = false;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		try 
		{			
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			InputStream is = context.getResources().openRawResource(R.raw.errors);
			Document dom = builder.parse(is);
			is.close();

			Element root = dom.getDocumentElement();
			
			NodeList items = root.getElementsByTagName(ROOT);
			
			NodeList properties;
			String name;
			
			int length_items = items.getLength();
			for (int i = 0; i < length_items; i++)
			{
				Node item = items.item(i);
				properties = item.getChildNodes();
				
				int length = properties.getLength();
				for (int j = 0; j < length; j++) 
				{
					
					Node property = properties.item(j);
					
					name = property.getNodeName();

					// Once a reason has been found, this stops scanning the remaining children.
					// Later containers also stop at their first child, so the first match in
					// document order is the one returned.
					if (flag)
					{
						break;
					}
					
					if (name.equalsIgnoreCase("error"))
					{
						NodeList errorFields = property.getChildNodes();
						for (int k = 0; k < errorFields.getLength(); k++)
						{
							Node errorField = errorFields.item(k);
							String fieldName = errorField.getNodeName();
							if (fieldName.equalsIgnoreCase("error-code"))
							{
								String code = errorField.getFirstChild().getNodeValue();
								
								// A mismatched code abandons this error element. Fields are read
								// in order, so a reason field placed before error-code would be
								// taken without a code check. Each entry must therefore list
								// error-code first.
								if (!error_code.equals(code))
								{
									break;
								}								
							}
							
							// getLanguage() returns the bare language code, so every Chinese
							// locale, whatever its region, uses the error-reason field.
							if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
								if (fieldName.equalsIgnoreCase("error-reason"))
								{
									error_reason = errorField.getFirstChild().getNodeValue();
									flag = true;
									break;
								}
							}else{
								if (fieldName.equalsIgnoreCase("error-reason_en"))
								{
									error_reason = errorField.getFirstChild().getNodeValue();
									flag = true;
									break;
								}
							}
							
							
						}
					}
				}				
			}	
		} 
		catch (Exception e)
		{
			// A failure while reading the resource, or a null error_code, ends up here and leads
			// to the fallback message below.
			e.printStackTrace();
		}
		if (error_reason == null)
		{
			error_reason = context.getResources().getString(R.string.net_error_code);
		}
		return error_reason;
	}

}
