/*
 * Holds the process-wide list of server URL sets and the one set currently in use, and applies the
 * profile's proxy settings to JVM system properties, the default Authenticator, the HTTP tunnel
 * properties and the connectivity checker. The static initializer unpacks the string tables and
 * calls init, which applies the proxy, builds the URL sets from profile settings and registers a
 * listener that only raises change flags. Callers must wrap server access in
 * setCurrentServerUrlSet and unsetCurrentServerUrlSet; the first of these re-reads flagged
 * settings and picks the active set. Every getter in between reads that chosen set.
 */
package nz.co.aldazo.hms2;

import com.swiftmq.net.HttpTunnelProperties;

import java.net.Authenticator;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Properties;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.connection.ConnectivityChecker;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.InvalidConfigurationException;

import org.bouncycastle.util.encoders.Base64;

/**
 * Final with a private constructor, so it is used only through its static members, and all its
 * state is shared by every caller in the JVM.
 */
public final class ServerUrlManager
{
    // Declarations:

    public static ServerUrlSet [] serverUrlSets;
    /**
     * Chosen by ServerUrlUpdater in the outermost setCurrentServerUrlSet call and left unchanged
     * by nested calls and by unsetCurrentServerUrlSet.
     */
    public static ServerUrlSet currentServerUrlSet;
    /**
     * Nesting count of setCurrentServerUrlSet calls not yet matched by unsetCurrentServerUrlSet;
     * zero means no set is active and every URL getter throws.
     */
    private static int setDepth;

    /**
     * Raised by the profile listener and cleared only after updateServerUrlSets runs inside
     * setCurrentServerUrlSet, so profile changes take effect at the next outermost set call rather
     * than when they happen.
     */
    private static boolean urlSettingsChanged;
    /**
     * Raised by the profile listener and read by setCurrentServerUrlSet to decide whether
     * applyProxySettings runs again.
     */
    private static boolean proxySettingsChanged;
    /**
     * Header value built in applyProxySettings from the proxy credentials; it stays null until
     * proxy authentication has been enabled at least once.
     */
    private static String proxyAuthorization;

    /**
     * True only when init finished without an exception; requireInitialized checks it at the top
     * of each getter.
     */
    private static boolean initialized;



    /**
     * The ten setting names read in updateServerUrlSets, in the same table positions as its
     * getPropertyList calls, so the existence check covers exactly the values that are read.
     */
    private static final String[] urlSettingNames;

    /** The class instance for connectivity checks. */
    public static ConnectivityChecker connChecker;



    /**
     * Order matters here: stringTable and urlSettingNames must be filled before init runs, because
     * init and the methods it calls read both.
     */
    static
    {
        int[] mask = { 116, 118, 120, 62, 124, 81, 106 };
        String[] strings = new String [33];
        // The first unpack returns the next free index, and the second call starts from it, so
        // both packed strings fill one 33-slot table without overlap.
        int count = PackedStrings.unpack ("", 14, 75, mask, strings, 0);
        PackedStrings.unpack ("", 14, 71, mask, strings, count);
        // Assigning the forward-declared stringTable by simple name inside the static block is
        // legal Java; reading it here before this line would not be.
        stringTable = strings;

        urlSettingNames = new String[] {
            strings [4],
            strings [5],
            strings [1],
            strings [6],
            strings [7],
            strings [10],
            strings [17],
            strings [25],
            strings [27],
            strings [13]
        };

        // Runs once at class load; a failure inside init is caught and logged there, so loading
        // the class never fails because of bad settings.
        init ();
    }



    public static void init ()
    {
        try
        {
            // Created before applyProxySettings because that method configures this checker's
            // proxy fields.
            connChecker = new ConnectivityChecker (SystemProfile.getProductFullVersion ());

            // Proxy settings are applied before the URL sets are read.
            applyProxySettings ();

            // If this leaves serverUrlSets null or empty, the next line throws, and the catch
            // below marks the class uninitialized.
            updateServerUrlSets ();

            if (serverUrlSets == null || serverUrlSets.length == 0) throw new InvalidConfigurationException (stringTable [21]);

            // Registered only after the URL sets were built successfully, so a failed init adds no
            // listener.
            SystemProfile.addSystemProfileListener (new SystemProfileListener ()
            {
                private static final String[] listenerStringTable;

                static
                {
                    int[] mask = { 93, 23, 92, 32, 31, 33, 114 };
                    String[] strings = new String [12];
                    int count = PackedStrings.unpack ("", 32, 7, mask, strings, 0);
                    PackedStrings.unpack ("", 22, 47, mask, strings, count);
                    listenerStringTable = strings;
                }

                public void onUserProfileAdded (SystemProfileEvent profileEvent)
                {
                    // Ignore
                }



                public void onUserProfileRemoved (SystemProfileEvent profileEvent)
                {
                    // Ignore
                }



                public void onProfileChanged (ProfileEvent profileEvent)
                {
                    // The listener does no work of its own; it only compares the changed setting
                    // names against two groups and raises the matching flag for
                    // setCurrentServerUrlSet to handle.
                    List changedSettings = profileEvent.getChangedSettings ();

                    // Any one of the six names in this group is enough to force the URL sets to be
                    // rebuilt.
                    boolean changedUrls = ((changedSettings.contains (listenerStringTable [9]))
                            || (changedSettings.contains (listenerStringTable [8]))
                            || (changedSettings.contains (listenerStringTable [10]))
                            || (changedSettings.contains (listenerStringTable [7]))
                            || (changedSettings.contains (listenerStringTable [0]))
                            || (changedSettings.contains (listenerStringTable [3])));

                    // The flag is set but never cleared here; clearing it is left to
                    // setCurrentServerUrlSet after a rebuild.
                    if (changedUrls) urlSettingsChanged = true;



                    // Any one of the six names in this group causes applyProxySettings to run on
                    // the next outermost set call.
                    boolean changedProxy = ((changedSettings.contains (listenerStringTable [1]))
                            || (changedSettings.contains (listenerStringTable [2]))
                            || (changedSettings.contains (listenerStringTable [5]))
                            || (changedSettings.contains (listenerStringTable [4]))
                            || (changedSettings.contains (listenerStringTable [6]))
                            || (changedSettings.contains (listenerStringTable [11])));

                    if (changedProxy) proxySettingsChanged = true;
                }
            });

            // Reached only if every step above succeeded, so true means the checker exists and at
            // least one URL set was built.
            initialized = true;
        }
        catch (Exception e)
        {
            // Any exception from the proxy setup, the URL sets or the listener registration ends
            // up here, leaving initialized false so every getter throws IllegalStateException.
            Log.getDefaultErrorLog ().log (stringTable [29], e);
            initialized = false;
        }
    }



    /**
     * Private so that no instances can be created.
     */
    private ServerUrlManager ()
    {
        super ();
    }



    /**
     * Compares the available URL sets against a connectivity checklist
     * to determine which set should be active.
     *
     * NOTE:  There needs to be a corresponding call to 'unsetCurrentServerUrlSet' after hitting the ConnectionServer or SchemaProxy server.
     * A try-finally is OK.
     *
     * @throws ConnectionException Indicates the current URL set could not be determined.
     */
    public static synchronized void setCurrentServerUrlSet ()
            throws ConnectionException
    {
        // Nested call while a set is already active: the depth is bumped without re-checking
        // connectivity, so inner code sees the same set as outer code. For example, set, set,
        // unset, unset takes the depth 1, 2, 1, 0.
        if (setDepth > 0)
        {
            setDepth++;
            return;
        }

        // Pending proxy changes are applied before the connectivity check, so the checker probes
        // through the new proxy.
        if (proxySettingsChanged) applyProxySettings ();

        // Rebuilding before the selection means the choice below is made from the latest
        // configured sets; if the rebuild fails, the previous sets are kept and the flag is still
        // cleared.
        if (urlSettingsChanged)
        {
            updateServerUrlSets ();
            urlSettingsChanged = false;
        }

        // ServerUrlUpdater uses the proxy-configured checker to choose among the available sets; a
        // ConnectionException from it propagates, and setDepth stays 0, so getters keep throwing.
        currentServerUrlSet = ServerUrlUpdater.updateCurrentServerUrlSet (connChecker, serverUrlSets);
        // Set to 1 only after a successful selection, which makes this the outermost call that
        // unsetCurrentServerUrlSet must match.
        setDepth = 1;
    }



    /**
     * Pushes one proxy configuration to four places at once: JVM system properties, the default
     * Authenticator, the HTTP tunnel properties and the connectivity checker. Called from init and
     * from setCurrentServerUrlSet when the proxy flag is up.
     */
    private static void applyProxySettings ()
    {
        // Boolean.valueOf returns true only for the text true in any letter case; null or any
        // other value turns the proxy off.
        boolean useProxy = Boolean.valueOf (SystemProfile.getProfileSetting (stringTable [16])).booleanValue ();
        boolean useProxyAuthentication;

        try
        {
            // Any exception while reading this setting is treated as authentication off rather
            // than aborting the proxy setup.
            useProxyAuthentication = Boolean.valueOf (SystemProfile.getProfileSetting (stringTable [14])).booleanValue ();
        }
        catch (Exception e)
        {
            useProxyAuthentication = false;
        }

        if (useProxy)
        {
            // Host and port are read as raw strings and copied unchanged into the system
            // properties and tunnel properties below.
            String host = SystemProfile.getProfileSetting (stringTable [11]);
            String port = SystemProfile.getProfileSetting (stringTable [15]);

            System.setProperty (stringTable [22], host);
            System.setProperty (stringTable [24], port);

            // Built fresh each time and handed to reload at the end, so the tunnel sees only the
            // values set in this call.
            Properties tunnelProperties = new Properties ();
            tunnelProperties.setProperty (stringTable [26], host);
            tunnelProperties.setProperty (stringTable [8], port);

            connChecker.setProxyEnabled (useProxy);
            connChecker.setProxyHost (host);
            // A missing or non-numeric port makes parseInt throw NumberFormatException, which this
            // method does not catch; the system properties above are already set by then.
            connChecker.setProxyPort (Integer.parseInt (port));

            if (useProxyAuthentication)
            {
                String proxyUsername = SystemProfile.getProfileSetting (stringTable [2]);
                String proxyUserPassword = SystemProfile.getProfileSetting (stringTable [0]);

                tunnelProperties.setProperty (stringTable[31], proxyUsername);
                tunnelProperties.setProperty (stringTable[30], proxyUserPassword);

                // A null username or password is replaced by an empty string, so building the
                // credentials never fails on missing values.
                String credentials = ((proxyUsername == null) ? "" : proxyUsername)
                                   + ""
                                   + ((proxyUserPassword == null) ? "" : proxyUserPassword);

                // String.getBytes uses the platform default charset, so non-ASCII credentials
                // encode according to the JVM's setting.
                String encodedCredentials = new String (Base64.encode (credentials.getBytes ()));

                // Stored for getProxyAuthorization; it is rebuilt only on this authentication
                // path.
                proxyAuthorization = stringTable [23] + encodedCredentials;

                // Replaces the JVM-wide default Authenticator, which affects every java.net
                // connection in the process, not only this class's connections.
                Authenticator.setDefault (new ProxyAuthenticator (proxyUsername, proxyUserPassword));

                connChecker.setProxyAuthenticationEnabled (true);
                connChecker.setProxyUsername (proxyUsername);
                connChecker.setProxyUserPassword (proxyUserPassword);
            }
            else
            {
                connChecker.setProxyAuthenticationEnabled (false);
                connChecker.setProxyUsername (null);
                connChecker.setProxyUserPassword (null);
            }

            // Done after authentication is decided, so the tunnel receives host, port and, when
            // enabled, the user and password in a single reload.
            HttpTunnelProperties.getInstance ().reload (tunnelProperties);

            Debug.debug (stringTable [9]);
        }
        else
        {
            // Proxy off: the JVM properties, Authenticator, tunnel properties and checker are all
            // reset, so no earlier proxy configuration stays in effect.
            System.getProperties ().remove (stringTable[28]);
            System.getProperties ().remove (stringTable[20]);

            // Null clears the JVM-wide default Authenticator.
            Authenticator.setDefault (null);

            // Clear followed by a reload with an empty Properties resets the tunnel configuration.
            HttpTunnelProperties.getInstance ().clear ();
            Properties tunnelProperties = new Properties ();
            HttpTunnelProperties.getInstance ().reload (tunnelProperties);

            // -1 is the port value used here to mean no proxy port.
            connChecker.setProxyEnabled (false);
            connChecker.setProxyHost (null);
            connChecker.setProxyPort (-1);

            Debug.debug (stringTable [18]);
        }
    }



    /**
     * @return The proxy authorization value built from the proxy credentials.
     */
    public static String getProxyAuthorization ()
    {
        // Also requires an active URL set, although the value returned does not depend on that
        // set.
        requireInitialized ();
        requireCurrentSet ();
        return proxyAuthorization;
    }



    /**
     * Turns the string property representation of URL sets into a more typed
     * equivalent contained by a ServerUrlSet object.
     */
    public static void updateServerUrlSets ()
    {
        try
        {
            // Fetches all ten settings in one call, using the names prepared in the static
            // initializer.
            Properties props = SystemProfile.getProfileSettings (urlSettingNames);

            // Any exception from this check or the reads below reaches the outer catch, which
            // leaves serverUrlSets unchanged.
            PropertiesUtils.confirmPropertiesExist (props, urlSettingNames);

            String[] ediServerUriStrArray
                = PropertiesUtils.getPropertyList (props, stringTable [4], "");

            String[] connectionBaseUriStrArray
                = PropertiesUtils.getPropertyList (props, stringTable [5], "");

            String[] certificateBaseUriStrArray
                = PropertiesUtils.getPropertyList (props, stringTable [1], "");

            String[] revocationBaseUriStrArray
                = PropertiesUtils.getPropertyList (props, stringTable[6], "");

            String[] schemaProxyBaseUriStrArray
                = PropertiesUtils.getPropertyList (props, stringTable[7], "");

            String[] testMessageTemplateBaseUriStrArray
                = PropertiesUtils.getPropertyList (props, stringTable[10], "");

            String[] graBaseUriStrArray
                = PropertiesUtils.getPropertyList (props, stringTable[17], "");

            String[] gpsUriStrArray
                = PropertiesUtils.getPropertyList (props, stringTable [25], "");

            String[] httpMessageUriStrArray
                = PropertiesUtils.getPropertyList (props, stringTable[27], "");

            String[] httpTransformUriStrArray
                = PropertiesUtils.getPropertyList (props, stringTable[13], "");

            // Sets are built column-wise, with entry i of every list forming set i, so the count
            // is the shortest list's length. For example, if one list has three entries and all
            // others have two, two sets are built and the third entry is ignored.
            int length = Math.min
            (
                Math.min (Math.min (Math.min (Math.min (Math.min (Math.min (Math.min (ediServerUriStrArray.length,
                                                                                      connectionBaseUriStrArray.length),
                                                                            certificateBaseUriStrArray.length),
                                                                  revocationBaseUriStrArray.length),
                                                        schemaProxyBaseUriStrArray.length),
                                              graBaseUriStrArray.length),
                                    gpsUriStrArray.length),
                          httpMessageUriStrArray.length),
                Math.min (httpTransformUriStrArray.length, testMessageTemplateBaseUriStrArray.length)
            );

            // With no complete column, the stored sets are replaced by an empty array, which makes
            // init fail its check.
            if (length == 0)
            {
                serverUrlSets = new ServerUrlSet [0];
                return;
            }

            // Built into a separate array and published only after every entry succeeds, so
            // readers never see a partly filled array.
            ServerUrlSet[] newServerUrlSets = new ServerUrlSet [length];

            for (int i = 0; i < newServerUrlSets.length; i++)
            {
                try
                {
                    newServerUrlSets [i] = new ServerUrlSet (ediServerUriStrArray [i],
                                                             connectionBaseUriStrArray [i],
                                                             certificateBaseUriStrArray [i],
                                                             revocationBaseUriStrArray [i],
                                                             schemaProxyBaseUriStrArray [i],
                                                             testMessageTemplateBaseUriStrArray [i],
                                                             graBaseUriStrArray [i],
                                                             gpsUriStrArray [i],
                                                             httpMessageUriStrArray [i],
                                                             httpTransformUriStrArray [i]);
                }
                catch (Exception e)
                {
                    // An invalid set leaves the previous URL sets in place.
                    if (Debug.isDebugMode (ServerUrlManager.class)) Debug.debug (stringTable [12], e);
                    return;
                }
            }

            // Reference replacement only; setCurrentServerUrlSet picks from this array at its next
            // outermost call.
            serverUrlSets = newServerUrlSets;
        }
        catch (Exception e)
        {
            // Failures are logged only in debug mode; otherwise they are silent, and the previous
            // sets remain.
            if (Debug.isDebugMode (ServerUrlManager.class)) Debug.debug (stringTable[19], e);
        }
    }



    /**
     * NOTE:  There needs to be a corresponding call to 'setCurrentServerUrlSet' before hitting any server.
     * A try-finally is OK.
     */
    public static synchronized void unsetCurrentServerUrlSet ()
    {
        // Never goes below zero, so an extra unset without a matching set has no effect.
        if (setDepth > 0) setDepth--;
    }



    /**
     * @return The EDI Server URI.
     */
    public static synchronized URI getEdiServerUri ()
    {
        // Every URL getter follows this pattern: it fails with IllegalStateException unless init
        // succeeded and a set is active, then returns one field of currentServerUrlSet.
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.ediServerUri;
    }



    /**
     * @return The EDI Server URI as a String.
     */
    public static synchronized String getEdiServerUriStr ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.ediServerUriStr;
    }



    public static synchronized String getEdiServerHost ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.ediServerHost;
    }



    public static synchronized int getEdiServerPort ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.ediServerPort;
    }



    /**
     * @return The EDI Connection Server URI.
     */
    public static synchronized URI getConnectionServerUri ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.connectionServerUri;
    }



    /**
     * @return The EDI Connection Server URI as a String.
     */
    public static synchronized String getConnectionServerUriStr ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.connectionServerUriStr;
    }



    public static synchronized String getConnectionServerHost ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.connectionServerHost;
    }



    public static synchronized int getConnectionServerPort ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.connectionServerPort;
    }



    /**
     * @return The EDI Schema Proxy URI.
     */
    public static synchronized URI getSchemaProxyServerUri ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.schemaProxyServerUri;
    }



    /**
     * @return The EDI Schema Proxy URI as a String.
     */
    public static synchronized String getSchemaProxyServerUriStr ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.schemaProxyServerUriStr;
    }



    public static synchronized String getSchemaProxyServerHost ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.schemaProxyServerHost;
    }



    public static synchronized int getSchemaProxyServerPort ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.schemaProxyServerPort;
    }



    /**
     * @return The EDI Test Message Template Server URI.
     */
    public static synchronized URI getTestMsgTemplateServerUri ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.testMsgTemplateServerUri;
    }



    /**
     * @return The EDI Test Message Template Server URI as a String.
     */
    public static synchronized String getTestMsgTemplateServerUriStr ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.testMsgTemplateServerUriStr;
    }



    public static synchronized String getTestMsgTemplateServerHost ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.testMsgTemplateServerHost;
    }



    public static synchronized int getTestMsgTemplateServerPort ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.testMsgTemplateServerPort;
    }



    /**
     * @return The EDI Certificate Server URI.
     */
    public static synchronized URI getCertificateServerUri ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.certificateServerUri;
    }



    /**
     * @return The EDI Certificate Server URI as a String.
     */
    public static synchronized String getCertificateServerUriStr ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.certificateServerUriStr;
    }



    public static synchronized String getCertificateServerHost ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.certificateServerHost;
    }



    public static synchronized int getCertificateServerPort ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.certificateServerPort;
    }



    /**
     * @return The EDI GRA Server URI.
     */
    public static synchronized URI getGRAServerUri ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.graServerUri;
    }



    /**
     * @return The EDI GRA Server URI as a String.
     */
    public static synchronized String getGRAServerUriStr ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.graServerUriStr;
    }



    public static synchronized String getGRAServerHost ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.graServerHost;
    }



    public static synchronized int getGRAServerPort ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.graServerPort;
    }



    /**
     * @return The EDI GPS URI.
     */
    public static synchronized URI getGpsUri ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.gpsUri;
    }



    /**
     * @return The EDI GPS URI as a String.
     */
    public static synchronized String getGpsUriStr ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.gpsUriStr;
    }



    public static synchronized String getGpsHost ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.gpsHost;
    }



    public static synchronized int getGpsPort ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.gpsPort;
    }



    /**
     * @return The EDI HTTP Message URI.
     */
    public static synchronized URI getHttpMsgUri ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.httpMsgUri;
    }



    /**
     * @return The EDI HTTP Message URI as a String.
     */
    public static synchronized String getHttpMsgUriStr ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.httpMsgUriStr;
    }



    public static synchronized String getHttpMsgHost ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.httpMsgHost;
    }



    public static synchronized int getHttpMsgPort ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.httpMsgPort;
    }



    /**
     * @return The EDI HTTP Transform URI.
     */
    public static synchronized URI getHttpTransformUri ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.httpTransformUri;
    }



    /**
     * @return The EDI HTTP Transform URI as a String.
     */
    public static synchronized String getHttpTransformUriStr ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.httpTransformUriStr;
    }



    public static synchronized String getHttpTransformHost ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.httpTransformHost;
    }



    public static synchronized int getHttpTransformPort ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.httpTransformPort;
    }



    /**
     * @return The EDI Revocation Server URI.
     */
    public static synchronized URI getRevocationServerUri ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.revocationServerUri;
    }



    /**
     * @return The EDI Revocation Server URI as a String.
     */
    public static synchronized String getRevocationServerUriStr ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.revocationServerUriStr;
    }



    public static synchronized String getRevocationServerHost ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.revocationServerHost;
    }



    public static synchronized int getRevocationServerPort ()
    {
        requireInitialized ();
        requireCurrentSet ();
        return currentServerUrlSet.revocationServerPort;
    }



    /**
     * @return List of ServerUrlSet objects.
     */
    public static synchronized ServerUrlSet [] getAvailableServerUrlSets ()
    {
        // Null only before any successful build; callers get an empty array instead of null.
        if (serverUrlSets == null) return new ServerUrlSet [0];
        // The array is a shallow copy, so callers cannot change the shared array, but they share
        // its ServerUrlSet objects, whose fields are all final.
        return serverUrlSets.clone ();
    }



    /**
     * Checks to see if the class is initialized and ready to use.  Throws an
     * IllegalStateException if no.
     */
    private static void requireInitialized ()
    {
        // Guards against use after a failed init, when serverUrlSets and the proxy state may be
        // incomplete.
        if (!initialized) throw new IllegalStateException (stringTable [32]);
    }



    /**
     * Checks to see if there is a current URL set and throws an
     * IllegalStateException if not.
     */
    private static void requireCurrentSet ()
    {
        // Depth zero means no outer setCurrentServerUrlSet is active, so currentServerUrlSet may
        // be stale or null.
        if (setDepth == 0) throw new IllegalStateException (stringTable[3]);
    }



    /**
     * Immutable bundle of ten endpoints, each kept in four forms: the text, the parsed URI, its
     * host and its port, all computed once in the constructor.
     */
    public static class ServerUrlSet
    {
        public final URI ediServerUri;
        public final String ediServerUriStr;
        public final String ediServerHost;
        public final int ediServerPort;

        public final URI connectionServerUri;
        public final String connectionServerUriStr;
        public final String connectionServerHost;
        public final int connectionServerPort;

        public final URI certificateServerUri;
        public final String certificateServerUriStr;
        public final String certificateServerHost;
        public final int certificateServerPort;

        public final URI revocationServerUri;
        public final String revocationServerUriStr;
        public final String revocationServerHost;
        public final int revocationServerPort;

        public final URI schemaProxyServerUri;
        public final String schemaProxyServerUriStr;
        public final String schemaProxyServerHost;
        public final int schemaProxyServerPort;

        public final URI testMsgTemplateServerUri;
        public final String testMsgTemplateServerUriStr;
        public final String testMsgTemplateServerHost;
        public final int testMsgTemplateServerPort;

        public final URI graServerUri;
        public final String graServerUriStr;
        public final String graServerHost;
        public final int graServerPort;

        public final URI gpsUri;
        public final String gpsUriStr;
        public final String gpsHost;
        public final int gpsPort;

        public final URI httpMsgUri;
        public final URI httpTransformUri;

        public final String httpMsgUriStr;
        public final String httpTransformUriStr;

        public final String httpMsgHost;
        public final String httpTransformHost;

        public final int httpMsgPort;
        public final int httpTransformPort;



        private static final String[] urlStringTable;

        static
        {
            int[] mask = { 112, 29, 83, 126, 4, 95, 1 };
            String[] strings = new String [20];
            int count = PackedStrings.unpack ("", 21, 67, mask, strings, 0);
            PackedStrings.unpack ("", 24, 93, mask, strings, count);
            urlStringTable = strings;
        }



        /**
         * Throws URISyntaxException if any of the ten strings does not parse, so a set is either
         * fully built or not created; updateServerUrlSets catches that.
         */
        protected ServerUrlSet
        (
            String ediServerUriStr,
            String connectionServerBaseUri,
            String certificateServerBaseUri,
            String revocationServerBaseUri,
            String schemaProxyServerBaseUri,
            String testMsgTemplateServerBaseUri,
            String graServerBaseUri,
            String gpsServerBaseUri,
            String httpMessageServerBaseUri,
            String httpTransformServerBaseUri
        )
                throws URISyntaxException
        {
            this.ediServerUriStr = ediServerUriStr;

            // Unlike the other nine endpoints, this one is used as given, with no suffix appended.
            ediServerUri = new URI (this.ediServerUriStr);
            ediServerHost = ediServerUri.getHost ();
            // URI.getPort returns -1 when the string has no explicit port, and getHost can return
            // null when no host is present; each endpoint below behaves the same way.
            ediServerPort = ediServerUri.getPort ();

            // Each base URI gets a fixed suffix from urlStringTable before parsing, so the stored
            // text and URI include the suffix.
            connectionServerUriStr = StringUtils.concatenate (connectionServerBaseUri, urlStringTable [16], "");
            connectionServerUri = new URI (this.connectionServerUriStr);
            connectionServerHost = connectionServerUri.getHost ();
            connectionServerPort = connectionServerUri.getPort ();

            certificateServerUriStr = StringUtils.concatenate (certificateServerBaseUri, urlStringTable [4], "");
            certificateServerUri = new URI (this.certificateServerUriStr);
            certificateServerHost = certificateServerUri.getHost ();
            certificateServerPort = certificateServerUri.getPort ();

            revocationServerUriStr = StringUtils.concatenate (revocationServerBaseUri, urlStringTable [3], "");
            revocationServerUri = new URI (this.revocationServerUriStr);
            revocationServerHost = revocationServerUri.getHost ();
            revocationServerPort = revocationServerUri.getPort ();

            schemaProxyServerUriStr = StringUtils.concatenate (schemaProxyServerBaseUri, urlStringTable [15], "");
            schemaProxyServerUri = new URI (this.schemaProxyServerUriStr);
            schemaProxyServerHost = schemaProxyServerUri.getHost ();
            schemaProxyServerPort = schemaProxyServerUri.getPort ();

            testMsgTemplateServerUriStr = StringUtils.concatenate (testMsgTemplateServerBaseUri, urlStringTable [10], "");
            testMsgTemplateServerUri = new URI (this.testMsgTemplateServerUriStr);
            testMsgTemplateServerHost = testMsgTemplateServerUri.getHost ();
            testMsgTemplateServerPort = testMsgTemplateServerUri.getPort ();

            graServerUriStr = StringUtils.concatenate (graServerBaseUri, urlStringTable [2], "");
            graServerUri = new URI (this.graServerUriStr);
            graServerHost = graServerUri.getHost ();
            graServerPort = graServerUri.getPort ();

            gpsUriStr = StringUtils.concatenate (gpsServerBaseUri, urlStringTable [5], "");
            gpsUri = new URI (this.gpsUriStr);
            gpsHost = gpsUri.getHost ();
            gpsPort = gpsUri.getPort ();

            // The HTTP message suffix comes from a profile setting rather than a fixed table
            // entry; the value read here is fixed for the life of this set.
            httpMsgUriStr = StringUtils.concatenate (httpMessageServerBaseUri,
                                                     SystemProfile.getProfileSetting (urlStringTable [6], urlStringTable [13]),
                                                     "");
            httpMsgUri = new URI (httpMsgUriStr);
            httpMsgHost = httpMsgUri.getHost ();
            httpMsgPort = httpMsgUri.getPort ();

            // Same pattern as the HTTP message endpoint, using its own pair of table entries.
            httpTransformUriStr = StringUtils.concatenate (httpTransformServerBaseUri,
                                                           SystemProfile.getProfileSetting (urlStringTable[19], urlStringTable[11]),
                                                           "");
            httpTransformUri = new URI (httpTransformUriStr);
            httpTransformHost = httpTransformUri.getHost ();
            httpTransformPort = httpTransformUri.getPort ();
        }



        /**
         * Joins the class name with a labelled copy of the endpoint texts, using the precomputed
         * strings only.
         */
        public String toString ()
        {
            return new StringBuilder ()
                   .append (getClass ().getName ())
                   .append (urlStringTable [8]).append (ediServerUriStr)
                   .append (urlStringTable [17]).append (connectionServerUriStr)
                   .append (urlStringTable [1]).append (certificateServerUriStr)
                   .append (urlStringTable[0]).append (revocationServerUriStr)
                   .append (urlStringTable[9]).append (schemaProxyServerUriStr)
                   .append (urlStringTable[7]).append (graServerUriStr)
                   .append (urlStringTable[18]).append (gpsUriStr)
                   .append (urlStringTable[12]).append (httpMsgUriStr)
                   .append (urlStringTable[14]).append (httpTransformUriStr)
                   .append ("")
                   .toString ();
        }
    }


    /**
     * Declared after the static initializer, which assigns it; the method bodies above read it
     * only at run time, after that assignment.
     */
    private static final String[] stringTable;



    /**
     * Decodes the string tables, which are stored as length-prefixed,
     * XOR-masked chunks packed into a single string.
     */
    private static final class PackedStrings
    {
        /**
         * @return The next free index in the target array.
         */
        static int unpack (String packed, int firstLength, int key, int[] mask, String[] target, int index)
        {
            // The packed string is a run of chunks: the first chunk's length is passed in, and
            // each later chunk is preceded by one char giving its length. For example, with
            // firstLength 3, chars 0 to 2 form entry one, char 3 holds the next length L, and
            // chars 4 to 3+L form entry two.
            int position = 0;
            int length = firstLength;

            while (true)
            {
                // substring throws if a length runs past the end, so the packed data must match
                // firstLength and the embedded lengths exactly.
                char[] chars = packed.substring (position, position + length).toCharArray ();

                int i = 0;
                do
                {
                    // The mask is cycled by i % 7, so it must have at least seven entries; the
                    // do-while touches chars[0] before testing, so every chunk must be non-empty.
                    chars [i] = (char) (chars [i] ^ (key ^ mask [i % 7]));
                    i++;
                }
                while (i < chars.length);

                // Interned so that equal table entries share one String instance; target must have
                // a slot for every chunk, or this throws ArrayIndexOutOfBoundsException.
                target [index++] = new String (chars).intern ();

                position += length;
                // Ends only when a chunk finishes exactly at or past the end, and returns the next
                // free index so a later call can continue filling the same array.
                if (position >= packed.length ()) return index;

                // The char value itself is the next length, so lengths up to 65535 fit in one
                // char.
                length = packed.charAt (position);
                position++;
            }
        }
    }
}
