/*
 * Queries a web people-search form for email addresses that match a name, location and domain, and
 * returns each match as a {name, city/state, email} string array. search submits the form
 * repeatedly with an advancing index and scrapes each returned HTML page line by line. It carries
 * an S value found on one page into the requests for later pages. Results collect in a TreeSet
 * ordered by NameEmailComparator, so rows whose emails differ only in case become one entry. main
 * turns command-line flags into search arguments and prints one line per entry.
 */
package com.telnorix.mail.icep.tools;

import com.telnorix.util.StringHelper;
import com.telnorix.web.UrlSubmission;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * YahooEmailSearch implements simple email search through Yahoo People Search.
 * It needs the following input:
 * <ul>
 * <li>firstName - first name (minus-f)
 * <li>lastName - last name (minus-l)
 * <li>city - city (minus-t)
 * <li>state - state (minus-s)
 * <li>country - country (minus-c)
 * <li>domain - domain (minus-d)
 * <li>address - address (minus-a)
 * </ul>
 * Here is an example: <i>java com.telnorix.mail.icep.tools.YahooEmailSearch -f john -l doe -s oh -c us</i>
 * The output has one line per entry:
 * <pre>
 * name NAME, city/state CITY_STATE, email EMAIL
 * </pre>
 */
public class YahooEmailSearch {
    public static final String BASE_URL = "http://email.people.yahoo.com/py/psSearch.py";
    public static final String PYSEARCH = "/py/psSearch.py?";

    public static class NameEmailComparator implements Comparator {
        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object o1, Object o2) throws ClassCastException {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null && o2 != null) {
                return 1;
            } else if (o1 != null && o2 == null) {
                return -1;
            } else {
                String[] s1 = (String[]) o1;
                String[] s2 = (String[]) o2;
                // Non-null arguments must be String arrays with at least three elements; anything
                // else throws ClassCastException or ArrayIndexOutOfBoundsException.
                return s1[2].toLowerCase().compareTo(s2[2].toLowerCase());
            }
        }
    }

    public static Collection search(String firstName, String lastName,
            String city, String state, String country, String domain)
            throws IOException {
        SortedSet result = new TreeSet(new NameEmailComparator());
        // The S value read from a page goes with the requests for the pages after it.
        String sValue = null;
        try {
            // Index takes the values 1, 11, 21 ... 191, so at most twenty pages are requested.
            for (int index = 1; index <= 200; index += 10) {
                UrlSubmission submission = new UrlSubmission(new URL(BASE_URL));
                // Every form field is sent even when its argument is null or empty, in which case
                // it goes as an empty value, so each request carries the same parameter set.
                if (firstName != null && firstName.length() > 0) {
                    submission.addParam("FirstName", firstName);
                } else {
                    submission.addParam("FirstName", "");
                }
                if (lastName != null && lastName.length() > 0) {
                    submission.addParam("LastName", lastName);
                } else {
                    submission.addParam("LastName", "");
                }
                if (city != null && city.length() > 0) {
                    submission.addParam("City", city);
                } else {
                    submission.addParam("City", "");
                }
                if (state != null && state.length() > 0) {
                    submission.addParam("State", state);
                } else {
                    submission.addParam("State", "");
                }
                if (country != null && country.length() > 0) {
                    submission.addParam("Country", country);
                } else {
                    submission.addParam("Country", "");
                }
                if (domain != null && domain.length() > 0) {
                    submission.addParam("Domain", domain);
                } else {
                    submission.addParam("Domain", "");
                }
                submission.addParam("OrgType", "n");
                submission.addParam("D", "1");
                submission.addParam("index", String.valueOf(index));
                // The first request has no S parameter; each later one sends the value taken from
                // the most recent page that had one.
                if (sValue != null) {
                    submission.addParam("S", sValue);
                }
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(submission.submit()));
                    String line;
                    String tmp;
                    boolean startParsing = false;
                    while ((line = reader.readLine()) != null) {
                        // The first line starting with "First" or containing "<b>First" marks the
                        // results header, and only the line right after it is searched for S. In
                        // that line the search looks for PYSEARCH, then for "S=" after it, and
                        // takes the text up to the next double quote, so ...psSearch.py?a=1&S=abc"
                        // yields "abc".
                        if (startParsing == false
                                && (line.startsWith("First") || line
                                        .indexOf("<b>First") != -1)) {
                            if ((tmp = reader.readLine()) != null) {
                                int pos = tmp.indexOf(PYSEARCH);
                                if (pos != -1) {
                                    int sPos = tmp.indexOf("S=", pos);
                                    if (sPos != -1) {
                                        int sEnd = tmp.indexOf("\"", sPos);
                                        if (sEnd != -1) {
                                            sValue = tmp.substring(sPos + 2, sEnd);
                                        }
                                    }
                                }
                            }
                            startParsing = true;
                            continue;
                        } else if (startParsing == true
                                && (line.startsWith("First") || line
                                        .indexOf("<b>First") != -1)) {
                            // A second header line ends this page's results, and the next index is
                            // requested.
                            break;
                        } else if (startParsing == false
                                || line.indexOf("<tr") == -1) {
                            // Lines before the header, and lines without "<tr", are skipped.
                            continue;
                        }
                        // looks like next entry may be starting
                        String name = null;
                        String cityState = null;
                        String email = null;
                        while ((tmp = reader.readLine()) != null
                                && tmp.indexOf("</tr>") == -1) {
                            tmp = StringHelper.html2text(tmp).trim();
                            if (tmp.length() == 0) {
                                continue;
                            }
                            if (name == null) {
                                name = tmp;
                            } else if (cityState == null) {
                                int pos = tmp.indexOf("&");
                                if (pos != -1) {
                                    // The city/state is cut at its first '&': "Akron, OH&x" gives
                                    // "Akron, OH", and a line starting with '&' gives "".
                                    if (pos == 0) {
                                        cityState = "";
                                    } else {
                                        cityState = tmp.substring(0, pos);
                                    }
                                } else {
                                    cityState = tmp;
                                }
                            } else if (email == null) {
                                if (tmp.indexOf("@") != -1) {
                                    email = tmp;
                                    break;
                                }
                            }
                        }
                        // Rows lacking a name or an email are dropped. A missing city/state, or
                        // one holding "More info at", is stored as "".
                        if (name != null && email != null) {
                            if (cityState == null
                                    || cityState.indexOf("More info at") != -1) {
                                cityState = "";
                            }
                            result.add(new String[] { name, cityState, email });
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace(System.out);
                    break;
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        return result;
    }

    public static void main(String args[]) {
        try {
            String firstName = null;
            String country = null;
            String domain = null;
            String lastName = null;
            String city = null;
            String state = null;
            String address = null;
            // Each recognised flag consumes the following argument as its value, and unknown
            // arguments are ignored. A flag given last with no value throws
            // ArrayIndexOutOfBoundsException, which the catch below prints.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-f")) {
                    firstName = args[++i];
                } else if (args[i].equals("-c")) {
                    country = args[++i];
                } else if (args[i].equals("-d")) {
                    domain = args[++i];
                } else if (args[i].equals("-l")) {
                    lastName = args[++i];
                } else if (args[i].equals("-t")) {
                    city = args[++i];
                } else if (args[i].equals("-s")) {
                    state = args[++i];
                } else if (args[i].equals("-a")) {
                    address = args[++i];
                }
            }
            Collection result = YahooEmailSearch.search(firstName, lastName,
                    city, state, country, domain);
            System.out.println("Searching ...");
            for (Iterator i = result.iterator(); i.hasNext();) {
                String[] entry = (String[]) i.next();
                System.out.println("name " + entry[0] + ", city/state "
                        + entry[1] + ", email " + entry[2]);
            }
            // The process exits only after a successful run; on any exception the trace is printed
            // and main simply returns.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
