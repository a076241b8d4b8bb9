/*
 * Shows messages in a table whose columns come from the settings' messageHeadersColumns, and reads
 * each cell from the message on demand. refresh swaps in a new message list. Selection changes
 * become MessageChangeEvents of type 201 carrying the selected Message objects, which go only to
 * listeners added on this panel. Table rows double as indexes into the model's list.
 */
package com.telnorix.mail.icep.gui;

import com.telnorix.mail.icep.ApplicationModel;
import com.telnorix.mail.icep.event.MessageChangeEvent;
import com.telnorix.mail.icep.event.MessageChangeListener;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table of messages, one row each, with the header columns of the settings. Selecting rows
 * fires a MessageChangeEvent (201) with the selected messages.
 */
public class MessageSelector extends JPanel {
    protected MessageTableModel model = new MessageTableModel();
    protected MessageTable table = new MessageTable();
    protected boolean draftOrSentFolder;
    private Vector listeners = new Vector();

    public MessageSelector(IcepUi parentFrame) {
        super(new BorderLayout());
        // The columns must exist before setModel, because JTable builds its columns from the model
        // at that point, and initRenderers needs those columns.
        model.initColumns();
        table.setModel(model);
        model.initRenderers();
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skipping adjusting events fires once per finished selection change rather than
                // on each step of a drag.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                ArrayList selected = new ArrayList();
                int[] rows = table.getSelectedRows();
                for (int i = 0; i < rows.length; i++) {
                    // Rows past the end of the list are dropped, so selected rows {0, 2} with two
                    // messages send a list holding only message 0.
                    if (rows[i] < model.messages.size()) {
                        selected.add(model.messages.get(rows[i]));
                    }
                }
                // An empty selection still fires, with an empty list.
                fireMessageChangeEvent(201, selected);
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * The number of the selected message, -1 when none is selected.
     */
    public int getSelectedMessageNumber() {
        int row = table.getSelectedRow();
        // getSelectedRow gives the lowest selected row or -1; with three messages, a row of 5 also
        // gives -1.
        if (row < 0 || row >= model.messages.size()) {
            return -1;
        }
        return ((Message) model.messages.get(row)).getMessageNumber();
    }

    public void addMessageChangeListener(MessageChangeListener l) {
        listeners.addElement(l);
    }

    protected void fireMessageChangeEvent(int type, Object obj) {
        MessageChangeEvent e = new MessageChangeEvent(this, type, obj);
        // Delivery works on a snapshot, so listeners may register during delivery without
        // affecting it.
        Object[] targets = listeners.toArray();
        for (int i = 0; i < targets.length; i++) {
            ((MessageChangeListener) targets[i]).messageChanged(e);
        }
    }

    public class MessageTable extends JTable {
        /**
         * Selects the row when it exists.
         */
        public void nextMessage(int row) {
            if (row >= 0 && row < getRowCount()) {
                // Changing the selection runs the selection listener, so this also fires a 201
                // event for the new row.
                getSelectionModel().setSelectionInterval(row, row);
            }
        }
    }

    public class MessageTableModel extends AbstractTableModel {
        public ArrayList messages = new ArrayList();
        private String[] columns;

        public void refresh(Message[] newMessages) {
            // The array is copied into a new list, so later changes to the array do not affect the
            // table.
            messages = new ArrayList(Arrays.asList(newMessages));
            // This is a data change, not a structure change, so the table keeps its columns and
            // the renderers set by initRenderers.
            fireTableDataChanged();
        }

        /**
         * The settings' header columns; in a drafts or sent folder From becomes To.
         */
        public void initColumns() {
            columns = ApplicationModel.getConfig().getMessageHeadersColumns();
            // The loop condition checks draftOrSentFolder on each pass, so with the flag false no
            // column is renamed.
            for (int i = 0; draftOrSentFolder && i < columns.length; i++) {
                if (columns[i].equals("From")) {
                    columns[i] = "To";
                }
            }
        }

        /**
         * Shows dates with their time in every column.
         */
        public void initRenderers() {
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
                protected void setValue(Object value) {
                    // getSentDate returns a Date, which would otherwise show through its toString;
                    // other values pass through unchanged.
                    super.setValue(value instanceof Date ? DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT).format((Date) value) : value);
                }
            };
            for (int i = 0; i < table.getColumnCount(); i++) {
                table.getColumnModel().getColumn(i).setCellRenderer(renderer);
            }
        }

        public int getRowCount() {
            return messages.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        public String getColumnName(int column) {
            return columns[column];
        }

        public Object getValueAt(int row, int column) {
            Message message = (Message) messages.get(row);
            try {
                // Four names get typed values. Any other column name is read as a raw header, so
                // "X-Mailer" shows its first value or an empty cell.
                if (columns[column].equals("Subject")) {
                    return message.getSubject();
                } else if (columns[column].equals("Date")) {
                    return message.getSentDate();
                } else if (columns[column].equals("From")) {
                    // Joins every sender address with commas; a message without a From header
                    // gives null.
                    return InternetAddress.toUnicodeString(message.getFrom());
                } else if (columns[column].equals("To")) {
                    return InternetAddress.toUnicodeString(
                            message.getRecipients(Message.RecipientType.TO));
                }
                String[] values = message.getHeader(columns[column]);
                return values == null ? null : values[0];
            } catch (MessagingException e) {
                // A failed header read shows as an empty cell instead of breaking the table's
                // painting.
                return null;
            }
        }
    }
}
