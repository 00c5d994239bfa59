/*
 * Sends subscription payment requests to a remote HTTP gateway and turns its XML reply into a
 * result code string. confirmSubscription and doSubscription follow the same path. Each builds a
 * GET URL from encoded parameters, reads the whole body when the status is 200, parses it with
 * external entities disabled, and returns the text of the root element's first child. Both store
 * their connection in the shared instance field, and any failure leaves the default code in place.
 */
package com.velsalin.mobileutilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class WebIntegrator {
    
    /**
     * Reassigned by each request method and disconnected in that method's finally block, so one
     * instance holds only the most recent connection.
     */
    HttpURLConnection connection = null;
    static Document document;
    
    /**
     * Percent-encodes a value as UTF-8 for use in a query string; String.valueOf turns a null
     * argument into the text "null" rather than failing. UTF-8 is always supported, so the checked
     * exception is rewrapped as an unchecked one.
     */
    private static String encodeParam(String value)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    public String confirmSubscription(String smartcard, double amount)
    {
        // The amount is cast to int, which truncates toward zero, so 12.99 is sent as VAL=12.
        String url = "http://www.subscriber-gateway.example/payment1.aspx?SCN="+ encodeParam(smartcard) + "&VAL=" + (int)amount;
        int resp = -1;
        String response = "";
        // Result code returned when no usable response is received
        String code = "108";
        
        System.out.println(url);
        
        try
		{
			URL UrlObject = new URL(url);			
			
			connection = (HttpURLConnection) UrlObject.openConnection();
			connection.setDoInput(true);
                        connection.setRequestMethod("GET");
			connection.connect();
			
			resp = connection.getResponseCode();
			
			if (resp == HttpURLConnection.HTTP_OK)
			{
					
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line = null;
				// readLine strips line terminators, so a multi-line reply is joined into one
				// string with no separators before it is parsed.
				while ((line = br.readLine()) != null) {
						response = response + line;
				}
				
				System.out.println("URL Response Output: " + response);
				
                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				
				try
				{
					// External entities are switched off before the builder is created; if a
					// feature cannot be set, the exception lands in the generic catch below and
					// the default code is returned.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document dom = builder.parse(new InputSource(new StringReader(response)));

					Element ele = dom.getDocumentElement();
					// For a reply such as <r>000</r> the code becomes "000"; an empty root element
					// makes getFirstChild return null, and the resulting exception is caught by
					// the generic handler, leaving the default code.
					code = ele.getFirstChild().getNodeValue();
					System.out.println(code);
				}
				catch(SAXParseException spe)
				{}
				
				br.close();			
			}
			else
				System.out.println("Invalid URL Response Code " + connection.getResponseCode() );
			
		}
		catch(MalformedURLException me)
		{
			System.out.println("Illegal URL Address ");
			me.printStackTrace();
		}
		catch(IOException ie)
		{
			System.out.println("Could not Open Connection to URL: " );
			ie.printStackTrace();
		}
        catch(Exception ee)
        {
            System.out.println("Unknown Error: " );
            ee.printStackTrace();
        }
        finally
        {
            // Runs after success and after every caught exception alike, releasing the connection
            // opened by this call.
            if (connection != null)
                connection.disconnect();
        }
                
        return code;
    }
    
    public String doSubscription(String smartcard, String reference, double amount)
    {
        // Same request as confirmSubscription but sent to a different gateway page, with the
        // reference added as TR; the rest of the method mirrors that path, including the int
        // truncation of the amount.
        String url = "http://www.subscriber-gateway.example/payment2.aspx?SCN="+ encodeParam(smartcard) + "&TR=" + encodeParam(reference) + "&VAL=" + (int)amount;
        int resp = -1;
        String response = "";
        // Result code returned when no usable response is received
        String code = "108";
        
        System.out.println(url);
        
        try
		{
			URL UrlObject = new URL(url);			
			
			connection = (HttpURLConnection) UrlObject.openConnection();
			connection.setDoInput(true);
                        connection.setRequestMethod("GET");
			connection.connect();
			
			resp = connection.getResponseCode();
			
			if (resp == HttpURLConnection.HTTP_OK)
			{
					
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line = null;
				while ((line = br.readLine()) != null) {
						response = response + line;
				}
				
				System.out.println("URL Response Output: " + response);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				
				try
				{
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document dom = builder.parse(new InputSource(new StringReader(response)));

					Element ele = dom.getDocumentElement();
					code = ele.getFirstChild().getNodeValue();
					System.out.println(code);
				}
				catch(SAXParseException spe)
				{}
				
				br.close();			
			}
			else
				System.out.println("Invalid URL Response Code " + connection.getResponseCode() );
			
		}
		catch(MalformedURLException me)
		{
			System.out.println("Illegal URL Address ");
			me.printStackTrace();
		}
		catch(IOException ie)
		{
			System.out.println("Could not Open Connection to URL: " );
			ie.printStackTrace();
		}
        catch(Exception ee)
        {
            System.out.println("Unknown Error: " );
            ee.printStackTrace();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
                
        return code;
    }

}
