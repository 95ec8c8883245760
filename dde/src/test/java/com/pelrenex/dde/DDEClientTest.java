/*
 * Exercises the DDE client against a server process that each test starts under its own service
 * name, opening conversations through the shared DDEClient singleton and checking results directly
 * or through events. Events arrive via Recorder listeners that push them into the blocking queue,
 * and next() takes them in arrival order, so asynchronous completions, advise changes and
 * disconnects are checked in sequence. tearDown closes the singleton and stops the server after
 * every test, and getInstance then hands out a fresh client, so each test starts clean.
 */
package com.pelrenex.dde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class DDEClientTest {
    private DDEServer server;
    /**
     * A LinkedBlockingQueue lets events be added by whatever thread dispatches them while the test
     * thread waits on it with a timeout.
     */
    private BlockingQueue<DDEEvent> events = new LinkedBlockingQueue<>();
    private DDEEventListener listener = new Recorder(events);

    /** Keeps every event it gets in heard. */
    private static class Recorder implements DDEEventListener {
        /**
         * Any collection works; thread safety comes from the one passed in, which is the blocking
         * queue or a Vector in these tests.
         */
        private Collection<DDEEvent> heard;

        Recorder(Collection<DDEEvent> heard) {
            this.heard = heard;
        }

        public void onItemChanged(ItemChangedEvent e) {
            heard.add(e);
        }

        public void onDisconnect(DDEEvent e) {
            heard.add(e);
        }

        public void onAsyncCompleted(AsyncCompletedEvent e) {
            heard.add(e);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Closing the singleton makes the next test's getInstance return a new client instead of
        // this closed one.
        DDEClient.getInstance().close();
        if (server != null)
            server.stop();
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        // Waits at most 5 s; on timeout poll returns null, isInstance(null) is false, and the
        // assertion fails with the message "got null".
        DDEEvent e = events.poll(5, TimeUnit.SECONDS);
        assertTrue("got " + e, type.isInstance(e));
        return type.cast(e);
    }

    @Test
    public void synchronousTransactions() throws Exception {
        server = new DDEServer("SyncServer", "Sheet1");
        Conversation c = DDEClient.getInstance().connect("SyncServer", "Sheet1");
        c.poke("R1C1", "one".getBytes());
        c.poke("R2C2", "two".getBytes(), 1000);
        // An interrupted caller still waits for its transaction's result.
        Thread.currentThread().interrupt();
        assertEquals("one", new String(c.request("R1C1")));
        assertEquals("two", new String(c.request("R2C2", 1000)));
        c.execute("[New(1)]");
        // execute returns no data, so the test confirms it by waiting for the server's log line.
        server.await("execute [New(1)]");
        c.close();
        server.await("disconnect");
    }

    @Test
    public void asynchronousTransactionsEndInCompletedEvents() throws Exception {
        server = new DDEServer("AsyncServer", "Sheet1");
        DDEClient client = DDEClient.getInstance();
        // Removes itself during dispatch; the listener after it still hears every event.
        client.addDDEEventListener(new Recorder(events) {
            public void onAsyncCompleted(AsyncCompletedEvent e) {
                client.removeDDEEventListener(this);
            }
        });
        client.addDDEEventListener(listener);
        Conversation c = client.connect("AsyncServer", "Sheet1");
        c.pokeAsync("R1C1", "value".getBytes(), "poke1");
        // No transaction id is passed, and the completion reports REQUEST_R1C1, built from the
        // item name.
        c.requestAsync("R1C1");
        c.executeAsync("[New(1)]", "execute1");

        // Completions must come in the order the three calls were issued: poke, request, execute.
        AsyncCompletedEvent poke = next(AsyncCompletedEvent.class);
        assertEquals("poke1", poke.getTransactionId());
        assertTrue(poke.isSuccessful());
        // A poke returns no data, so isDataAvailable is false even on success.
        assertFalse(poke.isDataAvailable());
        AsyncCompletedEvent request = next(AsyncCompletedEvent.class);
        assertEquals("REQUEST_R1C1", request.getTransactionId());
        assertTrue(request.isSuccessful());
        assertEquals("value", new String(request.getTransactionResult()));
        // Checked by identity: the event carries the same Conversation object that connect
        // returned.
        assertSame(c, request.getConversation());
        AsyncCompletedEvent execute = next(AsyncCompletedEvent.class);
        assertEquals("execute1", execute.getTransactionId());
        assertTrue(execute.isSuccessful());
        server.await("execute [New(1)]");
    }

    @Test
    public void adviseLinksReportChangesUntilStopped() throws Exception {
        server = new DDEServer("AdviseServer", "Sheet1");
        DDEClient client = DDEClient.getInstance();
        // A synchronized list, so any add from a dispatching thread would be seen by the later
        // isEmpty check.
        List<DDEEvent> heard = new Vector<>();
        DDEEventListener removed = new Recorder(heard);
        client.addDDEEventListener(listener);
        client.addDDEEventListener(removed);
        // Removed before any event occurs, so heard must stay empty if removal works.
        client.removeDDEEventListener(removed);
        Conversation watcher = client.connect("AdviseServer", "Sheet1");
        // Two conversations to one server, so a change poked through writer has to reach watcher's
        // advise link.
        Conversation writer = client.connect("AdviseServer", "Sheet1");

        watcher.startAdvice("R1C1");
        writer.poke("R1C1", "42".getBytes());
        ItemChangedEvent changed = next(ItemChangedEvent.class);
        assertEquals("R1C1", changed.getItemName());
        assertEquals("42", new String(changed.getItemValue()));
        // The change is attributed to the conversation that started the advice, not to the one
        // that poked.
        assertSame(watcher, changed.getConversation());

        watcher.stopAdvice("R1C1");
        writer.poke("R1C1", "43".getBytes());
        // With the link stopped, no event may arrive within 300 ms; this bounds the wait and
        // cannot rule out a later event.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(heard.isEmpty());
        try {
            // Stopping a link that no longer exists throws DDEException with code 0x4009 rather
            // than being ignored.
            watcher.stopAdvice("R1C1");
            fail();
        } catch (DDEException e) {
            assertEquals(0x4009, e.getErrorCode());
        }
    }

    @Test
    public void serverGoingAwayReachesOnDisconnect() throws Exception {
        server = new DDEServer("GoneServer", "Sheet1");
        DDEClient client = DDEClient.getInstance();
        client.addDDEEventListener(listener);
        Conversation c = client.connect("GoneServer", "Sheet1");
        server.stop();
        // next(DDEEvent.class) accepts any event type; what matters is that killing the process
        // reaches the listener for this conversation.
        assertSame(c, next(DDEEvent.class).getConversation());
    }

    @Test
    public void closedClientRefusesAndANewOneWorks() throws Exception {
        server = new DDEServer("CloseServer", "Sheet1");
        DDEClient old = DDEClient.getInstance();
        old.connect("CloseServer", "Sheet1");
        old.close();
        server.await("disconnect");
        DDEClient client = DDEClient.getInstance();
        assertNotSame(old, client);
        try {
            // The closed client throws IllegalStateException on connect instead of contacting the
            // server.
            old.connect("CloseServer", "Sheet1");
            fail();
        } catch (IllegalStateException e) {
        }
        client.connect("CloseServer", "Sheet1").close();
    }

    @Test
    public void failuresCarryDDEMLCodes() throws Exception {
        try {
            // No server runs under this name, so connect fails with code 0x400a and a message
            // ending in the code in hex followed by its text.
            DDEClient.getInstance().connect("NoSuchServer", "Sheet1");
            fail();
        } catch (DDEException e) {
            assertEquals(0x400a, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().endsWith(" [400a]\nA client's attempt to establish a conversation has failed."));
        }
        server = new DDEServer("StoppedServer", "Sheet1");
        Conversation c = DDEClient.getInstance().connect("StoppedServer", "Sheet1");
        c.setDefaultTimeout(200);
        // SIGSTOP freezes the server so the request gets no answer, and with a default timeout of
        // 200 the request fails with code 0x4002.
        server.signal("STOP");
        try {
            c.request("R1C1");
            fail();
        } catch (DDEException e) {
            assertEquals(0x4002, e.getErrorCode());
        } finally {
            // Done in finally so the process is running again before tearDown stops it, even when
            // the assertion fails.
            server.signal("CONT");
        }
    }
}
