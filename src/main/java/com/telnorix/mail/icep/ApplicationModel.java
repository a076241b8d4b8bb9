/*
 * Keeps one shared settings object, loaded lazily under the class lock. It also gives the rest of
 * the program a thread starter and a standard-error log, whose debug calls print only when the
 * settings' debug flag is "true".
 */
package com.telnorix.mail.icep;

/**
 * The program's shared services: its settings, its threads and its log.
 */
public class ApplicationModel {
    private static ApplicationModel instance = new ApplicationModel();
    private static Configuration config;

    public static ApplicationModel getInstance() {
        return instance;
    }

    /**
     * The settings, loaded from the class path on first use.
     */
    public static synchronized Configuration getConfig() {
        // A failed load leaves config null, so each later call tries the load again and throws
        // again.
        if (config == null) {
            try {
                config = new Configuration();
            } catch (Exception e) {
                throw new RuntimeException("Unable to load " + Configuration.NAME, e);
            }
        }
        return config;
    }

    public static Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    public void log(String message) {
        System.err.println(message);
    }

    public void log(String message, Throwable t) {
        System.err.println(message);
        t.printStackTrace();
    }

    public void debug(String message) {
        // Reads the settings on every call, so the first debug message may be what loads them.
        if (getConfig().isDebug()) {
            log(message);
        }
    }

    public void debug(String message, Throwable t) {
        if (getConfig().isDebug()) {
            log(message, t);
        }
    }
}
