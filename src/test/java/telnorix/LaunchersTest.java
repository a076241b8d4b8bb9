/*
 * Each test lays out an install folder with the built jar, its deplibs and a mailicep.jar.new. It
 * then runs the mbox filter launcher there as a child process and checks the output, the exit code
 * and which of the .old, .new and .bad files remain. One test upgrades to a copy of the same jar
 * and then runs again with an unknown filter. The other gives bytes that are not a jar.
 */
package telnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the built jar (target/mailicep.jar with target/deplibs) through a launcher, with a
 * pending upgrade beside it, in a folder whose name has a space.
 */
public class LaunchersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File install(byte[] upgrade) throws Exception {
        // newFolder creates this under the rule's folder, which is removed after each test.
        File dir = folder.newFolder("install dir");
        Files.copy(new File("target/mailicep.jar").toPath(), new File(dir, "mailicep.jar").toPath());
        File deplibs = new File(dir, "deplibs");
        deplibs.mkdir();
        File[] jars = new File("target/deplibs").listFiles();
        for (int i = 0; i < jars.length; i++) {
            Files.copy(jars[i].toPath(), new File(deplibs, jars[i].getName()).toPath());
        }
        Files.write(new File(dir, "mailicep.jar.new").toPath(), upgrade);
        return dir;
    }

    private String runMboxFilter(File dir, String filter, int exit) throws Exception {
        Process process = new ProcessBuilder(new String[] {
                System.getProperty("java.home") + "/bin/java", "-cp", "mailicep.jar",
                "telnorix.LaunchPlexMailerMboxFilter", filter }).directory(dir)
                .redirectErrorStream(true).start();
        OutputStream in = process.getOutputStream();
        in.write(("From a@x.org Mon Jan  1 10:00:00 2024\nFrom: a@x.org\nTo: b@x.org\n"
                + "Subject: hello\n\nbody\nmore\n"
                + "From b@x.org Mon Jan  1 10:00:00 2024\nSubject: ok - infringe\n\nbody\n").getBytes());
        // Closing stdin ends the input, so the filter can finish its two messages and exit.
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream output = process.getInputStream();
        byte[] buffer = new byte[4096];
        int n;
        // All output is read before waitFor, so a child writing more than the pipe holds cannot
        // block while the test waits on it.
        while ((n = output.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        assertEquals(exit, process.waitFor());
        return out.toString();
    }

    @Test
    public void installsAPendingUpgradeAndStartsIt() throws Exception {
        File dir = install(Files.readAllBytes(new File("target/mailicep.jar").toPath()));
        String out = runMboxFilter(dir, "mypackage.MyFilter", 0);
        assertTrue(out, out.contains("Upgraded "));
        assertTrue(out, out.contains("1 rejected: hello\n2 accepted by mailicep.myfilter: ok - infringe\n"));
        // After the upgrade, the previous jar is kept as .old and the .new file is consumed.
        assertTrue(new File(dir, "mailicep.jar.old").exists());
        assertFalse(new File(dir, "mailicep.jar.new").exists());
        // a later run that fails by itself keeps the upgraded jar
        out = runMboxFilter(dir, "mypackage.NoSuchFilter", 1);
        // The second run exits 1 because of the unknown filter. That failure must not be taken for
        // a broken upgrade, so no revert message appears.
        assertFalse(out, out.contains("Revereted"));
        assertTrue(new File(dir, "mailicep.jar.old").exists());
        assertFalse(new File(dir, "mailicep.jar.bad").exists());
    }

    @Test
    public void revertsABrokenUpgradeAndStartsTheOldJar() throws Exception {
        File dir = install("not a jar".getBytes());
        String out = runMboxFilter(dir, "mypackage.MyFilter", 0);
        assertTrue(out, out.contains("Revereted to old "));
        assertTrue(out, out.contains("1 rejected: hello\n2 accepted by mailicep.myfilter: ok - infringe\n"));
        // The broken bytes are kept unchanged as .bad, .old is gone, and the filter still printed
        // both lines, so the jar that ran was a working one.
        assertEquals("not a jar", new String(Files.readAllBytes(new File(dir, "mailicep.jar.bad").toPath())));
        assertFalse(new File(dir, "mailicep.jar.old").exists());
    }
}
