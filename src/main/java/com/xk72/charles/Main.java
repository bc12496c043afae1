/*
 * Starts the application and fixes its startup order. It loads java.util.logging settings from a
 * bundled properties resource, unless JVM properties already name a logging config. It then parses
 * the command-line flags, then builds and initialises the context. Next it applies any stored
 * registration name and key, then prints either the registered name or a shareware notice. Finally
 * it starts the context, applies startup settings and opens every leftover argument as a file. run
 * is final, so subclasses change behaviour only through the protected hooks: createContext,
 * onArgumentsParsed, onContextReady, printRegistration and showSharewareNotice.
 */
package com.xk72.charles;

import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.gui.Licence;
import com.xk72.charles.gui.UpdateChecker;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.LogManager;

public class Main {

    /**
     * Arguments that are not recognised flags, kept in command-line order; filled by parseArgs and
     * opened one by one at the end of run.
     */
    private List<String> fileArgs;
    protected boolean headless;
    /**
     * Set only by the -throttling flag; applyStartupSettings ORs it with the stored startup
     * setting.
     */
    private boolean throttling;

    protected Main() {
    }

    /**
     * Walks the arguments once, left to right. For example, "-config a.xml -headless b.dat" sets
     * the config system property to a.xml, turns headless on and leaves fileArgs as [b.dat]. Any
     * unrecognised flag is treated as a file name too.
     */
    private void parseArgs(String[] args) {
        fileArgs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-config")) {
                if (i+1 < args.length) {
                    // The pre-increment consumes the path, so it is never also added to fileArgs.
                    System.setProperty("charles.config", args[++i]);
                } else {
                    System.err.println("Invalid command line arguments: -config must be followed by the path to a config file");
                    // A trailing -config with no value ends the process with status 1 before any
                    // context exists.
                    System.exit(1);
                }
            } else if (args[i].equals("-headless")) {
                headless = true;
            } else if (args[i].equals("-throttling")) {
                throttling = true;
            } else {
                fileArgs.add(args[i]);
            }
        }
    }

    /**
     * Overridable factory; it reads headless, so it must run after parseArgs has had the chance to
     * set it.
     */
    protected CharlesContext createContext() {
        return new CharlesContext(headless);
    }

    public static void main(String[] args) {
        Main main = new Main();
        main.run(args);
    }

    protected final void run(String[] args) {
        configureLogging();
        // The default comes from the graphics environment; parseArgs can later turn headless on
        // but never off.
        headless = GraphicsEnvironment.isHeadless();
        parseArgs(args);
        onArgumentsParsed();

        // Initialise the CharlesContext, apply any stored registration, then open any files specified on the command line
        CharlesContext context = createContext();
        context.init();
        // Registration details are read only after init, from the context's configuration.
        RegistrationConfiguration registrationConfiguration = context.getConfiguration().getRegistrationConfiguration();
        String name = registrationConfiguration.getName();
        String key = registrationConfiguration.getKey();
        // Registers only when both name and key are non-null and non-empty; if either is missing,
        // the program runs unregistered.
        if (name != null && key != null && name.length() > 0 && key.length() > 0) {
            Licence.register(name, key);
        }
        onContextReady(context);
        // Checked after the registration attempt, so a valid stored key skips the notice.
        if (!Licence.isRegistered()) {
            showSharewareNotice();
        } else {
            printRegistration();
        }
        context.start();
        applyStartupSettings(context);
        for (String fileArg : fileArgs) {
            try {
                // Each file is opened on its own; an IOException is printed to stderr and the loop
                // goes on to the next argument.
                context.getFileManager().openFile(new File(fileArg));
            } catch (IOException e) {
                System.err.println(e);
            }
        }
    }

    private static void configureLogging() {
        // A logging config already chosen through either JVM property is left alone; if the
        // bundled resource is absent, the JVM defaults stay in effect.
        if (System.getProperty("java.util.logging.config.class") == null && System.getProperty("java.util.logging.config.file") == null) {
            InputStream resourceAsStream = ClassLoader.getSystemResourceAsStream("charles-logging.properties");
            if (resourceAsStream != null) {
                try {
                    try {
                        LogManager.getLogManager().readConfiguration(resourceAsStream);
                    } finally {
                        // Closing in finally releases the stream even when readConfiguration
                        // fails; an IOException from either call is only printed.
                        resourceAsStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Empty hook, called after parsing and before the context is created, so overrides can adjust
     * the parsed state.
     */
    protected void onArgumentsParsed() {
    }

    /**
     * Empty hook, called after init and registration but before the licence notice and start.
     */
    protected void onContextReady(CharlesContext context) {
    }

    /**
     * Settings here can only switch features on; throttling is never turned off, whichever of its
     * two sources is false.
     */
    public void applyStartupSettings(CharlesContext context) {

        // Apply StartupConfiguration settings
        StartupConfiguration startupConfiguration = context.getConfiguration().getStartupConfiguration();

        // Throttle the connection if requested on the command line or in the configuration
        if (startupConfiguration.isThrottling() || throttling) {
            context.getProxyManager().setThrottling(true);
        }

        if (startupConfiguration.isCheckUpdates()) {
            checkForUpdates(startupConfiguration);
        }
    }

    // Checks for updates at most once every four days
    private static void checkForUpdates(StartupConfiguration startupConfiguration) {
        // 1000*60*60*24*4 = 345,600,000 ms, i.e. the moment exactly four days before now.
        Date fourDaysAgo = new Date(System.currentTimeMillis() - 1000L*60L*60L*24L*4L);
        // A null last-check time means no check has been recorded, so one runs. The timestamp is
        // stored as soon as the check is started, so any later run within four days skips it.
        if (startupConfiguration.getLastCheckUpdates() == null || startupConfiguration.getLastCheckUpdates().before(fourDaysAgo)) {
            UpdateChecker.checkForUpdates(false);
            startupConfiguration.setLastCheckUpdates(new Date());
        }
    }

    /**
     * Overridable; the default prints the licence's registered name to stdout.
     */
    protected void printRegistration() {
        System.out.println("Registered to: " + Licence.getRegisteredName());
    }

    protected void showSharewareNotice() {
        System.out.println("Charles is shareware. If you continue using Charles you must pay the shareware fee.");
        try {
            // Blocks the startup thread for just over ten seconds before run continues; an
            // interrupt ends the wait early and is swallowed.
            Thread.sleep(10 * 1000 + 123L);
        } catch (InterruptedException e) {
            // Ignore
        }
    }

}
