/*
 * Runs one background thread that owns the native DDE session: it initializes, pumps messages and
 * runs queued transactions, then deinitializes once the loop ends. Callers pass a Transaction to
 * addTransaction, which queues it and blocks on this object's monitor until
 * processQueuedTransactions has run and removed it; the caller then reads the result or error
 * stored on that Transaction. Conversations are kept in a map keyed by id. Listeners sit in a
 * copy-on-write list that the fire methods walk in order. Start the thread before adding
 * transactions, and call quit to end it.
 */
package com.pelrenex.dde;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Low level DDE client class.
 */
class DDEThread extends Thread {

    /**
     * Pending transactions; each one is removed after it runs, and its absence is what releases
     * the caller waiting in addTransaction.
     */
    private List  transactions;
    private Map  transactionIds;
    private Map  conversationIds;
    private List  listeners;

    /**
     * Volatile so that a quit() from another thread is seen by the loop without locking.
     */
    private volatile boolean running = true;

    static {
        // Loads the native library when the class is initialized; the native methods below cannot
        // be linked without it.
        System.loadLibrary("javadde3");
    }

    protected DDEThread() {
        transactions = new Vector();
        transactionIds = new Hashtable();
        conversationIds = new Hashtable();

        // Copy-on-write, so firing iterates a snapshot and a listener added or removed during a
        // callback does not disturb the loop.
        listeners = new CopyOnWriteArrayList();
    }

    private native void initialize();

    private native void deinitialize();

    private native long connect(String service, String topic) throws DDEException;

    private native void disconnect(long conversationId) throws DDEException;

    private native byte[] request(long conversationId, String item, int timeout) throws DDEException;

    private native void requestAsync(long conversationId, String item, String tid) throws DDEException;

    private native void poke(long conversationId, String item, byte[] value, int timeout) throws DDEException;

    private native void pokeAsync(long conversationId, String item, byte[] value, String tid) throws DDEException;

    private native void execute(long conversationId, String item, int timeout) throws DDEException;

    private native void executeAsync(long conversationId, String item, String tid) throws DDEException;

    private native void startAdvice(long conversationId, String item, int timeout) throws DDEException;

    private native void stopAdvice(long conversationId, String item, int timeout) throws DDEException;

    private native int processThreadMessages();

    /**
     * Pumps thread messages and runs queued transactions until quit() is called.
     */
    private void messageLoop() {
        // The flag is checked once per pass, so after quit() the current pass finishes before the
        // loop ends.
        while (running) {
            // Queued transactions run whether or not messages were handled; the 10 ms sleep
            // happens only when there were no messages and the queue was empty.
            if (processThreadMessages() > 0) { //message process
                if (transactions.size() > 0)
                    processQueuedTransactions();
            } else { //no messages
                if (transactions.size()>0) {
                    processQueuedTransactions();
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
    /**
     * Init, loop and deinit all run on this thread, so every native call made from the queue runs
     * on the thread that initialized the session.
     */
    public void run() {
        initialize();
        messageLoop();
        deinitialize();
    }
    /**
     * Run queued transactions in messageLoop
     */
    private synchronized void processQueuedTransactions() {
        // each processed transaction is removed, so the index stays put
        for (int c = 0; c < transactions.size(); ) {
            // Index c stays at 0 because each pass removes the entry at c; no new entry can arrive
            // meanwhile, since addTransaction needs the same lock.
            Transaction t = (Transaction) transactions.get(c);

            // Each failure is caught and stored on its own transaction, so one failing call does
            // not stop the rest of the queue.
            switch (t.getType()) {
                case Transaction.REQUEST:
                    try {
                        if (t.isAsynchronous())
                            requestAsync(t.getConversationId(), t.getItem(), t.getTransactionId());
                        else
                            t.setResult(request(t.getConversationId(), t.getItem(), t.getTimeout()));
                    } catch (DDEException e) {
                        t.setError(e);
                    }
                    break;

                case Transaction.POKE:
                    try {
                        if (t.isAsynchronous())
                            pokeAsync(t.getConversationId(), t.getItem(), t.getValue(), t.getTransactionId());
                        else
                            poke(t.getConversationId(), t.getItem(), t.getValue(), t.getTimeout());
                    } catch (DDEException e) {
                        t.setError(e);
                    }
                    break;

                case Transaction.EXECUTE:
                    try {
                        if (t.isAsynchronous())
                            executeAsync(t.getConversationId(), t.getCmd(), t.getTransactionId());
                        else
                            execute(t.getConversationId(), t.getCmd(), t.getTimeout());
                    } catch (DDEException e) {
                        t.setError(e);
                    }
                    break;

                case Transaction.ADVSTART:
                    try {
                        startAdvice(t.getConversationId(), t.getItem(), t.getTimeout());
                    } catch (DDEException e) {
                        t.setError(e);
                    }
                    break;

                case Transaction.ADVSTOP:
                    try {
                        stopAdvice(t.getConversationId(), t.getItem(), t.getTimeout());
                    } catch (DDEException e) {
                        t.setError(e);
                    }
                    break;

                case Transaction.CONNECT:
                    try {
                        // The id from the native connect is stored on the transaction so that
                        // DDEClient can build a Conversation from it.
                        t.setConversationId(connect(t.getService(), t.getTopic()));
                    } catch (DDEException e) {
                        t.setError(e);
                    }
                    break;
                case Transaction.DISCONNECT:
                    try {
                        disconnect(t.getConversationId());
                    } catch (DDEException e) {
                        t.setError(e);
                    }
                    break;
            }
            // Removal happens even after an error, which is what lets the waiting caller return
            // and see the error.
            transactions.remove(c);
        }
        // Wakes every waiting addTransaction caller; each one rechecks whether its own transaction
        // is still queued.
        notifyAll();
    }

    /**
     * Add transaction to transactions queue
     * @param t transaction object which be added to queue
     */
    public synchronized void addTransaction(Transaction t) {
        transactions.add(t);
        // The loop covers spurious wakeups and wakeups meant for other callers' transactions;
        // interrupts are swallowed, so the caller keeps waiting until its transaction has run.
        while (transactions.contains(t)) {
            try {
                // wait releases the monitor, which lets the loop thread enter
                // processQueuedTransactions.
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    protected void addConversation(long conversationId, Conversation c) {
        // Ids are boxed as Long keys, and removeConversation boxes them the same way so that the
        // keys match.
        conversationIds.put(new Long(conversationId), c);
    }

    protected void removeConversation(long conversationId) {
        conversationIds.remove(new Long(conversationId));
    }

    /**
     * Message loop exit flag clear
     */
    public void quit() {
        // Only clears the flag; DDEClient.close polls isAlive to wait for the thread to exit.
        running = false;
    }

    private void fireItemChangedEvent(ItemChangedEvent e) {
        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            ((DDEEventListener)it.next()).onItemChanged(e);
        }
    }

    private void fireDisconnectEvent(DDEEvent e) {
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((DDEEventListener)it.next()).onDisconnect(e);
        }
    }

    private void fireAsyncCompletedEvent(AsyncCompletedEvent e) {
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((DDEEventListener)it.next()).onAsyncCompleted(e);
        }
    }

    public void addDDEEventListener(DDEEventListener deel) {
        listeners.add(deel);
    }

    public void removeDDEEventListener(DDEEventListener deel) {
        listeners.remove(deel);
    }


}
