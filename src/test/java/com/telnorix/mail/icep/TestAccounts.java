/*
 * Helpers for tests that need a live mail server. startMail starts GreenMail with one user and
 * seeds it with one mail per subject. use then aims the first configured account at a chosen port
 * with that user's login. freePort finds unused ports for proxies and helper servers.
 */
package com.telnorix.mail.icep;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A GreenMail server with the account bob/secret, and the first configured account pointed at it.
 */
public class TestAccounts {
    public static GreenMail startMail(ServerSetup[] setups, String[] subjects) {
        GreenMail mail = new GreenMail(setups);
        mail.start();
        mail.setUser("bob@localhost", "bob", "secret");
        for (int i = 0; i < subjects.length; i++) {
            // Seeding sends through the SMTP test setup, so the setups passed in must include
            // SMTP.
            send(subjects[i]);
        }
        return mail;
    }

    public static void send(String subject) {
        GreenMailUtil.sendTextEmail("bob@localhost", "alice@localhost", subject, "body of " + subject,
                ServerSetupTest.SMTP);
    }

    public static Server use(int protocol, int port, int proxyPort) {
        Server[] servers = ServerManager.getInstance().get();
        // The first configured account is reused and overwritten; a new one is added only when
        // none exists.
        Server server = servers.length > 0 ? servers[0] : new Server();
        if (servers.length == 0) {
            ServerManager.getInstance().add(server);
        }
        server.setProtocol(protocol);
        server.setIncomingServer("localhost");
        server.setPort(port);
        server.setUser("bob");
        server.setPassword("secret");
        server.setProxyPort(proxyPort);
        return server;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose an unused port. The socket is closed before returning, so
        // the port could be taken again before the caller binds it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
