package com.pelrenex.dde;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the stand-in server, dde/target/ddeserver, for a test, and keeps what it prints.
 */
public class DDEServer {
    private Process process;
    /**
     * A StringBuffer, because the reader thread appends while the test thread reads.
     */
    private StringBuffer output = new StringBuffer();

    public DDEServer(String service, String topic) throws Exception {
        // The path is relative to the working directory. stderr is merged into output, so its
        // lines can be awaited too.
        process = new ProcessBuilder("../dde/target/ddeserver", service, topic).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null;)
                    output.append(line).append('\n');
            } catch (IOException e) {
            }
        });
        // A daemon, so a reader blocked on a live server does not keep the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        // The constructor returns only after the server prints serving, or fails the test after 5
        // s.
        await(output, "serving");
    }

    /** Types a line, such as ITEM=value, on the server's input. */
    public void type(String line) throws IOException {
        process.getOutputStream().write((line + "\n").getBytes());
        process.getOutputStream().flush();
    }

    public void await(String text) throws InterruptedException {
        await(output, text);
    }

    /** Sends a signal, such as STOP or CONT, to the server. */
    public void signal(String name) throws Exception {
        // Relies on a kill command being available on the system.
        new ProcessBuilder("kill", "-" + name, String.valueOf(process.pid())).start().waitFor();
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** Waits up to 5 s for text to show up in out's toString(). */
    public static void await(Object out, String text) throws InterruptedException {
        // 500 tries of 10 ms give the 5 s limit. The last check tells a late match from a timeout.
        for (int i = 0; i < 500 && out.toString().indexOf(text) < 0; i++)
            Thread.sleep(10);
        if (out.toString().indexOf(text) < 0)
            fail("\"" + text + "\" not in:\n" + out);
    }
}
