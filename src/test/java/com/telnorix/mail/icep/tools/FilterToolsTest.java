/*
 * Runs each filter tool end to end over one three-message mbox and compares the verdict lines.
 * MboxFilterClient and SocketFilterClient run with a plug-in filter. BlackholeFilterClient runs
 * against a local DNS server process, and RazorClient against a catalogue server started as a
 * separate Java process. run swaps standard input and output around a tool's main so its printed
 * lines can be captured.
 */
package com.telnorix.mail.icep.tools;

import static org.junit.Assert.assertEquals;

import com.telnorix.mail.icep.TestAccounts;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.Test;

public class FilterToolsTest {
    static final String MBOX = "From alice@example.com Mon Jan  1 10:00:00 2024\n"
            + "Received: from mx.example.com ([127.0.0.2]) by mail.local\n"
            + "From: alice@example.com\nSubject: hello\n\nfirst body\n\n"
            + "From carol@example.com Mon Jan  1 11:00:00 2024\n"
            + "Received: from other ([10.0.0.1]) by mail.local\n"
            + "Received: from inner ([10.9.9.9]) by other\n"
            + "From: carol@example.com\nSubject: ok - infringe\n\nsecond body\n\n"
            + "From dave@example.com Mon Jan  1 12:00:00 2024\n"
            + "From: dave@example.com\nSubject: third\n\nthird body\n";

    /**
     * Runs a tool's main with the mbox on standard input; returns its verdict lines.
     */
    static String run(Class tool, String[] args, String mbox) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(mbox.getBytes()));
        // Output is captured with auto-flush, so everything the tool prints is in the buffer when
        // main returns.
        System.setOut(new PrintStream(captured, true));
        try {
            // main is called by reflection, so a failure inside the tool arrives wrapped in an
            // InvocationTargetException, and the finally block still restores the real streams.
            tool.getMethod("main", new Class[] { String[].class }).invoke(null, new Object[] { args });
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Lines starting with "Loaded #" are removed before comparing, leaving only the verdict
        // lines.
        return captured.toString().replaceAll("Loaded #.*\n", "");
    }

    @Test
    public void mboxFilterJudgesEachMessageWithThePlugIn() throws Exception {
        String[] args = { "mypackage.MyFilter" };
        assertEquals("1 rejected: hello\n2 accepted by mailicep.myfilter: ok - infringe\n"
                + "3 rejected: third\n", run(MboxFilterClient.class, args, MBOX));
        // An empty mbox must produce no lines at all.
        assertEquals("", run(MboxFilterClient.class, args, ""));
    }

    @Test
    public void socketFilterAnswersOnTheConnection() throws Exception {
        final int port = TestAccounts.freePort();
        Thread server = new Thread() {
            public void run() {
                try {
                    // This main accepts connections forever, so it runs on a daemon thread that
                    // does not keep the test JVM alive.
                    SocketFilterClient.main(new String[] { String.valueOf(port), "mypackage.MyFilter" });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        server.setDaemon(true);
        server.start();
        Socket socket = null;
        // Connection attempts repeat every 100 ms until the listener is up. After the fifty-first
        // refusal (i == 50) the exception is rethrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("localhost", port);
            } catch (java.net.ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        socket.getOutputStream().write(MBOX.getBytes());
        // Shutting down output ends the mbox stream so the filter sees end of input and answers.
        // After the three verdict lines the server closes the socket, and readLine returns null.
        socket.shutdownOutput();
        BufferedReader answers = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        assertEquals("1 rejected: hello", answers.readLine());
        assertEquals("2 accepted by mailicep.myfilter: ok - infringe", answers.readLine());
        assertEquals("3 rejected: third", answers.readLine());
        assertEquals(null, answers.readLine());
        socket.close();
    }

    @Test
    public void blackholeFilterAsksTheZoneForTheTopmostSender() throws Exception {
        int port = TestAccounts.freePort();
        Process dns = new ProcessBuilder(new String[] { "dnsmasq", "-k", "--conf-file=/dev/null",
                "--port=" + port, "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv",
                "--no-hosts", "--pid-file=" + File.createTempFile("dnsmasq", ".pid"),
                "--local=/bl.test/", "--host-record=2.0.0.127.bl.test,127.0.0.2",
                "--host-record=9.9.9.10.bl.test,127.0.0.2" }).redirectErrorStream(true).start();
        try {
            // A fixed one-second wait gives the DNS process time to start listening before the
            // tool queries it.
            Thread.sleep(1000);
            assertEquals("1 listed 127.0.0.2: hello\n2 not listed 10.0.0.1: ok - infringe\n"
                    + "3 no IP: third\n", run(BlackholeFilterClient.class,
                    new String[] { "bl.test", "127.0.0.1:" + port }, MBOX));
        } finally {
            dns.destroy();
        }
    }

    @Test
    public void razorClientAsksTheCatalogueForEachBody() throws Exception {
        File catalogue = File.createTempFile("catalogue", ".mbox");
        FileWriter writer = new FileWriter(catalogue);
        // The catalogue file holds only the second message, so only that body should be reported
        // as known.
        writer.write(MBOX.substring(MBOX.indexOf("From carol"), MBOX.indexOf("From dave")));
        writer.close();
        int port = TestAccounts.freePort();
        Process server = new ProcessBuilder(new String[] {
                System.getProperty("java.home") + "/bin/java", "stubs/RazorCatalogue.java",
                catalogue.getPath(), String.valueOf(port) }).redirectErrorStream(true).start();
        try {
            BufferedReader started = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line;
            // The test reads the server's output until a line starts with "RazorCatalogue:", and
            // only then runs the client; a server that ends without that line gives null here
            // instead.
            while ((line = started.readLine()) != null && !line.startsWith("RazorCatalogue:")) {
            }
            assertEquals("1 unknown: hello\n2 known: ok - infringe\n3 unknown: third\n",
                    run(RazorClient.class, new String[] { "localhost:" + port }, MBOX));
        } finally {
            // The catalogue process is destroyed even when the assertion fails, so it does not
            // outlive the test.
            server.destroy();
        }
    }
}
