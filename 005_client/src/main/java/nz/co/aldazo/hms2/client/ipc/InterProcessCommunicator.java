package nz.co.aldazo.hms2.client.ipc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Properties;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.ShutdownEvent;
import nz.co.aldazo.hms2.ShutdownListener;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.encryption.Encryption;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.InterProcessException;
import nz.co.aldazo.hms2.security.HmsDefaultClientKeyStoreLoader;

/**
 * Methods to control Inter Process communication.
 */
public final class InterProcessCommunicator 
{
    private static final String[] strings;
    private static Server server;

    private static Client client;

    private static int port;

    /**
     * Inter process sys log.
     */
    private static Log log;

    /**
     * Default port for messages between processes.
     */
    public static final int DEFAULT_PORT = 7734;

    private static final Object serverLock = new Object();
    private static final Object clientLock = new Object();
    public static int logonCount = 0;

    /**
     * Disable constructor.
     */
    private InterProcessCommunicator()
    {
    }
    
    /**
     * Start the IPC server.
     * 
     * @throws Exception if there is an error starting the server.
     */
    public static void startServer() throws Exception
    {
        synchronized (serverLock)
        {
            final String METHOD = strings[0];
            long start = System.currentTimeMillis();

            if (server != null)
            {
                getLog().log(METHOD + strings[32]);
                return;
            }

            try
            {
                getLog().log(strings[21] + port
                             + strings[34] + System.getProperty(strings[20]));

                server = new Server(port, strings[35]);
                server.start();
                long finish = System.currentTimeMillis();

                getLog().log(METHOD + strings[3] + (finish - start) + strings[33]);
            }

            catch (Exception e)
            {
                long finish = System.currentTimeMillis();
                getLog().log(METHOD + strings[2] + (finish - start) + strings[33]);
                server = null;
                throw e;
            }
        }
    }
    
    /**
     * Stop the IPC server.
     */
    public static synchronized void stopServer()
    {
        synchronized (serverLock)
        {
            final String METHOD = strings[19];
            long start = System.currentTimeMillis();

            if (server == null)
            {
                getLog().log(METHOD + strings[28]);
                return;
            } 

            // Shut down the server
            server.stop();
            server = null;

            long finish = System.currentTimeMillis();
            getLog().log(METHOD + strings[16] + (finish - start) + strings[30]);
        }
    }

    /**
     * Send a run client command to the local server.
     *
     * @throws IOException if there is an error communicating with the server.
     * @throws InterProcessException if there is a server side error.
     */
    public static void sendRunClientCommand()
        throws IOException, InterProcessException
    {
        synchronized (clientLock)
        {
            try
            {
                // Start the client
                client.start();

                RunClientMessage message = (RunClientMessage) client.sendMessage(new RunClientMessage());
                message.checkNegativeResponse();
            }

            finally
            {
                // Stop the client
                client.stop();
            }
        }
    }

    /**
     * Send a reload profiles command to the local server.
     *
     * @throws IOException if there is an error communicating with the server.
     * @throws InterProcessException if there is a server side error.
     */
    public static void sendReloadProfilesCommand()
        throws IOException, InterProcessException
    {
        synchronized (clientLock)
        {
            try
            {
                // Start the client
                client.start();

                client.sendMessage(new ReloadProfilesMessage());
            }

            finally
            {
                // Stop the client
                client.stop();
            }
        }
    }

    /**
     * Request the server to activate a user profile, which signals that the
     * user is have logged on locally.
     *
     * @param user The user's profile.
     * @param pass The user's password.
     *
     * @throws IllegalArgumentException if the user's profile is not valid.
     * @throws IOException if there is an error communicating with the server.
     * @throws InterProcessException if there is a server side error.
     */
    public static void sendLogOnUserCommand(UserProfile user, String pass)
        throws IOException, InterProcessException
    {
        Parameters.checkNullPointer(user, UserProfile.class, strings[14]);
        Parameters.checkEmptyString(pass, strings[29]);
        
        if (!user.isValid())
        {
            throw new IllegalArgumentException(strings[9]
                                               + user.getName() + strings[27]);
        }

        synchronized (clientLock)
        {
            try
            {
                // Start the client
                client.start();

                String mailboxName = user.getMessaging().getMailbox();
                LogonMessage message = (LogonMessage) client.sendMessage(new LogonMessage(mailboxName, pass));
                message.checkNegativeResponse();
            }

            finally
            {
                // Stop the client
                client.stop();
            }
        }

        if ( ServiceException.countLogons )
            logonCount++;
    }

    /**
     * Request the server to deactivate a user profile, which signals that the
     * user is have logged off locally.
     *
     * @param user The user's profile.
     *
     * @throws IllegalArgumentException if the user's profile is not valid.
     * @throws IOException if there is an error communicating with the server.
     * @throws InterProcessException if there is a server side error.
     */
    public static void sendLogOffUserCommand(UserProfile user)
        throws IOException, InterProcessException
    {
        Parameters.checkNullPointer(user, UserProfile.class, strings[18]);
        
        if (!user.isValid())
        {
            throw new IllegalArgumentException(strings[15]
                                               + user.getName() + strings[25]);
        }

        synchronized (clientLock)
        {
            try
            {
                // Start the client
                client.start();

                LogonMessage message = (LogonMessage) client.sendMessage(new LogonMessage(user.getMessaging().getMailbox()));
                message.checkNegativeResponse();
            }

            finally
            {
                // Stop the client
                client.stop();
            }
        }
    }

    /**
     * Send a command to the server to list the active users.
     *
     * @return The list of active users currently active with the server.
     *
     * @throws IOException if there is an error communicating with the server.
     * @throws InterProcessException if there is a server side error.
     */
    public static UserProfile[] sendListActiveUsersCommand()
        throws IOException, InterProcessException 
    {
        synchronized (clientLock)
        {
            try
            {
                // Start the client
                client.start();

                // Send the list active users command
                ListActiveUsersMessage message = (ListActiveUsersMessage) client.sendMessage(new ListActiveUsersMessage());
                return message.getActiveUserList();
            }

            finally
            {
                // Stop the client
                client.stop();
            }
        }
    }

    /**
     * Sends a shutdown command to the server.
     *
     * @param pass The value signed together with the current time.
     * @param alias The key store alias.
     *
     * @throws IOException if there is an error communicating with the server.
     * @throws InterProcessException if the shutdown message cannot be signed
     * or there is a server side error.
     */
    public static void sendShutdownCommand(String pass, String alias)
        throws IOException, InterProcessException
    {
        Debug.debug(strings[11]);

        try
        {
            // Send the shutdown message
            sendShutdownMessage(pass, alias);
            Debug.debug(strings[10]);
        }

        catch (IOException | InterProcessException e)
        {
            // Log error handling
            Debug.debug(strings[8], e);
            throw e;
        }
    }


    /**
     * Send the shutdown message.
     * 
     * @param pass The value signed together with the current time.
     * @param alias The key store alias to use.
     * 
     * @throws InterProcessException if there is a problem sending the shutdown
     * command or communicating with the server locally.
     * @throws IOException if there is a problem communicating with the server
     * locally.
     */
    private static void sendShutdownMessage(String pass, String alias)
        throws InterProcessException, IOException
    {
        HmsDefaultClientKeyStoreLoader loader = new HmsDefaultClientKeyStoreLoader();

        // Store the data in a shutdown message
        long time;
        byte[] bytes;

        try
        {
            // Get the private key for the alias.
            PrivateKey key = (PrivateKey) loader.getKeyStore(alias).getKey(alias + strings[7], null);

            // Create the shutdown signature data from the time and the name.
            time = System.currentTimeMillis();
            String name = pass;
            byte[] raw = ShutdownCommand.createSignatureData(time, name);

            // Sign the raw bytes with the private key.
            Encryption encryptionManager = Encryption.getInstance();
            bytes = encryptionManager.sign(raw, key);
        }

        catch (GeneralSecurityException e)
        {
            throw new InterProcessException(strings[23] + alias + "", e);
        }

        catch (EncryptionException e)
        {
            throw new InterProcessException(strings[4], e);
        }

        synchronized (clientLock)
        {
            try
            {
                // Start the client
                client.start();

                ShutdownMessage message = (ShutdownMessage) client.sendMessage(new ShutdownMessage(bytes, alias, time, pass));
                message.checkNegativeResponse();
            }

            finally
            {
                // Stop the client
                client.stop();
            }
        }
    }

    /**
     * Set the inter process communicator log.
     */
    public static void setLog(Log log)
    {
        if (log != null)
        {
            InterProcessCommunicator.log = log;
        }
    }
    
    /**
     * Get the inter process communicator log. If no log takes one from the
     * system profile.
     */
    public static Log getLog()
    {
        if (log == null)
        {
            // Read the log settings
            Properties settings =
                SystemProfile
                .getProfileSettings(new String[]
                                    {
                                        strings[1],
                                        strings[24],
                                        strings[31],
                                        strings[22]
                                    });

            String logFile = settings.getProperty(strings[17]);
            
            if (logFile == null)
            {
                logFile = strings[13];
            }

            String level = settings.getProperty(strings[12]);
            Log.Direction direction;
            
            if (Log.Direction.UP.toString().equalsIgnoreCase(level))
            {
                direction = Log.Direction.UP;
            }
            
            else
            {
                direction = Log.Direction.DOWN;
            }

            int maxSize = PropertiesUtils.getIntProperty(settings, strings[5], 100000);
            int maxBackup = PropertiesUtils.getIntProperty(settings, strings[6], 1);

            logFile = FileUtils.getFixedPath(logFile).getAbsolutePath();
            log = Log.createLog(logFile);
            log.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);
            log.setLogDirection(direction);
            log.setBackup(new Log.SizeBackup(maxSize, maxBackup));
        }

        return log;
    }

    /**
     * Splits a packed string into length-prefixed chunks and decodes each one
     * into the target array.
     *
     * @return The number of entries now filled in the target array.
     */
    private static int unpack(String packed, int firstLength, String[] target, int count)
    {
        int length = firstLength;
        int index = 0;

        while (true)
        {
            target[count++] = decode(packed.substring(index, index + length));
            index += length;

            if (index >= packed.length())
            {
                return count;
            }

            length = packed.charAt(index);
            index++;
        }
    }

    /**
     * Decodes a single string chunk.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int mask;

            switch (i % 7)
            {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 21;
                    break;
                case 4:
                    mask = 46;
                    break;
                case 5:
                    mask = 35;
                    break;
                default:
                    mask = 74;
                    break;
            }

            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }

    static
    {
        String[] decoded = new String[36];
        int count = 0;
        count = unpack("", 52, decoded, count);
        unpack("", 11, decoded, count);
        strings = decoded;

        // Read the port from the system profile
        try
        {
            port = Integer.parseInt(SystemProfile.getProfileSetting(strings[26]));
        }

        catch (NumberFormatException e)
        {
            port = DEFAULT_PORT;
        }

        client = new Client(port);

        // Stop the server when the system shuts down
        SystemProfile.addShutdownListener(new ShutdownListener()
        {
            public void onShutdown(ShutdownEvent event)
            {
                InterProcessCommunicator.stopServer();
            }
        });
    }
}
