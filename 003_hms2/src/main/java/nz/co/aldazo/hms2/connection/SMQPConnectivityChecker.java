/*
 * Checks whether an SMQP endpoint URI is reachable by opening and closing a JMS connection within
 * a time limit. checkConnection rejects a null endpoint, a blank host or the wrong scheme, then
 * loads or clears proxy settings in HttpTunnelProperties and builds factory parameters. It then
 * hands off to connectWithRetry. If the first attempt records a failure, connectWithModeSwitch
 * flips a SystemProfile setting and tries once more with retry off, so there are at most two
 * attempts. The flipped setting is left in place afterwards. Messages and setting keys come from
 * the STRINGS table filled by the static initializer.
 */
package nz.co.aldazo.hms2.connection;

import com.swiftmq.net.HttpTunnelProperties;

import java.net.URI;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import net.zalnoren.common.exception.ConnectivityException;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;
import nz.co.aldazo.hms2.messaging.MessagingConnectionFactory;
import nz.co.aldazo.hms2.messaging.MessagingConnectionFactoryParameters;
import nz.co.aldazo.hms2.util.TimedExecutor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class SMQPConnectivityChecker extends net.zalnoren.common.client.ConnectivityChecker {

    /**
     * Fallback passed to Utils.getLongValue when the constructor reads the timeout profile
     * setting.
     */
    private static final int DEFAULT_TIMEOUT_MS = 60000; // 1 min

    public final static String SCHEME_NAME = "";

    /**
     * Created once in the constructor and reused for every attempt, including the retry.
     */
    MessagingConnectionFactory connectionFactory;
    /**
     * Time limit in milliseconds given to each TimedExecutor connection task.
     */
    private long timeoutMillis;
    private String profileHost;

    /**
     * Filled once by the static block below and only read by index afterwards.
     */
    private static final String[] STRINGS;

    // Encoded text table, decoded once at class load.
    static {
        // Entries from both parts go into this one array, at indexes up to 19.
        String[] decoded = new String[20];
        int count = 0;
        String[] encoded = { "", "" };
        int[] partKeys = { 98, 103 };
        int[] firstChunkLengths = { 13, 31 };
        int[] mask = { 44, 110, 11, 5, 47, 64, 96 };
        // Each part is split into chunks: the first chunk's length comes from firstChunkLengths,
        // and each later length is the char just after the previous chunk. For example, a first
        // length of 13 covers positions 0 to 12, position 13 gives the next length, and reading
        // resumes at 14.
        for (int part = 0; part < encoded.length; part++) {
            String data = encoded[part];
            int chunkLength = firstChunkLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                int k = 0;
                do {
                    // Each char is XORed with the part key XOR mask[k % 7], so the mask repeats
                    // every seven chars; for part 0 at k = 8 the value is 98 ^ 110 = 12.
                    chars[k] = (char) (chars[k] ^ (partKeys[part] ^ mask[k % 7]));
                    k++;
                } while (k < chars.length);
                // count is not reset between parts, so part 1's entries follow part 0's.
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                // The last chunk has no length char after it, so reaching the end of data ends the
                // part.
                if (pos >= data.length()) {
                    break;
                }
                chunkLength = data.charAt(pos);
                pos++;
            }
        }
        STRINGS = decoded;
    }

    /**
     * Both settings are read once here, so later changes to them in the profile do not affect this
     * instance.
     */
    public SMQPConnectivityChecker() {
        timeoutMillis = Utils.getLongValue(SystemProfile.getProfileSetting(STRINGS[18]),  DEFAULT_TIMEOUT_MS);
        connectionFactory = new MessagingConnectionFactory();
        profileHost = SystemProfile.getProfileSetting(STRINGS[5]);
    }

    /**
     * Specific implementation of connection test for the SMQP protocols.
     * Validates the endpoint, applies the proxy settings and opens a test connection.
     */
    @Override
    public void checkConnection(URI endpoint) throws ConnectivityException {

        // A null endpoint fails here with commons-lang's IllegalArgumentException rather than a
        // ConnectivityException.
        Validate.notNull(endpoint, STRINGS[1]);

        String smqpHost = endpoint.getHost();
        // URI.getPort gives -1 when no port is present, and that value is passed on unchanged.
        int smqpPort = endpoint.getPort();

        if (StringUtils.isBlank(smqpHost)) {
            throw new ConnectivityException(STRINGS[0] + endpoint.toString(), endpoint);
        }

        String scheme = endpoint.getScheme();
        if (scheme == null) {
            throw new ConnectivityException(STRINGS[13] + endpoint.toString(), endpoint);
        }

        // The scheme must match one table entry, ignoring case.
        if (!STRINGS[10].equalsIgnoreCase(scheme)) {
            throw new ConnectivityException(STRINGS[6] + endpoint.toString(), endpoint);
        }

        /* setup proxy values */
        if(isProxyEnabled()){
            Properties additionPrperties = new Properties();
            additionPrperties.setProperty(STRINGS[19], getProxyHost());
            additionPrperties.setProperty(STRINGS[3], getProxyPort()+"");
            if(isProxyAuthenticationEnabled()) {
                additionPrperties.setProperty(STRINGS[2],getProxyUsername());
                additionPrperties.setProperty(STRINGS[8],getProxyUserPassword());
            }
            HttpTunnelProperties.getInstance().reload(additionPrperties);
        }else{
            // Clearing before reloading with empty properties removes proxy values left from an
            // earlier check.
            HttpTunnelProperties.getInstance().clear();
            Properties additionPrperties = new Properties();
            HttpTunnelProperties.getInstance().reload(additionPrperties);
        }

        MessagingConnectionFactoryParameters params = buildParameters();

        // retry is true only on this first call, which allows one mode-switched second attempt.
        connectWithRetry(endpoint, smqpHost, smqpPort, params, true);
    }

    /**
     * Only a failure recorded in the task triggers the retry. An exception thrown by runExecution
     * goes straight to the catch below without a retry.
     */
    private void connectWithRetry(URI endpoint, String host, int port, MessagingConnectionFactoryParameters params, boolean retry) throws ConnectivityException {
        try {
            ConnectionFactory fatory = obtainConnectionFactory(params, host, port);

            TimedExecutor conTask = createConnectionTask(fatory);
            runExecution(conTask);
            if (conTask.getExceptionOnExecution() != null) {
                if (retry) {
                    // if the connection failed, retry once with the connection mode switched.
                    connectWithModeSwitch(endpoint, host, port, params);
                } else {
                    // On the second attempt the recorded failure is thrown, and the catch below
                    // wraps it.
                    throw conTask.getExceptionOnExecution();
                }
            }
        } catch (Exception ex) {
            // A ConnectivityException from the nested retry also lands here and is wrapped a
            // second time with the same endpoint.
            throw new ConnectivityException(STRINGS[16] + endpoint.toString(), endpoint, ex);
        }
    }

    // switches the connection mode profile setting to the other value and reruns the connection test.
    private void connectWithModeSwitch(URI endpoint, String host, int port, MessagingConnectionFactoryParameters params) throws ConnectivityException {
        // Any value other than STRINGS[11], null included, takes the else branch.
        String oldMode = SystemProfile.getProfileSetting(STRINGS[17]);
        if (STRINGS[11].equalsIgnoreCase(oldMode)) {
            SystemProfile.setProfileSetting(STRINGS[17], STRINGS[4]);
            connectWithRetry(endpoint, host, port, params, false);
        } else {
            SystemProfile.setProfileSetting(STRINGS[17], STRINGS[7]);
            connectWithRetry(endpoint, host, port, params, false);
        }
    }

    /**
     * Each failure is rethrown as the same kind with a table message and the original as its
     * cause.
     */
    private void runExecution(TimedExecutor task) throws OperationFailedException {
        try {
            task.execute();
        } catch (OperationTimedOutException e) {
            throw new OperationTimedOutException(STRINGS[12], e);
        } catch (OperationCancelledException e) {
            throw new OperationCancelledException(STRINGS[9], e);
        } catch (OperationFailedException e) {
            throw new OperationFailedException(STRINGS[15], e);
        }
    }




    private TimedExecutor createConnectionTask(final ConnectionFactory connectionFactory) {
        return new TimedExecutor(timeoutMillis, true, true) {
            private static final String[] CREDENTIALS;

            // Encoded credentials, decoded once at class load.
            static {
                // Same chunk scheme as the outer table, but with one part, a fixed key of 90, a
                // first chunk length of 7 and room for two entries.
                String data = "";
                int[] mask = { 9, 76, 100, 16, 124, 103, 63 };
                String[] decoded = new String[2];
                int count = 0;
                int chunkLength = 7;
                int pos = 0;
                while (true) {
                    char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                    int k = 0;
                    do {
                        chars[k] = (char) (chars[k] ^ (90 ^ mask[k % 7]));
                        k++;
                    } while (k < chars.length);
                    decoded[count++] = new String(chars).intern();
                    pos += chunkLength;
                    if (pos >= data.length()) {
                        break;
                    }
                    chunkLength = data.charAt(pos);
                    pos++;
                }
                CREDENTIALS = decoded;
            }

            @Override
            public Object doExecution() throws Exception {
                // Stays null if createConnection throws, and then the finally block has nothing to
                // close.
                Connection connection = null;
                try {
                    // CREDENTIALS[1] is passed as the username and CREDENTIALS[0] as the password.
                    connection = createConnection(connectionFactory, CREDENTIALS[1], CREDENTIALS[0]);
                } finally {
                    try {
                        // The connection is closed straight away and close errors are ignored, so
                        // an open that succeeds counts as success.
                        if (connection != null) connection.close();
                    } catch (JMSException e) {
                        //ignore
                    }
                }
                // The return value is unused, since only whether the call threw matters.
                return null;
            }
        };
    }

    /**
     * Opens the test connection; subclasses may connect as another user.
     */
    protected Connection createConnection(ConnectionFactory connectionFactory, String username, String password) throws JMSException {
        // The default opens the connection with the given credentials on the supplied factory.
        return connectionFactory.createConnection(username, password);
    }

    private ConnectionFactory obtainConnectionFactory(MessagingConnectionFactoryParameters params, String host, int port) throws Exception {
        // Called anew on each attempt, so the retry gets its factory after the mode setting has
        // been switched.
        return connectionFactory.getConnectionFactory(params, host, port);
    }

    private MessagingConnectionFactoryParameters buildParameters() {
        MessagingConnectionFactoryParameters cfParams = new MessagingConnectionFactoryParameters();
        // Setup defaults first.
        cfParams.setDefaultKeepAliveInternal(55000);
        // Reconnect is turned off so each attempt is a single connection try.
        cfParams.setReconnectEnabled(false);

        return cfParams;
    }

}
