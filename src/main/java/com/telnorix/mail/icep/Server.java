/*
 * Holds one mail account's connection data as a plain bean, with strings starting empty and
 * numbers at zero. getKey joins user and host, so user u on host h gives "u@h".
 */
package com.telnorix.mail.icep;

/**
 * One configured mail account.
 */
public class Server {
    private int protocol;
    private String incomingServer = "";
    /**
     * The remote server's port, used both for a direct connection and as the target a proxy relays
     * to.
     */
    private int port;
    private String user = "";
    private String password = "";
    private int proxyPort;

    public String getKey() {
        return user + "@" + incomingServer;
    }

    /**
     * 0 is POP3, 1 is IMAP.
     */
    public int getProtocol() {
        return protocol;
    }

    /**
     * The value is the index chosen in the setup dialog's protocol list, and openInbox treats any
     * value other than 0 as IMAP.
     */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getIncomingServer() {
        return incomingServer;
    }

    public void setIncomingServer(String incomingServer) {
        this.incomingServer = incomingServer;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The local port that relays to this account's server in proxy mode.
     */
    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }
}
