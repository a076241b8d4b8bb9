/*
 * Runs YahooEmailSearch against a local HTTP server started from stubs/PeopleSearchSite.java over
 * a generated people file; the search reaches it because that server is named as the HTTP proxy.
 * The test waits for the server's start line, then checks the rows returned in-process and an
 * empty search. Finally it runs the tool's main in a child JVM and checks its printed lines. The
 * finally block clears the proxy settings and kills the server.
 */
package com.telnorix.mail.icep.tools;

import static org.junit.Assert.assertEquals;

import com.telnorix.mail.icep.TestAccounts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.junit.Test;

public class YahooEmailSearchTest {
    @Test
    public void searchesEveryPageThroughTheSite() throws Exception {
        File people = File.createTempFile("people", ".txt");
        FileWriter writer = new FileWriter(people);
        // The twelve P rows already exceed the ten rows the server puts on a page, so P20 and P21
        // can only come from a second request with a later index.
        for (int i = 10; i < 22; i++) {
            writer.write("P" + i + ",Doe,City" + i + ",OH,us,p" + i + "@doe.org\n");
        }
        writer.write("Nomail,Doe,Reno,NV,us,\n");
        writer.write("Twin,Doe,Provo,UT,us,p10@doe.org\n");
        writer.write("Info,Doe,More info at people.example,NY,us,info@doe.org\n");
        writer.write("Lee,Smith,Salem,OR,us,lee@smith.org\n");
        writer.close();
        int port = TestAccounts.freePort();
        Process site = new ProcessBuilder(new String[] {
                System.getProperty("java.home") + "/bin/java", "stubs/PeopleSearchSite.java",
                people.getPath(), String.valueOf(port) }).redirectErrorStream(true).start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            BufferedReader started = new BufferedReader(new InputStreamReader(site.getInputStream()));
            String line;
            // The server prints this line after it starts accepting. The empty loop also skips any
            // earlier output, and it ends on null if the process dies.
            while ((line = started.readLine()) != null && !line.startsWith("PeopleSearchSite:")) {
            }
            StringBuffer found = new StringBuffer();
            Iterator rows = YahooEmailSearch.search(null, "doe", null, null, null, null).iterator();
            while (rows.hasNext()) {
                String[] row = (String[]) rows.next();
                found.append(row[0] + "|" + row[1] + "|" + row[2] + "\n");
            }
            StringBuffer expected = new StringBuffer("Info Doe||info@doe.org\n");
            for (int i = 10; i < 22; i++) {
                expected.append("P" + i + " Doe|City" + i + ", OH|p" + i + "@doe.org\n");
            }
            assertEquals(expected.toString(), found.toString());
            assertEquals(0, YahooEmailSearch.search("nobody", "doe", null, null, null, null).size());
            // System properties set in this JVM do not reach a child JVM, so the proxy is passed
            // as -D flags. City11 narrows the match to P11 alone.
            Process byCity = new ProcessBuilder(new String[] {
                    System.getProperty("java.home") + "/bin/java", "-Dhttp.proxyHost=localhost",
                    "-Dhttp.proxyPort=" + port, "-cp", System.getProperty("java.class.path"),
                    YahooEmailSearch.class.getName(), "-l", "doe", "-t", "City11", "-c", "us" }).start();
            BufferedReader printed = new BufferedReader(new InputStreamReader(byCity.getInputStream()));
            assertEquals("Searching ...", printed.readLine());
            assertEquals("name P11 Doe, city/state City11, OH, email p11@doe.org", printed.readLine());
            // Null means the child closed its output, so nothing was printed beyond the one row.
            assertEquals(null, printed.readLine());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            site.destroy();
        }
    }
}
