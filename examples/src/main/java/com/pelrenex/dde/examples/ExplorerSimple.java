/*
 * Connects to Internet Explorer's WWW_OpenURL topic and sends a single request, announced as
 * opening a page in a new window, then closes the conversation and the client.
 */
package com.pelrenex.dde.examples;

import com.pelrenex.dde.Conversation;
import com.pelrenex.dde.DDEClient;
import com.pelrenex.dde.DDEException;

public class ExplorerSimple
{
	public static void main(String[] args)
	{
		Conversation conversation = null;
		DDEClient ddeClient = DDEClient.getInstance();
		
		try
		{
			conversation = ddeClient.connect("Iexplore", "WWW_OpenURL");
		}
		catch (DDEException ddeException)
		{
			System.out.println("No running instance of Internet Explorer is found. Stopping.");
			ddeException.printStackTrace();
			// Without a conversation there is nothing to close, so only the client is closed
			// before returning.
			ddeClient.close();
			return;
		}
		
		System.out.println("Connected to Internet Explorer");
		
		System.out.println("Opening \"http://www.java.com/\" in a new window");
		try
		{
			conversation.request("http://www.java.com/,,0");
		}
		catch (DDEException ddeException)
		{
			// A failed request is only reported; the cleanup below still runs.
			ddeException.printStackTrace();
		}
		
		try
		{
			conversation.close();
		} 
		catch (Exception e)
		{
			// we will just ignore this
		}
		
		// closing DDEClient instance to free system resources
		ddeClient.close();
	}
}
