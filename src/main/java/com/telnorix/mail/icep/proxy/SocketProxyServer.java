/*
 * Binds a loopback server socket on the account's proxy port at construction. Once run() is
 * started on a thread, it accepts clients in a loop, opens a socket to the real server for each
 * and starts two copy threads, one for each direction. Open sockets are tracked so shutdown() can
 * close the listener and every relay, then wait for the accepting thread to finish.
 */
package com.telnorix.mail.icep.proxy;

import com.telnorix.mail.icep.ApplicationModel;
import com.telnorix.mail.icep.Server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Listens on the account's local proxy port and relays each connection byte for byte to the
 * account's server and port.
 */
public class SocketProxyServer implements ProxyServerI {
    private Server server;
    private ServerSocket listener;
    private Vector sockets = new Vector();
    /**
     * Set by run() so shutdown() can join it; volatile because shutdown runs on another thread.
     */
    private volatile Thread runner;

    public SocketProxyServer(Server server) throws IOException {
        this.server = server;
        // getByName(null) gives the loopback address, so only local clients can connect, and 50 is
        // the backlog of pending connections. A port already in use throws here.
        listener = new ServerSocket(server.getProxyPort(), 50, InetAddress.getByName(null));
    }

    public void run() {
        runner = Thread.currentThread();
        try {
            while (true) {
                Socket client = listener.accept();
                Socket remote;
                try {
                    remote = new Socket(server.getIncomingServer(), server.getPort());
                } catch (IOException e) {
                    ApplicationModel.getInstance().log(this + " cannot connect", e);
                    client.close();
                    // A failed remote connect drops only this client, and the loop keeps
                    // accepting.
                    continue;
                }
                sockets.addElement(client);
                sockets.addElement(remote);
                relay(client, remote);
                relay(remote, client);
            }
        } catch (IOException e) {
            // the listener was closed by shutdown
        }
    }

    /**
     * Copies from one socket to the other on its own thread; at the end both are closed.
     */
    private void relay(final Socket from, final Socket to) {
        ApplicationModel.newThread(new Runnable() {
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // one side closed
                }
                close(from);
                // Closing both ends makes the opposite relay's read fail, so that thread ends too
                // and closes them again, which has no further effect.
                close(to);
            }
        });
    }

    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
        sockets.removeElement(socket);
    }

    public void shutdown() {
        try {
            listener.close();
        } catch (IOException ignore) {
        }
        Object[] open = sockets.toArray();
        for (int i = 0; i < open.length; i++) {
            // The loop works on a copy, because close() removes each socket from the list.
            close((Socket) open[i]);
        }
        // the port is free again only when the accepting thread has left accept()
        try {
            if (runner != null) {
                // runner stays null if run() never started, and then there is nothing to wait for.
                runner.join();
            }
        } catch (InterruptedException ignore) {
        }
    }

    public String toString() {
        return "proxy localhost:" + server.getProxyPort() + " -> " + server.getIncomingServer()
                + ":" + server.getPort();
    }
}
