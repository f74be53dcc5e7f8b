/*
 * Uploads image bytes by following a small line-based command protocol. upload starts with a GET
 * of a fixed URL, and each line of that response is tried in turn as a new command until one
 * succeeds. A line starting with PUT posts the image as multipart form data and succeeds when the
 * reply's first line is OK. A REDIRECT line hands its URL to State.openBrowser, and any other line
 * counts as failure. Every exception ends the attempt with false.
 */
package de.belvalio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import de.fendevia.state.State;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class HttpUploader
{
	private HttpUploader()
	{}
	
	private static void closeWithRetries(Connection conn) throws IOException
	{
		if(conn == null)
			return;
		
		// Nine closes are attempted with IOException ignored; the tenth, after the loop, lets its
		// exception propagate.
		int counter = 10;
		
		while(counter > 1)
		{
			try
			{
				conn.close();
				return;
			}
			catch (IOException e)
			{
				counter--;
			}
		}
		
		conn.close();
	}
	
	private static Vector readLines(StreamConnection conn) throws IOException
	{
		InputStream is = null;
		
		try
		{
			is = conn.openInputStream();
					
			Vector lines = new Vector();
		
			StringBuffer currentLine = new StringBuffer();
					
			int i = is.read();
			
			while(true)
			{							
				try
				{
					switch(i)
					{
						case -1:
									lines.addElement(currentLine.toString());
									return lines;
									
						// Falls through into the newline case, so CR, LF and CR LF each end one
						// line. The character after a lone CR is kept in i and handled on the next
						// pass.
						case '\r':
									i = is.read();
									
						case '\n':
									if(i == '\n')
										i = is.read();
						
									lines.addElement(currentLine.toString());
									
									// A terminator at end of stream adds no trailing empty line,
									// so OK followed by a newline yields just [OK]. An empty
									// stream yields one empty string, so the result always has at
									// least one element.
									if(i >= 0)
										currentLine.delete(0, currentLine.length());
									else
										return lines;							
									
									break;
									
						default:
									// Each byte becomes one char, so replies are read as
									// single-byte text.
									currentLine.append((char)i);
									i = is.read();
									break;
					}		    	   
				}
				catch (IOException e)
				{
					// fertig!
					i = -1;
				}
			}
		}
		finally
		{
			if(is != null)
				is.close();				
		}
	}
	
	private static boolean sendRequest(String method, byte[] fanface, String text) throws Exception
	{
		if(method.startsWith("GET "))
		{
			HttpConnection   hc = null;

		    Vector redirects;
		    
		    try
		    {
		    	// Redirect auflösen
		    	hc = (HttpConnection) Connector.open(method.substring(4));
		    	redirects = readLines(hc);		    	
		    }
		    finally
		    {
		    	// The redirect connection is closed before any line is followed, so nested
		    	// requests do not hold it open.
		    	closeWithRetries(hc);
		    	hc = null;
		    }
		    
		    for(int i = 0; i < redirects.size(); i++)
		    	if(sendRequest((String)redirects.elementAt(i), fanface, text))
		    		return true;
		    
		    return false;
		}
		
		if(method.startsWith("PUT "))
		{
			HttpConnection   hc = null;
		    OutputStream     os = null;

		    String uri;
		    
		    try
		    {
		    	// A caption is appended as a caption query parameter, joined with ? or & depending
		    	// on whether the URL already has a query.
		    	if(text != null && text.length() > 0)
		    	{
		    		if(method.indexOf('?') < 0)
		    			method += "?";
		    		else
		    			method += "&";
		    		
		    		method += "caption=" + text;
		    	}
		    	
		    	String front =	"--SoMeTeXtWeWiLlNeVeRsEe\r\n" + 		    				
						"Content-Disposition: form-data; name=\"photo\"; filename=\"Fanface.jpg\"\r\n" +
						"Content-Type: image/jpeg\r\n\r\n";

		    	String back =
						"\r\n" +
						"--SoMeTeXtWeWiLlNeVeRsEe--";
		    	
		    	uri = method.substring(4);
		    
		    	hc = (HttpConnection) Connector.open(uri);
		            
		         // Request beschreiben
		            
		         hc.setRequestMethod( HttpConnection.POST );
		         // This boundary must match the one written in front and back.
		         hc.setRequestProperty( "Content-Type", "multipart/form-data; boundary=SoMeTeXtWeWiLlNeVeRsEe" );
		         hc.setRequestProperty("MIME-version", "1.0");
		         hc.setRequestProperty("Connection", "close");
		            
		         // Request senden
		            
		         try
		         {
		        	os = hc.openOutputStream();
		        	os.write(front.getBytes());
		        	os.write(fanface);
		        	os.write(back.getBytes());
		         }
		         finally
		         {
		        	if(os != null)
		        		os.close();
		        	os = null;
		         }

		         Vector lines = readLines(hc);
		         
		         // readLines always returns at least one line, so element 0 exists.
		         String answer = (String)lines.elementAt(0);
		         
		         return answer.equals("OK");
		    }
		    finally
		    {
		    	closeWithRetries(hc);
		    	hc = null;
		    }	    
		}
		
		
		if (method.startsWith("REDIRECT "))
		{
			// Opening the browser still returns false below, so the next line is tried.
			State.openBrowser(method.substring(9));
		}
		
      return false;
	}
	
	private static boolean uploadWithCaption(byte[] fanface, String text)
	{
	    	try 
	    	{    			
	    		return sendRequest("GET http://uploads.example/facebook/belvalio_upload.php", fanface, text);
    	}
		catch (Exception e)
		{    		
			return false;
		}    	
	}
    
	public static boolean upload(byte[] data)
	{
		return uploadWithCaption(data, null);
	}
}
