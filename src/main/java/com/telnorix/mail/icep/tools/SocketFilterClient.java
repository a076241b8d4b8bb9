package com.telnorix.mail.icep.tools;

import com.telnorix.mail.icep.ApplicationModel;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the port of args[0]; each connection sends an mbox, ends its output, and gets the
 * verdict lines of the filters named by the other arguments back.
 */
public class SocketFilterClient extends MboxFilterClient {
    public SocketFilterClient(String[] args) throws Exception {
        super(args, 1);
    }

    public static void main(String[] args) throws Exception {
        SocketFilterClient client = new SocketFilterClient(args);
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]));
        while (true) {
            Socket socket = listener.accept();
            try {
                client.filter(socket.getInputStream(), new PrintStream(socket.getOutputStream()));
            } catch (Exception e) {
                ApplicationModel.getInstance().log("SocketFilterClient failed", e);
            }
            socket.close();
        }
    }
}
