/*
 * Keeps the main message table in step with the folder chosen elsewhere in the UI. It listens to
 * the shared dispatcher for folder and message events, switches the selected folder and reloads
 * its rows on a background Refresher. refresh() stops any running Refresher (waiting up to about
 * five seconds), clears the model, shows a loading label and hands a new Refresher to
 * ApplicationModel.newThread. The Refresher opens the folder, fetches messages, fills the model,
 * swaps the table back in and restores a selection. selectedFolder, refresher, updater,
 * lastRefreshAt and the previous-selection fields are shared between the event handlers and the
 * loader. Swing layout changes are queued onto the event dispatch thread when called from
 * elsewhere.
 */
package com.telnorix.mail.icep.gui;

import com.telnorix.mail.icep.ApplicationModel;
import com.telnorix.mail.icep.event.DispatcherSupport;
import com.telnorix.mail.icep.event.FolderChangeEvent;
import com.telnorix.mail.icep.event.FolderChangeListener;
import com.telnorix.mail.icep.event.MessageChangeEvent;
import com.telnorix.mail.icep.event.MessageChangeListener;
import com.telnorix.mail.icep.util.MessageSorter;
import com.telnorix.mail.icep.util.MessageUtils;
import com.telnorix.mail.icep.util.ProxyFolder;
import com.telnorix.mail.nntp.Newsgroup;
import com.telnorix.util.DebugTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;

import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.event.FolderEvent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class MainMessageSelector extends MessageSelector implements FolderChangeListener,
        MessageChangeListener {
    /**
     * selectedFolder is the folder whose messages fill the table. previousSelectedFolder is
     * recorded by the Refresher so the next load of the same folder can restore the selected row.
     */
    protected Folder selectedFolder, previousSelectedFolder;
    protected int previousSelectedMessage;

    /**
     * Republishes this selector's own message-change events through the dispatcher, and registers
     * for dispatcher folder and message events; disposeOff removes both registrations.
     */
    public MainMessageSelector(final IcepUi parentFrame) {
        super(parentFrame);
        addMessageChangeListener(new MessageChangeListener() {
            public void messageChanged(MessageChangeEvent e) {
                DispatcherSupport.getInstance().fireMessageChangeEvent(e);
            }
        });
        DispatcherSupport.getInstance().addFolderChangeListener(this);
        DispatcherSupport.getInstance().addMessageChangeListener(this);
    }

    /**
     * For an NNTP folder, reopens it read-only when more than 15000 ms have passed since the last
     * reopen. Because lastSelected starts at 0, the first event always reopens. A failed open is
     * only logged, and the event is still passed on.
     */
    protected void fireMessageChangeEvent(final int type, final Object obj) {
        try {
            if (selectedFolder != null && MessageUtils.isNntp(selectedFolder)) {
                long now = System.currentTimeMillis();
                if ((now - lastSelected) > 15000) {
                    selectedFolder.open(Folder.READ_ONLY);
                    lastSelected = now;
                }
            }
        } catch (Exception ext) {
            ApplicationModel.getInstance().debug(
                    "MainMessageSelector.fireMessageChangeEvent failed to open", ext);
        }
        super.fireMessageChangeEvent(type, obj);
    }

    /**
     * Time of the latest refresh() call; case 301 in folderChanged reads it to decide between a
     * full reload and an incremental merge.
     */
    protected long lastRefreshAt;

    /**
     * Synchronized on this, so folder events are handled one at a time and refresh() calls from
     * here cannot overlap. Each event type is handled by behaviour only: clear, rename, merge,
     * remove, select or deselect.
     */
    public void folderChanged(final FolderChangeEvent e) {
        synchronized (this) {
            Folder f = null;
            boolean isSame = false;

            switch (e.getType()) {
            case 202:
                f = e.getFolder();
                try {
                    // With no folder selected, equals throws NullPointerException; this is
                    // swallowed and isSame stays false, so nothing changes.
                    isSame = selectedFolder.equals(f);
                } catch (Exception ignore) {
                }
                if (isSame) {
                    selectFolder(null);
                    refresh();
                }
                break;
            case 204:
                f = e.getFolder();
                FolderEvent eR = (FolderEvent) e.getFolderEvent();
                // Matches by full name rather than object identity, then adopts the folder object
                // carried in the FolderEvent as the new selection.
                if (selectedFolder != null && f != null && (selectedFolder.getFullName()
                        .equals(f.getFullName()))) {
                    selectFolder(eR.getNewFolder());
                    ApplicationModel.getInstance().log(
                            getClass().getName() + ".folderChanged setting folder to "
                                    + selectedFolder.getName());
                    refresh();
                }
                break;
            case 301: {

                try {
                    // Same null handling as above: no selected folder means the event is ignored.
                    isSame = selectedFolder.equals(e.getMessagesFolder());
                } catch (Exception ignore) {
                }

                try {
                    // A break inside this try leaves the whole switch, not just the try.
                    if (!isSame)
                        break;
                    // The selected row is captured before the model changes so nextMessage can
                    // reposition from it afterwards.
                    int selectedRow = table.getSelectedRow();
                    Message[] messages = e.getMessages();

                    // reload the whole folder unless it was refreshed within the last five seconds
                    if (System.currentTimeMillis() - lastRefreshAt > 5000 && messages != null
                            && messages.length > 0) {
                        // messages[0] is safe here because the enclosing condition requires at
                        // least one message.
                        if (ApplicationModel.getConfig().isDebug()) {
                            ApplicationModel
                                    .getInstance()
                                    .debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>MainMessageSelector refreshing entire folder because it received "
                                            + messages.length
                                            + " messages: "
                                            + messages[0].getSubject());
                            DispatcherSupport
                                    .getInstance()
                                    .fireMessageStatusEvent(
                                            ">>>>MainMessageSelector refreshing, received "
                                                    + messages.length + " messages: "
                                                    + messages[0].getSubject());
                        }
                        // The incremental path below runs only when the last refresh was within
                        // 5000 ms or the event carries no messages. For example, a refresh at t=0
                        // and an event at t=3000 gives 3000 > 5000 false, so the new messages are
                        // merged in place.
                        refresh();
                        break;
                    }

                    // indexOf relies on equals, so messages already in the model are not added
                    // twice when events repeat.
                    for (int i = 0; messages != null && i < messages.length; i++) {
                        if (model.messages.indexOf(messages[i]) == -1)
                            model.messages.add(messages[i]);
                    }
                    // The list is sorted only when the first message's folder is not NNTP. NNTP
                    // lists keep their order, with new messages appended at the end. A message
                    // without a folder is only logged.
                    if (model.messages.size() > 0) {
                        Message message0 = (Message) model.messages.get(0);
                        Folder folder0 = message0.getFolder();
                        if (folder0 != null && !MessageUtils.isNntp(folder0)) {
                            Collections.sort(model.messages, MessageSorter.MESSAGE_CMP);
                        } else if (folder0 == null) {
                            try {
                                ApplicationModel
                                        .getInstance()
                                        .debug(";;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;MainMessageSelector not sorting because message "
                                                + message0.getSubject()
                                                + " does not have folder ? "
                                                + message0.getClass().getName());
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    model.fireTableDataChanged();
                    table.nextMessage(selectedRow);
                    // Fires a 201 event with the first row's message when no valid row was
                    // selected before the change. For example, an empty table (selectedRow -1)
                    // that gains two messages fires with the message at index 0.
                    if ((selectedRow < 0 || selectedRow >= model.messages.size())
                            && model.messages.size() > 0) {
                        ArrayList al = new ArrayList();
                        al.add(model.messages.get(0));
                        fireMessageChangeEvent(201, al);
                    }

                } catch (Throwable th) {
                    ApplicationModel.getInstance().log(
                            getClass().getName()
                                    + ".folderChanged failed to add new message to folder to "
                                    + selectedFolder.getName(), th);
                }
            }
                break;
            case 302: {
                try {
                    isSame = selectedFolder.equals(e.getMessagesFolder());
                } catch (Exception ignore) {
                }

                try {
                    if (!isSame)
                        break;
                    int selectedRow = table.getSelectedRow();
                    Message[] messages = e.getMessages();

                    // Any non-empty removal list causes a full reload instead of in-place removal.
                    if (messages != null && messages.length > 0) {
                        refresh();
                        break;
                    }

                    for (int i = 0; messages != null && i < messages.length; i++) {
                        try {
                            // Matches by the configured message ID rather than object identity,
                            // removes the first match, and re-sorts non-NNTP lists.
                            String msgId = ApplicationModel.getConfig().getMessageID(
                                    messages[i]);
                            for (int j = 0; j < model.messages.size(); j++) {
                                Message msg = (Message) model.messages.get(j);
                                if (ApplicationModel.getConfig().getMessageID(msg).equals(
                                        msgId)) {
                                    model.messages.remove(j);
                                    if (model.messages.size() > 0) {
                                        Message message0 = (Message) model.messages.get(0);
                                        Folder folder0 = message0.getFolder();
                                        if (folder0 != null && !MessageUtils.isNntp(folder0)) {
                                            Collections.sort(model.messages,
                                                    MessageSorter.MESSAGE_CMP);
                                        }
                                    }
                                    break;
                                }
                            }
                        } catch (RuntimeException re) {
                            // A RuntimeException abandons in-place removal: the folder is reloaded
                            // and the method returns without the table update below.
                            refresh();
                            return;
                        } catch (Throwable th) {
                            ApplicationModel.getInstance().log(
                                    getClass().getName()
                                            + ".folderChanged failed to remove message to folder to "
                                            + selectedFolder.getName(), th);
                        }
                    }

                    model.fireTableDataChanged();
                    table.nextMessage(selectedRow);
                    if ((selectedRow < 0 || selectedRow >= model.messages.size())
                            && model.messages.size() > 0) {
                        ArrayList al = new ArrayList();
                        al.add(model.messages.get(0));
                        fireMessageChangeEvent(201, al);
                    }

                } catch (Throwable th) {
                    ApplicationModel.getInstance().log(
                            getClass().getName()
                                    + ".folderChanged failed to remove message to folder to "
                                    + selectedFolder, th);
                }
            }
                break;
            // Selects the event's folder when it can hold messages. Otherwise it clears any
            // selection. A MessagingException from getType also clears the selection.
            case 401:
                f = e.getFolder();
                try {
                    if (f != null && (f.getType() & Folder.HOLDS_MESSAGES) != 0) {
                        // -777 marks a count that could not be read. If the count fails
                        // repeatedly, -777 equals the stored folderCount, so a failure alone does
                        // not trigger a reload.
                        int mc = -777;
                        try {
                            mc = f.getMessageCount();
                        } catch (Exception ignore) {
                        }
                        // Reloads when the table or model is empty, when the event carries a
                        // different folder object (identity, not equals), or when the count
                        // changed. For example, a stored count of 42 with an incoming 42 and rows
                        // shown does nothing, while 43 reloads.
                        if (table.getRowCount() == 0 || model.getRowCount() == 0
                                || selectedFolder != f || folderCount != mc) {
                            folderCount = mc;
                            selectFolder(f);
                            refresh();
                        }
                    } else {
                        if (selectedFolder != null) {
                            selectFolder(null);
                            refresh();
                        }
                    }
                } catch (MessagingException e2) {
                    ApplicationModel.getInstance().log(
                            getClass().getName() + ".folderChanged failed to refresh", e2);
                    selectFolder(null);
                    refresh();
                }
                break;
            case 402:
                // Clears and reloads only if a folder is currently selected, so repeated events of
                // this type do nothing.
                if (selectedFolder != null) {
                    selectFolder(null);

                    refresh();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * A 201 event stores the current selection number, which the Refresher falls back on when
     * nothing is selected. A 101 event forces a full reload. Other types are ignored.
     */
    public void messageChanged(final MessageChangeEvent e) {
        switch (e.getType()) {
        case 201:
            previousSelectedMessage = getSelectedMessageNumber();
            break;
        case 202:
            break;
        case 101:
            refresh();
            break;
        default:
            break;
        }
    }

    /**
     * Adopts the dispatcher's folder only when none is selected yet, and stops any running
     * Refresher first. It refreshes in every case, so an existing selection is simply reloaded.
     * Failures are logged.
     */
    public void syncFolderWithDispatcher() {
        try {
            Folder newSelectedFolder = DispatcherSupport.getInstance().getSelectedFolder();
            if (selectedFolder == null && newSelectedFolder != null) {
                try {
                    if (updater != null) {
                    }
                    if (refresher != null) {
                        refresher.die();
                    }
                } catch (Throwable ignore) {
                }
                selectFolder(newSelectedFolder);
            }
            refresh();
        } catch (Throwable th) {
            ApplicationModel.getInstance().log(
                    getClass().getName() + ".syncFolderWithDispatcher failed", th);
        }
    }

    /**
     * A previous folder is closed only when it is a Newsgroup that differs by identity from the
     * new one; close(false) does not expunge deleted messages.
     */
    public void selectFolder(Folder newSelected) {
        if (this.selectedFolder != null && newSelected != this.selectedFolder) {
            if (this.selectedFolder instanceof Newsgroup) {
                try {
                    if (this.selectedFolder.isOpen())
                        this.selectedFolder.close(false);
                    ApplicationModel.getInstance().debug(
                            "MainMessageSelector closed old selected folder "
                                    + this.selectedFolder);
                } catch (Exception ignore) {
                }
            }
        }
        this.selectedFolder = newSelected;
        updateHeader(newSelected);
        // draftOrSentFolder is set when the new folder's name equals the configured sent or drafts
        // name. A null folder keeps the old flag, and an exception resets it to false. Columns are
        // rebuilt only when the flag flips: Inbox to Sent rebuilds them, while Sent to Drafts does
        // not.
        boolean oldDraftOrSentFolder = this.draftOrSentFolder;
        try {
            String sentFolderName = ApplicationModel.getConfig().getSentFolder();
            String draftsFolderName = ApplicationModel.getConfig().getDraftsFolder();
            if (newSelected != null)
                this.draftOrSentFolder = newSelected.getName().equals(sentFolderName)
                        || newSelected.getName().equals(draftsFolderName);
        } catch (Exception ext) {
            ext.printStackTrace();
            this.draftOrSentFolder = false;
        }
        if (oldDraftOrSentFolder != this.draftOrSentFolder) {
            model.initColumns();
            model.fireTableStructureChanged();
            model.initRenderers();
        }
    }

public void updateHeader(Folder newSelected) {	
    if (this.selectedFolder != null) {
		String nameQualifier = this.selectedFolder.getName();
		if (this.selectedFolder instanceof ProxyFolder){
    		ProxyFolder proxyFolder = (ProxyFolder)this.selectedFolder;
    		nameQualifier = nameQualifier +"@"+proxyFolder.getAccount().getIncomingServer();
		}
		DispatcherSupport.getInstance().fireMessageStatusEvent(nameQualifier);
		}
}

    /**
     * Unregisters both dispatcher listeners and cancels the timer; call it once the selector is
     * discarded.
     */
    public void disposeOff() {
        DispatcherSupport.getInstance().removeMessageChangeListener(this);
        DispatcherSupport.getInstance().removeFolderChangeListener(this);
        timer.cancel();
    }

    /**
     * Flags the current Refresher to stop, then polls its exited flag up to five times. Each poll
     * sleeps 1 s only while it has not exited, so the wait is at most about five seconds.
     */
    protected void refresh() {
        try {
            DebugTimer.getInstance().push(
                    "MainMessageSelector.refresh(" + selectedFolder + ")");

            // disable old threads
            lastRefreshAt = System.currentTimeMillis();
            try {
                if (updater != null) {
                }
                if (refresher != null) {
                    refresher.die();
                    for (int refreshWaits = 0; refreshWaits < 5; refreshWaits++) {
                        if (!refresher.exited) {
                            try {
                                Thread.currentThread().sleep(1000);
                            } catch (InterruptedException ie) {
                            }
                        }
                    }
                }
            } catch (Throwable ignore) {
            }
            // Stamped again after the wait so the 5-second window in folderChanged counts from
            // when the new load starts.
            lastRefreshAt = System.currentTimeMillis();
            model.refresh(new Message[0]);
            setLoadingOn();
            // The new Refresher is stored before its thread exists, so the old Refresher's finally
            // block sees refresher != this and leaves the shared fields alone.
            refresher = new Refresher();
            updater = ApplicationModel.newThread(refresher);
        } finally {
            DebugTimer.getInstance().pop();
        }
    }

    /**
     * The current loader. refresh() replaces it, and its own finally block clears it only while it
     * is still current.
     */
    protected Refresher refresher;

    /**
     * Cancellation is cooperative: the loader checks isDead between steps and returns without
     * touching the model once die() has been called.
     */
    class Refresher implements Runnable {
        private boolean shutdown;
        private boolean exited;

        public void run() {
            try {
                if (isDead())
                    return;
                DebugTimer.getInstance().push(
                        "MainMessageSelector.run(" + selectedFolder + ")");

                // A folder that cannot hold messages is deselected. setLoadingOn shows no label
                // for such a folder, so there is nothing to swap back.
                if (selectedFolder != null && (selectedFolder.getType() & Folder.HOLDS_MESSAGES) == 0) {
                    selectFolder(null);
                    return;
                }

                if (isDead())
                    return;

                if (selectedFolder != null) {
                    // Restores a row only when the same folder object is reloaded; the selected
                    // message number minus one is used as the row index, with
                    // previousSelectedMessage used if nothing is selected. For example, number 5
                    // selected gives row 4. A different folder starts at row 0.
                    int selected = 0;
                    if (previousSelectedFolder == selectedFolder) {
                        selected = getSelectedMessageNumber();
                        if (selected == -1)
                            selected = previousSelectedMessage;
                        selected -= 1;
                    }
                    if (isDead())
                        return;
                    previousSelectedFolder = selectedFolder;
                    // The folder returned by MessageUtils.open becomes the selection, which reruns
                    // selectFolder's header and column updates.
                    selectFolder(MessageUtils.open(selectedFolder));
                    if (isDead())
                        return;
                    boolean fetch = false;
                    // fetch becomes true if any configured column name starts with "attachment",
                    // ignoring case, such as "Attachments".
                    String tableColumns[] = ApplicationModel.getConfig().getMessageHeadersColumns();
                    if (isDead())
                        return;
                    for (int i = 0; i < tableColumns.length; i++) {
                        if (tableColumns[i].toLowerCase().startsWith("attachment")) {
                            fetch = true;
                            break;
                        }
                    }

                    if (isDead())
                        return;
                    Message messages[] = MessageUtils.fetch(selectedFolder, null, null, false, null,
                            false, true, null);
                    // A null fetch result is treated as an empty folder.
                    if (messages == null)
                        messages = new Message[0];
                    if (isDead())
                        return;
                    // load the contents up front so attachment columns can be shown
                    if (fetch && !MessageUtils.isNntp(selectedFolder))
                        for (int i = 0; i < messages.length; i++) {
                            if (isDead())
                                return;
                            try {
                                messages[i].getContent();
                            } catch (Throwable ignore) {
                            }
                        }
                    if (isDead())
                        return;
                    model.refresh(messages);
                    setLoadingOff();
                    if (isDead())
                        return;
                    // Clamps the restored row into range. For example, row 10 with 7 messages
                    // walks down to 6, and a negative row becomes 0.
                    if (messages.length > 0) {
                        if (selected > 0) {
                            while (selected >= messages.length) {
                                selected--;
                            }
                        }
                        if (selected < 0)
                            selected = 0;

                        if (isDead())
                            return;
                        if (selected < messages.length) {
                            table.getSelectionModel().setSelectionInterval(selected, selected);
			                final int row = table.getSelectedRow();
		                    if (isDead())
		                        return;
			                if (row != -1) {
					            // Scrolling runs on the event dispatch thread, and the row is held
					            // in a final local so the queued Runnable can use it.
					            if (SwingUtilities.isEventDispatchThread()){
					                Rectangle cell = table.getCellRect(row, 0, true);
					                table.scrollRectToVisible(cell);
					            } else {
								    SwingUtilities.invokeLater(new Runnable() {
								        public void run() {
										    Rectangle cell = table
												    .getCellRect(row, 0, true);
										    table.scrollRectToVisible(cell);
									    }
								    });
						        }
					        }
                        }
                    }
                    if (isDead())
                        return;
                } else {
                    if (isDead())
                        return;
                    model.refresh(new Message[0]);
                    setLoadingOff();
                }
            } catch (FolderNotFoundException fnfe) {
                if (isDead())
                    return;
                model.refresh(new Message[0]);
                setLoadingOff();
            } catch (Throwable ex) {
                ApplicationModel.getInstance().log(
                        "Unable to retrieve messages from folder " + selectedFolder, ex);
                if (isDead())
                    return;
                model.refresh(new Message[0]);
                setLoadingOff();
            } finally {
                // Clears the shared fields, unless a newer Refresher holds them, and sets exited so
                // the wait loop in refresh() stops sleeping.
                if (refresher == this) {
                    updater = null;
                    refresher = null;
                }
                exited = true;
                DebugTimer.getInstance().pop(); // don't leave anything hanging
            }
        }

        /**
         * Only sets the flag; the thread ends at its next isDead check, and refresh() waits for
         * exited.
         */
        private synchronized void die() {
            this.shutdown = true;
        }

        private synchronized boolean isDead() {
            return this.shutdown;
        }
    }

    /**
     * Replaces every child with a BorderLayout holding the label in the centre and empty labels on
     * the edges. invalidate and validate relay it out at once. Callers run it on the event
     * dispatch thread.
     */
    protected void setLoadingOn(JLabel loading) {
        removeAll();
        setLayout(new BorderLayout());

        add(new JLabel(""), BorderLayout.NORTH);
        add(new JLabel(""), BorderLayout.SOUTH);
        add(new JLabel(""), BorderLayout.EAST);
        add(new JLabel(""), BorderLayout.WEST);
        add(loading, BorderLayout.CENTER);

        invalidate();
        validate();
    }

    /**
     * Shows a "loading folder" label in place of the message table
     */
    protected void setLoadingOn() {
        try {
            // A folder that cannot hold messages gets no label, matching the Refresher, which
            // returns early for such folders.
            if (selectedFolder != null && (selectedFolder.getType() & Folder.HOLDS_MESSAGES) == 0) {
                return;
            }

            // With no folder selected, the label keeps empty text.
            final JLabel loading = new JLabel("");
            if (selectedFolder != null) {
            	String nameQualifier = this.selectedFolder.getName();
        		if (this.selectedFolder instanceof ProxyFolder){
            		ProxyFolder proxyFolder = (ProxyFolder)this.selectedFolder;
            		// A ProxyFolder is shown as "name-user@server", which is then filled into the
            		// "mailicep.gui.loadingFolder" message format.
            		nameQualifier = nameQualifier +"-"+proxyFolder.getAccount().getUser()+"@"+proxyFolder.getAccount().getIncomingServer();
        		}
				loading.setText(ApplicationModel.getConfig().messageFormatWithKey(
						"mailicep.gui.loadingFolder", new Object[] {nameQualifier }));
			}

            loading.setOpaque(true);
            loading.setBackground(Color.white);
            loading.setForeground(Color.black);

            if (SwingUtilities.isEventDispatchThread()) {
                setLoadingOn(loading);
            } else {

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setLoadingOn(loading);
                    }
                });
            }
        } catch (Exception ex) {
            ApplicationModel.getInstance().log(
                    getClass().getName() + ".setLoadingOn failed " + selectedFolder, ex);
            // If building the label fails, the table is put back so the panel is not left blank.
            setLoadingOff();
        }
    }

    /**
     * Puts the message table back in place of the "loading folder" label
     */
    private void _setLoadingOff() {
        // A new JScrollPane wraps the table each time it is swapped back in.
        removeAll();
        setLayout(new BorderLayout());
        add(new JScrollPane(this.table), BorderLayout.CENTER);

        invalidate();
        validate();
    }

    /**
     * Runs directly on the event dispatch thread and is queued otherwise, because the Refresher
     * calls it from its own thread.
     */
    protected void setLoadingOff() {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                _setLoadingOff();
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _setLoadingOff();
                    }
                });
            }
        } catch (Exception ex) {
            ApplicationModel.getInstance().log(
                    getClass().getName() + ".setLoadingOff failed " + selectedFolder, ex);
        }
    }

    /**
     * The last message count seen in case 401. It starts at -999 so it differs from the -777
     * failure marker on the first event.
     */
    protected int folderCount = -999;
    /**
     * Holds the value returned by ApplicationModel.newThread for the current Refresher; the
     * Refresher clears it when it finishes as the current loader.
     */
    protected Thread updater;
    /**
     * Created as a daemon timer so it does not keep the JVM alive; disposeOff cancels it.
     */
    protected Timer timer = new Timer(true);
    /**
     * Time of the last NNTP reopen in fireMessageChangeEvent; it starts at 0.
     */
    protected long lastSelected;
}
