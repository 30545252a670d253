package nz.co.aldazo.hms2.client.task;

import java.text.MessageFormat;

import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.exception.ConnectionException;

/**
 * This task opens messaging connections for the active profiles that are GCS connected.
*/
public class OpenMessagingConnectionTask extends AbstractTask {

    private static final String[] messages;

    static {
        String[] decoded = new String[17];
        int count = 0;
        count = unpack(decoded, count, "", '\u0006');
        unpack(decoded, count, "", 'K');
        messages = decoded;
    }

    private static final int J_TH_MESSAGE = 0;
    private static final int K_TH_MESSAGE = 1;
    private static final int L_TH_MESSAGE = 2;
    private static final int M_TH_MESSAGE = 3;
    private static final int N_TH_MESSAGE = 4;
    private static final int O_TH_MESSAGE = 5;
    private static final int P_TH_MESSAGE = 6;
    private static final int Q_TH_MESSAGE = 7;
    private static final int R_TH_MESSAGE = 8;
    private static final int S_TH_MESSAGE = 9;
    private static final int T_TH_MESSAGE = 10;
    private static final int U_TH_MESSAGE = 11;
    private static final int V_TH_MESSAGE = 12;
    private static final int W_TH_MESSAGE = 13;
    private static final int X_TH_MESSAGE = 14;
    private static final int Y_TH_MESSAGE = 15;
    private static final int Z_TH_MESSAGE = 16;

    /**
     * Splits a packed string into length-prefixed segments, decodes each one
     * and stores it in the target array starting at the given count.
     *
     * @return the new count of stored strings.
     */
    private static int unpack(String[] target, int count, String packed, char firstLength) {
        int length = packed.length();
        int segmentLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ keyAt(k % 7));
            }
            target[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length) {
                return count;
            }
            segmentLength = packed.charAt(position);
        }
    }

    private static int keyAt(int index) {
        switch (index) {
            case 0:
                return 86;
            case 1:
                return 10;
            case 2:
                return 56;
            case 3:
                return 70;
            case 4:
                return 86;
            case 5:
                return 11;
            default:
                return 34;
        }
    }

    /** 
     * Opens a messaging connection for each active profile that is GCS
     * connected. The current server URL set is set before processing and
     * unset once processing completes.
     */
    @Override
    public void perform() {
        setCancelled(false);
        setState(0);

        // Get the active profiles, return immediately if none active.
        UserProfile[] profiles = getActiveUserProfiles();

        if (profiles.length == 0) {
            userInterface.showText(messages[W_TH_MESSAGE]);
            getConfiguration().getEventLog().log(messages[R_TH_MESSAGE]);
            setState(1);
            return;
        }

        // Process each active profile.
        long start = System.currentTimeMillis();
        String taskName = messages[X_TH_MESSAGE];
        int index = userInterface.showTask(taskName);
        boolean inTransaction = false;
        try {
            ServerUrlManager.setCurrentServerUrlSet();
            inTransaction = true;
        } catch (ConnectionException e) {
            getConfiguration().getErrorLog().log(messages[M_TH_MESSAGE] + StandardClient.version
                    + messages[U_TH_MESSAGE], e);
            setState(2);
            cancelled = true;
            userInterface.updateTask(index, false);
            userInterface.showWarning(messages[Q_TH_MESSAGE]);
            logEventStatus(start, messages[Z_TH_MESSAGE], taskName, messages[S_TH_MESSAGE]);
            return;
        }
        int processed = 0;
        boolean failed = false;

        for (UserProfile up : profiles) {
            try {
                if (getConnectionManager().isGcsConnected(up)) {
                    getConnectionManager().openMessagingConnection(up);
                    ++processed;
                }
            } catch (Exception openError) {
                failed = true;
                getConfiguration().getErrorLog().log(MessageFormat.format(
                        messages[Y_TH_MESSAGE],
                        new Object[]{StandardClient.version, up.getName()}), openError);

                // Close any partially opened connection.
                if (getConnectionManager().isMessagingConnected(up)) {
                    try {
                        getConnectionManager().closeMessagingConnection(up);
                    } catch (Exception closeError) {
                        getConfiguration().getErrorLog().log(MessageFormat.
                                format(messages[O_TH_MESSAGE], new Object[]{
                                    StandardClient.version, up.getName()}), 
                                closeError);
                    }
                }
            }
        }

        if (processed != 0) {
            if (failed) {
                setState(2);
                getConfiguration().getEventLog().log(messages[N_TH_MESSAGE]);
                userInterface.showIndentedWarning(messages[P_TH_MESSAGE]);
            } else {
                setState(1);
            }
            logEventStatus(start, messages[K_TH_MESSAGE], taskName,
                           messages[L_TH_MESSAGE]);
            userInterface.updateTask(index, true);
        } else {
            setState(2);
            cancelled = true;
            logEventStatus(start, messages[V_TH_MESSAGE], taskName,
                           messages[J_TH_MESSAGE]);
            userInterface.updateTask(index, false);
            userInterface.showWarning(messages[T_TH_MESSAGE]);
        }

        if (inTransaction) {
            ServerUrlManager.unsetCurrentServerUrlSet();
        }
        return;
    }
}
