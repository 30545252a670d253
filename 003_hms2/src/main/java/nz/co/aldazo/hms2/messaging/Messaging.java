/*
 * Abstract base for JMS messaging endpoints tied to a UserProfile. The static block fills a string
 * table, registers a system-profile listener and runs loadSystemProfile, which loads static
 * connection settings from SystemProfile; no instance can be constructed until that load has
 * succeeded. Each instance reads credentials and mailbox from its UserProfile and reloads them
 * when the profile changes. It reference-counts both its JMS connection and its connection
 * factory, so nested open/close pairs only tear down on the last close. Subclasses supply
 * openConnection, sending, receiving and listener setup, while this class provides commit and
 * rollback under BATCH_LOCK, message creation and mapping of provider exceptions to the
 * application's exception types.
 */
package nz.co.aldazo.hms2.messaging;

import com.swiftmq.jms.ConnectionLostException;
import com.swiftmq.jms.RequestTimeoutException;
import com.swiftmq.swiftlet.auth.ResourceLimitException;
import com.swiftmq.swiftlet.queue.QueueException;
import com.swiftmq.swiftlet.queue.QueueLimitException;
import com.swiftmq.swiftlet.queue.QueueTransactionClosedException;

import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.NamingException;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.LookupMailbox;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.SystemProfileEvent;
import nz.co.aldazo.hms2.SystemProfileListener;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.UserProfileEvent;
import nz.co.aldazo.hms2.UserProfileListener;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.AuthenticationException;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessagingException;
import nz.co.aldazo.hms2.exception.TransmissionException;

public abstract class Messaging implements IMessaging
{
    /**
     * Source of username, password and mailbox; clear() sets it to null, after which the instance
     * no longer reloads anything.
     */
    protected UserProfile userProfile;
    /**
     * Registered in the constructor and removed again in clear(); until then the profile holds a
     * reference to this instance through it.
     */
    private UserProfileListener profileListener;

    /**
     * Static, so every instance shares it; holds the tail of routerAddress from its last separator
     * onward and is appended to client-ID lookups for non-topic messaging.
     */
    protected static String router;
    protected String username;
    protected String password;
    protected String mailbox;
    protected LookupMailbox lookupMailbox;
    protected String sessionID;
    protected String clientID;

    private static String hostName;
    private static String routerAddress;
    /**
     * Falls back to 1 whenever the setting is missing or not a valid integer.
     */
    private static int consumerCacheSize;
    private static int maxRetryCount = -1;
    /**
     * The four buffer sizes start at -1 and keep their previous value when a setting is missing or
     * unparsable; they are handed to the factory parameters unchanged, -1 included.
     */
    private static long inputBufferSize = -1;
    private static long inputExtendSize = -1;
    private static long outputBufferSize = -1;
    private static long outputExtendSize = -1;
    /**
     * Defaults to two hours and is also published as a JVM system property on each load.
     */
    private static long requestTimeout;
    /**
     * Defaults to one year when the setting is missing or unparsable.
     */
    protected static long timeToLive;
    protected static String anonymousCipherName;
    /**
     * Reconnect settings below are passed into the connection factory parameters in
     * openSharedConnection.
     */
    private static boolean reconnectEnabled;
    private static int reconnectMaxRetries;
    private static long reconnectRetryInterval;
    /**
     * From here to pollInterval each value has a fallback default and is mirrored into a JVM
     * system property as a decimal string.
     */
    private static long idleTimeout;
    private static int keepAliveRetries;
    private static int threadCount;
    private static int responseTimeout;
    private static int debugLevel;
    private static int batchSize;
    private static int sendTimeout;
    private static int pollInterval;

    /**
     * Per-instance JMS objects; closeConnection, clear and the reset methods set them back to
     * null.
     */
    protected Connection connection;
    protected Session session;
    protected MessageConsumer consumer;
    protected ConnectionFactory connectionFactory;
    protected Context context;
    /**
     * Nesting count of opens: isConnected is true while it is above zero, and closeConnection only
     * really closes when it drops from 1 to 0.
     */
    protected int connectionCount;
    /**
     * Reference count for connectionFactory and context, guarded by sharedConnectionLock; it is an
     * instance field, so the count is kept per Messaging object.
     */
    private int sharedConnectionCount;

    /**
     * Serialises commit, rollback and setExceptionListener on this instance.
     */
    protected final Object BATCH_LOCK = new Object();
    /**
     * Guards connectionCount in isConnected and closeConnection; resetConnection2 and clear change
     * the count without taking it.
     */
    protected final Object CONNECTION_LOCK = new Object();
    private final Object sharedConnectionLock = new Object();

    /**
     * Set to false at the start of every reload and true at its end, so a constructor running
     * during a reload, or after a failed load, gets IllegalStateException.
     */
    private static boolean initialized;

    /**
     * Setting names that must exist before loading, checked through
     * PropertiesUtils.confirmPropertiesExist; both arrays are built in the static block.
     */
    private static final String[] userSettingNames;
    private static final String[] systemSettingNames;

    //message types
    private static final int BYTES_MESSAGE_TYPE = 0;
    /**
     * Codes chosen by the create*Message methods and dispatched in createMessageOfType.
     */
    private static final int TEXT_MESSAGE_TYPE = 1;
    private static final int MAP_MESSAGE_TYPE = 2;
    private static final int STREAM_MESSAGE_TYPE = 3;
    private static final int OBJECT_MESSAGE_TYPE = 4;

    //message priority
    protected static final int REALTIME_PRIORITY = 9;

    private static final int DEFAULT_RETRY_COUNT = 1;
    /**
     * Besides being the keep-alive passed to the connection factory, this is the upper cap applied
     * in getKeepAliveInterval.
     */
    public static final int DEFAULT_KEEP_ALIVE_INTERVAL = 55000; //time in milliseconds (or 55 seconds) that we send keep-alive messages.
    protected static final long DEFAULT_SWIFTMQ_REQUEST_TIMEOUT = 7200000L; // 2 hours
    protected static final long DEFAULT_TIME_TO_LIVE = 31536000000L; // 1 year
    private static final boolean TRACE_ENABLED = false;

    /**
     * Reconnect defaults: five retries spaced 60000 ms (one minute) apart.
     */
    private static final int DEFAULT_MAX_RETRIES = 5;
    private static final long DEFAULT_RETRY_INTERVAL = 60000L;
    /**
     * Used as the fallback for keepAliveRetries, so that count is 0 when the setting is absent.
     */
    private static final int DEFAULT_PREFETCH = 0;

    private static final int DEFAULT_THREAD_COUNT = 1;

    /**
     * Response and send timeouts both default to 120000 ms (two minutes); the poll interval
     * defaults to 15.
     */
    private static final int DEFAULT_RESPONSE_TIMEOUT = 120000;

    private static final int DEFAULT_DEBUG_LEVEL = 0;

    private static final int DEFAULT_BATCH_SIZE = 1;

    private static final int DEFAULT_SEND_TIMEOUT = 120000;

    private static final int DEFAULT_POLL_INTERVAL = 15;

    /**
     * Synchronized on the class so two reloads never interleave. It reads every static setting
     * from SystemProfile, keeping or defaulting values that are missing, and flips initialized
     * around the whole load.
     */
    private static synchronized void loadSystemProfile()
    {
        initialized = false;

        // Fails fast if required system settings are absent, before any static field is
        // overwritten.
        PropertiesUtils.confirmPropertiesExist(SystemProfile.getProfileSettings(systemSettingNames), systemSettingNames);

        String nextValue = SystemProfile.getProfileSetting(decodedStrings[65]);
        // Only a non-null setting replaces the value, so a removed setting leaves the previous
        // host name in place.
        if (nextValue != null)
            hostName = nextValue;

        nextValue = SystemProfile.getProfileSetting(decodedStrings[72]);
        if (nextValue != null)
            routerAddress = nextValue;

        // router keeps the separator itself: if the separator is last found at index 10 of a
        // 15-character address, router becomes the final 5 characters.
        if (routerAddress != null)
        {
            int index = routerAddress.lastIndexOf(decodedStrings[68]);
            if (index != -1)
                router = routerAddress.substring(index, routerAddress.length());
        }

        try
        {
            // Integer.parseInt(null) throws NumberFormatException, so a missing setting lands in
            // the catch and yields 1.
            consumerCacheSize = Integer.parseInt(SystemProfile.getProfileSetting(decodedStrings[84]));
        }
        catch (Exception ignore)
        {
            consumerCacheSize = 1;
        }

        try
        {
            // Empty catches here mean a bad or missing value keeps whatever the field held before,
            // initially -1.
            maxRetryCount = Integer.parseInt(SystemProfile.getProfileSetting(decodedStrings[102]));
        }
        catch (Exception ignore) {}

        try
        {
            inputBufferSize = Long.parseLong(SystemProfile.getProfileSetting(decodedStrings[32]));
        }
        catch (Exception ignore) {}

        try
        {
            inputExtendSize = Long.parseLong(SystemProfile.getProfileSetting(decodedStrings[46]));
        }
        catch (Exception ignore) {}

        try
        {
            outputBufferSize = Long.parseLong(SystemProfile.getProfileSetting(decodedStrings[109]));
        }
        catch (Exception ignore) {}

        try
        {
            outputExtendSize = Long.parseLong(SystemProfile.getProfileSetting(decodedStrings[48]));
        }
        catch (Exception ignore) {}

        try
        {
            timeToLive = Long.parseLong(SystemProfile.getProfileSetting(decodedStrings[2]));
        }
        catch (Exception e)
        {
            timeToLive = DEFAULT_TIME_TO_LIVE;
        }

        try
        {
            requestTimeout = Long.parseLong(SystemProfile.getProfileSetting(decodedStrings[73]));
        }
        catch (Exception e)
        {
            requestTimeout = DEFAULT_SWIFTMQ_REQUEST_TIMEOUT;
        }

        // Written as a plain decimal string; the key comes from the string table.
        System.setProperty(decodedStrings[19], "" + Messaging.requestTimeout);

        // Each Utils getter receives the named constant as its fallback value.
        reconnectEnabled = Utils.getBooleanValue(SystemProfile.getProfileSetting(decodedStrings[101]), false);
        reconnectMaxRetries = Utils.getIntValue(SystemProfile.getProfileSetting(decodedStrings[74]), DEFAULT_MAX_RETRIES);
        reconnectRetryInterval = Utils.getLongValue(SystemProfile.getProfileSetting(decodedStrings[56]), DEFAULT_RETRY_INTERVAL);
        anonymousCipherName = SystemProfile.getProfileSetting(decodedStrings[105]);

        // Falls back to 3600000 ms, one hour.
        idleTimeout = Utils.getLongValue(SystemProfile.getProfileSetting(decodedStrings[39]), 3600000L);
        System.setProperty(decodedStrings[78], "" + Messaging.idleTimeout);

        keepAliveRetries = Utils.getIntValue(SystemProfile.getProfileSetting(decodedStrings[114]), DEFAULT_PREFETCH);
        System.setProperty(decodedStrings[53], "" + Messaging.keepAliveRetries);

        threadCount = Utils.getIntValue(SystemProfile.getProfileSetting(decodedStrings[70]), DEFAULT_THREAD_COUNT);
        System.setProperty(decodedStrings[44], "" + Messaging.threadCount);

        responseTimeout = Utils.getIntValue(SystemProfile.getProfileSetting(decodedStrings[77]), DEFAULT_RESPONSE_TIMEOUT);
        System.setProperty(decodedStrings[76], "" + Messaging.responseTimeout);

        debugLevel = Utils.getIntValue(SystemProfile.getProfileSetting(decodedStrings[0]), DEFAULT_DEBUG_LEVEL);
        System.setProperty(decodedStrings[103], "" + Messaging.debugLevel);

        batchSize = Utils.getIntValue(SystemProfile.getProfileSetting(decodedStrings[50]), DEFAULT_BATCH_SIZE);
        System.setProperty(decodedStrings[57], "" + Messaging.batchSize);

        sendTimeout = Utils.getIntValue(SystemProfile.getProfileSetting(decodedStrings[42]), DEFAULT_SEND_TIMEOUT);
        System.setProperty(decodedStrings[35], "" + Messaging.sendTimeout);

        pollInterval = Utils.getIntValue(SystemProfile.getProfileSetting(decodedStrings[26]), DEFAULT_POLL_INTERVAL);
        System.setProperty(decodedStrings[12], "" + Messaging.pollInterval);

        // Reached only if nothing above threw; an escaping exception leaves initialized false and
        // blocks new instances.
        initialized = true;
    }

    /**
     * Requires a successful static load, rejects a null profile, checks the required user
     * settings, loads them and then subscribes so later profile changes reload them.
     */
    protected Messaging(UserProfile profile)
    {
        if (!initialized)
            throw new IllegalStateException(decodedStrings[100]);

        Parameters.checkNullPointer(profile, UserProfile.class, decodedStrings[86]);
        userProfile = profile;

        // Verifies that the required user settings exist before loadUserProfile reads them.
        PropertiesUtils.confirmPropertiesExist(userProfile.getProfileSettings(userSettingNames), userSettingNames);

        loadUserProfile();

        // Only profile changes matter here; logon and logoff events are ignored.
        profileListener = new UserProfileListener()
        {
            @Override
            public void onUserLoggedOn(UserProfileEvent userProfileEvent) {}
            @Override
            public void onUserLoggedOff(UserProfileEvent userProfileEvent) {}
            @Override
            public void onProfileChanged(ProfileEvent profileEvent)
            {
                loadUserProfile();
            }
        };

        userProfile.addUserProfileListener(profileListener);
    }

    /**
     * Each field is replaced only when its setting is non-null. The lookup mailbox depends on the
     * concrete subclass: a TopicMessaging uses the mailbox name directly, any other subclass uses
     * its client ID followed by the router suffix.
     */
    private void loadUserProfile()
    {
        String nextProperty = userProfile.getProfileSetting(decodedStrings[11]);
        if (nextProperty != null)
            username = nextProperty;

        nextProperty = userProfile.getProfileSetting(decodedStrings[33]);
        if (nextProperty != null)
            password = nextProperty;

        nextProperty = userProfile.getProfileSetting(decodedStrings[28]);
        if (nextProperty != null)
        {
            mailbox = nextProperty;

            // Checked on every reload, so the lookup form follows the runtime class, not the
            // constructor that ran.
            if (this instanceof TopicMessaging)
                lookupMailbox = new LookupMailbox(mailbox);
            else
                lookupMailbox = new LookupMailbox(DotNetNaming.createClientID(mailbox) + router);
        }

        // Recomputed on every reload, even when the username setting was absent and the old
        // username was kept.
        clientID = DotNetNaming.createClientID(username);
    }

    @Override
    public UserProfile getUserProfile()
    {
        return userProfile;
    }

    /**
     * Full teardown: the connection and the factory are each released in their own try, so a
     * failure in the first still lets the second run. All state is then dropped and
     * connectionCount is forced to 0 whatever its value.
     */
    @Override
    public void clear()
    {
        if (connection != null || session != null || consumer != null)
        {
            if (Debug.isDebugMode(this))
                Debug.debug(decodedStrings[23] + mailbox + decodedStrings[34]);

            try
            {
                if (connection != null)
                {
                    connection.stop();
                    connection.close();
                }
            }
            catch (Exception e)
            {
                if (Debug.isDebugMode(this))
                    Debug.debug(decodedStrings[93], e);
            }

            try
            {
                // Releases one reference to the factory; if the count is above 1 it is only
                // decremented.
                closeSharedConnection();
            }
            catch (Exception e)
            {
                if (Debug.isDebugMode(this))
                    Debug.debug(decodedStrings[4], e);
            }
        }

        // Must happen before userProfile is nulled below, or the listener could not be removed.
        if (userProfile != null && profileListener != null)
            userProfile.removeUserProfileListener(profileListener);

        connection = null;
        session = null;
        consumer = null;
        sessionID = null;
        userProfile = null;
        username = null;
        password = null;
        mailbox = null;
        clientID = null;
        connectionCount = 0;
    }

    @Override
    public String getUsername()
    {
        return username;
    }

    @Override
    public String getPassword()
    {
        return password;
    }

    @Override
    public String getMailbox()
    {
        return mailbox;
    }

    @Override
    public LookupMailbox getLookupMailbox()
    {
        return lookupMailbox;
    }

    @Override
    public String getSessionID()
    {
        return sessionID;
    }

    @Override
    public void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
    }

    /**
     * Reads the count under CONNECTION_LOCK so it sees updates made by closeConnection on other
     * threads.
     */
    protected boolean isConnected()
    {
        synchronized (CONNECTION_LOCK)
        {
            return connectionCount > 0;
        }
    }

    @Override
    public abstract void openConnection() throws ConnectionException;

    /**
     * Tries up to retryCount times, stopping early on success or once isConnected reports true,
     * with a sleep between failed attempts. For retryCount 3 and retryInterval 1000, two failures
     * cost two one-second sleeps and the third failure is rethrown without sleeping.
     */
    public void openConnection(int retryCount, long retryInterval) throws ConnectionException
    {
        // Both arguments go through Parameters.checkNonPositiveValue before any attempt is made.
        Parameters.checkNonPositiveValue(retryCount, decodedStrings[87]);
        Parameters.checkNonPositiveValue(retryInterval, decodedStrings[94]);

        for (int count = 0; count < retryCount && !isConnected(); count++)
        {
            try
            {
                openConnection();
                break;
            }
            catch (AuthenticationException e)
            {
                if (Debug.isDebugMode(this))
                    Debug.debug(decodedStrings[36], e);

                // Only the failure from the last permitted attempt reaches the caller; earlier
                // ones are just logged.
                if (count == retryCount - 1)
                    throw e;
            }
            catch (ConnectionException e)
            {
                if (Debug.isDebugMode(this))
                    Debug.debug(decodedStrings[90], e);

                if (count == retryCount - 1)
                    throw e;
            }

            try
            {
                // An interrupt only cuts the wait short; the loop carries on with the next
                // attempt.
                Thread.sleep(retryInterval);
            } catch (InterruptedException ignore) {}
        }
    }

    /**
     * Pauses delivery without closing and leaves connectionCount and the JMS references untouched;
     * failures are only logged, together with any linked provider exception.
     */
    public void stopConnection()
    {
        try
        {
            if (connection != null)
                connection.stop();
        }
        catch (Exception e)
        {
            if (Debug.isDebugMode(Messaging.class))
                Log.getDefaultDebugLog().log(decodedStrings[61], e);

            if (e instanceof JMSException)
            {
                Exception exception = ((JMSException) e).getLinkedException();

                if (exception != null && Debug.isDebugMode(Messaging.class))
                    Log.getDefaultDebugLog().log(decodedStrings[108], exception);
            }
        }
    }

    /**
     * Undoes one openConnection. With a count of 2 it just drops to 1; with 1 it stops and closes
     * the connection, releases the factory, clears references and reaches 0; with 0 it does
     * nothing.
     */
    @Override
    public void closeConnection()
    {
        synchronized (CONNECTION_LOCK)
        {
            if (Debug.isDebugMode(QueueMessaging.class))
                Debug.debug(decodedStrings[29] + connectionCount + decodedStrings[21] + mailbox + "");

            if (connectionCount == 0)
                return;
            else if (connectionCount > 1)
            {
                connectionCount--;
                return;
            }

            try
            {
                // Stopped before closing so delivery halts first; any failure is logged and the
                // teardown still completes.
                connection.stop();
                connection.close();
            }
            catch (Exception e)
            {
                if (Debug.isDebugMode(this))
                    Debug.debug(decodedStrings[30] + mailbox + "", e);
            }

            try
            {
                closeSharedConnection();
            }
            catch (Exception e)
            {
                if (Debug.isDebugMode(this))
                    Debug.debug(decodedStrings[95] + mailbox + "", e);
            }

            connection = null;
            session = null;
            consumer = null;
            // Decremented only after the references are cleared, so isConnected stays true until
            // teardown is finished.
            connectionCount--;

            if (Debug.isDebugMode(QueueMessaging.class))
                Debug.debug(decodedStrings[38] + mailbox + "");
        }
    }

    /**
     * Closes the connection and zeroes the count regardless of how many opens are outstanding; it
     * does not release the factory reference.
     */
    @Deprecated /* do not use */
    public void resetConnection()
    {
        synchronized (CONNECTION_LOCK)
        {
            try
            {
                if (connection != null)
                {
                    connection.stop();
                    connection.close();
                }
            }
            catch (Exception e)
            {
                if (Debug.isDebugMode(this))
                    Debug.debug(decodedStrings[81], e);
            }

            connection = null;
            session = null;
            consumer = null;
            connectionCount = 0;
        }
    }

    /**
     * Drops references and zeroes the count without closing anything and without taking
     * CONNECTION_LOCK.
     */
    public void resetConnection2()
    {
        connection = null;
        session = null;
        consumer = null;
        connectionCount = 0;
    }

    /**
     * The first caller builds the connection factory from the static settings; later callers only
     * increment the reference count. The count rises only after the factory exists, so a failed
     * build leaves it at 0 and the next call tries again.
     */
    protected void openSharedConnection() throws ConnectionException, JMSException, NamingException
    {
        synchronized (sharedConnectionLock)
        {
            if (sharedConnectionCount > 0)
            {
                sharedConnectionCount++;
                return;
            }

            try
            {
                MessagingConnectionFactoryParameters parms = new MessagingConnectionFactoryParameters();
                parms.setReconnectEnabled(reconnectEnabled);
                parms.setReconnectRetryInterval(reconnectRetryInterval);
                parms.setReconnectMaxRetries(reconnectMaxRetries);
                parms.setConsumerCacheSize(consumerCacheSize);
                parms.setInputBufferSize(inputBufferSize);
                parms.setInputExtendSize(inputExtendSize);
                parms.setOutputBufferSize(outputBufferSize);
                parms.setOutputExtendSize(outputExtendSize);
                // Always uses the fixed default keep-alive, not the value from
                // getKeepAliveInterval.
                parms.setDefaultKeepAliveInternal(DEFAULT_KEEP_ALIVE_INTERVAL);
                MessagingConnectionFactory cnxFactory = new MessagingConnectionFactory();
                ConnectionFactory connectionFactory = cnxFactory.getConnectionFactory(parms);

                this.connectionFactory = connectionFactory;
                sharedConnectionCount++;
            } catch (Exception ex)
            {
                if (Debug.isDebugMode(Messaging.class))
                {
                    Debug.debug(decodedStrings[99], ex);
                }

                // Declared exception types are rethrown as they are; anything else is rethrown
                // through a RuntimeException cast.
                if (ex instanceof JMSException)
                {
                    throw (JMSException)ex;
                }

                if (ex instanceof NamingException)
                {
                    throw (NamingException)ex;
                }

                if (ex instanceof ConnectionException)
                {
                    throw (ConnectionException)ex;
                }

                throw (RuntimeException)ex;
            }
        }
    }

    /**
     * Reads an override only when the first two flags are both true or the third flag is true;
     * Boolean.valueOf(null) is false, so missing flags count as off. Configured 30000 gives 30000,
     * 90000 is capped to 55000, and an unparsable value gives 55000.
     */
    protected static long getKeepAliveInterval()
    {
        long interval = DEFAULT_KEEP_ALIVE_INTERVAL;

        if ((Boolean.valueOf(SystemProfile.getProfileSetting(decodedStrings[106])) &&
             Boolean.valueOf(SystemProfile.getProfileSetting(decodedStrings[112]))) ||
            Boolean.valueOf(SystemProfile.getProfileSetting(decodedStrings[115])))
        {
            try
            {
                interval = Long.valueOf(SystemProfile.getProfileSetting(decodedStrings[6]));
            }
            catch (Exception e)
            {
                interval = DEFAULT_KEEP_ALIVE_INTERVAL;
            }
        }

        //Cap the interval at the default.
        if (interval > DEFAULT_KEEP_ALIVE_INTERVAL)
            interval = DEFAULT_KEEP_ALIVE_INTERVAL;

        if (Debug.isDebugMode(Messaging.class))
            Debug.debug(decodedStrings[75] + interval);

        return interval;
    }

    /**
     * Mirrors openSharedConnection: with a count of 0 it does nothing, with more than 1 it
     * decrements, and with exactly 1 it closes the context.
     */
    protected void closeSharedConnection() throws JMSException, NamingException
    {
        synchronized (sharedConnectionLock)
        {
            if (sharedConnectionCount < 1)
                return;
            else if (sharedConnectionCount > 1)
            {
                sharedConnectionCount--;
                return;
            }

            try
            {
                if (context != null)
                    context.close();
            }
            finally
            {
                connectionFactory = null;
                context = null;
                sharedConnectionCount--;
            }
        }
    }

    /**
     * Forces the factory state back to unopened whatever the count; a close failure is only
     * logged.
     */
    @Deprecated /* do not use */
    public void resetSharedConnection()
    {
        synchronized (sharedConnectionLock)
        {
            if (context != null)
            {
                try
                {
                    context.close();
                }
                catch (Exception e)
                {
                    if (Debug.isDebugMode(Messaging.class))
                        Debug.debug(decodedStrings[7], e);
                }
            }

            connectionFactory = null;
            context = null;
            sharedConnectionCount = 0;
        }
    }

    /**
     * Drops the references and zeroes the count without closing the context or taking
     * sharedConnectionLock.
     */
    public void resetSharedConnection2()
    {
        connectionFactory = null;
        context = null;
        sharedConnectionCount = 0;
    }

    @Override
    public abstract void sendMessage(Message message, String sessionID) throws MessagingException;

    public Message receiveMessage() throws MessagingException
    {
        // -1 is handed to the subclass as the time limit; what it means is up to
        // receiveMessage(long).
        return receiveMessage(-1L);
    }

    @Override
    public abstract Message receiveMessage(long timeLimit) throws MessagingException;

    public abstract Message sendRealtimeMessage(Message message, String sessionID,
                                                long timeLimit) throws MessagingException;

    public void commit() throws MessagingException
    {
         // Uses a fixed table label as the performance-log comment.
         commit(decodedStrings[25]);
    }

    /**
     * Requires an open connection, or it throws IllegalStateException. It times session.commit and
     * records the duration in PerformanceLog with a success label, or with the exception's class
     * name on failure, before wrapping that failure in MessagingException.
     */
    public void commit(String comment) throws MessagingException
    {
        synchronized (BATCH_LOCK)
        {
            if (!isConnected())
                throw new IllegalStateException(decodedStrings[47] + mailbox + "");

            if (Debug.isDebugMode(QueueMessaging.class))
                Debug.debug(decodedStrings[27] + mailbox + "");

            Date start = new Date();

            try
            {
                session.commit();

                Date finish = new Date();
                PerformanceLog.getInstance().logServerResponseTime(getMailbox(), decodedStrings[43], comment, start, finish, decodedStrings[83]);

                if (Debug.isDebugMode(QueueMessaging.class))
                    Debug.debug(decodedStrings[49] + mailbox + decodedStrings[45]);
            }
            catch (Exception e)
            {
                Date finish = new Date();
                PerformanceLog.getInstance().logServerResponseTime(getMailbox(), decodedStrings[107], comment, start, finish, e.getClass().getName());
                throw new MessagingException(decodedStrings[31] + mailbox + "", e);
            }
        }
    }


    /**
     * Only calls commit.
     *
     * @throws MessagingException
     */
    @Override
    public void commitRecv() throws MessagingException
    {
        // The label passed here keeps receive-side commits apart from send-side ones in the
        // performance log.
        commit(decodedStrings[18]);
    }

    /**
     * Only calls commit.
     *
     * @throws MessagingException
     */
    @Override
    public void commitSend() throws MessagingException
    {
        commit(decodedStrings[54]);
    }

    /**
     * Same guard and lock as commit, but no timing is recorded; a failure is wrapped in
     * MessagingException.
     */
    public void rollback() throws MessagingException
    {
        synchronized (BATCH_LOCK)
        {
            if (!isConnected())
                throw new IllegalStateException(decodedStrings[15] + mailbox + "");

            if (Debug.isDebugMode(QueueMessaging.class))
                Debug.debug(decodedStrings[16] + mailbox + "");

            try
            {
                session.rollback();

                if (Debug.isDebugMode(QueueMessaging.class))
                    Debug.debug(decodedStrings[79] + mailbox + decodedStrings[55]);
            }
            catch (Exception e)
            {
                throw new MessagingException(decodedStrings[82] + mailbox + "", e);
            }
        }
    }

    @Override
    public void rollbackSend() throws MessagingException
    {
        // Send and receive rollbacks are identical: both roll back the whole session.
        rollback();
    }

    @Override
    public void rollbackRecv() throws MessagingException
    {
        rollback();
    }

    /**
     * Needs a live connection, checked under BATCH_LOCK; the provider's failure is logged and
     * wrapped.
     */
    @Override
    public void setExceptionListener(ExceptionListener exceptionListener) throws MessagingException
    {
        synchronized (BATCH_LOCK)
        {
            if (!isConnected())
                throw new IllegalStateException(decodedStrings[9]);

            try
            {
                connection.setExceptionListener(exceptionListener);
            }
            catch(Exception e)
            {
                if (Debug.isDebugMode(this))
                    Debug.debug(decodedStrings[14], e);

                throw new MessagingException(decodedStrings[97], e);
            }
        }
    }

    @Override
    public abstract void setMessageListener(MessageListener messageListener) throws MessagingException;

    @Override
    public BytesMessage createBytesMessage() throws MessagingException
    {
        return (BytesMessage)createMessageOfType(BYTES_MESSAGE_TYPE);
    }

    @Override
    public TextMessage createTextMessage() throws MessagingException
    {
        return (TextMessage)createMessageOfType(TEXT_MESSAGE_TYPE);
    }

    @Override
    public MapMessage createMapMessage() throws MessagingException
    {
        return (MapMessage)createMessageOfType(MAP_MESSAGE_TYPE);
    }

    @Override
    public StreamMessage createStreamMessage() throws MessagingException
    {
        return (StreamMessage)createMessageOfType(STREAM_MESSAGE_TYPE);
    }

    @Override
    public ObjectMessage createObjectMessage() throws MessagingException
    {
        return (ObjectMessage)createMessageOfType(OBJECT_MESSAGE_TYPE);
    }

    /**
     * Synchronized on this, a monitor separate from BATCH_LOCK and CONNECTION_LOCK. If no
     * connection is open it opens one just for this call and closes it in the finally, so the
     * connection count ends where it began.
     */
    private synchronized Message createMessageOfType(int messageType) throws ConnectionException,
            MessagingException
    {
        if (Debug.isDebugMode(this))
            Debug.debug(decodedStrings[88] + mailbox + "");

        boolean isConnected = isConnected();

        // A failure here propagates before the try, so the finally close is never reached for a
        // connection that did not open.
        if (!isConnected)
            openConnection();

        Message message = null;

        try
        {
            switch (messageType)
            {
                case Messaging.TEXT_MESSAGE_TYPE:
                    message = session.createTextMessage();
                    break;
                case Messaging.MAP_MESSAGE_TYPE:
                    message = session.createMapMessage();
                    break;
                case Messaging.BYTES_MESSAGE_TYPE:
                    message = session.createBytesMessage();
                    break;
                case Messaging.STREAM_MESSAGE_TYPE:
                    message = session.createStreamMessage();
                    break;
                case Messaging.OBJECT_MESSAGE_TYPE:
                    message = session.createObjectMessage();
                    break;
                default:
                    // An unknown code still ends up wrapped in MessagingException by the catch
                    // below.
                    throw new IllegalArgumentException(decodedStrings[62] + messageType);
            }

            // Every created message is marked PERSISTENT before it is returned.
            message.setJMSDeliveryMode(DeliveryMode.PERSISTENT);

            if (Debug.isDebugMode(this))
                Debug.debug(decodedStrings[91] + mailbox + "");
        }
        catch (Exception e)
        {
            if (Debug.isDebugMode(this))
                Debug.debug(decodedStrings[89], e);

           throw new MessagingException(decodedStrings[51], e);
        }
        finally
        {
            if (!isConnected)
                closeConnection();
        }

        return message;
    }

    @Override
    public String toString()
    {
        return getClass().getName() + decodedStrings[13] + username + decodedStrings[69] + mailbox + "";
    }

    @Deprecated
    public void openTransactedConnection() throws ConnectionException
    {
        openConnection();
    }

    @Deprecated
    public void openTransactedConnection(int retryCount, long retryInterval) throws ConnectionException
    {
        openConnection(retryCount, retryInterval);
    }

    @Deprecated
    protected void setTransacted(boolean enabled) {}

    @Deprecated
    public boolean isTransacted()
    {
        return true;
    }

    protected void handleJMSException(JMSException e, String recipient)
            throws CommunicationException, TransmissionException, ConnectionException
    {
        // Always throws. The tests run top to bottom and the first match wins: a match is either
        // the provider exception type or a marker substring in toString(). Connection-lost,
        // transaction-closed, queue-limit and queue errors become CommunicationException; timeout,
        // resource-limit and anything else become TransmissionException. The (Object) casts let
        // each instanceof compile however the provider type relates to JMSException.
        if ((Object) e instanceof ConnectionLostException ||
            e.toString().indexOf(decodedStrings[59]) != -1)
        {
            throw new CommunicationException(
                    decodedStrings[66] + mailbox + decodedStrings[67] + recipient, e);
        }
        else if ((Object) e instanceof RequestTimeoutException ||
                 e.toString().indexOf(decodedStrings[85]) != -1)
        {
            throw new TransmissionException(
                    decodedStrings[8] + recipient +
                    decodedStrings[10] + mailbox + decodedStrings[64], e);
        }
        else if ((Object) e instanceof ResourceLimitException ||
                 e.toString().indexOf(decodedStrings[111]) != -1)
        {
            throw new TransmissionException(
                    decodedStrings[20] + recipient +
                    decodedStrings[71] + mailbox + decodedStrings[63], e);
        }
        else if ((Object) e instanceof QueueTransactionClosedException ||
                 e.toString().indexOf(decodedStrings[92]) != -1)
        {
            throw new CommunicationException(
                    decodedStrings[52] + mailbox +
                    decodedStrings[113] + recipient, e);
        }
        else if ((Object) e instanceof QueueLimitException ||
                 e.toString().indexOf(decodedStrings[40]) != -1)
        {
            throw new CommunicationException(
                    decodedStrings[22] + mailbox +
                    decodedStrings[96], e);
        }
        else if ((Object) e instanceof QueueException ||
                 e.toString().indexOf(decodedStrings[24]) != -1)
        {
            throw new CommunicationException(
                    decodedStrings[58] + mailbox +
                    decodedStrings[113] + recipient,
                    e);
        }
        else
        {
            throw new TransmissionException(
                    decodedStrings[17] + recipient +
                    decodedStrings[71] + mailbox + decodedStrings[1], e);
        }
    }

    /**
     * Probes the link by creating a throwaway message rather than trusting connectionCount; a null
     * session or any exception reports false.
     */
    @Override
    public boolean isReallyConnected()
    {
        try
        {
            if (session == null)
                return false;

            session.createMessage(); // fails when the connection is gone
            return true;
        }
        catch (Exception e)
        {
            if (Debug.isDebugMode(Messaging.class))
                Debug.debug(decodedStrings[98], e);

            return false;
        }
    }

    /**
     * Spins until the millisecond clock changes and returns that new value as a decimal string.
     * One thread therefore never gets the same ID twice unless the clock is set back, but two
     * threads can receive equal values. Each call may busy-wait for up to about a millisecond.
     */
    public static String createSessionID()
    {
        long current;
        long retVal = System.currentTimeMillis();

        // Busy wait until the clock value has changed
        do
        {
            current = System.currentTimeMillis();
            while (current == retVal)
            {
                current = System.currentTimeMillis();
            }
            retVal = current;
        } while (false);

        return String.valueOf(retVal);
    }

    // String table, filled by the static initializer below
    private static final String[] decodedStrings;

    /**
     * Fills the 116-entry table by walking a source string in length-prefixed chunks and
     * transforming each chunk's characters. It then publishes the table, builds the setting-name
     * arrays, registers the system-profile listener and performs the first load. Everything that
     * reads decodedStrings depends on this block having finished.
     */
    static
    {
        String[] values = new String[116];
        int index = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char chunkLength = '%';
        int pos = -1;
        outer:
        while (true)
        {
            int seed = 66;
            pos++;
            // chunkLength holds the length of the next chunk; each chunk is followed by the length
            // character of the one after it.
            String chunk = source.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true)
            {
                int currentMode = mode;
                char[] buffer = chunk.toCharArray();
                int end = buffer.length;
                int offset = 0;
                int key = seed;
                int hasMore;
                // For a non-empty chunk, hasMore alternates between checking for the end and
                // transforming one character, so every character is transformed exactly once
                // before the string is stored.
                if (end <= 1)
                    hasMore = 0;
                else
                    hasMore = 1;
                while (true)
                {
                    if (hasMore != 0)
                    {
                        if (end <= offset)
                        {
                            String decoded = new String(buffer).intern();
                            switch (currentMode)
                            {
                                case 0:
                                {
                                    values[index++] = decoded;
                                    // Moves past the stored chunk; if characters remain, the next
                                    // one gives the following chunk's length.
                                    if ((pos += chunkLength) < sourceLength)
                                    {
                                        chunkLength = source.charAt(pos);
                                        break;
                                    }
                                    // Published only after the last entry is stored, since
                                    // everything below indexes into it.
                                    decodedStrings = values;
                                    // Re-applies the -1 "not set" sentinels before the first load.
                                    maxRetryCount = -1;
                                    inputBufferSize = -1;
                                    inputExtendSize = -1;
                                    outputBufferSize = -1;
                                    outputExtendSize = -1;
                                    userSettingNames = new String[]
                                            {decodedStrings[60], decodedStrings[41], decodedStrings[104]};
                                    systemSettingNames = new String[]
                                            {decodedStrings[80], decodedStrings[37], decodedStrings[3]};
                                    try
                                    {
                                        // Registered before the first load, so any later system
                                        // profile change reloads the statics; errors are logged
                                        // and not passed back to the notifier.
                                        SystemProfile.addSystemProfileListener(new SystemProfileListener()
                                        {
                                            // Label for the listener's error log, built by its own
                                            // static block with a different key and mask set.
                                            private static final String logName;

                                            static
                                            {
                                                char[] chars = ""
                                                        .toCharArray();
                                                int length = chars.length;
                                                int charIndex = 0;
                                                int charEnd = length;
                                                int charKey = 87;
                                                int decodedFlag;
                                                if (length <= 1)
                                                    decodedFlag = 0;
                                                else
                                                    decodedFlag = 1;
                                                while (true)
                                                {
                                                    if (decodedFlag == 0)
                                                    {
                                                        int keyCopy = charKey;
                                                        int position = charIndex;
                                                        while (true)
                                                        {
                                                            char ch = chars[position];
                                                            int mask;
                                                            // Same scheme as the main table with its own masks:
                                                            // position 9 uses 9 % 7 = 2, mask 67.
                                                            switch (charIndex % 7)
                                                            {
                                                                case 0:
                                                                    mask = 124;
                                                                    break;
                                                                case 1:
                                                                    mask = 2;
                                                                    break;
                                                                case 2:
                                                                    mask = 67;
                                                                    break;
                                                                case 3:
                                                                    mask = 56;
                                                                    break;
                                                                case 4:
                                                                    mask = 63;
                                                                    break;
                                                                case 5:
                                                                    mask = 19;
                                                                    break;
                                                                default:
                                                                    mask = 93;
                                                                    break;
                                                            }
                                                            chars[position] = (char) (ch ^ (keyCopy ^ mask));
                                                            charIndex++;
                                                            if (charKey != 0)
                                                                break;
                                                            keyCopy = charKey;
                                                            position = charKey;
                                                        }
                                                        decodedFlag = 1;
                                                        continue;
                                                    }
                                                    if (charEnd <= charIndex)
                                                    {
                                                        logName = new String(chars).intern();
                                                        break;
                                                    }
                                                    decodedFlag = 0;
                                                }
                                            }

                                            @Override
                                            public void onUserProfileAdded(SystemProfileEvent systemProfileEvent) {}
                                            @Override
                                            public void onUserProfileRemoved(SystemProfileEvent systemProfileEvent) {}
                                            @Override
                                            public void onProfileChanged(ProfileEvent systemProfileEvent)
                                            {
                                                try
                                                {
                                                    loadSystemProfile();
                                                }
                                                catch (Exception e)
                                                {
                                                    Log.getDefaultErrorLog().log(logName, e);
                                                }
                                            }
                                        });

                                        // If this first load throws, the error is logged,
                                        // initialized stays false and every constructor fails with
                                        // IllegalStateException.
                                        loadSystemProfile();
                                        initialized = true;
                                    }
                                    catch (Exception e)
                                    {
                                        Log.getDefaultErrorLog().log(decodedStrings[5], e);
                                    }
                                    // Leaves all the nested loops once the table is built and the
                                    // setup is done.
                                    break outer;
                                }
                                // Entries from the first source, where mode is -1, land here; when
                                // that source runs out, the loop switches to the second source.
                                default:
                                    values[index++] = decoded;
                                    if ((pos += chunkLength) < sourceLength)
                                    {
                                        chunkLength = source.charAt(pos);
                                        continue outer;
                                    }
                                    source = "";
                                    sourceLength = ""
                                            .length();
                                    chunkLength = '"';
                                    pos = -1;
                                    break;
                            }
                            // The second source's chunks use seed 77 and mode 0, so their
                            // completion goes through case 0 above.
                            seed = 77;
                            pos++;
                            chunk = source.substring(pos, pos + chunkLength);
                            mode = 0;
                            break;
                        }
                        hasMore = 0;
                        continue;
                    }
                    // Each character is XORed with key ^ mask, where the mask cycles with offset
                    // mod 7: offset 8 gives 8 % 7 = 1, mask 127.
                    int keyCopy = key;
                    int position = offset;
                    while (true)
                    {
                        char ch = buffer[position];
                        int mask;
                        switch (offset % 7)
                        {
                            case 0:
                                mask = 39;
                                break;
                            case 1:
                                mask = 127;
                                break;
                            case 2:
                                mask = 27;
                                break;
                            case 3:
                                mask = 53;
                                break;
                            case 4:
                                mask = 71;
                                break;
                            case 5:
                                mask = 12;
                                break;
                            default:
                                mask = 86;
                                break;
                        }
                        buffer[position] = (char) (ch ^ (keyCopy ^ mask));
                        offset++;
                        // With a non-zero key only one character is transformed per pass before
                        // control goes back to the end check.
                        if (key != 0)
                        {
                            hasMore = 1;
                            break;
                        }
                        keyCopy = key;
                        position = key;
                    }
                }
            }
        }
    }
}
