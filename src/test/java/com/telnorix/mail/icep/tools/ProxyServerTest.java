/*
 * Checks that ProxyServer relays a POP3 session to GreenMail and stops listening after an
 * application mode event. The test starts the proxy on a free port and calls assertRelays, which
 * reads a message through the proxy and then fires the mode change. tearDown fires the same change
 * again, so a proxy left open by an early failure is shut before GreenMail stops.
 */
package com.telnorix.mail.icep.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telnorix.mail.icep.ApplicationModel;
import com.telnorix.mail.icep.TestAccounts;
import com.telnorix.mail.icep.event.ApplicationModeEvent;
import com.telnorix.mail.icep.event.DispatcherSupport;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.After;
import org.junit.Test;

public class ProxyServerTest {
    /**
     * Built per test instance; the single string passed here equals the subject that assertRelays
     * later expects on message 1.
     */
    private GreenMail mail = TestAccounts.startMail(
            new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.POP3 },
            new String[] { "hello" });

    @After
    public void tearDown() {
        ApplicationModel.getConfig().setExecMode(101);
        DispatcherSupport.getInstance().fireApplicationModeEvent(new ApplicationModeEvent(this));
        mail.stop();
    }

    /**
     * Fetches a message through the proxy; in client mode the proxy is gone.
     */
    public static void assertRelays(int proxyPort) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        store.connect("localhost", proxyPort, "bob", "secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        assertEquals("hello", inbox.getMessage(1).getSubject());
        inbox.close(false);
        store.close();

        // This is the same mode change and event as in tearDown. Afterwards a plain connect to
        // proxyPort must be refused, and any error other than ConnectException fails the test.
        ApplicationModel.getConfig().setExecMode(101);
        DispatcherSupport.getInstance().fireApplicationModeEvent(new ApplicationModeEvent(store));
        try {
            new Socket("localhost", proxyPort).close();
            fail("the proxy still listens in client mode");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void relaysAPop3Session() throws Exception {
        int proxyPort = TestAccounts.freePort();
        // Passes GreenMail's POP3 port and the free port before main runs. main must return while
        // the proxy keeps listening, since assertRelays connects right after.
        TestAccounts.use(0, ServerSetupTest.POP3.getPort(), proxyPort);
        ProxyServer.main(new String[0]);
        assertRelays(proxyPort);
    }
}
