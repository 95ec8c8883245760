/*
 * Connects to the Excel topic Sheet1, starts one async request and one async execute, and prints
 * each completion through a listener registered before connecting. Main waits for Enter so results
 * can arrive, then closes the conversation and then the client.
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

public class ExcelAsync
{
	public static void main(String[] args)
	{
		Conversation conversation = null;
		DDEClient ddeClient = DDEClient.getInstance();
		
		ddeClient.addDDEEventListener(new DDEEventListener() 
		{
			public void onItemChanged(ItemChangedEvent itemChangedEvent) 
			{
				// not used in this example
			}

			public void onDisconnect(DDEEvent ddeEvent) 
			{
				System.out.println("Server has closed connection");
			}

			public void onAsyncCompleted(AsyncCompletedEvent asyncCompletedEvent) 
			{
				System.out.println("<= Async Completed =>");
				System.out.println("ID:" + asyncCompletedEvent.getTransactionId());
				System.out.println("Success:" + asyncCompletedEvent.isSuccessful());
				// Result bytes are decoded with the platform default charset; without data only
				// the ID and success flag are printed.
				if (asyncCompletedEvent.isDataAvailable())
				{
					System.out.println("Result:" + (new String(asyncCompletedEvent.getTransactionResult())));
				}
			}
		});
		
		try
		{
			conversation = ddeClient.connect("Excel", "Sheet1");
			
			// this will demonstrate async data request
			conversation.requestAsync("R2C2", "RequestB2");
			
			// this will demonstrate async execute
			conversation.executeAsync("[New(1)]", "CreateNewWorkbook");
			
			System.out.println("Press Enter to quit");
			try
			{
				// Blocks until input arrives, keeping the conversation open meanwhile.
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
				// If connect threw, conversation is still null and the NullPointerException raised
				// here is swallowed by the catch below.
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
