/*
 * Starts or stops the HMS service through ServiceManager, choosing by the first command-line
 * argument. main first reads a boolean option and exits at once if it is set. It then registers an
 * install4j startup listener that exits the process when it receives a non-null string containing
 * table entry 4. Last it runs launch, exiting 0 on success, or printing the stack trace and
 * exiting -1 on any exception. Option names and messages come from the static strings table, which
 * the static initializer fills before any method runs.
 */
package nz.co.aldazo.hms2.systemtray;

import com.install4j.api.launcher.StartupNotification;

import nz.co.aldazo.hms2.CommandLineArguments;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.client.ServiceManager;

public class ServiceLauncher {

    @SuppressWarnings("SpellCheckingInspection")
    public static final String
            SERVICE_LAUNCHER_EXE = "ServiceLauncher.exe",
		START_ACTION = "start",
		STOP_ACTION = "stop";

	public void launch(String[] args) throws Exception {
    	// validate arguments
		String action = requireCommand(args);

		// run command
		runAction(action);
	}

	/**
	 * Returns args[0] unchanged. An empty array or a null first element raises a plain Exception,
	 * which main turns into exit code -1.
	 */
	private String requireCommand(String[] args) throws Exception {
		if (!hasArgument(args))
			throw new Exception(strings[6]);
		return args[0];
	}

	/**
	 * The length check runs first, so an empty array never reaches args[0]. A null array would
	 * throw NullPointerException here.
	 */
	private boolean hasArgument(String[] args) {
		return (args.length > 0) && (args[0] != null);	
	}

	/**
	 * Matching ignores case, so "START" and "Stop" both count. With returnAfterAction false, a
	 * matched action returns after its service call. Any other word, such as "restart", reaches
	 * the IllegalArgumentException, whose message puts the action between two table entries.
	 */
	private void runAction(String action) throws Exception {
		if (action.equalsIgnoreCase(START_ACTION)) {
			startService();
			if (!returnAfterAction)
				return;
		}

		if (action.equalsIgnoreCase(STOP_ACTION)) {
			stopService();
			if (!returnAfterAction)
				return;
		}
		throw new IllegalArgumentException("" + strings[11] + action + strings[8]);
	}

	private void startService() throws Exception {
		ServiceManager.startHMSService();
	}

	private void stopService() throws Exception {
		ServiceManager.stopHMSService();
	}
	
	/**
	 * Mutable static flag read by runAction; it stays false unless other code sets it.
	 */
	public static boolean returnAfterAction = false;
	
	public static void main(String[] args) {
		boolean exitRequested = new CommandLineArguments(args).getBooleanArgument(strings[10]);

		// quick exit if the flag was given
		if (exitRequested) System.exit(0);

        // register a startup notification handler
		registerStartupHandler();

		try {
			launchAndExit(args);
		}
		
		catch (Exception e) {
			exitWithError(e);
		}
	}

	/**
	 * System.exit(0) runs only if launch returns normally; any exception skips it and goes to
	 * exitWithError instead.
	 */
	private static void launchAndExit(String[] args) throws Exception{
		new ServiceLauncher().launch(args);
		System.exit(0);
	}

	private static void exitWithError(final Exception e) {
		e.printStackTrace();
		System.exit(-1);
	}

	/**
	 * Any failure while registering is caught as Throwable, Errors included, and only logged, so
	 * main still goes on to launch.
	 */
	private static void registerStartupHandler() {
		Debug.debug(strings[3]);
		
		try {
			StartupNotification.registerStartupListener(invokedWith -> {
                Debug.debug(strings[9] + invokedWith);
                // Null or non-matching strings leave the process running; only a string containing
                // entry 4 ends it with code 0.
                if (invokedWith == null) return;
                if (!invokedWith.contains(strings[4])) return;
                Debug.debug(strings[5]);
                System.exit(0);
            });
		}
		catch (Throwable e) {
			Debug.debug(strings[0], e);
		}		
	}

    @SuppressWarnings("ALL")
    private final static String[] strings;
	private static final String serviceName;

    // decodes the string table: each entry is XOR-ed with a 7-byte key by character index
    static {
        String[] __out = new String[12];
        int __i = 0;
        String __dta = "";
        int __goal = "".length();
        int __mj = '6';
        int __adv = -1;
        boolean __second = false;
        while (true) {
            __adv++;
            final char[] __cha = __dta.substring(__adv, __adv + __mj).toCharArray();

            for (int __c1 = 0; __c1 < __cha.length; __c1++)
                switch (__c1 % 7) {
                    case 0: __cha[__c1] ^= 25; break;
                    case 1: __cha[__c1] ^= 90; break;
                    case 2: __cha[__c1] ^= 7; break;
                    case 3: __cha[__c1] ^= 75; break;
                    case 4: __cha[__c1] ^= 49; break;
                    case 5: __cha[__c1] ^= 78; break;
                    default: __cha[__c1] ^= 113; break;
                }

            __out[__i++] = new String(__cha).intern();
            if ((__adv = __adv + __mj) < __goal) {
                __mj = __dta.charAt(__adv);
            } else if (!__second) {
                __dta = "";
                __goal = "".length();
                __mj = '\u0013';
                __adv = -1;
                __second = true;
            } else
                break;
        }
        // Both statics are assigned only after the loop ends, so they are set before main or any
        // instance method reads them.
        strings = __out;
        serviceName = strings[1];
    }
}
