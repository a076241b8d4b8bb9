package com.telnorix.mail.icep.tools;

import com.telnorix.mail.icep.ApplicationModel;
import com.telnorix.mail.icep.util.ProxyServersManager;

/**
 * Relays a local port to each configured POP3/IMAP account (exec mode 102 for this run) until
 * the program is stopped.
 */
public class ProxyServer {
    public static void main(String[] args) {
        ApplicationModel.getConfig().setExecMode(102);
        new ProxyServersManager();
    }
}
