/*
 * Reads phone numbers from every contact list on the device into two parallel vectors: names go
 * into keys and numbers into values, so index i of both describes one entry. loadContacts asks PIM
 * for the list names, fills the vectors list by list through loadContactList, and then sorts both
 * with sortContacts. It throws a PIMException when the device has no lists or when no entry was
 * collected.
 */
package de.belvalio;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/*
 * Lädt Daten aus den Telefon-Kontakten und sortiert anhand des Namens.
 */
public final class ContactLoader
{	
	public static void loadContacts(Vector keys, Vector values) throws Exception
	{
	  PIM pim;
	  String[] namesOfContactLists;
	    
	  pim = PIM.getInstance();
	  namesOfContactLists = pim.listPIMLists(PIM.CONTACT_LIST);
	    
	    
	  if(namesOfContactLists.length == 0)
	    throw new PIMException("There are no contact lists!?");
	    
	  for(int i = 0; i < namesOfContactLists.length ; i++)
	    loadContactList(namesOfContactLists[i], keys, values);
	    
	  if(keys.size() > 0)
		  sortContacts(keys, values);
	  else
	    throw new PIMException("There are no contacts.");
	}
	  
	private static void loadContactList(String listName, Vector keys, Vector values) throws Exception
	{
	  ContactList contactList = null;
	    
	  try
	  {          
	    contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listName);
	        
	    // A list must offer the formatted name and at least one of phone or e-mail, otherwise the
	    // load of every list fails.
	    if(!contactList.isSupportedField(Contact.FORMATTED_NAME) || (!contactList.isSupportedField(Contact.TEL) && !contactList.isSupportedField(Contact.EMAIL)))
	      throw new PIMException("Field is not supported by PIM!");
	    
	    Enumeration allContacts = contactList.items();
	      
	    while(allContacts.hasMoreElements())
	    {
	      String phoneNumber;
	      String name;
	      Contact contact = (Contact)allContacts.nextElement();
	      
	      try
	      {
	    	  name = contact.getString(Contact.FORMATTED_NAME, 0);
	      } catch (Exception eNameLoader)
	      {
	    	  // A contact without a name is skipped
	    	  continue;
	      }
	      
	      try
	      {
	    	  // Up to five phone values per contact are tried, indices 0 to 4. An index the
	    	  // contact lacks throws and is skipped, and each non-null number adds one name/number
	    	  // pair, so a contact with two numbers appears twice.
	    	  for (int i = 0; i < 5; i++)
	    	  {
		          try
		          {
		             phoneNumber = contact.getString(Contact.TEL, i);		       	      
		          } catch (Exception eNumberLoader)
		          {
		        	  //Dann gibt es halt nicht so viele Telefonnummern
		        	  continue;
		          }
		          
		          if (phoneNumber != null)
		          {
			          values.addElement(phoneNumber);
			          keys.addElement(name);
		          }         
	    	  }
	      }
	      catch (Exception e)
	      {
	    	  throw new PIMException("Error loading number! " + e.getMessage());
	      }          
	    }
	  }
	  catch(Exception e)
	  {
	    // Any failure, including the PIMExceptions thrown above, is rethrown with this prefix, and
	    // the finally block still closes the list.
	    throw new PIMException("Error loading content! " + e.getMessage());
	  }
	  finally
	  {
	    if (contactList != null)
	      try
	      {
	        contactList.close();
	      } 
	      catch(PIMException e)
	      {
	        throw new PIMException("Error closing contactList! " + e.getMessage());
	      }
	  }
	}
	  
	private static void sortContacts(Vector keys, Vector values)
	{
	  // Exchange sort over both vectors: whenever a later name compares lower or equal, the two
	  // positions are swapped in keys and in values alike, so the pairs stay aligned. Example:
	  // keys [Bob, Ann] with values [2, 1] become [Ann, Bob] and [1, 2]. compareTo orders by
	  // character code, so uppercase names sort before lowercase ones, and equal names are swapped
	  // too.
	  for(int i = 0 ; i < keys.size() ; i++)
	    for(int j = (i + 1) ; j < keys.size() ; j++)
	    {
	      String s1 = (String)keys.elementAt(i);
	      String s2 = (String)keys.elementAt(j);
	      
	      if((s1.compareTo(s2)) >= 0)
	      {
	        keys.setElementAt(s2, i);
	        keys.setElementAt(s1, j);
	        	        
	        s1 = (String)values.elementAt(i);
	        values.setElementAt(values.elementAt(j), i);
	        values.setElementAt(s1, j);
	      }
	    }
	}
}
