/*
 * Builds HttpSender instances from a URL plus settings read through SystemProfile, and chooses the
 * client key store used for secure connections. createHttpSender reads proxy, proxy-credential and
 * timeout settings. For a URL whose scheme matches stringTable[11] it also takes a key store from
 * getHttpsKeyStore and a trust store from getHttpsTrustStore. getHttpsKeyStore tries the given
 * profile, then the active profiles, then a key store file loaded by keyStoreLoader. Every setting
 * name and message comes from stringTable, which the static block fills before any method runs.
 */
package nz.co.aldazo.hms2.httpclient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.security.CertificateManager;
import nz.co.aldazo.hms2.security.HmsDefaultClientKeyStoreLoader;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.lang.StringUtils;

public final class HttpSenderUtils {
    private static final String defaultKeyStoreName;
    private static final HmsDefaultClientKeyStoreLoader keyStoreLoader;
    /**
     * Holds the 21 decoded entries used as setting names, debug messages and the default subject
     * name; callers index it by fixed position, so reordering the segments would shift every
     * lookup.
     */
    private static final String[] stringTable;

    static {
        String[] decoded = new String[21];
        int count = 0;
        // Decodes the packed string tables: each segment is preceded by its length
        // and every character is XOR-ed with a per-table key and a position key.
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 16;
        int offset = -1;
        // The first table is decoded with key 84 and the second with 86, each combined with the
        // same seven-entry position cycle.
        int key = 84;
        boolean secondTable = false;

        while (true)
        {
            offset++;
            char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int pos = 0;
            do
            {
                // The position key cycles every seven characters, so position 8 uses entry 8 % 7 =
                // 1, which is 66, XOR-ed with the table key.
                chars[pos] = (char) (chars[pos] ^ (key ^ (new int[] {
                    39, 66, 12, 61, 42, 12, 17
                })[pos % 7]));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += segmentLength;
            if (offset < packedLength)
            {
                // The character right after a segment holds the next segment's length, and the
                // increment at the top of the loop steps past it.
                segmentLength = packed.charAt(offset);
                continue;
            }
            // When the first table runs out, the loop restarts on the second table with its own
            // starting length and key; finishing the second table ends decoding.
            if (secondTable)
            {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = 13;
            offset = -1;
            key = 86;
            secondTable = true;
        }
        // stringTable must be assigned before defaultKeyStoreName, which reads from it.
        stringTable = decoded;
        defaultKeyStoreName = stringTable[1];
        keyStoreLoader = new HmsDefaultClientKeyStoreLoader();
    }
	
    public HttpSenderUtils()
    {
    }

    public static HttpSender createHttpSender(String url, UserProfile profile)
        throws URIException, GeneralSecurityException, nz.co.aldazo.hms2.exception.SecurityException
    {
        return createHttpSender(url, profile, null);
    }

    public static HttpSender createHttpSender(String url, UserProfile profile, String[] parameters)
        throws URIException, GeneralSecurityException, nz.co.aldazo.hms2.exception.SecurityException
    {
        URI uri = new URI(url);
        String proxyHost = null;
        int proxyPort = 0;
        String proxyUser = null;
        String proxyPassword = null;
        // Boolean.valueOf returns false for a missing setting, so an absent value leaves both
        // proxy flags off.
        boolean proxyEnabled = Boolean.valueOf(SystemProfile.getProfileSetting(stringTable[19])).booleanValue();
        boolean proxyAuthEnabled = Boolean.valueOf(SystemProfile.getProfileSetting(stringTable[12])).booleanValue();
        if (proxyEnabled)
        {
            proxyHost = SystemProfile.getProfileSetting(stringTable[4]);
            // Integer.parseInt throws NumberFormatException when the proxy is enabled but the port
            // setting is missing or not numeric.
            proxyPort = Integer.parseInt(SystemProfile.getProfileSetting(stringTable[15]));
        }
        // Credentials are read whether or not the proxy itself is enabled; a missing user or
        // password becomes an empty string and is reported only in debug mode.
        if (proxyAuthEnabled)
        {
            proxyUser = SystemProfile.getProfileSetting(stringTable[3]);
            if (proxyUser == null)
            {
                proxyUser = "";
                if (Debug.isDebugMode(nz.co.aldazo.hms2.httpclient.HttpSenderUtils.class))
                {
                    Debug.debug(stringTable[10]);
                }
            }
            proxyPassword = SystemProfile.getProfileSetting(stringTable[13]);
            if (proxyPassword == null)
            {
                proxyPassword = "";
                if (Debug.isDebugMode(nz.co.aldazo.hms2.httpclient.HttpSenderUtils.class))
                {
                    Debug.debug(stringTable[9]);
                }
            }
        }
        KeyStore keyStore = null;
        KeyStore trustStore = null;
        // Never assigned here, so HttpSender always receives a null key store password from this
        // method.
        char[] keyStorePassword = null;
        // Starts true for every scheme; only the secure-scheme branch replaces it from a setting,
        // again defaulting to true.
        boolean secureFlag = true;
        // Lowercased so the comparison ignores case, while HttpSender still receives the scheme
        // exactly as written in the URL.
        String scheme = uri.getScheme().toLowerCase();
        if (scheme.equals(stringTable[11]))
        {
            keyStore = getHttpsKeyStore(profile);
            trustStore = getHttpsTrustStore();
            secureFlag = Utils.getBooleanValue(SystemProfile.getProfileSetting(stringTable[6]), true);
        }
        // Both timeouts pass 60000 as the default to Utils.getIntValue.
        int connectTimeout = Utils.getIntValue(SystemProfile.getProfileSetting(stringTable[16]), 60000);
        int readTimeout = Utils.getIntValue(SystemProfile.getProfileSetting(stringTable[17]), 60000);
        return new HttpSender(uri.getScheme(), uri.getHost(), uri.getPort(), proxyHost, proxyPort, proxyUser, proxyPassword, connectTimeout, readTimeout, keyStore, keyStorePassword, trustStore, secureFlag, parameters);
    }

    public static String getDefaultSubjectName()
    {
        // Returns a fixed table entry; no setting is consulted.
        return stringTable[8];
    }

    public static KeyStore getHttpsKeyStore()
        throws GeneralSecurityException, nz.co.aldazo.hms2.exception.SecurityException
    {
        return getHttpsKeyStore(null);
    }
		
    /**
     * Returns the first signature key store found. A profile qualifies only when both of its key
     * stores exist and it has a passphrase. Any exception while reading a profile's store is
     * swallowed and logged in debug mode, and the search moves on to the next source.
     */
    public static KeyStore getHttpsKeyStore(UserProfile profile)
        throws GeneralSecurityException, nz.co.aldazo.hms2.exception.SecurityException
    {
        // arr is tested after each profile in the loop below; a non-null value ends the scan after
        // the first active profile is tried.
        String[] arr = HttpException.getStrings();
        
        if (profile != null && profile.isActive())
        {
            
            try {
                if(profile.getGRAKeyManager().isBothKeystoresExist() && profile.getPassphrase() != null) {
                    KeyStore signatureKeyStore = profile.getGRAKeyManager().getSignatureKeyStore(profile.getPassphrase());
                    if(signatureKeyStore != null)
                    {
                        return signatureKeyStore;
                    }
                }
            } catch (Exception exception) {
                if (Debug.isDebugMode(nz.co.aldazo.hms2.httpclient.HttpSenderUtils.class)) {
		        Debug.debug((new StringBuilder()).append(stringTable[14]).append(profile.getName()).toString(), exception);
		    	}
            }
            
	        
        }
        UserProfile[] activeProfiles = SystemProfile.getActiveUserProfiles();
        UserProfile[] profiles = activeProfiles;
        int profileCount = profiles.length;
        int i = 0;
        do
        {
        	// An empty active list goes straight to the file fallback.
        	if(i >= profileCount)
        	{
                break;
        	}
	        UserProfile activeProfile = profiles[i];
	        try {
	            if(activeProfile.getGRAKeyManager().isBothKeystoresExist() && activeProfile.getPassphrase() != null) {
	                KeyStore keystore = activeProfile.getGRAKeyManager().getSignatureKeyStore(activeProfile.getPassphrase());
	                if(keystore != null)
	                {
	                    return keystore;
	                }
	            }
	        } catch (Exception exception) {
                if (Debug.isDebugMode(nz.co.aldazo.hms2.httpclient.HttpSenderUtils.class)) {
		        Debug.debug((new StringBuilder()).append(stringTable[5]).append(activeProfile.getName()).toString(), exception);
		    	}
	        }
        	i++;
        	if(arr != null) {
        		break;
        	}
        }
        while(true);
        // A non-blank system property wins; otherwise a profile setting is read, with
        // stringTable[2] as its default.
        String keyStoreLocation = System.getProperty(stringTable[7]);
        if (StringUtils.isBlank(keyStoreLocation))
        {
            keyStoreLocation = SystemProfile.getProfileSetting(stringTable[0], stringTable[2]);
        }
        try {
        return keyStoreLoader.getKeyStore(keyStoreLocation);
        } catch(GeneralSecurityException e) {
	        // The message depends on whether any profile is active, and the loader's exception is
	        // kept as the cause.
	        if(activeProfiles.length < 1) {
	        	throw new GeneralSecurityException(
	        			stringTable[20] 
	        			+ keyStoreLocation 
	        			+ "", e);
	        }
	        throw new GeneralSecurityException(
	        		stringTable[18] + 
	        		keyStoreLocation + 
	        		"" , 
	        		e);
        }
    }
		
    /**
     * Supplies the CA key store from the CertificateManager singleton; createHttpSender requests
     * it only for the secure scheme.
     */
    public static KeyStore getHttpsTrustStore()
    {
        return CertificateManager.getInstance().getCAKeyStore();
    }
}
