package com.telnorix.mail.icep.proxy;

import com.telnorix.mail.icep.Server;

import java.io.IOException;

public class ProxyFactory {
    private static ProxyFactory instance = new ProxyFactory();

    public static ProxyFactory getInstance() {
        return instance;
    }

    /**
     * A proxy listening on the account's local proxy port, relaying to its server.
     */
    public ProxyServerI newProxyServer(Server server) throws IOException {
        return new SocketProxyServer(server);
    }
}
