/*
 * A modal dialog that edits the first account and the run mode. It prefills its fields from
 * ServerManager and the settings. Finish writes the fields back into the account, saves the
 * settings file and fires the account and mode events through DispatcherSupport. Cancel closes it
 * without changing anything, and when no account exists, Finish creates and adds one.
 */
package com.telnorix.mail.icep.gui;

import com.telnorix.mail.icep.ApplicationModel;
import com.telnorix.mail.icep.Configuration;
import com.telnorix.mail.icep.Server;
import com.telnorix.mail.icep.ServerManager;
import com.telnorix.mail.icep.event.AccountChangeEvent;
import com.telnorix.mail.icep.event.ApplicationModeEvent;
import com.telnorix.mail.icep.event.DispatcherSupport;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The account and the run mode. Finish saves them and tells the program.
 */
public class SetupWizard extends JDialog {
    protected JComboBox protocol = new JComboBox(new String[] { "POP3", "IMAP" });
    protected JTextField incomingServer = new JTextField(20);
    /**
     * These defaults show when no account exists; 110 is the standard POP3 port.
     */
    protected JTextField port = new JTextField("110");
    protected JTextField user = new JTextField();
    protected JPasswordField password = new JPasswordField();
    protected JTextField proxyPort = new JTextField("1110");
    protected JComboBox mode = new JComboBox(new String[] { "client", "proxy" });

    public SetupWizard(Frame owner) {
        super(owner, "mailicep setup", true);
        Server[] servers = ServerManager.getInstance().get();
        if (servers.length > 0) {
            // Protocol 0 or 1 selects POP3 or IMAP, so the stored number is the list index.
            protocol.setSelectedIndex(servers[0].getProtocol());
            incomingServer.setText(servers[0].getIncomingServer());
            port.setText(String.valueOf(servers[0].getPort()));
            user.setText(servers[0].getUser());
            password.setText(servers[0].getPassword());
            proxyPort.setText(String.valueOf(servers[0].getProxyPort()));
        }
        // Exec mode 102 shows proxy and any other value shows client; Finish maps back, with
        // client saved as 101.
        mode.setSelectedIndex(ApplicationModel.getConfig().getExecMode() == 102 ? 1 : 0);

        // Zero rows with two columns lets the grid grow one row for each label and field pair.
        JPanel fields = new JPanel(new GridLayout(0, 2));
        fields.add(new JLabel("Protocol"));
        fields.add(protocol);
        fields.add(new JLabel("Server"));
        fields.add(incomingServer);
        fields.add(new JLabel("Port"));
        fields.add(port);
        fields.add(new JLabel("User"));
        fields.add(user);
        fields.add(new JLabel("Password"));
        fields.add(password);
        fields.add(new JLabel("Local proxy port"));
        fields.add(proxyPort);
        fields.add(new JLabel("Run mode"));
        fields.add(mode);

        JButton finish = new JButton("Finish");
        finish.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Any failure, including a port that is not a number, shows in a message box
                    // and leaves the dialog open for correction.
                    finish();
                    dispose();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(SetupWizard.this, ex.toString());
                }
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(finish);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Saves the account and the mode, then fires AccountChangeEvent (101 new, 102 changed) and,
     * when the mode changed, ApplicationModeEvent.
     */
    protected void finish() throws IOException {
        Server[] servers = ServerManager.getInstance().get();
        // servers[0] is the same object ServerManager holds, so setting its fields edits the
        // account in place without add().
        Server server = servers.length > 0 ? servers[0] : new Server();
        server.setProtocol(protocol.getSelectedIndex());
        server.setIncomingServer(incomingServer.getText().trim());
        server.setPort(Integer.parseInt(port.getText().trim()));
        server.setUser(user.getText().trim());
        // getPassword returns a char array, and the String made from it is what gets stored.
        server.setPassword(new String(password.getPassword()));
        server.setProxyPort(Integer.parseInt(proxyPort.getText().trim()));
        if (servers.length == 0) {
            ServerManager.getInstance().add(server);
        }
        Configuration config = ApplicationModel.getConfig();
        int execMode = mode.getSelectedIndex() == 1 ? 102 : 101;
        // Compared before setExecMode overwrites the old value: switching from 101 to 102 gives
        // true, and saving 101 again gives false.
        boolean modeChanged = config.getExecMode() != execMode;
        config.setExecMode(execMode);
        // Saves the whole settings file, so the exec mode set just above is written together with
        // the accounts.
        ServerManager.getInstance().save();
        DispatcherSupport.getInstance().fireAccountChangeEvent(
                new AccountChangeEvent(this, servers.length == 0 ? 101 : 102));
        if (modeChanged) {
            DispatcherSupport.getInstance().fireApplicationModeEvent(new ApplicationModeEvent(this));
        }
    }

    /**
     * Shows the dialog alone; the program ends when it closes.
     */
    public static void main(String[] args) {
        new SetupWizard(null).setVisible(true);
        // setVisible blocks until the modal dialog is disposed, so the exit follows Finish or
        // Cancel.
        System.exit(0);
    }
}
