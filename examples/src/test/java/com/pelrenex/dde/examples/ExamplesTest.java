/*
 * Runs example programs' main methods in this JVM with System.out captured in a byte buffer and
 * System.in fed from a pipe, then checks both the printed text and the server process's log.
 * Programs that return on their own are called directly; programs waiting for a key press run on
 * their own thread, and pressEnter writes a newline into the pipe and requires that thread to
 * finish within 5 s. setUp swaps the streams before every test and tearDown restores them and
 * stops any server.
 */
package com.pelrenex.dde.examples;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.pelrenex.dde.DDEServer;

/**
 * Runs each example's main against the stand-in server, reading what it prints.
 */
public class ExamplesTest {
    /**
     * Kept because System.setOut and setIn replace JVM-wide streams that later tests and the
     * runner still need.
     */
    private PrintStream stdout = System.out;
    private InputStream stdin = System.in;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PipedOutputStream keyboard = new PipedOutputStream();
    private DDEServer server;

    @Before
    public void setUp() throws Exception {
        System.setOut(new PrintStream(out, true));
        // The pipe keeps an example blocked on System.in until pressEnter writes to keyboard.
        System.setIn(new PipedInputStream(keyboard));
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        System.setIn(stdin);
        if (server != null)
            server.stop();
    }

    private Thread start(Runnable main) {
        Thread t = new Thread(main);
        t.start();
        return t;
    }

    private void pressEnter(Thread main) throws Exception {
        keyboard.write('\n');
        keyboard.flush();
        // join only waits; if main is still running after 5 s the assertion fails while the thread
        // keeps running.
        main.join(5000);
        assertFalse(main.isAlive());
    }

    @Test
    public void excelSimpleReadsPokesAndExecutes() throws Exception {
        server = new DDEServer("Excel", "Sheet1");
        server.type("R1C1=before");
        // Waits until the server has stored the cell, so the example cannot read it before it is
        // set.
        server.await("set R1C1 = before");
        ExcelSimple.main(new String[0]);
        assertTrue(out.toString(), out.toString().contains("Connected to Excel Sheet1\nA1 value: before\n"));
        server.await("poke R1C1 = Hello");
        server.await("execute [New(1)]");
    }

    @Test
    public void excelAsyncPrintsEachCompletion() throws Exception {
        server = new DDEServer("Excel", "Sheet1");
        server.type("R2C2=b2");
        server.await("set R2C2 = b2");
        Thread main = start(() -> ExcelAsync.main(new String[0]));
        // main's prompt may fall between the lines that the DDE thread prints.
        Object completions = new Object() {
            public String toString() {
                return out.toString().replace("Press Enter to quit\n", "");
            }
        };
        DDEServer.await(completions, "ID:RequestB2\nSuccess:true\nResult:b2\n");
        DDEServer.await(completions, "ID:CreateNewWorkbook\nSuccess:true\n");
        pressEnter(main);
    }

    @Test
    public void excelHotItemsPrintsChangesOfA1() throws Exception {
        server = new DDEServer("Excel", "Sheet1");
        Thread main = start(() -> ExcelHotItems.main(new String[0]));
        // Typing before the advise link exists would produce no change event, so the test first
        // waits for the server to log it.
        server.await("advise start R1C1");
        server.type("R1C1=42");
        DDEServer.await(out, "ItemName:R1C1\nItemValue:42\n");
        pressEnter(main);
    }

    @Test
    public void explorerSimpleOpensTheURL() throws Exception {
        server = new DDEServer("Iexplore", "WWW_OpenURL");
        ExplorerSimple.main(new String[0]);
        assertTrue(out.toString(), out.toString().contains("Connected to Internet Explorer"));
        server.await("request http://www.java.com/,,0");
    }

    @Test
    public void explorerSimpleStopsWithNoBrowser() throws Exception {
        // No server is started here, so the example must report that none is running and stop
        // without printing Connected.
        ExplorerSimple.main(new String[0]);
        assertTrue(out.toString(), out.toString().contains("No running instance of Internet Explorer is found. Stopping."));
        assertFalse(out.toString().contains("Connected"));
    }
}
