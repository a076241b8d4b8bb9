/*
 * Checks each message that FilterClient hands to judge against a DNS blocklist zone, using the
 * bracketed address in its first Received header. The constructor fixes the zone and builds one
 * resolver for the given server. judge then turns the address into a reversed-octet name under the
 * zone and runs an A-record Lookup through that resolver, once per message.
 */
package com.telnorix.mail.icep.tools;

import javax.mail.Message;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Per message of an mbox on standard input, whether the IP in brackets in its topmost Received
 * header is listed in the DNS blackhole zone of args[0], asked of the DNS server args[1]
 * (host[:port]).
 */
public class BlackholeFilterClient extends FilterClient {
    private Name zone;
    private SimpleResolver resolver;

    public BlackholeFilterClient(String zone, String dnsServer) throws Exception {
        this.zone = Name.fromString(zone, Name.root);
        int colon = dnsServer.indexOf(':');
        resolver = new SimpleResolver(colon == -1 ? dnsServer : dnsServer.substring(0, colon));
        if (colon != -1) {
            resolver.setPort(Integer.parseInt(dnsServer.substring(colon + 1)));
        }
    }

    protected String judge(Message message) throws Exception {
        String[] received = message.getHeader("Received");
        // Only the first Received value counts. A message with no Received header, or with no '['
        // followed by a ']', ends as "no IP".
        int start = received == null ? -1 : received[0].indexOf('[');
        int end = start == -1 ? -1 : received[0].indexOf(']', start);
        if (end == -1) {
            return "no IP";
        }
        String ip = received[0].substring(start + 1, end);
        String[] octets = ip.split("\\.");
        StringBuffer reversed = new StringBuffer(octets[octets.length - 1]);
        for (int i = octets.length - 2; i >= 0; i--) {
            reversed.append('.').append(octets[i]);
        }
        Lookup lookup = new Lookup(Name.fromString(reversed.toString(), zone), Type.A);
        lookup.setResolver(resolver);
        // Any returned record means listed; run gives null when the name has no A record or the
        // lookup fails.
        return (lookup.run() != null ? "listed " : "not listed ") + ip;
    }

    public static void main(String[] args) throws Exception {
        new BlackholeFilterClient(args[0], args[1]).filter(System.in, System.out);
    }
}
