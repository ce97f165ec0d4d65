package com.brinonix.services.server;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.common.util.UUIDGenerator;
import com.brinonix.services.server.api.APIListener;
import com.brinonix.services.server.api.SSLAPIListener;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.dispatch.Dispatcher;
import com.brinonix.services.server.dispatch.Scheduler;
import com.brinonix.services.server.dispatch.SchedulerEntry;
import com.brinonix.services.server.dispatch.ThreadPool;
import com.brinonix.services.server.dispatch.handler.EchoListener;
import com.brinonix.services.server.manager.StringManager;
import com.brinonix.services.server.text.TextFormatter;
import com.brinonix.services.server.util.AccessCache;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Main is the main class used to launch the system. Main creates its own dispatcher, manages its own
 * threadpool, and generally behaves as a standalone system.
 */
public class Main implements GetOpts.Callback
{
    private static final Class<Main> CLASS = Main.class;

    private static final String LOGGING_PROPERTIES_KEY = "logging.properties";
    private static final String DEFAULT_LOGGING_PROPERTIES = "com/brinonix/services/server/logging.properties";

    // Short options accepted on the command line.
    public static final String OPTION_LIST = "hxH:p:s:P";
    // File we store our unique identifier in to ensure we carry it forward across restarts.
    public static final File ID_FILE = new File("id.txt");

    // Instance specific ID
    private static short id = 0;
    // Global context for server access
    private static final ServerContext ctx = new ServerContext(CLASS);

    // Common logger.
    private static final Logger log = Logger.getLogger(CLASS.getName());

    /**
     * This block uses log and ctx, so it must stay below their declarations; placed above them it
     * would see them still null. Logging comes from the file named by the logging.properties
     * system property if it exists, then the bundled classpath default, then the JVM's own setup.
     */
    static
    {
        InputStream is = null;
        String source = System.getProperty(LOGGING_PROPERTIES_KEY);
        if ((!TextUtils.isEmpty(source)))
        {
            File file = new File(source);
            if (file.exists())
            {
                try
                {
                    is = new FileInputStream(file);
                    source = "file: " + source;
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
        // is stays null when the property is unset, names a missing file, or the file could not be
        // opened.
        if (is == null)
        {
            is = ClassLoader.getSystemResourceAsStream(DEFAULT_LOGGING_PROPERTIES);
            source = "default Services Layer logging configuration";
        }
        if (is == null)
        {
            source = "default JVM logging configuration";
        }
        if (is != null)
        {
            try
            {
                LogManager.getLogManager().readConfiguration(is);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                source = "default Services Layer logging configuration";
            }
            try
            {
                is.close();
            }
            catch(IOException ioe)
            {
            }
        }
        log.config("Logging initialized using " + source);

        // Must run after readConfiguration, because "*Locale" and "*TimeZone" are read from the
        // logging properties just loaded; either one absent falls back to the JVM default.
        LogManager lm = LogManager.getLogManager();
        String locale = lm.getProperty("*Locale");
        String tzone = lm.getProperty("*TimeZone");
        TextFormatter tf = new TextFormatter((locale == null) ? ULocale.getDefault() : new ULocale(locale),
                                             (tzone == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(tzone));
        MessageDBO.setLocalizer(tf);
        log.config("Initialized log message localizer to use locale '" + tf.getLocale().getName() + "' and time zone '" + tf
                .getTimeZone().getID() + "'");
    }

    // Immediately pass off the command line arguments.
    private Main(String[] args)
    {
        this.args = args;
    }

    /**
     * Returns a unique identifier for the currently running Services instance. This value is used to make UUIDs created
     * in this instance of the Services layer unique. Only the bottom 2 bytes are significant.
     *
     * @return short The value of the unique identifier for this instance.
     */
    public static short getInstanceId()
    {
        // Stays 0 until initId() runs at startup or --id sets it.
        return id;
    }

    /**
     * Call that returns the global server context for this runtime.
     *
     * @return ServerContext
     */
    public static ServerContext getServerContext()
    {
        return ctx;
    }

    /**
     * Main method that is called statically.
     *
     * @param args List of arguments to be passed into the environment.
     */
    public static void main(String[] args)
    {
        Thread.currentThread().setName("ServicesLayer[Bootstrap]");
        Main main = new Main(args);
        // Exit status is 0 after a normal shutdown and 1 when option parsing, the database check
        // or startup fails.
        int rc = main.run(false);
        System.exit(rc);
    }

    /**
     * Runs the Services Layer embedded in this VM.
     *
     * @param args Arguments.
     * @return Main The instance that was run.
     */
    public static Main run(String[] args)
    {
        // Polls for the database instead of failing, and blocks the calling thread until the
        // dispatcher shuts down, so stop() has to be called from another thread.
        Main main = new Main(args);
        embedded = main;
        main.run(true);
        return main;
    }

    private static volatile Main embedded = null;

    /**
     * @return the instance that run(String[]) is running, for stop() from another thread
     */
    public static Main getEmbedded()
    {
        return embedded;
    }

    // Set when a stop has been requested.
    private volatile boolean stopRequested = false;

    /**
     * Runs the app.
     *
     * @param poll Polling for DB?
     * @return int rv
     */
    private int run(boolean poll)
    {
        stopRequested = false;
        printVersion();
        // Set before parsing so that -P or --pollForDB can still switch polling on when main()
        // passed false.
        pollForDB = poll;

        // Pull options off the command line
        try
        {
            // Parsing runs the callbacks, so fields such as host and port are set here; the
            // remaining parameters replace args.
            args = GetOpts.parse(OPTION_LIST, args, this);
        }
        catch(Exception e)
        {
            ServiceException se;
            if (e instanceof ServiceException)
            {
                se = (ServiceException) e;
            }
            else
            {
                se = new ServiceException("UnexpectedException", e.toString(), e);
            }
            log.log(Level.SEVERE, "!!!", se);
            System.err.println(se.getLocalizedMessage());
            return 1;
        }
        // Make certain we can connect to the DB before we jump into it.
        try
        {
            ctx.getDBConnection();
        }
        catch(DBException dbe)
        {
            if (!pollForDB)
            {
                log.log(Level.SEVERE, "Services Layer can not connect to the database", dbe);
                return 1;
            }
            log.log(Level.WARNING, "Services Layer can not connect to the database... (polling)", dbe);
            // Keep the repeated connection attempts from flooding the log.
            DBConnection.setQuiet(true);
            // Retries every 30 seconds until a connection succeeds or stop() sets stopRequested;
            // an interrupt ends the run with status 1.
            while(!stopRequested)
            {
                try
                {
                    // Sleep a little then try again...
                    Thread.sleep(30000);
                    try
                    {
                        ctx.getDBConnection();
                        break;
                    }
                    catch(DBException ex)
                    {
                        // DO NOTHING to avoid logging an exception
                    }
                }
                catch(InterruptedException ie)
                {
                    // Clears the interrupt flag before giving up.
                    Thread.interrupted();
                    return 1;
                }
            }
            // Restores normal database logging once polling ends.
            DBConnection.setQuiet(false);
            if (stopRequested)
            {
                return 0;
            }
            log.log(Level.INFO, "Services Layer got through to the database... starting up.");
        }
        // Run the startup as the system user.
        ctx.getAuthContext().becomeSystem();

        try
        {
            // init() returns only after the dispatcher shuts down, so the log line below marks a
            // normal shutdown.
            init(args);
        }
        catch(Exception e)
        {
            ServiceException se;
            if (e instanceof ServiceException)
            {
                se = (ServiceException) e;
            }
            else
            {
                se = new ServiceException("UnexpectedException", e.toString(), e);
            }
            log.log(Level.SEVERE, "!!!", se);
            return 1;
        }
        log.info("System shutdown.");
        return 0;
    }

    // Insure we have a sane ID.
    private void initId()
    {
        // If this is the first time we're here, we'll have 0 (not yet initialized).
        if (id != 0)
        {
            UUIDGenerator.setServiceEngineId(id);
            return;
        }

        if (ID_FILE.exists())
        {
            String s = null;
            try
            {
                BufferedReader br = new BufferedReader(new FileReader(ID_FILE));
                s = br.readLine();
                br.close();
            }
            catch(IOException ioe)
            {
                /* ignore */
            }
            if (s != null)
            {
                try
                {
                    // A non-zero value read from the file is kept as this instance's id.
                    id = Short.parseShort(s);
                    if (id != 0)
                    {
                        // all ok
                        UUIDGenerator.setServiceEngineId(id);
                        return;
                    }
                }
                catch(NumberFormatException nfe)
                {
                    /* ignore */
                }
            }
            // If we get here, the file was corrupted or incorrect.
            log.warning("ID file '" + ID_FILE + "' is unusable; generating a new id");
        }
        // No usable ID file: pick a random id.
        id = (short) new SecureRandom().nextInt();
        // The cast keeps only the low 16 bits of the random int, so 65537 becomes 1 and 40000
        // becomes -25536.
        UUIDGenerator.setServiceEngineId(id);

        // Save it for the first time.
        try
        {
            // Written as one decimal line so the branch above can read it back with
            // Short.parseShort on the next start. A failed write only logs a warning; with no file
            // left, the next start picks a new random id.
            PrintWriter pw = new PrintWriter(new FileWriter(ID_FILE));
            pw.println(id);
            pw.close();
            log.info("Created ID file '" + ID_FILE + "' using id=" + id);
        }
        catch(IOException ioe)
        {
            log.log(Level.WARNING, "Unable to create ID file: " + ID_FILE, ioe);
        }
    }

    // ===== The master command line switches =================================
    private int tpmax = 100;
    /**
     * tpmin, tpmax and tpttl size the default thread pool built in init(); tpttl is in
     * milliseconds, 3 * 60 * 1000 = 180000, that is 3 minutes.
     */
    private int tpmin = 10;
    private long tpttl = 3 * 60 * 1000L;
    private String host = null;
    private boolean console = false;    // whether to enable the debugging console
    private boolean pollForDB = false;
    /**
     * 0 here means the option was not given, since handleOption rejects an explicit 0.
     */
    private int port = 0;
    private int securePort = 0;

    // ===== The Dispatcher (reference needed elsewhere) ======================
    private Dispatcher dispatcher = null;

    // Commonly called to terminate the open dispatcher ==============
    public void stop()
    {
        // Closes the dispatcher only if init() already created it; the flag also ends the database
        // polling loop and the wait loop in init().
        if (dispatcher != null)
        {
            dispatcher.close();
        }
        stopRequested = true;
    }

    // Command line arguments.
    private String[] args;

    // Initializes and starts the server, then blocks until the dispatcher shuts down.
    private void init(String[] args) throws IOException, ServiceException
    {
        // Initialize the unique identifier for this instance of the ServicesLayer
        initId();

        // create the default thread pool
        ThreadPool pool = new ThreadPool(tpmin, tpmax, tpttl);
        // Installed as the default before any listener or the dispatcher is created.
        ThreadPool.setDefault(pool);

        // initialize the scheduler
        Scheduler.init();

        // refresh the string manager
        StringManager.refresh();

        // init access cache
        AccessCache.get();

        // make the Dispatcher the master provider of async events
        dispatcher = Dispatcher.instance;

        // create listeners.
        if (log.isLoggable(Level.FINEST))
        {
            // The echo listener exists only while FINEST logging is enabled.
            new EchoListener(dispatcher, host, 0, 0);  // just for test
        }
        new APIListener(dispatcher, host, port, 0);

        // create listeners.
        new SSLAPIListener(dispatcher, host, securePort, 0);

        // start the dispatcher, master provider of async events.
        dispatcher.start();
        log.info("Initialization complete.");

        // hijack the main thread for the console
        if (console)
        {
            log.info("Console enabled...");
            // Blocks on standard input until EOF or exit/quit; only exit/quit closes the
            // dispatcher.
            doConsole();
        }

        // hang up the input stream so anyone else who tries to take it gets an immediate IOException.
        System.in.close();
        log.info("Console closed.");
        Thread.currentThread().setName("ServicesLayer[Main]");

        log.info("Blocking until the dispatcher shuts down...");
        // The loop ends when join returns; stopRequested is checked only after an interrupt, which
        // is logged and cleared before waiting resumes.
        while(!stopRequested)
        {
            try
            {
                dispatcher.join();
                break;
            }
            catch(InterruptedException ie)
            {
                log.log(Level.WARNING, "Ignoring interruption", ie);
                // just keep waiting for the dispatch to finish...
                Thread.interrupted();
            }
        }
    }

    // Runs the debugging console on the current thread.  The method will only
    // be called if the -x option was specified at startup.
    private void doConsole() throws IOException
    {
        Thread.currentThread().setName("ServicesLayer[Console]");
        InputStreamReader isr = new InputStreamReader(System.in);
        BufferedReader br = new BufferedReader(isr);

        String s = null;
        // Blank lines are skipped and commands match case-insensitively; EOF on standard input
        // leaves the console without stopping the server.
        while((s = br.readLine()) != null)
        {
            if (s.length() == 0)
            {
                continue;
            }
            if (s.equalsIgnoreCase("exit") || s.equalsIgnoreCase("quit"))
            {
                log.info("Terminating upon console request");
                dispatcher.close();
                break;
            }
            else if (s.equalsIgnoreCase("gc"))
            {
                cmdGC();
            }
            else if (s.equalsIgnoreCase("help"))
            {
                cmdHelp();
            }
            else if (s.equalsIgnoreCase("sched"))
            {
                cmdSched();
            }
            else if (s.equalsIgnoreCase("threads"))
            {
                cmdThreads();
            }
            else
            {
                System.err.println("Unknown command: " + s);
            }
        }
    }

    // console command
    private void cmdGC()
    {
        Runtime r = Runtime.getRuntime();
        long total = r.totalMemory();
        long free = r.freeMemory();
        // Figures print in bytes as used/total/max, with used being total minus free heap.
        long used = total - free;
        long max = r.maxMemory();
        System.out.println("Before gc: " + used + '/' + total + '/' + max);
        System.gc();
        total = r.totalMemory();
        free = r.freeMemory();
        used = total - free;
        max = r.maxMemory();
        System.out.println("After gc: " + used + '/' + total + '/' + max);
    }

    // console command
    private void cmdHelp()
    {
        System.out.println();
        System.out.println("This is a simple debugging console.  It is not");
        System.out.println("intended for general use.  Available commands:");
        System.out.println("\texit    Causes the server to shut down and exit.");
        System.out.println("\tgc      Request immediate garbage collection.");
        System.out.println("\thelp    Displays this text.");
        System.out.println("\tsched   Displays the scheduler's status.");
        System.out.println("\tthreads Displays a thread dump.");
        System.out.println("\tquit    Synonym for 'exit'.");
        System.out.println();
    }

    // console command
    private void cmdSched()
    {
        StringBuilder sb = new StringBuilder(8192);
        SchedulerEntry[] todo = Scheduler.getInstance().dump();
        sb.append("=======================================").append("========================================\n");
        TextUtils.appendFixed(sb, "Imm?", -4).append("  ");
        TextUtils.appendFixed(sb, "When", -15).append("  ");
        TextUtils.appendFixed(sb, "Class", -50).append('\n');
        sb.append("---------------------------------------").append("----------------------------------------\n");
        for(int i = 0; i < todo.length; i++)
        {
            SchedulerEntry se = todo[i];
            TextUtils.appendFixed(sb, (se.immediate ? "Y" : "N"), -4).append("  ");
            TextUtils.appendFixed(sb, String.valueOf(se.deadline), -15).append("  ");
            String s = se.runnable.getClass().getName();
            // Drops the package; lastIndexOf returns -1 for a name without dots, so the whole name
            // is kept.
            s = s.substring(s.lastIndexOf(".") + 1);
            TextUtils.appendFixed(sb, s, -50).append('\n');
        }
        sb.append("---------------------------------------").append("----------------------------------------\n");

        System.out.println(sb.toString());
    }

    // console command
    private void cmdThreads()
    {
        StringBuilder sb = new StringBuilder(8192);
        int got = Thread.activeCount();
        // activeCount is only an estimate, so 32 spare slots allow for threads started in between;
        // enumerate leaves out threads that do not fit and returns how many it stored.
        Thread[] t = new Thread[got + 32];
        got = Thread.enumerate(t);
        sb.append("=======================================").append("========================================\n");
        TextUtils.appendFixed(sb, "Flags", -5).append("  ");
        TextUtils.appendFixed(sb, "Thread", -50).append('\n');
        sb.append("---------------------------------------").append("----------------------------------------\n");
        for(int i = 0; i < got; i++)
        {
            Thread thd = t[i];
            // Flags: A = alive, D = daemon, I = interrupted.
            String flags = (thd.isAlive() ? "A" : ".");
            flags += (thd.isDaemon() ? "D" : ".");
            flags += (thd.isInterrupted() ? "I" : ".");
            TextUtils.appendFixed(sb, flags, -5).append("  ");
            TextUtils.appendFixed(sb, thd.getName(), -50).append('\n');
        }
        sb.append("---------------------------------------").append("----------------------------------------\n");
        System.out.println(sb.toString());
    }

    // ===== GetOptsCallback parsers ==========================================

    /**
     * Callback used to process command line arguments.
     *
     * @param opt Option character.
     * @param arg Argument.
     */
    public void handleOption(char opt, String arg) throws ServiceException
    {
        // In OPTION_LIST "hxH:p:s:P" the letters H, p and s take an argument in short form; the
        // others get null unless reached through a long option with "=value".
        switch(opt)
        {
            case 'H':
                host = arg;
                return;
            case 'P':
                pollForDB = true;
                return;

            case 'h':
                // Exits with status 0 while parsing, so options after -h are never processed.
                doHelp();
                System.exit(0);
                break;
            case 'p':
                try
                {
                    // An explicit 0 is mapped to -1 like a non-number, so only 1 to 65535 passes;
                    // "-p0" and "-pabc" both throw.
                    port = Integer.parseInt(arg);
                    if (port == 0)
                    {
                        port = -1;
                    }
                }
                catch(NumberFormatException nfe)
                {
                    port = -1;
                }
                if ((port < 0) || (port > 65535))
                {
                    throw new ServiceException("APIIncorrectArgs");
                }
                return;

            case 's':
                try
                {
                    securePort = Integer.parseInt(arg);
                    if (securePort == 0)
                    {
                        securePort = -1;
                    }
                }
                catch(NumberFormatException nfe)
                {
                    securePort = -1;
                }
                if ((securePort < 0) || (securePort > 65535))
                {
                    throw new ServiceException("APIIncorrectArgs");
                }
                return;

            case 'x':
                // Only 'x' breaks out to the assignment below; the other cases return or throw.
                break;

            default:
                // Something we don't recognize...
                throw new ServiceException("APIIncorrectArgs");
        }
        console = true;
    }

    /**
     * Callback used to process command line arguments.
     *
     * @param opt Option.
     * @param arg Argument.
     */
    public void handleOption(String opt, String arg) throws ServiceException
    {
        // Long names delegate to the short handlers so both forms share one validation; --help,
        // --console and --pollForDB ignore any "=value".
        if (opt.equals("help"))
        {
            handleOption('h', arg);
            return;
        }
        if (opt.equals("console"))
        {
            handleOption('x', arg);
            return;
        }
        if (opt.equals("host"))
        {
            handleOption('H', arg);
            return;
        }
        if (opt.equals("port"))
        {
            handleOption('p', arg);
            return;
        }
        if (opt.equals("securePort"))
        {
            handleOption('s', arg);
            return;
        }

        // A missing "=value" gives a null argument, which the parse calls reject with
        // NumberFormatException, so it ends in the exception below like any bad number.
        if (opt.equals("tpmin"))
        {
            try
            {
                tpmin = Integer.parseInt(arg);
                // tpmin must be at least 0 and tpmax at least 1; anything else falls through to
                // the exception below.
                if (tpmin < 0)
                {
                    throw new NumberFormatException();
                }
                return;
            }
            catch(NumberFormatException nfe)
            {
            }
        }
        else if (opt.equals("tpmax"))
        {
            try
            {
                tpmax = Integer.parseInt(arg);
                if (tpmax < 1)
                {
                    throw new NumberFormatException();
                }
                return;
            }
            catch(NumberFormatException nfe)
            {
            }
        }
        else if (opt.equals("tpttl"))
        {
            try
            {
                // Any long is accepted, in milliseconds.
                tpttl = Long.parseLong(arg);
                return;
            }
            catch(NumberFormatException nfe)
            {
            }
        }
        else if (opt.equals("pollForDB"))
        {
            handleOption('P', arg);
            return;
        }
        else if (opt.equals("id"))
        {

            try
            {
                // A non-zero id makes initId() keep it and skip the id file.
                id = Short.parseShort(arg);
                return;
            }
            catch(NumberFormatException nfe)
            {
            }
        }
        // Unknown or bad number.
        throw new ServiceException("APIIncorrectArgs");
    }

    // spew the help message to stdout
    private void doHelp()
    {
        System.out.println("Usage: java " + getClass().getName() + " [OPTION]...");
        System.out.println("Interacts with the Build Forge Service Layer\n" +
                "With no options specified, the service starts normally.\n" + "\nMandatory arguments for long options " +
                "are mandatory for short options, too.\n" + "\n-h, --help\n\tDisplays this help text, then exits." +
                "\n-x, --console\n\tEnables the debugging console." +
                "\n-H, --host=HOSTNAME_OR_IP\n\tSpecifies an interface for the API listener to use." +
                "\n-p, --port=PORT\n\tSpecifies the listening port to use." +
                "\n-P, --pollForDB\n\tWait for the DB if it initially fails." +
                "\n-s, --securePort=PORT\n\tSpecifies the secure (ssl) listening port to use." +
                "\n    --tpmin=THREADS\n\tMinimum thread count for main pool." +
                "\n    --tpmax=THREADS\n\tMaximum thread count for main pool." +
                "\n    --tpttl=MSEC\n\tMilliseconds for idle threads to live." + "\n\n");
    }

    private static void printVersion()
    {
        String message = "Could not determine version";
        // Read the version from the server jar's manifest.
        InputStream manifestStream = null;
        String cls = Main.class.getResource("Main.class").toString();
        try
        {
            manifestStream = new java.net.URL(cls.replace("com/brinonix/services/server/Main.class", "META-INF/MANIFEST.MF")).openStream();
        }
        catch(IOException ioe)
        {
            // not run from a jar
        }
        // Without a manifest the default text is logged.
        if (manifestStream != null)
        {
            try
            {
                Manifest mf = new Manifest(manifestStream);
                Attributes attrs = mf.getMainAttributes();
                String vendor = attrs.getValue("Implementation-Vendor");
                String title = attrs.getValue("Implementation-Title");
                String version = attrs.getValue("Implementation-Version");
                // Attributes missing from the manifest show as "null" in the message.
                message = "" + vendor + ", " + title + ", v." + version;
            }
            catch(IOException ioe)
            {
                log.log(Level.WARNING, "Exception trying to retrieve version", ioe);
            }
            finally
            {
                try
                {
                    manifestStream.close();
                }
                catch(IOException ioe)
                {
                }
            }
        }
        log.log(Level.INFO, message);
    }
}
