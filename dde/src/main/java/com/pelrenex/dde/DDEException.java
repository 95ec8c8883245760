/*
 * Checked exception that carries a numeric error code alongside its message. getMessage appends
 * the code in hex and a description looked up in a static table filled once at class load, while
 * getOriginalMessage returns the plain message. Conversation and DDEClient rebuild exceptions from
 * the plain message and code, so the description is appended only once.
 */
package com.pelrenex.dde;

import java.util.Hashtable;

public class DDEException extends Exception {
    private int code;
    /**
     * Keys are boxed Integer codes, so lookups must box the code as Integer too; a Long key would
     * never match.
     */
    private static Hashtable errors = new Hashtable();
    
    static
    {
                // Code zero is listed too, so an exception carrying code zero still gets a
                // description.
                errors.put(new Integer(0x0000),"No error.");
                errors.put(new Integer(0x4000),"A request for a synchronous advise transaction has timed out.");
                errors.put(new Integer(0x4001),"The response to the transaction caused the BUSY flag to be set.");
                errors.put(new Integer(0x4002),"A request for a synchronous data transaction has timed out.");
                errors.put(new Integer(0x4003),"An instance of DDE was not initialized.");
                errors.put(new Integer(0x4004),"Unsupported transaction.");
                errors.put(new Integer(0x4005),"A request for a synchronous execute transaction has timed out.");
                errors.put(new Integer(0x4006),"A parameter failed to be validated by the DDE.");
                errors.put(new Integer(0x4007),"An application has created a prolonged race condition, causing large amounts of memory to be consumed.");
                errors.put(new Integer(0x4008),"A memory allocation has failed.");
                errors.put(new Integer(0x4009),"A transaction has failed (was rejected by server).");
                errors.put(new Integer(0x400a),"A client's attempt to establish a conversation has failed.");
                errors.put(new Integer(0x400b),"A request for a synchronous poke transaction has timed out.");
                errors.put(new Integer(0x400c),"An internal call to the PostMessage function has failed.");
                errors.put(new Integer(0x400d),"An application instance with a synchronous transaction already in progress attempted to initiate another synchronous transaction.");
                errors.put(new Integer(0x400e),"A server-side transaction was attempted on a conversation terminated by the client, or the server terminated before completing a transaction.");
                errors.put(new Integer(0x400f),"An internal error has occurred in the DDEML.");
                errors.put(new Integer(0x4010),"A request to end an advise transaction has timed out.");
                errors.put(new Integer(0x4011),"An invalid transaction identifier was passed to an ascync transaction handler.");
    }

    /**
     * The code is kept apart from the message so that getOriginalMessage stays free of the
     * appended text.
     */
    public DDEException(String errorMessage, int errorCode) {
        super(errorMessage);
        this.code = errorCode;
    }

    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        // For example, code 0x4009 gives the message, then " [4009]", a newline and the rejection
        // text; a code missing from the table appends "null", because Hashtable.get returns null
        // and string concatenation prints it.
        return super.getMessage()+" ["+Integer.toHexString(code)+"]"+"\n"+errors.get(new Integer(code));
    }

    public String getOriginalMessage() {
        return super.getMessage();
    }


}
