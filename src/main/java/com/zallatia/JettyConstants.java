/*
 * Holds constants in four groups: directory names, a progress-dialog id, setup-state codes, and
 * intent actions with preference keys and their defaults. Both __SETUP_PROGRESS_DIALOG and
 * __SETUP_NOTDONE equal 0 but belong to separate sets of values.
 */
package com.zallatia;

public class JettyConstants
{
    public final static String __WORK_DIR = "work";
    public final static String __WEBAPP_DIR = "webapps";
    public final static String __ETC_DIR = "etc";
    public final static String __CONTEXTS_DIR = "contexts";
    public final static String __TMP_DIR = "tmp";
    
    public final static int __SETUP_PROGRESS_DIALOG = 0;
    
    /**
     * Setup states in ascending order: not done (0), running (1), done (2).
     */
    public final static int __SETUP_NOTDONE = 0; 
    public final static int __SETUP_RUNNING = 1;
    public final static int __SETUP_DONE = 2;
    
    public final static String __START_ACTION = "org.mortbay.ijetty.start";
    public final static String __STOP_ACTION = "org.mortbay.ijetty.stop";
    /**
     * Each key from here down is paired with a _DEFAULT constant holding its fallback value.
     */
    public final static String __PORT = "org.mortbay.ijetty.port";
    public final static String __PORT_DEFAULT = "8080";
    public final static String __NIO = "org.mortbay.ijetty.nio";
    public final static boolean __NIO_DEFAULT = true;
    public final static String __SSL = "org.mortbay.ijetty.ssl";
    public final static boolean __SSL_DEFAULT = false;
    public final static String __CONSOLE_PWD = "org.mortbay.ijetty.console";
    public final static String __CONSOLE_PWD_DEFAULT = "admin";
    
    
}
