/*
 * When a non-empty mailicep.jar.new sits beside the directory Launcher was loaded from, main swaps
 * it in as mailicep.jar and keeps the previous jar as mailicep.jar.old; an empty .new is just
 * deleted. It then joins the command-line arguments into one string and calls Launcher.main with
 * the two classpath strings and the setup wizard class name. The upgraded flag, taken before any
 * renaming, decides whether a failed launch leads to rollback and a second launch.
 */
package telnorix;

import java.io.File;
import java.net.URI;

/**
 * This class provides a utility to upgrade mailicep.jar from mailicep.jar.new
 * before launching the setup wizard. The jar being replaced is kept as
 * mailicep.jar.old.
 * 
 * In the event of error (i.e. if the launch fails), the failed jar is renamed
 * to mailicep.jar.bad, the old jar is restored and the launch is retried.
 * 
 */
public class LaunchPlexMailerSetup {
	/**
	 * Location of the code source holding Launcher (a jar or a directory); its parent is the
	 * install directory that every jar entry below is resolved against.
	 */
	static File classDir = new File(URI.create(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toString()));
	static File parentDir = classDir.getParentFile();
	/**
	 * First character of the platform path separator, with ':' used when the property is unset.
	 */
	public static char PATH_SEP = System.getProperty("path.separator", ":").charAt(0);
    /**
     * Entries are written with ';' and then rewritten to PATH_SEP, so on Unix every ';' becomes
     * ':'. Unlike CP it leaves out mailicep.jar and puts ../data just before jnlp.jar. ../data is
     * relative, so it resolves against the working directory, not parentDir.
     */
    public static String COMPONENT_CP = (
       parentDir.getAbsolutePath() + "/Tidy.jar;" + parentDir.getAbsolutePath() + "/acrobat.jar;" + parentDir.getAbsolutePath() + "/ie-stubs.jar;" + parentDir.getAbsolutePath() + "/xxx.jar;" + parentDir.getAbsolutePath() + "/netscape-stubs.jar;" + parentDir.getAbsolutePath() + "/MRJToolkitStubs.jar;" + parentDir.getAbsolutePath() + "/activation.jar;" + parentDir.getAbsolutePath() + "/jlfgr-1_0.jar;" + parentDir.getAbsolutePath() + "/mail.jar;" + parentDir.getAbsolutePath() + "/mbox.jar;" + parentDir.getAbsolutePath() + "/meta-inf.jar;" + parentDir.getAbsolutePath() + "/oro_re.jar;" + parentDir.getAbsolutePath() + "/pop3.jar;" + parentDir.getAbsolutePath() + "/plexresource.jar;" + parentDir.getAbsolutePath() + "/xalan.jar;" + parentDir.getAbsolutePath() + "/xerces.jar;" + parentDir.getAbsolutePath() + "/style-apachexml.jar;" + parentDir.getAbsolutePath() + "/stylebook-1.0-b2.jar;" + parentDir.getAbsolutePath() + "/ant.jar;" + parentDir.getAbsolutePath() + "/sunjce_provider.jar;" + parentDir.getAbsolutePath() + "/local_policy.jar;" + parentDir.getAbsolutePath() + "/jce1_2_1.jar;" + parentDir.getAbsolutePath() + "/US_export_policy.jar;" + parentDir.getAbsolutePath() + "/dnsjava.jar;" + parentDir.getAbsolutePath() + "/nntp.jar;" + parentDir.getAbsolutePath() + "/l_jsse.jar;" + parentDir.getAbsolutePath() + "/jnet.jar;" + parentDir.getAbsolutePath() + "/g_jsse.jar;" + parentDir.getAbsolutePath() + "/bcmail-jdk13-114.jar;" + parentDir.getAbsolutePath() + "/bcprov-jdk14-114.jar;" + parentDir.getAbsolutePath() + "/javax-sasl.jar;" + "../data;" + parentDir.getAbsolutePath() + "/jnlp.jar")
			.replace(';', PATH_SEP);
	
    public static String CP = (
    		parentDir.getAbsolutePath() + "/Tidy.jar;" +
    		parentDir.getAbsolutePath() + "/mailicep.jar;" +
    		parentDir.getAbsolutePath() + "/acrobat.jar;" +
    		parentDir.getAbsolutePath() + "/ie-stubs.jar;" +
    		parentDir.getAbsolutePath() + "/xxx.jar;" +
    		parentDir.getAbsolutePath() + "/netscape-stubs.jar;" +
    		parentDir.getAbsolutePath() + "/MRJToolkitStubs.jar;" +
    		parentDir.getAbsolutePath() + "/activation.jar;" +
    		parentDir.getAbsolutePath() + "/jlfgr-1_0.jar;" +
    		parentDir.getAbsolutePath() + "/mail.jar;" +
    		parentDir.getAbsolutePath() + "/mbox.jar;" +
    		parentDir.getAbsolutePath() + "/meta-inf.jar;" +
    		parentDir.getAbsolutePath() + "/oro_re.jar;" +
    		parentDir.getAbsolutePath() + "/pop3.jar;" +
    		parentDir.getAbsolutePath() + "/plexresource.jar;" +
    		parentDir.getAbsolutePath() + "/xalan.jar;" +
    		parentDir.getAbsolutePath() + "/xerces.jar;" +
    		parentDir.getAbsolutePath() + "/style-apachexml.jar;" +
    		parentDir.getAbsolutePath() + "/stylebook-1.0-b2.jar;" +
    		parentDir.getAbsolutePath() + "/ant.jar;" +
    		parentDir.getAbsolutePath() + "/sunjce_provider.jar;" +
    		parentDir.getAbsolutePath() + "/local_policy.jar;" +
    		parentDir.getAbsolutePath() + "/jce1_2_1.jar;" +
    		parentDir.getAbsolutePath() + "/US_export_policy.jar;" +
    		parentDir.getAbsolutePath() + "/dnsjava.jar;" +
    		parentDir.getAbsolutePath() + "/nntp.jar;" + 
    		parentDir.getAbsolutePath() + "/l_jsse.jar;" +
    		parentDir.getAbsolutePath() + "/jnet.jar;" + 
    		parentDir.getAbsolutePath() + "/g_jsse.jar;" +
    		"../data;" +
    		parentDir.getAbsolutePath() + "/bcmail-jdk13-114.jar;" +
    		parentDir.getAbsolutePath() + "/bcprov-jdk14-114.jar;" +   	
    		parentDir.getAbsolutePath() + "/javax-sasl.jar;" +
    		parentDir.getAbsolutePath() + "/jnlp.jar")
			.replace(';', PATH_SEP);
	public static void main(final String args[]) {
		final String jarName = "mailicep.jar";
		final File oldFile = new File(parentDir, jarName + ".old");
		final File jarFile = new File(parentDir, jarName);
		final File newFile = new File(parentDir, jarName + ".new");
		final File badFile = new File(parentDir, jarName + ".bad");
		// Computed before the renames, because after a successful swap newFile no longer exists
		// and this test would give false.
		final boolean upgraded = newFile.exists() && newFile.length() > 0;
		if (newFile.exists() && newFile.length() == 0) {
			newFile.delete();
		} else if (newFile.exists()) {
			if (oldFile.exists()) {
				oldFile.delete();
			}
			// The result is ignored; when no current jar exists this rename fails and there is
			// simply no .old to roll back to.
			jarFile.renameTo(oldFile);
			boolean renamed = newFile.renameTo(jarFile);
			try {
				if (!renamed) {
					// Up to 10 retries, 5 seconds apart, so the wait is at most about 50 seconds.
					for (int i = 0; i < 10; i++) {
						try {
							Thread.currentThread().sleep(5000);
						} catch (InterruptedException ignore) {
						}
						// Whatever is left at the target name is removed before each retry of the
						// rename, once the current jar is kept as .old.
						if (jarFile.exists() && oldFile.exists()) {
							jarFile.delete();
						}
						// The loop also stops when the two lengths match. For example, if the .new
						// file is already gone, its length reads 0, so an empty jar at the target
						// name also counts as done.
						if (renamed = newFile.renameTo(jarFile)
								|| newFile.length() == jarFile.length()) {
							System.out.println("Renamed " + newFile + " to "
									+ jarFile);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("Upgraded " + jarFile);
		}
		// Builds one argument from all of args, separated by single spaces; for example {"-a",
		// "b"} becomes "-a b", and no arguments give "".
		final StringBuffer buffer = new StringBuffer();
		for (int i=0; i < args.length; i++) {
			if (i > 0) {
				buffer.append(' ');
			}
			buffer.append(args[i]);
		}
		try {
			// Six entries: the marker "deplibs", the component classpath, the full classpath,
			// "deplibs" again, the wizard class and the joined arguments. The same array is
			// rebuilt for the retry below.
			Launcher.main(new String[] {"deplibs", COMPONENT_CP, CP, "deplibs",
					"com.telnorix.mail.icep.gui.SetupWizard", buffer.toString()});
		} catch (final Throwable e) {
			// Rollback happens only right after an upgrade, and only when an .old jar exists.
			// Otherwise the upgraded launch is simply retried with the same jar; any failure
			// without an upgrade is the program's own and leaves main.
			if (!upgraded) {
				// Without an upgrade, no rename or second launch happens here.
				throw e;
			}
			if (oldFile.exists()) {
				// An earlier .bad is cleared first so that the failed jar can take its name.
				if (badFile.exists()) {
					badFile.delete();
				}
				jarFile.renameTo(badFile);				
				oldFile.renameTo(jarFile);				
				System.out.println("Revereted to old " + jarFile);
			}
			// This second launch is outside any try block, so a failure here leaves main.
			Launcher.main(new String[] {"deplibs", COMPONENT_CP, CP, "deplibs",
					"com.telnorix.mail.icep.gui.SetupWizard", buffer.toString()});
		}
	}
}
