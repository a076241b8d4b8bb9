/*
 * Swaps in a pending replacement of mailicep.jar, then starts the mbox filter client through
 * Launcher, and rolls back to the previous jar if that start fails. All jar paths are resolved
 * against the directory that holds Launcher's own code location, so the static fields must
 * initialize before main touches any file. main first settles the .new, .old and .bad copies, then
 * joins the command-line arguments and hands two classpath strings plus the client class name to
 * Launcher.main. If that call throws after an upgrade, main restores the old jar and calls
 * Launcher.main once more, outside any try.
 */
package telnorix;

import java.io.File;
import java.net.URI;

public class LaunchPlexMailerMboxFilter {
    /**
     * The code source location must be a file: URI, because the File(URI) constructor throws
     * IllegalArgumentException for any other scheme, and class initialization then fails.
     */
    static File classDir = new File(URI.create(
            Launcher.class
                    .getProtectionDomain().getCodeSource().getLocation()
                    .toString()));

    /**
     * Every jar named below is looked up in this directory. For example, with Launcher in
     * /opt/app/lib/launcher.jar, this is /opt/app/lib.
     */
    static File parentDir = classDir.getParentFile();

    /**
     * Falls back to ':' only when the property is absent. The first character is used as the entry
     * separator when the classpath strings are built.
     */
    public static char PATH_SEP = System.getProperty("path.separator", ":")
            .charAt(0);

    /**
     * The entries are written with ';' and then converted to PATH_SEP, so on a ':' platform
     * "/opt/app/lib/Tidy.jar;/opt/app/lib/acrobat.jar" becomes
     * "/opt/app/lib/Tidy.jar:/opt/app/lib/acrobat.jar". This list leaves out mailicep.jar. The
     * "../data" entry has no directory prefix, so it resolves against the process working
     * directory, not parentDir.
     */
    public static String COMPONENT_CP = (new StringBuffer()
            .append(parentDir.getAbsolutePath())
            .append("/Tidy.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/acrobat.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/ie-stubs.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/xxx.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/netscape-stubs.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/MRJToolkitStubs.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/activation.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/jlfgr-1_0.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/mail.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/mbox.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/meta-inf.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/oro_re.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/pop3.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/plexresource.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/xalan.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/xerces.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/style-apachexml.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/stylebook-1.0-b2.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/ant.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/sunjce_provider.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/local_policy.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/jce1_2_1.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/US_export_policy.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/dnsjava.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/nntp.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/l_jsse.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/jnet.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/g_jsse.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/bcmail-jdk13-114.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/bcprov-jdk14-114.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/javax-sasl.jar;")
            .append("../data;")
            .append(parentDir.getAbsolutePath())
            .append("/jnlp.jar").toString()).replace(
            ';',
            PATH_SEP);

    /**
     * Holds the same jars as COMPONENT_CP plus mailicep.jar, with "../data" placed before the
     * bcmail, bcprov and javax-sasl entries rather than just before jnlp.jar. Editing a jar name
     * means changing both lists.
     */
    public static String CP = (new StringBuffer()
            .append(parentDir.getAbsolutePath())
            .append("/Tidy.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/mailicep.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/acrobat.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/ie-stubs.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/xxx.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/netscape-stubs.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/MRJToolkitStubs.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/activation.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/jlfgr-1_0.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/mail.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/mbox.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/meta-inf.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/oro_re.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/pop3.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/plexresource.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/xalan.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/xerces.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/style-apachexml.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/stylebook-1.0-b2.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/ant.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/sunjce_provider.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/local_policy.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/jce1_2_1.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/US_export_policy.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/dnsjava.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/nntp.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/l_jsse.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/jnet.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/g_jsse.jar;")
            .append("../data;")
            .append(parentDir.getAbsolutePath())
            .append("/bcmail-jdk13-114.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/bcprov-jdk14-114.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/javax-sasl.jar;")
            .append(parentDir.getAbsolutePath())
            .append("/jnlp.jar").toString()).replace(';',
            PATH_SEP);

    /**
     * The result depends on these files in parentDir: mailicep.jar is the live jar, .new is a
     * pending upgrade, .old is the previous jar and .bad is an upgrade that failed to launch.
     */
    public static void main(String args[]) {
        String jarName = "mailicep.jar";
        File backupFile = new File(parentDir, jarName + ".old");
        File destFile = new File(parentDir, jarName);
        File upgradeFile = new File(parentDir, jarName + ".new");
        File badBackupFile = new File(parentDir, jarName + ".bad");
        // Computed before any renaming, so it records whether a non-empty .new existed at startup.
        // It later decides whether a launch failure triggers a rollback.
        boolean upgraded = upgradeFile.exists() && upgradeFile.length() > 0;
        // install a pending upgrade, keeping the current jar as a backup
        if (upgradeFile.exists() && upgradeFile.length() == 0) {
            // An empty .new is discarded and not installed, and upgraded stays false for it.
            upgradeFile.delete();
        } else if (upgradeFile.exists()) {
            if (backupFile.exists()) {
                backupFile.delete();
            }
            // The result of this rename is not checked. If it fails, the retry loop below will not
            // delete the live jar, because the .old file does not exist.
            destFile.renameTo(backupFile);
            // A false result here starts the retry loop. For example, the rename can fail while
            // the live jar is still held open.
            boolean renamed = upgradeFile.renameTo(destFile);
            try {
                if (!renamed) {
                    // Retries up to 10 times, 5 s apart, so this waits at most about 50 s. Each
                    // try deletes the destination before renaming, when the backup was made.
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.currentThread().sleep(5000);
                        } catch (InterruptedException ignore) {
                        }
                        // The jar is deleted only when a backup exists, so the retry never leaves
                        // the directory with no usable copy.
                        if (destFile.exists() && backupFile.exists()) {
                            destFile.delete();
                        }
                        // Also counts as done when a jar of the same size as .new is already in
                        // place, even if this rename failed. A missing destination reports length
                        // 0, so it never matches a non-empty .new.
                        if (upgradeFile.renameTo(destFile)
                                || upgradeFile.length() == destFile.length()) {
                            System.out.println("Renamed " + upgradeFile + " to "
                                    + destFile);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("Upgraded " + destFile);
        }

        // The arguments reach the client as one space-joined string, so {"in.mbox", "-v"} becomes
        // "in.mbox -v". Boundaries inside arguments that contain spaces are lost.
        StringBuffer arguments = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                arguments.append(' ');
            arguments.append(args[i]);
        }
        try {
            // Launcher receives six values in this order: "deplibs", COMPONENT_CP, CP, "deplibs",
            // the client class name and the joined arguments.
            Launcher.main(new String[] { "deplibs", COMPONENT_CP, CP, "deplibs",
                    "com.telnorix.mail.icep.tools.MboxFilterClient",
                    arguments.toString() });
        } catch (Throwable ex) {
            // launch failed after an upgrade: restore the previous jar and try again; any other
            // failure is the program's own and leaves main
            if (!upgraded) {
                throw ex;
            }
            // Without an .old copy, nothing is moved and the same jar is launched again.
            if (backupFile.exists()) {
                if (badBackupFile.exists()) {
                    badBackupFile.delete();
                }
                // The failing jar is kept as .bad, replacing any earlier one, before the backup
                // becomes the live jar again.
                destFile.renameTo(badBackupFile);
                backupFile.renameTo(destFile);
                System.out.println("Revereted to old " + destFile);
            }
            // This second attempt is not wrapped in a try, so any failure it throws leaves main.
            Launcher.main(new String[] { "deplibs", COMPONENT_CP, CP, "deplibs",
                    "com.telnorix.mail.icep.tools.MboxFilterClient",
                    arguments.toString() });
        }

    }

}
