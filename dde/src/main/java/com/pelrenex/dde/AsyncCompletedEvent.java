/*
 * Event describing the outcome of an asynchronous transaction: its identifier, a success flag that
 * defaults to true, and an optional result array.
 */
package com.pelrenex.dde;

public class AsyncCompletedEvent extends DDEEvent {
    private String tid;
    private byte[] result = null;
    private boolean successful = true;


    public AsyncCompletedEvent(Conversation source, String tid, boolean successful) {
        super(source);
        this.tid = tid;
        this.successful = successful;
    }

    public AsyncCompletedEvent(Conversation source, String tid) {
        super(source);
        this.tid = tid;
    }

    public String getTransactionId() {
        return tid;
    }

    public byte[] getTransactionResult() {
        return result;
    }

    protected void setTransactionResult(byte[] result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    protected void setSuccess(boolean flag) {
        this.successful = flag;
    }

    /**
     * Result stays null until setTransactionResult is called, so this is false for every event
     * built by the constructors alone.
     */
    public boolean isDataAvailable() {
        return result != null;
    }
}
