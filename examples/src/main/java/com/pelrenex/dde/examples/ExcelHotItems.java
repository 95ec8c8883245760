/*
 * Connects to the Excel topic Sheet1, starts an advise loop on item R1C1, and prints each change
 * notice that reaches the registered listener until Enter is pressed. The listener is added before
 * connecting; closing the conversation and then the client ends the session.
 */
package com.pelrenex.dde.examples;

import com.pelrenex.dde.AsyncCompletedEvent;
import com.pelrenex.dde.Conversation;
import com.pelrenex.dde.DDEClient;
import com.pelrenex.dde.DDEEvent;
import com.pelrenex.dde.DDEEventListener;
import com.pelrenex.dde.DDEException;
import com.pelrenex.dde.ItemChangedEvent;

import java.io.IOException;

public class ExcelHotItems
{
	public static void main(String[] args)
	{
		Conversation conversation = null;
		DDEClient ddeClient = DDEClient.getInstance();
		
		ddeClient.addDDEEventListener(new DDEEventListener() 
		{
			public void onItemChanged(ItemChangedEvent itemChangedEvent) 
			{
				System.out.println("<= Item has changed =>");
				System.out.println("ItemName:" + itemChangedEvent.getItemName());
				// Item value bytes are decoded with the platform default charset.
				System.out.println("ItemValue:" + (new String(itemChangedEvent.getItemValue())));
			}

			public void onDisconnect(DDEEvent ddeEvent) 
			{
				System.out.println("Server has closed connection");
			}

			public void onAsyncCompleted(AsyncCompletedEvent asyncCompletedEvent) 
			{
				// not used in this example
			}
		});
		
		try
		{
			conversation = ddeClient.connect("Excel", "Sheet1");
			
			conversation.startAdvice("R1C1");
			
			System.out.println("Press Enter to quit");
			try
			{
				System.in.read();
			}
			catch (IOException e)
			{
				// do not care
			}
		}
		catch (DDEException ddeException)
		{
			ddeException.printStackTrace();
		}
		finally
		{
			try
			{
				// Stays null if connect threw; the resulting NullPointerException is ignored by
				// the catch below.
				conversation.close();
			} 
			catch (Exception e)
			{
				// we will just ignore this
			}
		}
		
		// closing DDEClient instance to free system resources
		ddeClient.close();
	}
}
