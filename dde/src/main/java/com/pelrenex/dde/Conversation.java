package com.pelrenex.dde;

/**
 * Handle for one DDE conversation. Every call builds a Transaction and queues it on the shared
 * DDEThread, so all native work runs on that one thread.
 */
public class Conversation {

    private String service, topic;
    private DDEThread dde;
    private long conversationId;
    /**
     * Used by the overloads that take no timeout. It starts at 1000 and is passed to the native
     * layer unchanged.
     */
    private int defaultTimeout = 1000;

    protected Conversation(String service, String topic, DDEThread dde, long conversationId) {
        this.service = service;
        this.topic = topic;
        this.dde = dde;
        this.conversationId = conversationId;
        // Registers this object under its id so the DDE thread can map a conversation id back to
        // it.
        dde.addConversation(conversationId,this);
    }

    /** Function sends a request to the server. Blocking request (synchronous transaction)*/
    public byte[] request(String item, int timeout) throws DDEException {
        // addTransaction blocks until the DDE thread has processed its queue, so error and result
        // are already set when it returns.
        Transaction t = Transaction.createRequestTransaction(this.conversationId, item,timeout);
        dde.addTransaction(t);

        // Native failures are stored on the transaction, not thrown on the DDE thread. They are
        // rethrown here with the original message and code.
        if(t.hasError())
              throw new DDEException(t.getError().getOriginalMessage(),t.getError().getErrorCode());
        return t.getResult();
    }
    /** Function sends a request to the server. Blocking request (synchronous transaction)*/
    public byte[] request(String item) throws DDEException {
        return request(item, defaultTimeout);
    }
    /** Function sends a request to the server. Non blocking request (asynchronous transaction)*/
    public void requestAsync(String item, String tid) throws DDEException {
        // Returns once the request has been issued. Completion arrives later as an
        // AsyncCompletedEvent, and hasError covers only the issuing step.
        Transaction t = Transaction.createRequestAsyncTransaction(this.conversationId, item,tid);
        dde.addTransaction(t);
        if(t.hasError())
              throw new DDEException(t.getError().getOriginalMessage(),t.getError().getErrorCode());
    }
    /** Function sends a request to the server. Non blocking request (asynchronous transaction)*/
    public void requestAsync(String item) throws DDEException {
        // The default tid is "REQUEST_" plus the item, so async requests for the same item share
        // one tid.
        requestAsync(item,"REQUEST_"+item);
    }

    /** Function sends an execute command to the server. Blocking command (synchronous transaction)*/
    public void execute(String cmd, int timeout) throws DDEException {
        Transaction t = Transaction.createExecuteTransaction(this.conversationId, cmd,timeout);
        dde.addTransaction(t);

        if(t.hasError())
              throw new DDEException(t.getError().getOriginalMessage(),t.getError().getErrorCode());
    }
    /** Function sends an execute command to the server. Blocking command (synchronous transaction)*/
    public void execute(String cmd) throws DDEException {
        execute(cmd,defaultTimeout);
    }
    /** Function sends an execute command to the server. Non blocking command (asynchronous transaction)*/
    public void executeAsync(String cmd, String tid) throws DDEException {
        Transaction t = Transaction.createExecuteAsyncTransaction(this.conversationId, cmd,tid);
        dde.addTransaction(t);
        if(t.hasError())
              throw new DDEException(t.getError().getOriginalMessage(),t.getError().getErrorCode());
    }
    /** Function sends an execute command to the server. Non blocking command (asynchronous transaction)*/
    public void executeAsync(String cmd) throws DDEException {
        // The default tid is "EXECUTE_" plus the whole command string.
        executeAsync(cmd,"EXECUTE_"+cmd);
    }
    /** Function sends an poke command to the server. Blocking command (synchronous transaction)*/
    public void poke(String item, byte[] value, int timeout) throws DDEException {
        Transaction t = Transaction.createPokeTransaction(this.conversationId, item, value,timeout);
        dde.addTransaction(t);

        if(t.hasError())
              throw new DDEException(t.getError().getOriginalMessage(),t.getError().getErrorCode());
    }
    /** Function sends an poke command to the server. Blocking command (synchronous transaction)*/
    public void poke(String item, byte[] value) throws DDEException {
        poke(item,value,defaultTimeout);
    }
    /** Function sends an poke command to the server. Non blocking command (asynchronous transaction)*/
    public void pokeAsync(String item, byte[] value, String tid) throws DDEException {
        Transaction t = Transaction.createPokeAsyncTransaction(this.conversationId, item, value,tid);
        dde.addTransaction(t);
        if(t.hasError())
              throw new DDEException(t.getError().getOriginalMessage(),t.getError().getErrorCode());
    }
    /** Function sends an poke command to the server. Non blocking command (asynchronous transaction)*/
    public void pokeAsync(String item, byte[] value) throws DDEException {
        // The default tid is "POKE_" plus the item, the same pattern as requestAsync.
        pokeAsync(item,value,"POKE_"+item);
    }
    /** Function starts advice on item. Blocking command (synchronous transaction)*/
    public void startAdvice(String item, int timeout) throws DDEException {
        Transaction t = Transaction.createStartAdviceTransaction(this.conversationId, item,timeout);
        dde.addTransaction(t);

        if(t.hasError())
              throw new DDEException(t.getError().getOriginalMessage(),t.getError().getErrorCode());
    }

    /** Function starts advice on item. Blocking command (synchronous transaction)*/
    public void startAdvice(String item) throws DDEException {
        startAdvice(item,defaultTimeout);
    }
    /** Function stops advice on item. Blocking command (synchronous transaction)*/
    public void stopAdvice(String item, int timeout) throws DDEException {
        Transaction t = Transaction.createStopAdviceTransaction(this.conversationId, item,timeout);
        dde.addTransaction(t);

        if(t.hasError())
              throw new DDEException(t.getError().getOriginalMessage(),t.getError().getErrorCode());
    }
    /** Function stops advice on item. Blocking command (synchronous transaction)*/
    public void stopAdvice(String item) throws DDEException {
        stopAdvice(item,defaultTimeout);
    }
    /** Function sends a disconnect command to server (close Conversation)*/
    public void close() throws DDEException {
        // The conversation is unregistered only if the disconnect succeeded. On an exception it
        // stays in the thread's map.
        Transaction t = Transaction.createDisconnectTransaction(this.conversationId);
        dde.addTransaction(t);

        if(t.hasError())
              throw new DDEException(t.getError().getOriginalMessage(),t.getError().getErrorCode());
        dde.removeConversation(this.conversationId);
    }
    /** Function returns name of server*/
    public String getService() {
        return service;
    }
    /** Function returns name of topic*/
    public String getTopic() {
        return topic;
    }

    /**
     * Affects only later calls made without an explicit timeout. The value is not checked.
     */
    public void setDefaultTimeout(int defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }
}
