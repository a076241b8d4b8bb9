/*
 * Builds the main frame around a message selector and a status line, and listens through
 * DispatcherSupport for status texts. main runs the modal setup dialog first when no account
 * exists, then shows the frame and calls openInbox, reporting any failure in the log and on the
 * status line. openInbox announces the INBOX as the selected folder (401) and schedules a poll
 * every 30 seconds.
 */
package com.telnorix.mail.icep.gui;

import com.telnorix.mail.icep.ApplicationModel;
import com.telnorix.mail.icep.Server;
import com.telnorix.mail.icep.ServerManager;
import com.telnorix.mail.icep.event.DispatcherSupport;
import com.telnorix.mail.icep.event.FolderChangeEvent;
import com.telnorix.mail.icep.event.MessageChangeEvent;
import com.telnorix.mail.icep.event.MessageChangeListener;
import com.telnorix.mail.icep.util.ProxyServersManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.TimerTask;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The main window: the message table of the first account's INBOX and a status line. It runs
 * the proxies of the accounts in proxy mode.
 */
public class IcepUi extends JFrame implements MessageChangeListener {
    protected MainMessageSelector selector;
    protected JLabel status = new JLabel(" ");
    protected ProxyServersManager proxies;

    public IcepUi() {
        super("mailicep");
        selector = new MainMessageSelector(this);
        getContentPane().add(selector, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        JMenu menu = new JMenu("File");
        JMenuItem setup = new JMenuItem("Setup...");
        setup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is modal, so this call returns only after Finish or Cancel disposes
                // it.
                new SetupWizard(IcepUi.this).setVisible(true);
            }
        });
        menu.add(setup);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);
        // This registration is what routes fireMessageStatusEvent texts, from any caller, onto
        // this frame's status line.
        DispatcherSupport.getInstance().addMessageChangeListener(this);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(700, 450);
        proxies = new ProxyServersManager();
    }

    /**
     * Shows status texts (301) on the status line.
     */
    public void messageChanged(MessageChangeEvent e) {
        if (e.getType() == 301) {
            status.setText((String) e.getData());
        }
    }

    /**
     * Opens the first account's store and selects its INBOX. While the folder is open it is
     * polled, so the server's new and removed messages come as javax.mail events.
     */
    public void openInbox() throws MessagingException {
        // With no account saved, [0] throws ArrayIndexOutOfBoundsException, which main's catch
        // reports.
        Server server = ServerManager.getInstance().get()[0];
        // Each call creates a fresh Session with empty properties; protocol 0 picks pop3 and any
        // other value picks imap.
        Store store = Session.getInstance(new Properties()).getStore(
                server.getProtocol() == 0 ? "pop3" : "imap");
        store.connect(server.getIncomingServer(), server.getPort(), server.getUser(),
                server.getPassword());
        // The folder is announced here, not opened. DispatcherSupport attaches its listeners to
        // the folder and its store before the folder listeners hear of it.
        DispatcherSupport.getInstance().fireFolderChangeEvent(
                new FolderChangeEvent(this, 401, store.getFolder("INBOX"), null));
        selector.timer.schedule(new TimerTask() {
            public void run() {
                try {
                    Folder folder = DispatcherSupport.getInstance().getSelectedFolder();
                    // Skipping a folder that is not open keeps the poll from failing while the
                    // INBOX is closed or unselected.
                    if (folder != null && folder.isOpen()) {
                        folder.getMessageCount();
                    }
                } catch (MessagingException e) {
                    // Failures are printed only in debug mode and are not thrown out of run().
                    ApplicationModel.getInstance().debug("IcepUi poll failed", e);
                }
            }
        }, 30000, 30000);
    }

    /**
     * Asks for an account first when there is none.
     */
    public static void main(String[] args) {
        // The dialog is modal, so the frame is built only after it closes, whether or not an
        // account was saved.
        if (ServerManager.getInstance().get().length == 0) {
            new SetupWizard(null).setVisible(true);
        }
        IcepUi ui = new IcepUi();
        ui.setVisible(true);
        try {
            ui.openInbox();
        } catch (Exception e) {
            ApplicationModel.getInstance().log("IcepUi cannot open the INBOX", e);
            DispatcherSupport.getInstance().fireMessageStatusEvent("Cannot open the INBOX: " + e);
        }
    }
}
