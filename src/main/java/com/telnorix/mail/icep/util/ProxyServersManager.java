package com.telnorix.mail.icep.util;

import com.telnorix.mail.icep.ApplicationModel;
import com.telnorix.mail.icep.Server;
import com.telnorix.mail.icep.ServerManager;
import com.telnorix.mail.icep.event.AccountChangeEvent;
import com.telnorix.mail.icep.event.AccountChangeListener;
import com.telnorix.mail.icep.event.ApplicationModeEvent;
import com.telnorix.mail.icep.event.ApplicationModeListener;
import com.telnorix.mail.icep.event.DispatcherSupport;
import com.telnorix.mail.icep.proxy.ProxyFactory;
import com.telnorix.mail.icep.proxy.ProxyServerI;

import java.util.Vector;

/**
 * This class finds and runs proxy servers for the configured servers.
 * It listens to account change events and refreshes the list accordingly.
 * It also listens to application mode changes and refreshes the list,
 * running the proxies only in one execution mode.
 * Note, this class creates a shutdown hook to close all listening servers.
 */
public class ProxyServersManager implements AccountChangeListener,
        ApplicationModeListener {
    private Vector proxies = new Vector();

    /**
     * Registers for account and mode events and a JVM shutdown hook that stops all proxies, then
     * builds the first proxy list.
     */
    public ProxyServersManager() {
        DispatcherSupport.getInstance().addAccountChangeListener(this);
        DispatcherSupport.getInstance().addApplicationModeListener(this);
        try {
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    shutdown();
                }
            });
            // failures to register the hook are ignored
        } catch (Throwable t) {
        }
        refresh();
    }

    public void accountChanged(AccountChangeEvent ev) {
        // Only account events of types 101, 102 and 103 rebuild the proxies.
        if (ev.type == 101
                || ev.type == 102
                || ev.type == 103) {
            refresh();
        }
    }

    public void applicationModeChanged(ApplicationModeEvent ev) {
        refresh();
    }

    /**
     * Stops each recorded proxy and empties the list. It is synchronized with refresh so a rebuild
     * never runs during a stop.
     */
    public synchronized void shutdown() {
        try {
            for (int i = 0; i < proxies.size(); i++) {
                ProxyServerI proxy = (ProxyServerI) proxies.elementAt(i);
                ApplicationModel
                        .getInstance()
                        .log(getClass().getName() + " shutting down " + proxy);
                proxy.shutdown();
            }
            proxies.removeAllElements();
        } catch (Throwable t) {
        }
    }

    public synchronized void refresh() {
        try {
            // Existing proxies are always stopped first, so repeated refreshes never leave two
            // proxies for one server. New ones start only in exec mode 102.
            shutdown();
            if (ApplicationModel.getConfig().getExecMode() == 102) {
                Server[] servers = ServerManager.getInstance().get();
                for (int i = 0; i < servers.length; i++) {
                    // only servers with protocol 0 or 1 get a proxy
                    if (servers[i].getProtocol() == 0
                            || servers[i].getProtocol() == 1) {
                        ProxyServerI proxy = ProxyFactory.getInstance()
                                .newProxyServer(servers[i]);
                        // Each proxy goes to ApplicationModel.newThread before being recorded for
                        // a later shutdown.
                        ApplicationModel.newThread(proxy);
                        proxies.addElement(proxy);
                    } else {
                        ApplicationModel.getInstance().debug(
                                "ProxyServersManager skipping server "
                                        + servers[i].getKey());
                    }
                }
            }
        } catch (Throwable t) {
            ApplicationModel.getInstance().log(
                    getClass().getName() + " failed: ", t);
        }
    }

}
