/*
 * Starts a tool class through Launcher from the directory this code was loaded from. Before
 * launching, it installs a pending "mailicep.jar.new" by renaming the current jar to ".old" and
 * the new one into its place. The static block derives that directory and builds two classpath
 * strings, which main passes to Launcher with the program's arguments joined into one string. If
 * launching fails right after an upgrade, the previous jar is restored and the launch is tried
 * once more.
 */
package telnorix;

import java.io.File;
import java.net.URI;

public class LaunchPlexMailerRazorClient
{

    /**
     * The directory or jar that Launcher was loaded from. This runs before the static block, which
     * depends on classDir.
     */
    static File classDir = new File(URI.create(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toString()));
    /**
     * Parent of classDir. For a jar this is the folder holding it, and every jar name below is
     * resolved against it.
     */
    static File parentDir;
    /**
     * First character of the "path.separator" property, with ':' as the default when the property
     * is unset.
     */
    public static char PATH_SEP;
    /**
     * Holds the same jars as CP except mailicep.jar, and puts "../data" in a different place in
     * the list.
     */
    public static String COMPONENT_CP;
    public static String CP;

    public static void main(String args[])
    {
        // Install a pending update of the jar, keeping the current one as ".old"
        String jar = "mailicep.jar";
        // All four names sit in parentDir: ".old" is the backup, ".new" is the pending update and
        // ".bad" keeps a jar that failed to launch.
        File oldFile = new File(parentDir, jar + ".old");
        File file = new File(parentDir, jar);
        File newFile = new File(parentDir, jar + ".new");
        File badFile = new File(parentDir, jar + ".bad");
        // Computed before the renames, so it stays true even if the install below only partly
        // succeeds. It is what later allows the revert.
        boolean upgraded = newFile.exists() && newFile.length() > 0L;
        // A zero-length ".new" is deleted and ignored, so the current jar stays in place and
        // upgraded stays false.
        if(newFile.exists() && newFile.length() == 0L)
            newFile.delete();
        else
        if(newFile.exists())
        {
            // Removes any earlier backup so that ".old" is free as a rename target.
            if(oldFile.exists())
                oldFile.delete();
            // The result is not checked. If no current jar exists, nothing is renamed.
            file.renameTo(oldFile);
            boolean renamed = newFile.renameTo(file);
            try
            {
                if(!renamed)
                {
                    // Retries up to 10 times, 5 seconds apart, which waits about 50 seconds at
                    // most.
                    for(int ii = 0; ii < 10; ii++)
                    {
                        try
                        {
                            Thread.sleep(5000L);
                        }
                        catch(InterruptedException e) { }
                        // The current jar is deleted only while a ".old" copy exists, so one copy
                        // is always kept.
                        if(file.exists() && oldFile.exists())
                            file.delete();
                        // The loop moves on only when the rename fails and the two lengths differ.
                        // A failed rename with equal lengths counts as done.
                        if(!newFile.renameTo(file) && newFile.length() != file.length())
                            continue;
                        System.out.println("Renamed " + newFile + " to " + file);
                        break;
                    }

                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            System.out.println("Upgraded " + file);
        }
        // Joins the arguments with single spaces into one string. For example, {"-v", "a b"}
        // becomes "-v a b" and is passed to Launcher as a single element.
        StringBuffer buffer = new StringBuffer();
        for(int ii = 0; ii < args.length; ii++)
        {
            if(ii > 0)
                buffer.append(' ');
            buffer.append(args[ii]);
        }

        try
        {
            // The array holds, in order: "deplibs", COMPONENT_CP, CP, "deplibs", the class name
            // and the joined arguments.
            Launcher.main(new String[] {
                "deplibs", COMPONENT_CP, CP, "deplibs", "com.telnorix.mail.icep.tools.RazorClient", buffer.toString()
            });
        }
        catch(Throwable e)
        {
            // Launch failed right after an upgrade: restore the previous jar if there is one and
            // try again. Any other failure is the program's own and leaves main.
            if(!upgraded)
                throw e;
            // Without a backup there is nothing to restore, so the same jar is launched again.
            if(oldFile.exists())
            {
                // Moves the failing jar to ".bad", replacing any earlier one, and then moves
                // ".old" back to the plain name.
                if(badFile.exists())
                    badFile.delete();
                file.renameTo(badFile);
                oldFile.renameTo(file);
                System.out.println("Revereted to old " + file);
            }
            // Runs even when no ".old" exists, in which case the new jar is launched again. Since
            // this is outside the try, a second failure propagates out of main.
            Launcher.main(new String[] {
                "deplibs", COMPONENT_CP, CP, "deplibs", "com.telnorix.mail.icep.tools.RazorClient", buffer.toString()
            });
        }
    }

    /**
     * Runs after classDir is set and before main, so parentDir and both classpaths are ready when
     * main builds its file names.
     */
    static 
    {
        parentDir = classDir.getParentFile();
        PATH_SEP = System.getProperty("path.separator", ":").charAt(0);
        // The list is built with ';' between entries and then converted to the platform separator,
        // so on a system whose separator is ':' the ';' become ':'. Every ';' is replaced,
        // including any inside the parent directory's path. "../data" is left relative rather than
        // resolved against parentDir.
        COMPONENT_CP = (new StringBuffer()).append(parentDir.getAbsolutePath()).append("/Tidy.jar;").append(parentDir.getAbsolutePath()).append("/acrobat.jar;").append(parentDir.getAbsolutePath()).append("/ie-stubs.jar;").append(parentDir.getAbsolutePath()).append("/xxx.jar;").append(parentDir.getAbsolutePath()).append("/netscape-stubs.jar;").append(parentDir.getAbsolutePath()).append("/MRJToolkitStubs.jar;").append(parentDir.getAbsolutePath()).append("/activation.jar;").append(parentDir.getAbsolutePath()).append("/jlfgr-1_0.jar;").append(parentDir.getAbsolutePath()).append("/mail.jar;").append(parentDir.getAbsolutePath()).append("/mbox.jar;").append(parentDir.getAbsolutePath()).append("/meta-inf.jar;").append(parentDir.getAbsolutePath()).append("/oro_re.jar;").append(parentDir.getAbsolutePath()).append("/pop3.jar;").append(parentDir.getAbsolutePath()).append("/plexresource.jar;").append(parentDir.getAbsolutePath()).append("/xalan.jar;").append(parentDir.getAbsolutePath()).append("/xerces.jar;").append(parentDir.getAbsolutePath()).append("/style-apachexml.jar;").append(parentDir.getAbsolutePath()).append("/stylebook-1.0-b2.jar;").append(parentDir.getAbsolutePath()).append("/ant.jar;").append(parentDir.getAbsolutePath()).append("/sunjce_provider.jar;").append(parentDir.getAbsolutePath()).append("/local_policy.jar;").append(parentDir.getAbsolutePath()).append("/jce1_2_1.jar;").append(parentDir.getAbsolutePath()).append("/US_export_policy.jar;").append(parentDir.getAbsolutePath()).append("/dnsjava.jar;").append(parentDir.getAbsolutePath()).append("/nntp.jar;").append(parentDir.getAbsolutePath()).append("/l_jsse.jar;").append(parentDir.getAbsolutePath()).append("/jnet.jar;").append(parentDir.getAbsolutePath()).append("/g_jsse.jar;").append(parentDir.getAbsolutePath()).append("/bcmail-jdk13-114.jar;").append(parentDir.getAbsolutePath()).append("/bcprov-jdk14-114.jar;").append(parentDir.getAbsolutePath()).append("/javax-sasl.jar;../data;").append(parentDir.getAbsolutePath()).append("/jnlp.jar").toString().replace(';', PATH_SEP);
        // Includes mailicep.jar right after Tidy.jar, and places "../data" after g_jsse.jar
        // instead of near the end.
        CP = (new StringBuffer()).append(parentDir.getAbsolutePath()).append("/Tidy.jar;").append(parentDir.getAbsolutePath()).append("/mailicep.jar;").append(parentDir.getAbsolutePath()).append("/acrobat.jar;").append(parentDir.getAbsolutePath()).append("/ie-stubs.jar;").append(parentDir.getAbsolutePath()).append("/xxx.jar;").append(parentDir.getAbsolutePath()).append("/netscape-stubs.jar;").append(parentDir.getAbsolutePath()).append("/MRJToolkitStubs.jar;").append(parentDir.getAbsolutePath()).append("/activation.jar;").append(parentDir.getAbsolutePath()).append("/jlfgr-1_0.jar;").append(parentDir.getAbsolutePath()).append("/mail.jar;").append(parentDir.getAbsolutePath()).append("/mbox.jar;").append(parentDir.getAbsolutePath()).append("/meta-inf.jar;").append(parentDir.getAbsolutePath()).append("/oro_re.jar;").append(parentDir.getAbsolutePath()).append("/pop3.jar;").append(parentDir.getAbsolutePath()).append("/plexresource.jar;").append(parentDir.getAbsolutePath()).append("/xalan.jar;").append(parentDir.getAbsolutePath()).append("/xerces.jar;").append(parentDir.getAbsolutePath()).append("/style-apachexml.jar;").append(parentDir.getAbsolutePath()).append("/stylebook-1.0-b2.jar;").append(parentDir.getAbsolutePath()).append("/ant.jar;").append(parentDir.getAbsolutePath()).append("/sunjce_provider.jar;").append(parentDir.getAbsolutePath()).append("/local_policy.jar;").append(parentDir.getAbsolutePath()).append("/jce1_2_1.jar;").append(parentDir.getAbsolutePath()).append("/US_export_policy.jar;").append(parentDir.getAbsolutePath()).append("/dnsjava.jar;").append(parentDir.getAbsolutePath()).append("/nntp.jar;").append(parentDir.getAbsolutePath()).append("/l_jsse.jar;").append(parentDir.getAbsolutePath()).append("/jnet.jar;").append(parentDir.getAbsolutePath()).append("/g_jsse.jar;../data;").append(parentDir.getAbsolutePath()).append("/bcmail-jdk13-114.jar;").append(parentDir.getAbsolutePath()).append("/bcprov-jdk14-114.jar;").append(parentDir.getAbsolutePath()).append("/javax-sasl.jar;").append(parentDir.getAbsolutePath()).append("/jnlp.jar").toString().replace(';', PATH_SEP);
    }
}
