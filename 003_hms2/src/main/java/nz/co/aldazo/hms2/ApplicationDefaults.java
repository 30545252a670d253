/*
 * Holds the client's fixed settings as static constants: class names, file and directory paths,
 * timeouts, size limits, mailbox names and server addresses for each region and for the test
 * environments. The only lookup logic is getWSValue, which reads a two-level table built once in
 * the static initializer: first the web service version string, then a CLASS_ key, giving a fully
 * qualified class name. The update window bounds share a single random offset drawn when the class
 * is initialised. A start of 08:06 (29,160,000 ms) plus an offset of 1,200,000 ms gives
 * 30,360,000, and the stop is 65,160,000 plus the same offset, so the window always lasts exactly
 * 36,000,000 ms (ten hours). Nothing here is instance state; the private constructor throws, so
 * every member is reached statically.
 */
package nz.co.aldazo.hms2;

import java.util.HashMap;
import java.util.Map;

/**
 * Static-only holder; callers read constants directly or through the three static methods.
 */
public class ApplicationDefaults {
	
	/**
	 * Outer table keyed by version string ("1.0" or "1.2"), each value being an inner HashMap from
	 * a CLASS_ key to a class name; the shown code writes to it only in the static initializer
	 * below.
	 */
	private static HashMap map = new HashMap();

	// endpoint class names, keyed by web service version
	static {
		// The CLASS_ keys are used here before their declarations further down. That is legal
		// because they are compile-time String constants, already set before this block runs.
		HashMap v10Map = new HashMap();
		v10Map.put(ApplicationDefaults.CLASS_CONVERTER, "net.zalnoren.hms.endpoint.ws.v1.EndpointMessageConverter");
		v10Map.put(ApplicationDefaults.CLASS_CLIENTENDPOINT, "net.zalnoren.hms.endpoint.ws.v1.client.HMSEndpointWSService");
		v10Map.put(ApplicationDefaults.CLASS_INTERMESSAGESTORE, "net.zalnoren.hms.endpoint.ws.InterconnectMessageStore");
		v10Map.put(ApplicationDefaults.CLASS_DEFAULTMESSAGESTORE, "nz.co.aldazo.hms2.messaging.DefaultMessageStore");
		v10Map.put(ApplicationDefaults.CLASS_MESSAGEHANDLER, "net.zalnoren.hms.endpoint.ws.v1.EndpointMessageHandler");
		// Registering under "1.0" makes getWSValue("1.0", ...) resolve against this inner map; any
		// other version string finds no map.
		map.put("1.0", v10Map);
		// Version 1.2 differs from 1.0 only in the converter, client endpoint and message handler
		// packages (v1_2 instead of v1); both message store classes are the same in the two
		// versions.
		HashMap v12Map = new HashMap();
		v12Map.put(ApplicationDefaults.CLASS_INTERMESSAGESTORE, "net.zalnoren.hms.endpoint.ws.InterconnectMessageStore");
		v12Map.put(ApplicationDefaults.CLASS_CONVERTER, "net.zalnoren.hms.endpoint.ws.v1_2.EndpointMessageConverter");
		v12Map.put(ApplicationDefaults.CLASS_CLIENTENDPOINT, "net.zalnoren.hms.endpoint.ws.v1_2.client.HMSEndpointWSService");
		v12Map.put(ApplicationDefaults.CLASS_DEFAULTMESSAGESTORE, "nz.co.aldazo.hms2.messaging.DefaultMessageStore");
		v12Map.put(ApplicationDefaults.CLASS_MESSAGEHANDLER, "net.zalnoren.hms.endpoint.ws.v1_2.EndpointMessageHandler");
		map.put("1.2", v12Map);
	}
	
	/**
	 * Two-step lookup that yields null rather than throwing when the version is unknown or the key
	 * is missing. For example, ("1.2", CLASS_CONVERTER) returns the v1_2 converter name, while
	 * ("1.1", CLASS_CONVERTER) returns null because no inner map exists for "1.1".
	 */
	public static String getWSValue(String version, String key) {
		String value = null;
		// The raw-typed table needs this cast. It always succeeds for the maps stored above, and a
		// null result is handled on the next line.
		Map classMap = (HashMap)map.get(version);
		if (classMap != null) {
			value = (String)classMap.get(key);
		}
		// Callers must null-check, because both a missing version and a missing key end up here as
		// null.
		return value;
	}
	
	/**
	 * Keys into the per-version maps; a new key has no effect until each version's map gets a
	 * matching put in the static block.
	 */
	public static final String CLASS_INTERMESSAGESTORE = "INTERMESSAGESTORE";
	public static final String CLASS_CONVERTER = "CONVERTER";
	public static final String CLASS_CLIENTENDPOINT = "CLIENTENDPOINT";
	public static final String CLASS_DEFAULTMESSAGESTORE = "DEFAULTMESSAGESTORE";
	public static final String CLASS_MESSAGEHANDLER = "MESSAGEHANDLER";

	public static final String APPLICATION_NAME = "ZalnoRen Client";
	
	public static final String CLIENT_APPLICATION_NAME = "ZalnoRen Client";
	public static final String CLIENT_SERVICE_NAME = "ZalnoRen Messaging System";
	public static final String CLIENT_SERVICE_DESC = "ZalnoRen Messaging System NT Service";
	
	public static final String CONNECTION_MODE_ALWAYS_ON = "Always On";
	
	/**
	 * One day in milliseconds, written as 24 × 60 × 60 × 1000.
	 */
	public static final long DEFAULT_ALWAYS_ON_CONNECTION_INTERVAL = 86400000L; // ms (24 hours)
	
	// default next connection time for message sending if status is OK
	public static final long DEFAULT_ALWAYS_ON_MESSAGING_INTERVAL = 60000L; // ms (60 seconds)	
	
	// default next connection time for message sending if status is NOT OK
	public static final long DEFAULT_ALWAYS_ON_ERROR_CONNECTION_INTERVAL = 600000L; // ms (10 minutes)	

	public static final String DEFAULT_ADMIN_MAILBOX = "hlkadmin";
	/**
	 * 5 × 60 × 1000 ms.
	 */
	public static final long DEFAULT_COMMAND_EXECUTING_TIMEOUT = 300000L; // 5 minutes
	
	public static final String DEFAULT_COMMAND_FILE = "command.inf";
	/**
	 * An int equal to 60,000 ms, unlike the long intervals above.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 1000 * 60 * 1; // 1 minute
	
	// temporary directory for downloading update files
	public static final String DEFAULT_DOWNLOAD_DIRECTORY = "update/downloading";
	
	// the queue directory for downloading update files
	public static final String DEFAULT_DOWNLOAD_QUEUE_DIRECTORY = "update/queue/downloading";
	
	// the queue manifest file of all the update files to be downloaded
	public static final String DEFAULT_DOWNLOAD_QUEUE_FILE = "update/queue/downloading/queue.txt";
	public static final String DEFAULT_ERROR_RECIPIENT = "hlkadmin";
	public static final String DEFAULT_GPS_CONTEXT = "profile";
	public static final String DEFAULT_HMS_BACKUP_DIRECTORY = "backup";
	/**
	 * The install folder for a 32-bit build on a 64-bit Windows machine (Program Files (x86)); the
	 * next constant is the native Program Files location.
	 */
	public static final String DEFAULT_HMS_EXE_PATH = "C:\\Program Files (x86)\\Zalnoren\\ZalnoRen Client";
	public static final String DEFAULT_64_BIT_HMS_EXE_PATH = "C:\\Program Files\\Zalnoren\\ZalnoRen Client";
	public static final String DEFAULT_HMS_EXE = "HMS.exe";
	public static final String DEFAULT_HMS_ADVANCE_OPTIONS_EXE = "ZalnoRen Advanced Options.exe";
	public static final String DEFAULT_LOG_RECIPIENT = "hlkadmin";
	public static final String DEFAULT_PERFORMANCE_LOG_RECIPIENT = "hlkadmin";

	/**
	 * Update backups are kept separately for hms and pms, each with a backup.inf record inside its
	 * own folder under update/backup.
	 */
	public static final String DEFAULT_HMS_UPDATE_BACKUP_DIRECTORY = "update/backup/hms";
	public static final String DEFAULT_HMS_UPDATE_BACKUP_FILE = "update/backup/hms/backup.inf";
	public static final String DEFAULT_PMS_BACKUP_DIRECTORY = "update/backup/pms";
	public static final String DEFAULT_PMS_BACKUP_FILE = "update/backup/pms/backup.inf";
	// random offset of 0 to 48 minutes, in ms
	public static final long RANDOM_OFFSET = (long)(Math.random()*(48*60*1000));
	
	// the default start update time for window of inactivity
	public static final long DEFAULT_START_TIME = (8*60*60*1000) + (6*60*1000) + RANDOM_OFFSET; //0806 hours + random offset

	// the default stop update time for window of inactivity
	public static final long DEFAULT_STOP_TIME = (18*60*60*1000) + (6*60*1000) + RANDOM_OFFSET; //1806 hours + random offset
	
	/**
	 * Security backup archives are named from one of the two prefixes plus this .zip suffix.
	 */
	public static final String DEFAULT_SECURITY_BACKUP_SUFFIX = ".zip";
	public static final String DEFAULT_SECURITY_BACKUP_SYSTEM_PREFIX = "Security Backup (System)";
	public static final String DEFAULT_SECURITY_BACKUP_USER_PREFIX = "Security Backup (User)";
	/**
	 * 2 × 3,600,000 = 7,200,000 ms.
	 */
	public static final long DEFAULT_SLEEP_PERIOD = 2 * 3600000L;// 2 hours
	/**
	 * The socket timeouts are int values, the type java.net.Socket.setSoTimeout takes. The
	 * messaging value of 3,600,000 ms still fits well within int range.
	 */
	public static final int DEFAULT_SOCKET_TIMEOUT = 60000; // 1 minute
	public static final int DEFAULT_MESSAGING_SOCKET_TIMEOUT = 3600000; // 60 minute
	// socket timeout for http large file transfer
	public static final int DEFAULT_HTTP_LARGE_FILE_SOCKET_TIMEOUT = 3600000; // 60 minutes
	public static final int DEFAULT_SYSTEM_TRAY_SERVER_PORT = 7795;
	/**
	 * Every update-related path in this class is relative and sits under this directory. Each
	 * queue directory (downloading, updating, waiting) keeps its own queue.txt manifest.
	 */
	public static final String DEFAULT_UPDATE_DIRECTORY = "update";
	// directory for the client installer file
	public static final String DEFAULT_UPDATE_INSTALLER_DIRECTORY = "update/installer";	
	
	// queue folder for files to be updated
	public static final String DEFAULT_UPDATE_QUEUE_DIRECTORY = "update/queue/updating";
	
	// the queue manifest file of all the update files to be unzipped
	public static final String DEFAULT_UPDATE_QUEUE_FILE = "update/queue/updating/queue.txt";
	/**
	 * A single summary file at the top of the update directory, separate from the per-queue
	 * manifests.
	 */
	public static final String DEFAULT_UPDATE_SUMMARY_FILE = "update/summary.inf";
	
	// queue folder for files waiting suitable time later.
	public static final String DEFAULT_WAIT_QUEUE_DIRECTORY = "update/queue/waiting";

	// the queue manifest file of all the file updates after suitable time later
	public static final String DEFAULT_WAIT_QUEUE_FILE = "update/queue/waiting/queue.txt";
	
	/**
	 * Boolean settings are stored as the strings "true" and "false". The DEV and UAT
	 * hostname-verification values below use the same "false" spelling.
	 */
	public static final String FEATURE_ENABLED_STRING = "true";
	public static final String FEATURE_DISABLED_STRING = "false";
	public static final String GATEWAY = "hms.server.gateway";
	public static final String HISOFORMSDIRECTORY = "hisoformsdirectory";
	public static final String HISOFORMDEFINITIONID = "hiso_formDefinitionId";
	
	/**
	 * These limits are private and read through getMessageFilenameMaxLength and
	 * getDirectoryNameMaxLength.
	 */
	private static final int DIRECTORYNAME_MAX_LENGTH = 100;
	private static final int MESSAGE_FILENAME_MAX_LENGTH = 80;
	
	public static final String HMS = "hms";
	
	public static final String LARGE_FILE_META_FILE_EXTENSION = ".meta";
	
	public static final String PMS = "pms";
	
	public static final String QUANTUM_SERVICE_NAME = "ZalnoRen Quantum";
	public static final String QUANTUM_SERVICE_DESC = "ZalnoRen Quantum NT Service";
	/**
	 * A class name held as a string, like the entries in the version table, and tied to the UPDATE
	 * message spec name declared next.
	 */
	public static final String SERVER_UPDATE_MESSAGESPEC_PROCESSOR = "nz.co.aldazo.hms2.client.update.ServerUpdateMessageProcessor";
	// the name of the server update message spec
	public static final String UPDATE_MESSAGESPEC_NAME = "UPDATE";
	/**
	 * The value separator and the URL set separator are both "|", which is a regular-expression
	 * metacharacter, so String.split needs it quoted; ";" separates list entries.
	 */
	public static final String UPDATE_VALUE_SEPARATOR = "|";
	public static final String UPDATE_LIST_SEPARATOR = ";";
	public static final String URL_SET_SEPARATOR = "|";

	/**
	 * Three display entries, at indexes 0 to 2.
	 */
	public static final String[] CONNECTION_METHODS = new String[] {
		"Permanent Connection (LAN/ADSL/broadband)",
		"Dialup Internet Connection",
		"HLK Dialler (VPN)"
	};
	
	/**
	 * A mailbox name in the same dotted hms.server form as GATEWAY and the regional gateway
	 * mailboxes.
	 */
	public static final String HTTP_GATEWAY_MAILBOX = "hms.server.httpgw";
	
	/**
	 * Each region block pairs an installation-country string with a gateway mailbox, a messaging
	 * connection factory, VPN and internet EDI URLs (smqp with a JSSE socket factory and
	 * timeout=10000), connection server URLs, and quantum and HTTP messaging URLs.
	 */
	public static final String INSTALLATION_COUNTRY_NZ = "New Zealand";
	public static final String NZ_GATEWAY_MAILBOX = "hms.server.gatewaynz1";
	public static final String NZ_MESSAGING_CONNECTION_FACTORY = "securesocket@routernz1";
	public static final String NZ_VPN_EDI_SERVER_URL = 	 	"smqp://edi3.hms.nz1vpn1.example:443/type=com.swiftmq.net.JSSESocketFactory;timeout=10000";
	public static final String NZ_INTERNET_EDI_SERVER_URL = 	 	"smqp://edi3.hms.nz1www1.example:443/type=com.swiftmq.net.JSSESocketFactory;timeout=10000";
	public static final String NZ_VPN_CONNECTION_SERVER_URL = 	 	"https://connections.hms.nz1vpn1.example:443";
	public static final String NZ_INTERNET_CONNECTION_SERVER_URL = 	"https://connections.hms.nz1www1.example:443";
	public static final String NZ_INTERNET_QUANTUM_SERVER_URL = 	"https://quantum2.hms.nz1www1.example:443";
	public static final String NZ_INTERNET_HTTP_MESSAGING_SERVER_URL = 	"https://quantum.hms.nz1www1.example:443";

	/**
	 * The Australian block follows the same layout as the New Zealand one.
	 */
	public static final String INSTALLATION_COUNTRY_AU = "Australia";
	public static final String AU_GATEWAY_MAILBOX = "hms.server.gatewayau1";
	public static final String AU_MESSAGING_CONNECTION_FACTORY = "securesocket@routerau1";
	public static final String AU_VPN_EDI_SERVER_URL = 	 	"smqp://edi3.hms.au1vpn1.example:443/type=com.swiftmq.net.JSSESocketFactory;timeout=10000";
	public static final String AU_INTERNET_EDI_SERVER_URL = 	 	"smqp://edi3.hms.au1www1.example:443/type=com.swiftmq.net.JSSESocketFactory;timeout=10000";
	public static final String AU_VPN_CONNECTION_SERVER_URL = 	 	"https://connections.hms.au1vpn1.example:443";
	
	public static final String AU_INTERNET_CONNECTION_SERVER_URL = 	"https://connections.hms.au1www1.example:443";
	public static final String AU_INTERNET_QUANTUM_SERVER_URL = 	"https://quantum2.au1www1.example:443";
	public static final String AU_INTERNET_HTTP_MESSAGING_SERVER_URL = 	"https://quantum.hms.au1www1.example:443";
		
	public static final String AU_EDS_CDA_V1_1 = "http://ns.electronichealth.net.au/ds/sc/deliver/xdmZip/2012";
	
	/**
	 * The Canadian block uses the same fields again, but has no support page constant.
	 */
	public static final String INSTALLATION_COUNTRY_CANADA = "Canada";
	
	public static final String CA_GATEWAY_MAILBOX = "hms.server.gatewayca1";
	public static final String CA_MESSAGING_CONNECTION_FACTORY = "securesocket@routerca1";
	public static final String CA_VPN_EDI_SERVER_URL = 	 	"smqp://edi3.hms.ca1vpn1.example:443/type=com.swiftmq.net.JSSESocketFactory;timeout=10000";
	public static final String CA_INTERNET_EDI_SERVER_URL = 	 	"smqp://edi3.hms.ca1www1.example:443/type=com.swiftmq.net.JSSESocketFactory;timeout=10000";
	public static final String CA_VPN_CONNECTION_SERVER_URL = 	 	"https://connections.hms.ca1vpn1.example:443";
	public static final String CA_INTERNET_CONNECTION_SERVER_URL = 	"https://connections.hms.ca1www1.example:443";
	public static final String CA_INTERNET_QUANTUM_SERVER_URL = 	"https://quantum2.hms.ca1www1.example:443";
	public static final String CA_INTERNET_HTTP_MESSAGING_SERVER_URL = 	"https://quantum.hms.ca1www1.example:443";

	/**
	 * Separate VPN and internet addresses, matching the VPN/internet split in the regional server
	 * URLs.
	 */
	public static final String VPN_HUO_URL = "https://extranet.example";
	public static final String INTERNET_HUO_URL = "https://secure.example";

	// regional online help pages
	public static final String NZ_SUPPORT_URL = "https://nz.example/contact-support";
	public static final String AU_SUPPORT_URL = "https://au.example/contact-support";

	/**
	 * Path prefixes for the HTTP messaging and transformation REST services; they carry no host
	 * and are meant to be added after a server URL.
	 */
	public static final String HLK_HTTP_MSG_BASECONTEXT = "/hlk-messaging-service-web/rest/smdmsg";
	public static final String HLK_HTTP_TRM_BASECONTEXT = "/hlk-transformation-service-web/rest/smdtrm";

	public static final String URL_FILE_FORMAT = "file";
	public static final String URL_HTTP_FORMAT = "http";
	public static final String URL_HTTPS_FORMAT = "https";
	public static final String URL_HTTP_EXT = "://";

    /**
     * 18 × 1,048,576 = 18,874,368 bytes, which is 2 MiB above the 16,777,216-byte MDM01AU cap
     * declared next.
     */
    public static final long DEFAULT_CLIENT_MAX_TOTAL_FILE_SIZE_AU = 18874368L;//18 X 1024 X 1024;

	// the maximum mdm01au.msg size allowed for client which is 16 MB in size.
    public static final long DEFAULT_CLIENT_MAX_MDM01AU_FILE_SIZE = 16777216L;//16 X 1024 X 1024;
    
    // default rsdau size in bytes for HL7 v2.3.1
    public static final String DEFAULT_RSDAU_HL7_2_3_1_SIZE = "4245504";
    
    // default rsdau size in bytes for HL7 v2.4
    public static final String DEFAULT_RSDAU_HL7_2_4_SIZE = "17825792";

	// default maximum single file size in bytes in the client outbox
	public static final long DEFAULT_FILE_SIZE = 2 * 1024 * 1024; // 2MB
	
	// default maximum total file size in bytes in the client outbox
	public static final long DEFAULT_TOTAL_FILE_SIZE = 1000 * 1024 * 1024; // 1000MB
	
	// default to perform a lookup for 64 bits Windows machine
	public static final boolean DEFAULT_REQUIRED_64BITS_LOOKUP = true;

	/**
	 * Development endpoints, whose URL fields are plural (URLS), as are the UAT ones below. The
	 * hostname-verification flags are "false" strings rather than booleans.
	 */
	public static final String DEV_MESSAGING_CONNECTION_FACTORY = "securesocket@routernz";
	public static final String DEV_MESSAGING_PROVIDER_URLS = "smqp://devhost-swift.example:5004/type=com.swiftmq.net.JSSESocketFactory;timeout=10000";
	public static final String DEV_CONNECTION_SERVER_URL = "https://devhost-iis.example:8401";
	public static final String DEV_GLOBAL_PROFILE_SERVER_URLS = "https://devhost-iis.example:8401";
	public static final String DEV_GRACONNECTION_SERVER_URLS = "https://devhost-iis.example:8401";

	public static final String DEV_SECURE_HTTPMESSAGING_SERVER_URLS = "https://devhost-iis.example:9002";

	public static final String DEV_SECURE_TRANSFORMATION_SERVER_URLS = "https://devhost-iis.example:945";
	/**
	 * Kept as a string, like the FEATURE_ strings, rather than a boolean.
	 */
	public static final String DEV_HTTPS_VERIFY_HOSTNAME = "false";

	public static final String DEV_QUANTUM_SERVER_URL = "https://devhost-smx.example:443";

	public static final String DEV_CLIENT_HPAC_SA_HOST = "10.192.169.90";
	public static final String DEV_CLIENT_VERIFY_HOSTNAME = "false";

	/**
	 * UAT settings for New Zealand, in the same field layout as the DEV block.
	 */
	public static final String UAT_NZ_MESSAGING_CONNECTION_FACTORY = "securesocket@routernz1";
	public static final String UAT_NZ_MESSAGING_PROVIDER_URLS = "smqp://edi2.uat.example:443/type=com.swiftmq.net.JSSESocketFactory;timeout=10000";
	public static final String UAT_NZ_CONNECTION_SERVER_URL = "https://uat-connections.example:443";
	public static final String UAT_NZ_GLOBAL_PROFILE_SERVER_URLS = "https://uat-connections.example:443";
	public static final String UAT_NZ_GRACONNECTION_SERVER_URLS = "https://uat-connections.example:443";
	public static final String UAT_NZ_SECURE_HTTPMESSAGING_SERVER_URLS = "https://nz-uat-quantum.example:443";
	public static final String UAT_NZ_SECURE_TRANSFORMATION_SERVER_URLS = "https://nz-uat-quantum.example:443";
	public static final String UAT_NZ_HTTPS_VERIFY_HOSTNAME = "false";
	public static final String UAT_NZ_QUANTUM_SERVER_URL = "https://nz-uat-quantum.example:443";
	public static final String UAT_NZ_CLIENT_HPAC_SA_HOST = "10.192.169.90";
	public static final String UAT_NZ_CLIENT_VERIFY_HOSTNAME = "false";

	/**
	 * UAT settings for Australia. Only the HTTP messaging, transformation and quantum URLs differ
	 * from the New Zealand UAT block.
	 */
	public static final String UAT_AU_MESSAGING_CONNECTION_FACTORY = "securesocket@routernz1";
	public static final String UAT_AU_MESSAGING_PROVIDER_URLS = "smqp://edi2.uat.example:443/type=com.swiftmq.net.JSSESocketFactory;timeout=10000";
	public static final String UAT_AU_CONNECTION_SERVER_URL = "https://uat-connections.example:443";
	public static final String UAT_AU_GLOBAL_PROFILE_SERVER_URLS = "https://uat-connections.example:443";
	public static final String UAT_AU_GRACONNECTION_SERVER_URLS = "https://uat-connections.example:443";
	public static final String UAT_AU_SECURE_HTTPMESSAGING_SERVER_URLS = "https://au-uat-quantum.example:443";
	public static final String UAT_AU_SECURE_TRANSFORMATION_SERVER_URLS = "https://au-uat-quantum.example:443";
	public static final String UAT_AU_HTTPS_VERIFY_HOSTNAME = "false";
	public static final String UAT_AU_QUANTUM_SERVER_URL = "https://au-uat-quantum.example:443";
	public static final String UAT_AU_CLIENT_HPAC_SA_HOST = "10.192.169.90";
	public static final String UAT_AU_CLIENT_VERIFY_HOSTNAME = "false";

	/**
	 * Exposes the private length limit as a plain int, with no checks.
	 */
	public static int getMessageFilenameMaxLength() {
		return MESSAGE_FILENAME_MAX_LENGTH;
	}

	/**
	 * Returns the directory name limit of 100 characters, compared with 80 for message file names.
	 */
	public static int getDirectoryNameMaxLength() {
		return DIRECTORYNAME_MAX_LENGTH;
	}

	/** This should NOT be publicly instantiatable. */
	private ApplicationDefaults() {
		// Throwing here, not just making the constructor private, means a reflective newInstance
		// also fails, with this exception wrapped in InvocationTargetException.
		throw(new IllegalStateException("Can't instantiate ApplicationDefaults class"));
	}

}
