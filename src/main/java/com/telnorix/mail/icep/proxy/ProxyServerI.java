package com.telnorix.mail.icep.proxy;

/**
 * A proxy that relays connections while it runs, until it is shut down.
 */
public interface ProxyServerI extends Runnable {
    void shutdown();
}
