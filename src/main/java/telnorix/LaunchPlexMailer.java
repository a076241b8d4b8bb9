/*
 * Installs a pending upgrade of mailicep.jar from the directory that holds the launcher's jar,
 * then starts the mail GUI through Launcher with two classpaths built from jars in that directory.
 * The upgrade moves the current jar to mailicep.jar.old and mailicep.jar.new into its place,
 * retrying while the file stays locked. If the first launch throws after an upgrade, the new jar
 * becomes mailicep.jar.bad, the .old copy is restored and the launch runs once more. Both
 * classpaths are static fields computed when the class loads, so they follow parentDir.
 */
package telnorix;

import java.io.File;
import java.net.URI;

public class LaunchPlexMailer {
	/**
	 * parentDir is the directory holding the jar or directory that Launcher was loaded from, and
	 * all jar paths below are resolved against it.
	 */
	static File classDir = new File(URI.create(Launcher.class.getProtectionDomain().getCodeSource()
			.getLocation().toString()));
	static File parentDir = classDir.getParentFile();
	
	/**
	 * Falls back to ':' when the property is absent; the JVM normally gives ';' on Windows and ':'
	 * elsewhere.
	 */
	public static char PATH_SEP = System.getProperty("path.separator", ":").charAt(0);

	/**
	 * Entries are joined with ';' and then rewritten to PATH_SEP, so one literal serves each
	 * platform. Unlike CP it lacks mailicep.jar. Its "../data" entry resolves against the working
	 * directory, not parentDir.
	 */
	public static String COMPONENT_CP = (parentDir.getAbsolutePath()
			+ "/Tidy.jar;" + parentDir.getAbsolutePath() + "/acrobat.jar;"
			+ parentDir.getAbsolutePath() + "/ie-stubs.jar;"
			+ parentDir.getAbsolutePath() + "/xxx.jar;"
			+ parentDir.getAbsolutePath() + "/netscape-stubs.jar;"
			+ parentDir.getAbsolutePath() + "/MRJToolkitStubs.jar;" 
			+ parentDir.getAbsolutePath() + "/activation.jar;"
			+ parentDir.getAbsolutePath() + "/jlfgr-1_0.jar;"
			+ parentDir.getAbsolutePath() + "/mail.jar;"
			+ parentDir.getAbsolutePath() + "/mbox.jar;"
			+ parentDir.getAbsolutePath() + "/meta-inf.jar;"
			+ parentDir.getAbsolutePath() + "/oro_re.jar;"
			+ parentDir.getAbsolutePath() + "/pop3.jar;"
			+ parentDir.getAbsolutePath() + "/plexresource.jar;"
			+ parentDir.getAbsolutePath() + "/xalan.jar;"
			+ parentDir.getAbsolutePath() + "/xerces.jar;"
			+ parentDir.getAbsolutePath() + "/style-apachexml.jar;"
			+ parentDir.getAbsolutePath() + "/stylebook-1.0-b2.jar;"
			+ parentDir.getAbsolutePath() + "/ant.jar;"
			+ parentDir.getAbsolutePath() + "/sunjce_provider.jar;"
			+ parentDir.getAbsolutePath() + "/local_policy.jar;"
			+ parentDir.getAbsolutePath() + "/jce1_2_1.jar;"
			+ parentDir.getAbsolutePath() + "/US_export_policy.jar;"
			+ parentDir.getAbsolutePath() + "/dnsjava.jar;"
			+ parentDir.getAbsolutePath() + "/nntp.jar;"
			+ parentDir.getAbsolutePath() + "/l_jsse.jar;"
			+ parentDir.getAbsolutePath() + "/jnet.jar;"
			+ parentDir.getAbsolutePath() + "/g_jsse.jar;"
			+ parentDir.getAbsolutePath() + "/bcmail-jdk13-114.jar;"
			+ parentDir.getAbsolutePath() + "/bcprov-jdk14-114.jar;"
			+ parentDir.getAbsolutePath() + "/javax-sasl.jar;"
			+ "../data;" + parentDir.getAbsolutePath() + "/jnlp.jar").replace(
			';', PATH_SEP);
	
	/**
	 * The only one of the two lists holding mailicep.jar, the file that main swaps, so an upgrade
	 * changes what this classpath loads.
	 */
	public static String CP = (parentDir.getAbsolutePath()
		+ "/Tidy.jar;" + parentDir.getAbsolutePath() + "/acrobat.jar;"
		+ parentDir.getAbsolutePath() + "/ie-stubs.jar;"
		+ parentDir.getAbsolutePath() + "/xxx.jar;"
		+ parentDir.getAbsolutePath() + "/netscape-stubs.jar;"
		+ parentDir.getAbsolutePath() + "/MRJToolkitStubs.jar;" 
		+ parentDir.getAbsolutePath() + "/mailicep.jar;"
		+ parentDir.getAbsolutePath() + "/activation.jar;"
		+ parentDir.getAbsolutePath() + "/jlfgr-1_0.jar;"
		+ parentDir.getAbsolutePath() + "/mail.jar;"
		+ parentDir.getAbsolutePath() + "/mbox.jar;"
		+ parentDir.getAbsolutePath() + "/meta-inf.jar;"
		+ parentDir.getAbsolutePath() + "/oro_re.jar;"
		+ parentDir.getAbsolutePath() + "/pop3.jar;"
		+ parentDir.getAbsolutePath() + "/plexresource.jar;"
		+ parentDir.getAbsolutePath() + "/xalan.jar;"
		+ parentDir.getAbsolutePath() + "/xerces.jar;"
		+ parentDir.getAbsolutePath() + "/style-apachexml.jar;"
		+ parentDir.getAbsolutePath() + "/stylebook-1.0-b2.jar;"
		+ parentDir.getAbsolutePath() + "/ant.jar;"
		+ parentDir.getAbsolutePath() + "/sunjce_provider.jar;"
		+ parentDir.getAbsolutePath() + "/local_policy.jar;"
		+ parentDir.getAbsolutePath() + "/jce1_2_1.jar;"
		+ parentDir.getAbsolutePath() + "/US_export_policy.jar;"
		+ parentDir.getAbsolutePath() + "/dnsjava.jar;"
		+ parentDir.getAbsolutePath() + "/nntp.jar;"
		+ parentDir.getAbsolutePath() + "/l_jsse.jar;"
		+ parentDir.getAbsolutePath() + "/jnet.jar;"
		+ parentDir.getAbsolutePath() + "/g_jsse.jar;"
		+ "../data;"
		+ parentDir.getAbsolutePath() + "/bcmail-jdk13-114.jar;"
		+ parentDir.getAbsolutePath() + "/bcprov-jdk14-114.jar;"
		+ parentDir.getAbsolutePath() + "/javax-sasl.jar;"
		+ parentDir.getAbsolutePath() + "/jnlp.jar").replace(
		';', PATH_SEP);

	public static void main(String[] args) {
		// Sibling names follow from this, e.g. mailicep.jar.old, mailicep.jar.new and
		// mailicep.jar.bad, all in parentDir.
		String jarName = "mailicep.jar";
		File oldFile = new File(parentDir, jarName + ".old");
		File file = new File(parentDir, jarName);
		File newFile = new File(parentDir, jarName + ".new");
		File badFile = new File(parentDir, jarName + ".bad");
		// Read before any rename, so it records whether a non-empty .new existed at start; the
		// rollback below depends on it even when the rename later fails.
		boolean upgraded = newFile.exists() && newFile.length() > 0;
		// Install a pending upgrade, keeping the current jar as the .old backup
		if (newFile.exists() && newFile.length() == 0) {
			// An empty .new is removed without touching the current jar, and upgraded stays false.
			newFile.delete();
		} else if (newFile.exists()) {
			if (oldFile.exists()) {
				oldFile.delete();
			}
			// The result is ignored; if this move fails, the rename below may also fail and fall
			// into the retry loop.
			file.renameTo(oldFile);
			boolean renamed = newFile.renameTo(file);
			try {
				if (!renamed) {
					// The jar may still be locked; retry a few times
					for (int i = 0; i < 10; i++) {
						try {
							Thread.sleep(5 * 1000);
						} catch (InterruptedException e) {
						}
						// Deletes the current jar only while the .old backup exists, so a copy is
						// never lost.
						if (file.exists() && oldFile.exists()) {
							file.delete();
						}
						// Equal lengths also count as success. After ten tries, about 50 seconds,
						// the loop ends quietly and launching goes ahead.
						if (newFile.renameTo(file)
								|| newFile.length() == file.length()) {
							System.out.println("Renamed " + newFile + " to "
									+ file);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Printed whatever the rename outcome was.
			System.out.println("Upgraded " + file);
		}
		
		// Arguments are joined with single spaces into one string; with no arguments it is empty.
		StringBuffer params = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				params.append(' ');
			}
			params.append(args[i]);
		}
		try {
			Launcher.main(new String[] { "deplibs", 
					COMPONENT_CP, CP, "deplibs", 
					"com.telnorix.mail.icep.gui.IcepUi", params.toString() });
		} catch (Throwable t) {
			// Launch failed right after an upgrade: restore the previous jar and try again. Any
			// other failure is the program's own and leaves main.
			if (!upgraded) {
				throw t;
			}
			// Without a .old file nothing is swapped, and the retry runs the same jar again.
			if (oldFile.exists()) {
				if (badFile.exists()) {
					badFile.delete();
				}
				file.renameTo(badFile);
				oldFile.renameTo(file);
				System.out.println("Revereted to old " + file);
			}
			// This second attempt is unguarded, so its failure propagates out of main.
			Launcher.main(new String[] { "deplibs", 
					COMPONENT_CP, CP, "deplibs", 
					"com.telnorix.mail.icep.gui.IcepUi", params.toString() });
		}
	}
}
