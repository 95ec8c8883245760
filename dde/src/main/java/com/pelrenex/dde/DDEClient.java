package com.pelrenex.dde;

/**
 * Endpoint class of JavaDDE Class library
 */
public class DDEClient {
    /**
     * The single DDE thread, shared by every Conversation this client creates. It is null after
     * close().
     */
    private DDEThread  dde;
    private static DDEClient instance;

    private DDEClient() {
        // Creating the client starts the thread, which initializes the native side before entering
        // its loop.
        dde = new DDEThread();
        dde.start();
    }
    /**
     * Function returns instance of DDEClient, Singleton Pattern
     *
     * @return an object - current instance of DDEClient
     */
    public static synchronized DDEClient getInstance() {
        // After close() has cleared instance, the next call builds a new client with a new thread.
        if(instance == null)
            instance = new DDEClient();
        
        return instance;
    }
    /**
     * Function creates new Conversation.
     *
     *@param service name of destination server
     *@param topic of Conversation
     *@return an object - given Conversation
     */
    public Conversation connect(String service, String topic) throws DDEException {

        // Fails fast once close() has closed this client.
        if(dde == null)
            throw new IllegalStateException("DDEClient instance is closed. Call DDEClient.getInstance() to obtain new instance.");
        Transaction t = Transaction.createConnectTransaction(service,topic);
        dde.addTransaction(t);

        if(t.hasError())
              throw new DDEException(t.getError().getOriginalMessage(),t.getError().getErrorCode());
        return new Conversation(service,topic,dde,t.getConversationId());
    }
    /**
     *Function closes current DDEClient, Destroy current instance for create new one call getInstance() method
     */
    public synchronized void close() {
        // quit() only clears the loop flag, so poll every 15 ms until the thread has left its loop
        // and deinitialized.
        dde.quit();
        while (dde.isAlive()) {
            try {
                Thread.sleep(15); //wait to thread closed
            } catch (InterruptedException e) {
            }
        }
        instance = null;
        dde = null;
    }

    /**
     *  Add a DDE Event listener, implement DDEEventListener interface and call this method to receive DDE Event
     */
    public void addDDEEventListener(DDEEventListener deel) {
        if(dde == null)
            throw new IllegalStateException("DDEClient instance is closed. Call DDEClient.getInstance() to obtain a new instance.");
        dde.addDDEEventListener(deel);
    }

    public void removeDDEEventListener(DDEEventListener deel) {
        if(dde == null)
            throw new IllegalStateException("DDEClient instance is closed. Call DDEClient.getInstance() to obtain a new instance.");
        dde.removeDDEEventListener(deel);
    }

}
