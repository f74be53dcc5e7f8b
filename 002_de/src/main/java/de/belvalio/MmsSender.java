package de.belvalio;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

public final class MmsSender
{
	public static boolean sendMms(String addr, byte[] imageData, String text, String subject) throws Exception
	{
		 // Destination Address
		StringBuffer buf = new StringBuffer("mms://"); 
		buf.append(addr);
	    String destination = buf.toString();     

	    if (addr == null || imageData == null || text == null) return false;

	    MessageConnection messageConnection = null;
	    try
	    {

		    MultipartMessage multipartMessage;     

		    // Open a multipart message
		    messageConnection = (MessageConnection) Connector.open(destination);
		    multipartMessage = (MultipartMessage) messageConnection.newMessage(MessageConnection.MULTIPART_MESSAGE);

		    multipartMessage.setAddress(destination);
		    // Add content for each part to the MultipartMessage
	        
	        MessagePart messagePart = new MessagePart(imageData,"image/jpeg","id0",null,null);
	        multipartMessage.addMessagePart(messagePart);
	                
	    	byte[] textBuf = text.getBytes("UTF-8");
	        // Create a message part for a Text component
	        messagePart = new MessagePart(textBuf, "text/plain", "id1", null, "UTF-8");
	        multipartMessage.addMessagePart(messagePart);
	                    
	        // Set the subject
	        if (subject != null)
	        	multipartMessage.setSubject(subject);
	        
	        // Send the MultipartMessage
	        messageConnection.send(multipartMessage);
	        
	        // Close the connection
	        messageConnection.close();
	    }
	    catch (Exception e)
	    {
	    	// A connection opened before the failure is closed
	    	try
	    	{
	    		if (messageConnection != null)
	    			messageConnection.close();
	    	}
	    	catch (Exception e2)
	    	{
	    	}
	    	return false;
	    }
	    
	    return true;
	}
}
