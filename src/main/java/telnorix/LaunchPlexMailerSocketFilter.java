/*
 * Starts the socket filter client through Launcher with two class paths built from jars beside
 * Launcher's own code location. Before launching, main swaps in a pending mailicep.jar.new: the
 * current jar becomes mailicep.jar.old and the new one takes its place, with timed retries if the
 * rename fails. The command-line arguments are joined into one string and handed on after the
 * class name. If the first launch after an upgrade throws, the old jar is restored and the launch
 * is tried once more.
 */
package telnorix;

import java.io.File;
import java.net.URI;

/**
 * Main entry point.
 */
public class LaunchPlexMailerSocketFilter {
    /**
     * Resolved from where Launcher was loaded, so the jars are found next to the launcher's
     * location and not in the working directory. For example, a location of /app/lib/launcher.jar
     * gives parentDir /app/lib.
     */
    static File classDir = new File(URI.create(Launcher.class.getProtectionDomain()
                                                  .getCodeSource().getLocation()
                                                  .toString()));
    static File parentDir = classDir.getParentFile();
    /**
     * Only the first character of the platform separator is kept, with ':' used when the property
     * is unset.
     */
    public static char PATH_SEP = System.getProperty("path.separator",
            ":").charAt(0);
    /**
     * Entries are joined with ';' and every ';' is then replaced by PATH_SEP, so on a ':' platform
     * "a.jar;b.jar" becomes "a.jar:b.jar". The "../data" entry is relative and resolves against
     * the working directory. This list leaves out mailicep.jar, which CP includes. These static
     * fields depend on earlier ones, so their textual order must stay, because parentDir must be
     * set before either list is built.
     */
    public static String COMPONENT_CP = new StringBuffer().append(parentDir.getAbsolutePath() +
                "/" + "Tidy.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "acrobat.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "ie-stubs.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "xxx.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "netscape-stubs.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "MRJToolkitStubs.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "activation.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "jlfgr-1_0.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "mail.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "mbox.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "meta-inf.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "oro_re.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "pop3.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "plexresource.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "xalan.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "xerces.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "style-apachexml.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "stylebook-1.0-b2.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "ant.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "sunjce_provider.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "local_policy.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "jce1_2_1.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "US_export_policy.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "dnsjava.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "nntp.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "l_jsse.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "jnet.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "g_jsse.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "bcmail-jdk13-114.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "bcprov-jdk14-114.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "javax-sasl.jar;")
                .append("../data;")
                .append(parentDir.getAbsolutePath() + "/" + "jnlp.jar")
                .toString().replace(';',
            PATH_SEP);
    /**
     * Holds the same jars as COMPONENT_CP plus mailicep.jar, with "../data" placed before the
     * Bouncy Castle jars instead of near the end.
     */
    public static String CP = new StringBuffer().append(parentDir.getAbsolutePath() +
                "/" + "Tidy.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "mailicep.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "acrobat.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "ie-stubs.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "xxx.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "netscape-stubs.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "MRJToolkitStubs.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "activation.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "jlfgr-1_0.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "mail.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "mbox.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "meta-inf.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "oro_re.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "pop3.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "plexresource.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "xalan.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "xerces.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "style-apachexml.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "stylebook-1.0-b2.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "ant.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "sunjce_provider.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "local_policy.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "jce1_2_1.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "US_export_policy.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "dnsjava.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "nntp.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "l_jsse.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "jnet.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "g_jsse.jar;")
                .append("../data;")
                .append(parentDir.getAbsolutePath() + "/" +
                "bcmail-jdk13-114.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "bcprov-jdk14-114.jar;")
                .append(parentDir.getAbsolutePath() + "/" +
                "javax-sasl.jar;")
                .append(parentDir.getAbsolutePath() + "/" + "jnlp.jar")
                .toString().replace(';',
            PATH_SEP);

    /**
     * Applies a pending mailicep.jar upgrade, then runs the socket filter
     * client through Launcher, reverting to the old jar if that fails right after the upgrade.
     */
    public static void main(String[] args) {
        // All four names live in parentDir. The .old, .new and .bad suffixes mark the backup, the
        // pending upgrade and a rejected upgrade.
        File current = new File(parentDir, "mailicep.jar");
        File old = new File(parentDir, "mailicep.jar.old");
        File newf = new File(parentDir, "mailicep.jar.new");
        File bad = new File(parentDir, "mailicep.jar.bad");

        // Computed before the empty file is deleted, so a zero-length mailicep.jar.new never
        // counts as an upgrade and never triggers the revert path later.
        boolean upgraded = newf.exists() && newf.length() > 0;
        if (newf.exists() && newf.length() == 0) {
            newf.delete();
        } else if (newf.exists()) {
            // Only one backup is kept, so a previous mailicep.jar.old is discarded before the
            // current jar takes its name.
            if (old.exists()) {
                old.delete();
            }

            // The result is not checked. If mailicep.jar does not exist, no backup is made, and a
            // later failed launch cannot revert.
            current.renameTo(old);

            // If this rename fails, the retry loop below runs, deleting the current jar before
            // each attempt once it is kept as the backup.
            boolean ok = newf.renameTo(current);

            try {
                if (!ok) {
                    // The loop makes up to 10 attempts with a 5 second pause before each one, so
                    // it waits at most about 50 seconds before going on with whatever jar is in
                    // place.
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.currentThread().sleep(5 * 1000);
                        } catch (InterruptedException e) {
                        }

                        if (current.exists() && old.exists()) {
                            current.delete();
                        }

                        // Equal file lengths also count as success. This covers a current jar that
                        // already matches the new one even though the rename reported failure.
                        if (newf.renameTo(current) ||
                                newf.length() == current.length()) {
                            System.out.println("Renamed " + newf + " to " +
                                current);

                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                // Failures during the upgrade are only printed. The launch below still runs.
                ex.printStackTrace();
            }

            // Printed whether or not the retries succeeded.
            System.out.println("Upgraded " + current);
        }

        StringBuffer sb = new StringBuffer();
        int i;

        // Arguments are joined with single spaces into one string. For example, {"-p", "8080"}
        // becomes "-p 8080". An argument that contains a space cannot be told apart from two
        // arguments afterwards.
        for (i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }

            sb.append(args[i]);
        }

        try {
            // The launch arguments are passed in this order: the "deplibs" marker, COMPONENT_CP,
            // CP, the marker again, the client class name, and then the joined arguments as one
            // element.
            Launcher.main(new String[] {
                    "deplibs", COMPONENT_CP, CP, "deplibs",
                    "com.telnorix.mail.icep.tools.SocketFilterClient",
                    sb.toString()
                });
        } catch (Throwable ex) {
            // A Throwable from the first launch right after an upgrade reverts to
            // mailicep.jar.old, and the failing jar is kept as mailicep.jar.bad. Any other
            // failure is the program's own and leaves main.
            if (!upgraded) {
                throw ex;
            }
            // Without a backup, nothing is renamed, and the same jar is launched again.
            if (old.exists()) {
                // Only one rejected jar is kept, so an earlier mailicep.jar.bad is removed first.
                if (bad.exists()) {
                    bad.delete();
                }

                // The failing jar must move out of the way before the backup can take the name
                // mailicep.jar. These two renames must happen in this order.
                current.renameTo(bad);
                old.renameTo(current);
                System.out.println("Revereted to old " + current);
            }

            // This second attempt is outside the try block, so if it throws, the failure leaves
            // main and there is no further revert.
            Launcher.main(new String[] {
                    "deplibs", COMPONENT_CP, CP, "deplibs",
                    "com.telnorix.mail.icep.tools.SocketFilterClient",
                    sb.toString()
                });
        }
    }
}
