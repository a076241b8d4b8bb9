package telnorix;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Starts a program's class over two class loaders. The launchers pass {components folder,
 * component class path, application class path, application folder, main class, parameters}.
 */
public class Launcher {
    /**
     * The first loader holds the component class path and the jars of the components folder,
     * over the platform loader; the second holds the application class path and the jars of the
     * application folder, over the first. The main class comes from the second and is called
     * with the parameters split at spaces. Any failure leaves as an unchecked Throwable.
     */
    public static void main(String[] args) {
        try {
            File base = new File(Launcher.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getParentFile();
            ClassLoader components = new URLClassLoader(urls(args[1], new File(base, args[0])),
                    ClassLoader.getSystemClassLoader().getParent());
            ClassLoader application = new URLClassLoader(urls(args[2], new File(base, args[3])),
                    components);
            Thread.currentThread().setContextClassLoader(application);
            Class mainClass = application.loadClass(args[4]);
            StringTokenizer tokens = new StringTokenizer(args[5], " ");
            String[] params = new String[tokens.countTokens()];
            for (int i = 0; i < params.length; i++) {
                params[i] = tokens.nextToken();
            }
            mainClass.getMethod("main", new Class[] { String[].class }).invoke(null,
                    new Object[] { params });
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The existing entries of the class path, then the jars of the folder.
     */
    static URL[] urls(String classPath, File folder) throws Exception {
        Vector urls = new Vector();
        StringTokenizer entries = new StringTokenizer(classPath, File.pathSeparator);
        while (entries.hasMoreTokens()) {
            File entry = new File(entries.nextToken());
            if (entry.exists()) {
                urls.addElement(entry.toURI().toURL());
            }
        }
        File[] jars = folder.listFiles();
        for (int i = 0; jars != null && i < jars.length; i++) {
            if (jars[i].getName().endsWith(".jar")) {
                urls.addElement(jars[i].toURI().toURL());
            }
        }
        URL[] out = new URL[urls.size()];
        urls.copyInto(out);
        return out;
    }
}
