/*
 * Data holder for one DDE operation. Instances come only from the static factories, which set the
 * type and just the fields that type uses. DDEThread reads the type to choose a native call,
 * writes back a result, error or new conversation id, and then removes the transaction from its
 * queue; the waiting caller reads those fields afterwards. Synchronous factories set a timeout and
 * leave tid null, while asynchronous ones set tid and the asynchronous flag and leave timeout at
 * zero.
 */
package com.pelrenex.dde;

/**
 * Transaction class of JavaDDE classes. This is more likely a data class
 */
class Transaction {

    /** Request transaction*/
    public static final int REQUEST = 1;
    /** Poke transaction*/
    public static final int POKE = 2;
    /** Execute transaction*/
    public static final int EXECUTE = 3;
    /** Advice start transaction*/
    public static final int ADVSTART = 4;
    /** Advice stop transaction*/
    public static final int ADVSTOP = 5;
    /** Connect transaction*/
    public static final int CONNECT = 6;
    /** Disconnect transaction*/
    public static final int DISCONNECT = 7;
    
    /**
     * Null means success; DDEThread sets it when the native call throws, and hasError tests it.
     */
    private DDEException error = null;
    /**
     * Filled only for synchronous requests; for every other type it stays null.
     */
    private byte[] result;
    private String service, topic;
    private String item, cmd, tid; //tid: transaction identifier for async transactions
    private byte[] value;
    /**
     * timeout stays zero for asynchronous, connect and disconnect transactions, because their
     * factories never set it.
     */
    private int timeout, type;
    private boolean asynchronous = false;
    /**
     * For CONNECT this starts at zero and is written by DDEThread after the native connect
     * returns.
     */
    private long conversationId;

    /**
     * Private so that every instance comes from a factory with a consistent type and set of
     * fields.
     */
    private Transaction() {
    }

    /**
     * Determines whether the transaction failed
     * @return flag: true has error, false hasn't
     */
    public boolean hasError() {
        return error != null;
    }

    public DDEException getError() {
        return error;
    }

    public void setError(DDEException e) {
        this.error = e;
    }

    public byte[] getResult() {
        return result;
    }

    public void setResult(byte[] result) {
        this.result = result;
    }

    public String getItem() {
        return item;
    }

    public String getCmd() {
        return cmd;
    }

    public byte[]getValue() {
        return value;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getType() {
        return type;
    }

    public boolean isAsynchronous() {
        return asynchronous;
    }

    public String getTransactionId() {
        return tid;
    }

    protected String getService() {
        return service;
    }

    protected String getTopic() {
        return topic;
    }

    protected long getConversationId() {
        return conversationId;
    }

    protected void setConversationId(long id) {
        this.conversationId = id;
    }

    protected static Transaction createRequestTransaction(long conversationId, String item, int timeout) {
        Transaction t = new Transaction();
        t.type = REQUEST;
        t.conversationId = conversationId;
        t.item = item;
        t.timeout = timeout;
        return t;
    }

    /**
     * Uses the same REQUEST type as the synchronous form; only the asynchronous flag makes
     * DDEThread call requestAsync instead of request.
     */
    protected static Transaction createRequestAsyncTransaction(long conversationId, String item, String tid) {
        Transaction t = new Transaction();
        t.type = REQUEST;
        t.conversationId = conversationId;
        t.item = item;
        t.asynchronous = true;
        t.tid = tid;
        return t;
    }


    protected static Transaction createPokeTransaction(long conversationId, String item, byte[] value, int timeout) {
        Transaction t = new Transaction();
        t.type = POKE;
        t.conversationId = conversationId;
        t.item = item;
        t.timeout = timeout;
        // The caller's array itself is stored, not a copy.
        t.value = value;
        return t;
    }
    
    protected static Transaction createPokeAsyncTransaction(long conversationId, String item, byte[] value, String tid) {
        Transaction t = new Transaction();
        t.type = POKE;
        t.conversationId = conversationId;
        t.item = item;
        t.asynchronous = true;
        t.value = value;
        t.tid = tid;
        return t;
    }

    /**
     * Commands go in cmd rather than item, because DDEThread passes getCmd for EXECUTE.
     */
    protected static Transaction createExecuteTransaction(long conversationId, String command, int timeout) {
        Transaction t = new Transaction();
        t.type = EXECUTE;
        t.conversationId = conversationId;
        t.cmd = command;
        t.timeout = timeout;
        return t;
    }

    protected static Transaction createExecuteAsyncTransaction(long conversationId, String command, String tid) {
        Transaction t = new Transaction();
        t.type = EXECUTE;
        t.conversationId = conversationId;
        t.cmd = command;
        t.asynchronous = true;
        t.tid = tid;
        return t;
    }


    /**
     * Advice start and stop have no asynchronous factory, and DDEThread ignores the flag for these
     * types.
     */
    protected static Transaction createStartAdviceTransaction(long conversationId, String item, int timeout) {
        Transaction t = new Transaction();
        t.type = ADVSTART;
        t.conversationId = conversationId;
        t.item = item;
        t.timeout = timeout;
        return t;
    }

    protected static Transaction createStopAdviceTransaction(long conversationId, String item, int timeout) {
        Transaction t = new Transaction();
        t.type = ADVSTOP;
        t.conversationId = conversationId;
        t.item = item;
        t.timeout = timeout;
        return t;
    }

    /**
     * No conversation exists yet, so the id stays zero until DDEThread sets it from the native
     * connect.
     */
    protected static Transaction createConnectTransaction(String service, String topic) {
        Transaction t = new Transaction();
        t.type = CONNECT;
        t.service = service;
        t.topic = topic;
        return t;
    }



    /**
     * Only the id is needed; Conversation.close removes the conversation from DDEThread only when
     * this transaction finishes without an error.
     */
    protected static Transaction createDisconnectTransaction(long conversationId) {
        Transaction t = new Transaction();
        t.type = DISCONNECT;
        t.conversationId = conversationId;
        return t;
    }


}
