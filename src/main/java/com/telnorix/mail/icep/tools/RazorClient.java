package com.telnorix.mail.icep.tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.security.MessageDigest;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * Per message of an mbox on standard input, whether the catalogue server of args[0] (host:port)
 * knows the SHA-1 of its body. It sends the hex signature as a line and reads back "known" or
 * "unknown".
 */
public class RazorClient extends FilterClient {
    private PrintStream requests;
    private BufferedReader answers;

    public RazorClient(String server) throws Exception {
        int colon = server.indexOf(':');
        Socket socket = new Socket(server.substring(0, colon),
                Integer.parseInt(server.substring(colon + 1)));
        requests = new PrintStream(socket.getOutputStream(), true);
        answers = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    protected String judge(Message message) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        InputStream body = ((MimeMessage) message).getRawInputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = body.read(buffer)) != -1) {
            sha1.update(buffer, 0, n);
        }
        StringBuffer hex = new StringBuffer();
        byte[] digest = sha1.digest();
        for (int i = 0; i < digest.length; i++) {
            hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
        }
        requests.println(hex);
        return answers.readLine();
    }

    public static void main(String[] args) throws Exception {
        new RazorClient(args[0]).filter(System.in, System.out);
    }
}
