import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for a Razor-style catalogue server, which cannot be had here. Run it with
 * "java RazorCatalogue.java MBOX PORT": it loads the SHA-1 signatures of the bodies of the
 * messages in MBOX (each body: the lines after the headers' blank line, each ended by a newline,
 * up to the next "From " line) and then answers RazorClient on PORT: each line it reads is a hex
 * signature, and it writes back "known" or "unknown".
 */
public class RazorCatalogue {
    public static void main(String[] args) throws Exception {
        Set signatures = new HashSet();
        BufferedReader mbox = new BufferedReader(new FileReader(args[0]));
        StringBuffer body = null;
        String line;
        while ((line = mbox.readLine()) != null) {
            if (line.startsWith("From ") && line.indexOf('@') != -1) {
                add(signatures, body);
                body = null;
            } else if (body != null) {
                body.append(line).append('\n');
            } else if (line.length() == 0) {
                body = new StringBuffer();
            }
        }
        add(signatures, body);
        mbox.close();
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[1]));
        System.out.println("RazorCatalogue: " + signatures.size() + " signatures, port " + args[1]);
        while (true) {
            Socket socket = listener.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintStream out = new PrintStream(socket.getOutputStream(), true);
            while ((line = in.readLine()) != null) {
                out.println(signatures.contains(line.trim()) ? "known" : "unknown");
            }
            socket.close();
        }
    }

    static void add(Set signatures, StringBuffer body) throws Exception {
        if (body == null) {
            return;
        }
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(body.toString().getBytes());
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
        }
        signatures.add(hex.toString());
    }
}
