/*
 * Imports a keypair for the user's profile, off the GUI thread. go calls the base go, then starts
 * a SwingWorker that resets the task state and builds ActualTask. ActualTask's constructor starts
 * a named thread that picks a clientSH request method from the task string, while the worker
 * thread polls clientSH's counter every 300 ms to update progress. Both threads talk through the
 * inherited completed, failed, message and progress state. Activation errors end the task as
 * completed but not activated; security errors delete the pending import files and mark the task
 * failed.
 */
package nz.co.aldazo.hms2.tool;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.CertActivationException;
import nz.co.aldazo.hms2.security.GRAClientSecurityHandler;
import nz.co.aldazo.hms2.security.GRAKeyManager;

/**
 * Backend task that allows the user to go through importing a keypair from
 * another CA via the GUI wizard.
 */
public class GRASecurityTaskImportKey extends GRASecurityTask {
    /**
     * Matched in run() against entries 2, 4, 5 and 0 of keyFileNames to choose the import mode.
     */
    private final String taskType;
    private final String primaryKeyPath;
    /**
     * The constructor stores the caller's array itself rather than a copy, so later changes to
     * that array are seen by the import thread.
     */
    private final char[] primaryKeyPassword;
    private final String signatureKeyPath;
    private final char[] signatureKeyPassword;
    /**
     * Used only in the branch for keyFileNames[4]; the other branches go through clientSH and the
     * user profile alone.
     */
    private final GRAKeyManager keyManager;

    /**
     * Constructor of taks.
     * <p/>
     * 
     * @param cSH
     *            clientSH
     * @param keyManager
     *            keyManager
     * @param task
     *            task
     * @param primaryKeyPath
     *            primary key path
     * @param primaryKeyPassword
     *            primary key password
     * @param signatureKeyPath
     *            signature key path
     * @param signatureKeyPassword
     *            signature key password
     */
    public GRASecurityTaskImportKey(GRAClientSecurityHandler cSH, GRAKeyManager keyManager, String task,
            String primaryKeyPath, char[] primaryKeyPassword, String signatureKeyPath, char[] signatureKeyPassword) {
        super(cSH);
        this.taskType = task;
        this.primaryKeyPath = primaryKeyPath;
        this.primaryKeyPassword = primaryKeyPassword;
        this.signatureKeyPath = signatureKeyPath;
        this.signatureKeyPassword = signatureKeyPassword;
        this.keyManager = keyManager;

    }

    /**
     * Starts the import in a background worker.
     * <p/>
     * Important: Don't do swing-calls in the worker, since we are not allowed
     * to access these components from a thread other than the
     * AWT-event-Thread. If we really need to do this, we can use invokeLater()
     * 
     * @param up
     *            user profile
     */
    public void go(UserProfile up) {
        super.go(up);
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                // This runs inside the worker before ActualTask is built, because both run() and
                // the polling loop stop early once the completed or failed flag is set. Any state
                // left from an earlier run must be cleared first.
                resetTask();
                // The ActualTask constructor blocks until its polling loop exits, so construct()
                // only returns after the import has ended.
                return new ActualTask(taskType);
            }
        };
        worker.start();
    }

    /**
     * Runs the actual task.
     */
    class ActualTask {
        private static final String threadName;

        // the thread name is stored XOR-encoded
        static {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 104;
                        break;
                    case 1:
                        mask = 108;
                        break;
                    case 2:
                        mask = 79;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    case 4:
                        mask = 67;
                        break;
                    case 5:
                        mask = 78;
                        break;
                    default:
                        mask = 77;
                        break;
                }
                // Each char is XORed with 67 ^ mask, and the mask repeats every seven indices; for
                // example, index 7 uses the same mask as index 0.
                chars[i] = (char) (chars[i] ^ (67 ^ mask));
            }
            threadName = new String(chars).intern();
        }

        /**
         * Constructor that starts the task.
         * <p/>
         * 
         * @param task
         *            task
         */
        ActualTask(String task) {
            // Runs on the SwingWorker thread, which keeps any Swing component access out of this
            // path.
            startImportTask(task);
        }

        /**
         * Load the key manager with the provided keys, based on the selected
         * mode.
         * <p/>
         * 
         * @param task
         *            task
         */
        private void startImportTask(final String task) {
            // Read once before the thread starts; the polling loop below only checks whether it is
            // null.
            final int[] decodeKey = GRASecurityTask.getDecodeKey();
            Thread securityImportThread = new Thread(threadName) {

                // Holds six entries, filled in order by the two unpack calls in the static block.
                private static final String[] keyFileNames;

                // the names are stored XOR-encoded in two packed blocks
                static {
                    String[] names = new String[6];
                    int count = unpack("", '\t', 92, names, 0);
                    // This call starts at the count returned by the first call, so the second
                    // block continues in the array right after the first.
                    unpack("", '\u0012', 75, names, count);
                    keyFileNames = names;
                }

                /**
                 * Decodes the entries of a packed block into the given array.
                 * Every entry after the first is preceded by its length.
                 * 
                 * @return the number of entries filled so far
                 */
                private static int unpack(String packed, int firstLength, int seed, String[] names, int count) {
                    // Format trace: with firstLength 9, chars 0 to 8 form the first entry. Char 9
                    // holds the next length n, and chars 10 to 9+n form the next entry. This
                    // repeats until pos reaches the end of packed.
                    int length = firstLength;
                    int pos = 0;
                    while (true) {
                        char[] chars = packed.substring(pos, pos + length).toCharArray();
                        for (int i = 0; i < chars.length; i++) {
                            int mask;
                            switch (i % 7) {
                                case 0:
                                    mask = 121;
                                    break;
                                case 1:
                                    mask = 18;
                                    break;
                                case 2:
                                    mask = 52;
                                    break;
                                case 3:
                                    mask = 100;
                                    break;
                                case 4:
                                    mask = 18;
                                    break;
                                case 5:
                                    mask = 115;
                                    break;
                                default:
                                    mask = 23;
                                    break;
                            }
                            // Uses the same seven-step mask cycle as threadName, but each mask is
                            // combined with this block's seed.
                            chars[i] = (char) (chars[i] ^ (seed ^ mask));
                        }
                        // count is advanced here and returned, so the caller knows where the next
                        // block should start writing.
                        names[count++] = new String(chars).intern();
                        pos += length;
                        if (pos >= packed.length()) {
                            return count;
                        }
                        length = packed.charAt(pos);
                        pos++;
                    }
                }

                // Add keys to keymanager if everything is OK
                public void run() {
                    try {
                        // Returns without any request if the task has already ended, for example
                        // when leftover flags were not cleared.
                        if (hasTaskCompleted()) {
                            return;
                        }
                        if (hasTaskFailed()) {
                            return;
                        }
                        // If the task matches none of the four entries, no handler is called and
                        // run() sets no flag itself.
                        if (task.equals(keyFileNames[2])) {
                            setMessage(DUALMODE_MSG);
                            clientSH.handleDualTypeRequest(userProfile, task,
                                    FileUtils.getFixedPath(primaryKeyPath), primaryKeyPassword);
                        } else if (task.equals(keyFileNames[4])) {
                            setMessage(BOTHMODE_MSG);
                            clientSH.handleBothTypeRequest(userProfile, keyManager,
                                    FileUtils.getFixedPath(primaryKeyPath), primaryKeyPassword,
                                    FileUtils.getFixedPath(signatureKeyPath), signatureKeyPassword);
                        } else if (task.equals(keyFileNames[5])) {
                            setMessage(CIPHERMODE_MSG);
                            // The single-type branches pass the table entry as the type: entry 5
                            // goes with the primary key, and entry 0 goes with the signature key
                            // and its password.
                            clientSH.handleSingleTypeRequest(userProfile, keyFileNames[5],
                                    FileUtils.getFixedPath(primaryKeyPath), primaryKeyPassword);
                        } else if (task.equals(keyFileNames[0])) {
                            setMessage(SIGNATUREMODE_MSG);
                            clientSH.handleSingleTypeRequest(userProfile, keyFileNames[0],
                                    FileUtils.getFixedPath(signatureKeyPath), signatureKeyPassword);
                        }

                    } catch (CertActivationException e) {
                        // An activation failure counts as completion, not failure. Progress goes
                        // to 100, activated becomes false and completed becomes true, which also
                        // ends the polling loop.
                        setMessage(getTHIRDPARTYNOTACTIVATED_MSG());
                        Log.getDefaultErrorLog().log(getTHIRDPARTYNOTACTIVATED_MSG(), e);
                        setCurrent(100);
                        setActivatedStatus(false);
                        setTaskCompleted(true);
                    } catch (nz.co.aldazo.hms2.exception.SecurityException e) {
                        // The cleanup follows the same order as the dispatch above. Entry 2
                        // deletes the pending files named by entries 1 and 3, entry 4 deletes 5
                        // and 0, and each single mode deletes its own entry.
                        if (task.equals(keyFileNames[2])) {
                            userProfile.getGRAKeyManager().deletePendingKeyImportFile(userProfile,
                                    keyFileNames[1]);
                            userProfile.getGRAKeyManager().deletePendingKeyImportFile(userProfile,
                                    keyFileNames[3]);
                        } else if (task.equals(keyFileNames[4])) {
                            userProfile.getGRAKeyManager().deletePendingKeyImportFile(userProfile,
                                    keyFileNames[5]);
                            userProfile.getGRAKeyManager().deletePendingKeyImportFile(userProfile,
                                    keyFileNames[0]);
                        } else if (task.equals(keyFileNames[5])) {
                            userProfile.getGRAKeyManager().deletePendingKeyImportFile(userProfile,
                                    keyFileNames[5]);
                        } else if (task.equals(keyFileNames[0])) {
                            userProfile.getGRAKeyManager().deletePendingKeyImportFile(userProfile,
                                    keyFileNames[0]);
                        }
                        Log.getDefaultErrorLog().log(THIRDPARTYIMPORTFAILED_MSG, e);
                        setMessage(THIRDPARTYIMPORTFAILED_MSG);
                        // Setting failed ends the polling loop in startImportTask.
                        setTaskFailed(true);
                    }
                }
            };
            final int[] i = decodeKey;
            securityImportThread.start();
            // The loop only exits when either flag is set, a break or return below is taken, or an
            // exception escapes.
            while (!hasTaskFailed() && !hasTaskCompleted()) {
                try {
                    Thread.sleep(300);
                    // Progress follows the handler's counter. When the counter reaches
                    // completeTask (100), the task is marked complete and progress is capped, so a
                    // counter of 120 is shown as 100.
                    setCurrent(clientSH.getCounter());
                    if (getCurrent() >= completeTask) {
                        setTaskCompleted(true);
                        setCurrent(completeTask);
                        setMessage(THIRDPARTY_PASS_MSG);
                        Thread.sleep(300);
                        if (i == null) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    if (i != null) {
                        return;
                    }
                }
            }
        }

    }
}
