/*
 * Picks up a pending mailicep.jar.new before launching: an empty one is deleted, a non-empty one
 * replaces mailicep.jar, and the current jar is kept as mailicep.jar.old. All jar paths and both
 * classpath strings come from the directory that holds the launcher code. main then joins its
 * arguments into one string and passes it to Launcher.main with both classpaths and the client
 * class name. The upgraded flag set before the rename decides whether a launch failure is
 * rethrown, or is followed by moving the failing jar to .bad, restoring .old and launching once
 * more.
 */
package telnorix;

import java.io.File;
import java.net.URI;

/**
 * Applies any pending mailicep.jar upgrade, then starts BlackholeFilterClient through Launcher,
 * restoring the previous jar and retrying once if the launch of an upgraded jar throws.
 */
public class LaunchPlexMailerBlackholeFilter {
	// Directory (or jar) the launcher classes were loaded from
	static File classDir = 
			new File(URI.create(Launcher.class.getProtectionDomain().getCodeSource()
					.getLocation().toString()));
	/**
	 * The parent of the code source location is the directory all jars are resolved against; with
	 * the launcher at /opt/app/lib/x.jar, the classpaths start
	 * "/opt/app/lib/Tidy.jar:/opt/app/lib/acrobat.jar" on UNIX after ';' is replaced by PATH_SEP.
	 * The "../data" entry is left relative, so it depends on the working directory.
	 */
	static File parentDir = classDir.getParentFile();
	
	// Platform's path separator
	public static char PATH_SEP = System.getProperty("path.separator", ":")
			.charAt(0); // : for UNIX and ; for Windows
	
	// Component classpath
	public static String COMPONENT_CP = (new StringBuffer()
			.append(parentDir.getAbsolutePath()).append("/Tidy.jar;")
			.append(parentDir.getAbsolutePath()).append("/acrobat.jar;")
			.append(parentDir.getAbsolutePath()).append("/ie-stubs.jar;")
			.append(parentDir.getAbsolutePath()).append("/xxx.jar;")
			.append(parentDir.getAbsolutePath()).append("/netscape-stubs.jar;")
			.append(parentDir.getAbsolutePath()).append("/MRJToolkitStubs.jar;")
			.append(parentDir.getAbsolutePath()).append("/activation.jar;")
			.append(parentDir.getAbsolutePath()).append("/jlfgr-1_0.jar;")
			.append(parentDir.getAbsolutePath()).append("/mail.jar;")
			.append(parentDir.getAbsolutePath()).append("/mbox.jar;")
			.append(parentDir.getAbsolutePath()).append("/meta-inf.jar;")
			.append(parentDir.getAbsolutePath()).append("/oro_re.jar;")
			.append(parentDir.getAbsolutePath()).append("/pop3.jar;")
			.append(parentDir.getAbsolutePath()).append("/plexresource.jar;")
			.append(parentDir.getAbsolutePath()).append("/xalan.jar;")
			.append(parentDir.getAbsolutePath()).append("/xerces.jar;")
			.append(parentDir.getAbsolutePath()).append("/style-apachexml.jar;")
			.append(parentDir.getAbsolutePath()).append("/stylebook-1.0-b2.jar;")
			.append(parentDir.getAbsolutePath()).append("/ant.jar;")
			.append(parentDir.getAbsolutePath()).append("/sunjce_provider.jar;")
			.append(parentDir.getAbsolutePath()).append("/local_policy.jar;")
			.append(parentDir.getAbsolutePath()).append("/jce1_2_1.jar;")
			.append(parentDir.getAbsolutePath()).append("/US_export_policy.jar;")
			.append(parentDir.getAbsolutePath()).append("/dnsjava.jar;")
			.append(parentDir.getAbsolutePath()).append("/nntp.jar;")			
			.append(parentDir.getAbsolutePath()).append("/l_jsse.jar;")	
			.append(parentDir.getAbsolutePath()).append("/jnet.jar;")				
			.append(parentDir.getAbsolutePath()).append("/g_jsse.jar;")
			.append(parentDir.getAbsolutePath()).append("/bcmail-jdk13-114.jar;")
			.append(parentDir.getAbsolutePath()).append("/bcprov-jdk14-114.jar;")
			.append(parentDir.getAbsolutePath()).append("/javax-sasl.jar;")
			.append("../data;")
			.append(parentDir.getAbsolutePath()).append("/jnlp.jar")).toString()
			.replace(';', PATH_SEP);
	
	// Application classpath
	public static String CP = (new StringBuffer()
			.append(parentDir.getAbsolutePath()).append("/Tidy.jar;")
			.append(parentDir.getAbsolutePath()).append("/mailicep.jar;")
			.append(parentDir.getAbsolutePath()).append("/acrobat.jar;")
			.append(parentDir.getAbsolutePath()).append("/ie-stubs.jar;")
			.append(parentDir.getAbsolutePath()).append("/xxx.jar;")
			.append(parentDir.getAbsolutePath()).append("/netscape-stubs.jar;")
			.append(parentDir.getAbsolutePath()).append("/MRJToolkitStubs.jar;")
			.append(parentDir.getAbsolutePath()).append("/activation.jar;")
			.append(parentDir.getAbsolutePath()).append("/jlfgr-1_0.jar;")
			.append(parentDir.getAbsolutePath()).append("/mail.jar;")
			.append(parentDir.getAbsolutePath()).append("/mbox.jar;")
			.append(parentDir.getAbsolutePath()).append("/meta-inf.jar;")
			.append(parentDir.getAbsolutePath()).append("/oro_re.jar;")
			.append(parentDir.getAbsolutePath()).append("/pop3.jar;")
			.append(parentDir.getAbsolutePath()).append("/plexresource.jar;")
			.append(parentDir.getAbsolutePath()).append("/xalan.jar;")
			.append(parentDir.getAbsolutePath()).append("/xerces.jar;")
			.append(parentDir.getAbsolutePath()).append("/style-apachexml.jar;")
			.append(parentDir.getAbsolutePath()).append("/stylebook-1.0-b2.jar;")
			.append(parentDir.getAbsolutePath()).append("/ant.jar;")
			.append(parentDir.getAbsolutePath()).append("/sunjce_provider.jar;")
			.append(parentDir.getAbsolutePath()).append("/local_policy.jar;")
			.append(parentDir.getAbsolutePath()).append("/jce1_2_1.jar;")
			.append(parentDir.getAbsolutePath()).append("/US_export_policy.jar;")
			.append(parentDir.getAbsolutePath()).append("/dnsjava.jar;")
			.append(parentDir.getAbsolutePath()).append("/nntp.jar;")			
			.append(parentDir.getAbsolutePath()).append("/l_jsse.jar;")	
			.append(parentDir.getAbsolutePath()).append("/jnet.jar;")				
			.append(parentDir.getAbsolutePath()).append("/g_jsse.jar;")
			.append("../data;")
			.append(parentDir.getAbsolutePath()).append("/bcmail-jdk13-114.jar;")
			.append(parentDir.getAbsolutePath()).append("/bcprov-jdk14-114.jar;")
			.append(parentDir.getAbsolutePath()).append("/javax-sasl.jar;")
			.append(parentDir.getAbsolutePath()).append("/jnlp.jar")).toString()
			.replace(';', PATH_SEP);
	
	// Program's entry point
	public static void main(String[] args) {
		// Every upgrade file is named from this base name with a suffix, all in parentDir.
		final String jarName = "mailicep.jar";
		
		File oldFile  = new File(parentDir, jarName + ".old");
		File jarFile  = new File(parentDir, jarName);
		File newFile  = new File(parentDir, jarName + ".new");
		// Holds the jar that failed after an upgrade, so it is not lost when .old is moved back.
		File badFile  = new File(parentDir, jarName + ".bad");

           // Fixed before any renaming, so the fallback in the catch below depends only on a
           // non-empty .new file being present at start, not on whether the rename worked.
           boolean upgraded = newFile.exists() && newFile.length() > 0;
           if (newFile.exists() && newFile.length() == 0) { 
        	   // an empty upgrade file is discarded
        	   newFile.delete(); 
           }
           else if (newFile.exists()) {
    		// File.renameTo can fail on some platforms when the target already exists, so the
    		// stale backup is removed first.
    		if (oldFile.exists())
    			oldFile.delete();
    		// The return value is ignored; if this move fails, the rename below finds mailicep.jar
    		// still in place and goes into the retry loop.
    		jarFile.renameTo(oldFile);
    		boolean renamed = newFile.renameTo(jarFile);
    		try {
    			 if (!renamed) {
    				 // retry the rename a few times while the jar may still be locked
    				 for (int i = 0; i < 10; i++) {
    					 try {
    						 // Ten tries of five seconds each wait at most about fifty seconds; an
    						 // interrupt just shortens that wait.
    						 Thread.currentThread().sleep(5000);
    					 }
    					 catch (InterruptedException ie) {
    					 
    					 }
    					 
    					 // Clears the target before each retry for the same reason the .old copy
    					 // is deleted first, but only when that copy was made.
    					 if (jarFile.exists() && oldFile.exists()) {
    						 jarFile.delete();
    					 }
    					 
    					 renamed = newFile.renameTo(jarFile);
    					 // Equal lengths are taken as success too, ending the loop even when
    					 // renameTo returned false.
    					 if (renamed || newFile.length() == jarFile.length()) {
    						 System.out.println("Renamed " + newFile + " to " +
    								 			jarFile);
    						 break;
    					 }
    				 }

    			 }
    		}
    		catch (Exception ex) {
    			 // Failures here are only printed, so startup goes on with whichever jar is now in
    			 // place.
    			 ex.printStackTrace();
    		}
    		// Printed whenever a non-empty .new file was found, whatever the rename outcome.
    		System.out.println("Upgraded " + jarFile);
           }
           
		StringBuffer buf = new StringBuffer();
		// Arguments are joined with single spaces, so {"-v", "x"} becomes "-v x"; with no
		// arguments an empty string is passed.
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				buf.append(' ');
			}
			buf.append(args[i]);
		}

		try {
			// Both classpaths are built once, when the class loads, so these are the same strings
			// used by the retry below.
			Launcher.main(new String[] { "deplibs",
				   						COMPONENT_CP, 
				   						CP, 
				   						"deplibs",
				   						"com.telnorix.mail.icep.tools.BlackholeFilterClient",
						                buf.toString() });
		}
		catch (Throwable ex) {
			 // after an upgrade, restore the previous jar and try once more; any other failure
			 // is the program's own and leaves main
			 if (!upgraded) {
				 throw ex;
			 }
			 // Without a .old copy nothing is restored, and the second launch runs the same jar
			 // again.
			 if (oldFile.exists()) {
					if (badFile.exists()) {
						badFile.delete();
					}
		    	  // Any earlier .bad is deleted first so this rename is not blocked by an existing
		    	  // target.
		    	  jarFile.renameTo(badFile);
		    	  oldFile.renameTo(jarFile);
		    	  System.out.println("Revereted to old " + jarFile); 
		     }
			 // This second launch has no handler, so anything it throws leaves main.
			 Launcher.main(new String[] { "deplibs",
			   						COMPONENT_CP, 
					   						CP, 
					   						"deplibs",
					   						"com.telnorix.mail.icep.tools.BlackholeFilterClient",
							                buf.toString() });
		}
	}
}
