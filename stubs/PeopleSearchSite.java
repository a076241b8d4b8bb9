import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * STAND-IN for the people-search site that YahooEmailSearch asks, which cannot be reached here.
 * Run it with "java PeopleSearchSite.java PEOPLE PORT" and start the search with
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT, so the JVM sends the site's URL here.
 * PEOPLE has one person a line: first,last,city,state,country,email. A query's non-empty
 * FirstName, LastName, City, State and Country must equal the person's (ignoring case) and its Domain
 * must end the email. The page lists ten matches from the query's index (1 = the first) in
 * table rows under a header row with <b>First.
 */
public class PeopleSearchSite {
    public static void main(String[] args) throws Exception {
        final Vector people = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(args[0]));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() > 0) {
                people.addElement((line + ",end").split(","));
            }
        }
        in.close();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(args[1])), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    Map query = new HashMap();
                    String[] params = exchange.getRequestURI().getRawQuery().split("&");
                    for (int i = 0; i < params.length; i++) {
                        String[] pair = (params[i] + "=").split("=");
                        query.put(pair[0], URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8"));
                    }
                    StringBuffer page = new StringBuffer("<html><body><table>\n"
                            + "<tr><td><b>First/Last Name</b></td><td><b>City/State</b></td>"
                            + "<td><b>Email</b></td></tr>\n\n");
                    int first = Integer.parseInt((String) query.get("index")) - 1;
                    int found = 0;
                    for (int i = 0; i < people.size(); i++) {
                        String[] p = (String[]) people.elementAt(i);
                        if (matches(query.get("FirstName"), p[0]) && matches(query.get("LastName"), p[1])
                                && matches(query.get("City"), p[2])
                                && matches(query.get("State"), p[3]) && matches(query.get("Country"), p[4])
                                && p[5].toLowerCase().endsWith(((String) query.get("Domain")).toLowerCase())
                                && found++ >= first && found <= first + 10) {
                            page.append("<tr>\n<td>" + p[0] + " " + p[1] + "</td>\n<td>" + p[2] + ", "
                                    + p[3] + "</td>\n<td>" + p[5] + "</td>\n</tr>\n");
                        }
                    }
                    page.append("</table></body></html>\n");
                    byte[] bytes = page.toString().getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.start();
        System.out.println("PeopleSearchSite: " + people.size() + " people, port " + args[1]);
    }

    static boolean matches(Object asked, String value) {
        return asked == null || ((String) asked).length() == 0 || ((String) asked).equalsIgnoreCase(value);
    }
}
