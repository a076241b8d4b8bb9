/*
 * Builds the account list once from the settings, hands out copies of it and writes it back on
 * save. The list and the settings are linked only through the constructor and save(), so added or
 * edited accounts reach the file only when save() runs.
 */
package com.telnorix.mail.icep;

import java.io.IOException;
import java.util.Vector;

/**
 * The configured accounts, kept in the settings as server.N.* entries.
 */
public class ServerManager {
    private static ServerManager instance;
    private Vector servers = new Vector();

    private ServerManager() {
        Configuration config = ApplicationModel.getConfig();
        // Indexes are read from 0 upward and stop at the first missing incomingServer, so entries
        // 0 and 2 without 1 load only account 0.
        for (int i = 0; config.getProperty("server." + i + ".incomingServer") != null; i++) {
            String key = "server." + i + ".";
            Server server = new Server();
            // Any missing or non-numeric protocol, port or proxyPort throws NumberFormatException
            // out of getInstance().
            server.setProtocol(Integer.parseInt(config.getProperty(key + "protocol")));
            server.setIncomingServer(config.getProperty(key + "incomingServer"));
            server.setPort(Integer.parseInt(config.getProperty(key + "port")));
            server.setUser(config.getProperty(key + "user"));
            server.setPassword(config.getProperty(key + "password"));
            server.setProxyPort(Integer.parseInt(config.getProperty(key + "proxyPort")));
            servers.addElement(server);
        }
    }

    public static synchronized ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

    public synchronized Server[] get() {
        // The array is new, but its Server objects are the ones in the list, so editing one
        // changes the account that save() writes.
        Server[] out = new Server[servers.size()];
        servers.copyInto(out);
        return out;
    }

    public synchronized void add(Server server) {
        servers.addElement(server);
    }

    /**
     * Writes every account into the settings and saves them.
     */
    public synchronized void save() throws IOException {
        Configuration config = ApplicationModel.getConfig();
        for (int i = 0; i < servers.size(); i++) {
            String key = "server." + i + ".";
            Server server = (Server) servers.elementAt(i);
            config.setProperty(key + "protocol", String.valueOf(server.getProtocol()));
            config.setProperty(key + "incomingServer", server.getIncomingServer());
            config.setProperty(key + "port", String.valueOf(server.getPort()));
            config.setProperty(key + "user", server.getUser());
            config.setProperty(key + "password", server.getPassword());
            config.setProperty(key + "proxyPort", String.valueOf(server.getProxyPort()));
        }
        config.save();
    }
}
