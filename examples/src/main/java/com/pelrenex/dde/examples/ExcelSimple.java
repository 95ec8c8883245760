package com.pelrenex.dde.examples;

import com.pelrenex.dde.Conversation;
import com.pelrenex.dde.DDEClient;
import com.pelrenex.dde.DDEException;

public class ExcelSimple
{
	public static void main(String[] args)
	{
		Conversation conversation = null;
		DDEClient ddeClient = DDEClient.getInstance();
		
		try
		{
			conversation = ddeClient.connect("Excel", "Sheet1");
			System.out.println("Connected to Excel Sheet1");
			
			// request A1 value
			String value = (new String(conversation.request("R1C1")));
			System.out.println("A1 value: " + value);
			
			// change A1 value to Hello
			System.out.println("Changing cell A1 contents to \"Hello\"");
			// getBytes uses the platform default charset.
			conversation.poke("R1C1", "Hello".getBytes());
			
			// create new workbook
			System.out.println("Sending \"New(1)\" command");
			conversation.execute("[New(1)]");
		}
		catch (DDEException ddeException)
		{
			// A failure skips the remaining steps, and earlier steps stay in effect.
			System.out.println(ddeException);
		}
		finally
		{
			try
			{
				// A failed connect leaves conversation null, so the exception from close is
				// ignored.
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
