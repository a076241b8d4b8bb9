/*
 * Checks that the main window lists the IMAP inbox and follows changes on the server. A newly sent
 * mail must appear as a row. A message deleted and expunged by a second IMAP client must
 * disappear. The GreenMail server starts with two mails when the test instance is built, and
 * tearDown disposes the window and stops the server.
 */
package com.telnorix.mail.icep.gui;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telnorix.mail.icep.TestAccounts;
import com.telnorix.mail.icep.event.DispatcherSupport;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.After;
import org.junit.Test;

public class MailWindowTest {
    private GreenMail mail = TestAccounts.startMail(
            new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.IMAP },
            new String[] { "first", "second" });
    private IcepUi ui;

    @After
    public void tearDown() {
        ui.dispose();
        mail.stop();
    }

    @Test
    public void listsTheInboxAndFollowsTheServer() throws Exception {
        // The first account is aimed at the test server's IMAP port with proxy port 0 before the
        // window is built.
        TestAccounts.use(1, ServerSetupTest.IMAP.getPort(), 0);
        ui = new IcepUi();
        ui.openInbox();
        waitForRows(2);
        assertEquals("INBOX", ui.status.getText());
        // Column 1 of the table holds the subject and column 0 the sender.
        assertEquals("first", ui.selector.model.getValueAt(0, 1));
        assertEquals("alice@localhost", ui.selector.model.getValueAt(0, 0));

        TestAccounts.send("third");
        waitForRows(3);
        assertEquals("third", ui.selector.model.getValueAt(2, 1));

        // A separate store flags message 1 deleted and closes with expunge, so the window learns
        // of the removal only from the server.
        Store other = Session.getInstance(new Properties()).getStore("imap");
        other.connect("localhost", ServerSetupTest.IMAP.getPort(), "bob", "secret");
        Folder inbox = other.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        inbox.getMessage(1).setFlag(Flags.Flag.DELETED, true);
        inbox.close(true);
        other.close();
        waitForRows(2);
        // With the first message gone, "second" moves up to row 0.
        assertEquals("second", ui.selector.model.getValueAt(0, 1));
    }

    /**
     * Polls the open folder as the window's timer does, until the table has the rows.
     */
    private void waitForRows(int rows) throws Exception {
        // Up to 50 rounds of 200 ms, about ten seconds, are allowed before the final assertion
        // reports the wrong row count.
        for (int i = 0; i < 50 && ui.selector.model.getRowCount() != rows; i++) {
            Thread.sleep(200);
            Folder folder = DispatcherSupport.getInstance().getSelectedFolder();
            // On every sixth round (i = 5, 11, 17, ...) the message count is asked of the open
            // folder, which makes it contact the server and notice new or expunged messages.
            if (folder.isOpen() && i % 6 == 5) {
                folder.getMessageCount();
            }
        }
        assertEquals(rows, ui.selector.model.getRowCount());
    }
}
