/*
 * Fills in the setup wizard for a GreenMail POP3 account and calls finish. It then checks three
 * results: the saved configuration holds the account and exec mode 102, and a working relay exists
 * on the chosen proxy port. A proxy manager is created in exec mode 101 before the wizard runs.
 * Mode index 1 in the wizard is what leads to 102 in the saved file.
 */
package com.telnorix.mail.icep.gui;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telnorix.mail.icep.ApplicationModel;
import com.telnorix.mail.icep.Configuration;
import com.telnorix.mail.icep.TestAccounts;
import com.telnorix.mail.icep.tools.ProxyServerTest;
import com.telnorix.mail.icep.util.ProxyServersManager;

import java.io.InputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class SetupWizardTest {
    private GreenMail mail = TestAccounts.startMail(
            new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.POP3 },
            new String[] { "hello" });

    @After
    public void tearDown() {
        mail.stop();
    }

    @Test
    public void finishSavesTheAccountAndModeAndRebuildsTheProxies() throws Exception {
        ApplicationModel.getConfig().setExecMode(101);
        new ProxyServersManager();
        // A free port is picked so the new proxy cannot clash with a port already in use.
        int proxyPort = TestAccounts.freePort();
        SetupWizard wizard = new SetupWizard(null);
        wizard.protocol.setSelectedIndex(0);
        wizard.incomingServer.setText("localhost");
        wizard.port.setText(String.valueOf(ServerSetupTest.POP3.getPort()));
        wizard.user.setText("bob");
        wizard.password.setText("secret");
        // The leading space checks that finish accepts a padded number, since the saved value must
        // equal the plain port.
        wizard.proxyPort.setText(" " + proxyPort);
        wizard.mode.setSelectedIndex(1);
        wizard.finish();
        wizard.dispose();

        Properties saved = new Properties();
        // The saved configuration is read back as a class-path resource named Configuration.NAME,
        // so the file finish writes must be visible to this class loader.
        InputStream in = getClass().getClassLoader().getResourceAsStream(Configuration.NAME);
        saved.load(in);
        in.close();
        assertEquals("102", saved.getProperty("execMode"));
        assertEquals("localhost", saved.getProperty("server.0.incomingServer"));
        assertEquals(String.valueOf(proxyPort), saved.getProperty("server.0.proxyPort"));
        // A relay answering on the new port shows the proxies were rebuilt from the saved account.
        ProxyServerTest.assertRelays(proxyPort);
    }
}
