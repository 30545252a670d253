package nz.co.aldazo.hms2.security;

import java.util.EventListener;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.EventListenerList;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.config.IConfiguration;
import nz.co.aldazo.hms2.exception.SecurityException;

public class GRACertificateExpiryMonitor
{
	static private final long ONE_DAY_MILLIS = 86400000;			// 86,400,000 milliseconds in a day (60sec x 60min x 24hr x 1000)

	// per-position key mixed into each encoded character
	static private final int[] DECODE_TABLE = { 27, 18, 28, 101, 89, 61, 97 };

	protected IConfiguration config;
	protected MonitorThread monitorThread;
	private boolean stopRequested;

	static private EventListenerList certificateListeners;

	static private final String[] messages;

	static
	{
		String[] decoded = new String[29];
		int count = decodeStrings( "", 31, 36, decoded, 0 );
		decodeStrings( "", 3, 20, decoded, count );
		messages = decoded;

		certificateListeners = getEventListenerInstance();
		addCertificateExpiringListener( new GRACertificateListener() );
	}

	/**
	 * Decodes a block of length-prefixed encoded strings into <code>target</code>
	 * starting at <code>count</code>; the first entry's length is given, every
	 * further entry is preceded by a character holding its length.
	 *
	 * @return the number of entries filled in so far
	 */
	static private int decodeStrings( String data, int firstLength, int key, String[] target, int count )
	{
		int length = firstLength;
		int pos = 0;
		while ( true )
		{
			char[] chars = data.substring( pos, pos + length ).toCharArray();
			for ( int i = 0; i < chars.length; i++ )
				chars[i] = (char)( chars[i] ^ ( key ^ DECODE_TABLE[i % 7] ) );
			target[count++] = new String( chars ).intern();

			pos += length;
			if ( pos >= data.length() )
				return count;
			length = data.charAt( pos );
			pos++;
		}
	}

	/**
	 * Creates an instance of the certificate monitoring class for each user.
	 * 
	 * If the <code>autostart</code> state is set to true this will start the monitoring process
	 * as a background thread. Otherwise a single check is performed on each user certificate
	 * keystore.
	 * 
	 * @param config instance to access configuration data from
	 * @param autostart start the monitoring thread immediately when this instance is created
	 */
	public GRACertificateExpiryMonitor( IConfiguration config, boolean autostart )
	{
		Parameters.checkNullPointer( config, IConfiguration.class,
			messages[28]);

		this.config = config;

		if ( autostart )
		{
			monitorThread = new MonitorThread();
			monitorThread.start();
		}
		else
		{
			performCertificateCheck();
		}
	}

	/**
	 * Creates an instance of the certificate monitoring class for each user.
	 * 
	 * This performs a single check on each user certificate keystore without
	 * starting the background thread.
	 * 
	 * @param config instance to access configuration data from
 	 */	
	public GRACertificateExpiryMonitor( IConfiguration config )
	{
		this( config, false );
	}

	static public EventListenerList getEventListenerInstance()
	{
		if (certificateListeners == null)
			certificateListeners = new EventListenerList();
		
		return certificateListeners;
	}	
	
	/**
	 * Performs a single pass through the user certificates stored in the GRA keystore files
	 * and checks to see if the are about to go out of date
	 */	
	protected void performCertificateCheck()
	{
		performCertificateCheck(false);
	}

	/**
	 * Performs a single pass through the user certificates stored in the GRA keystore files
	 * and checks to see if the are about to go out of date
	 * 
	 * If <code>looping</code> is true then after the checks this sleeps for a day before
	 * returning, or for a minute when no user profiles are present.
	 * 
	 * @param looping if true then pause after the pass, as done by the monitoring thread
	 */	
	protected void performCertificateCheck( boolean looping )
	{
		if ( Debug.isDebugMode( GRACertificateExpiryMonitor.class ) )
			Log.getDefaultDebugLog().log( messages[17] );

		UserProfile[] profiles = config.getActiveUserProfiles();
		if ( profiles.length == 0 )
		{
			if ( Debug.isDebugMode( GRACertificateExpiryMonitor.class ) )
			{
				if ( looping )
					Debug.debug( messages[11] );
				else
					Debug.debug( messages[25] );
			}
			if ( looping )
			{
				try { Thread.sleep( 60000 ); } catch ( Exception ex ) { }
			}
			return;
		}

		long timeNow = System.currentTimeMillis();
		for ( UserProfile userProfile : profiles )
		{
			GRAKeyManager keyManager = userProfile.getGRAKeyManager();
			try
			{
				processCipherCertificate( keyManager, userProfile, timeNow );
			}
			catch ( SecurityException ssex )
			{
				config.getErrorLog().log( messages[26] + userProfile.getMessaging().getMailbox(), ssex );
			}

			try
			{
				processSignatureCertificate( keyManager, userProfile, timeNow );
			}
			catch ( SecurityException ssex )
			{
				config.getErrorLog().log( messages[24] + userProfile.getMessaging().getMailbox(), ssex );
			}			
		}

		if ( Debug.isDebugMode( GRACertificateExpiryMonitor.class ) )
		{
			if ( looping )
				Debug.debug( messages[6] );
			else
				Debug.debug( messages[15] );
		}
		
		if ( looping )
		{
			try { Thread.sleep( ONE_DAY_MILLIS ); } catch ( Exception ex ) { }		// check again in 1 day
		}
	}

	/**
	 * Does the certificate checking and event firing for the cipher keystore
	 * @param keyManager
	 * @param userProfile
	 * @param timeNow 
	 * @throws SecurityException
	 */
	protected void processCipherCertificate( GRAKeyManager keyManager, UserProfile userProfile, long timeNow )
	throws SecurityException
	{
		long warnTime = Utils.getMilliSec(
			Utils.getIntValue( SystemProfile.getProfileSetting( messages[21] ), 28 ) );
		long warnThirdPartyTime = Utils.getMilliSec(
			Utils.getIntValue( SystemProfile.getProfileSetting( messages[5] ), 28 ) );

		long daysToExpire = keyManager.getCipherCertificateExpiry( userProfile.getPassphrase() ) - timeNow;
		if ( Debug.isDebugMode( GRACertificateExpiryMonitor.class ) )
			Debug.debug( messages[3] + userProfile.getMessaging().getMailbox()
					+ messages[4] + (int)( daysToExpire / ONE_DAY_MILLIS ) + messages[7] );
		
		if ( daysToExpire < 0 )
		{
			return;			// invalid certificates can be ignored
		}
		
		boolean overrideFlag = Utils.getBooleanValue(
			userProfile.getProfileSetting( GRACertificateExpiryMonitor.messages[13] ), false );
		if ( !overrideFlag &&
			 daysToExpire >= warnTime && daysToExpire >= warnThirdPartyTime )
		{
			return;			// still enough time to go
		}

		boolean hasThirdParty = checkThirdParty(GRACertificateExpiryMonitor.messages[8], keyManager);
		if ( ( overrideFlag ||
			   ( (  hasThirdParty && daysToExpire < warnThirdPartyTime ) ||
 				 ( !hasThirdParty && daysToExpire < warnTime ) )
			 ) &&
			 keyManager.isCipherKeystoreExists() )
		{
			if ( keyManager.isFiringEncryptionExpiryEvent() )
				return;		// firing the expiry event now		
			
			// Time to get building.....
			CertificateExpiringEvent event = new CertificateExpiringEvent( keyManager,
					messages[19],
					(int)( daysToExpire / ONE_DAY_MILLIS ),
					hasThirdParty );
			
			keyManager.setFiringEncryptionExpiryEvent(true);
			fireCertificateExpiringEvent( event );
			keyManager.setFiringEncryptionExpiryEvent(false);
		}
	}

	/**
	 * Does the certificate checking and event firing for the signature keystore
	 * @param keyManager
	 * @param userProfile
	 * @param timeNow 
	 * @throws SecurityException
	 */
	protected void processSignatureCertificate( GRAKeyManager keyManager, UserProfile userProfile, long timeNow )
	throws SecurityException
	{
		long warnTime = Utils.getMilliSec(
			Utils.getIntValue( SystemProfile.getProfileSetting( messages[9] ), 28 ) );
		long warnThirdPartyTime = Utils.getMilliSec(
			Utils.getIntValue( SystemProfile.getProfileSetting( messages[0] ), 28 ) );

		long daysToExpire = keyManager.getSignatureCertificateExpiry( userProfile.getPassphrase() ) - timeNow;
		if ( Debug.isDebugMode( GRACertificateExpiryMonitor.class ) )
			Debug.debug( messages[22] + userProfile.getMessaging().getMailbox()
					+ messages[1] + (int)( daysToExpire / ONE_DAY_MILLIS ) + messages[16] );

		if ( daysToExpire < 0 )
		{
			return;			// invalid certificates can be ignored
		}
		
		boolean overrideFlag = Utils.getBooleanValue(
			userProfile.getProfileSetting( GRACertificateExpiryMonitor.messages[14] ), false );
		if ( ( !overrideFlag ) &&
			 ( daysToExpire >= warnTime && daysToExpire >= warnThirdPartyTime ) )
		{
			return;			// still enough time to go
		}

		boolean hasThirdParty = checkThirdParty(GRACertificateExpiryMonitor.messages[10], keyManager);
		if ( ( overrideFlag ||
			 ( (   hasThirdParty && daysToExpire < warnThirdPartyTime ) ||
			   ( ! hasThirdParty && daysToExpire < warnTime ) )
			 ) &&
			 keyManager.isSignatureKeystoreExists() )
		{
			if ( keyManager.isFiringSignatureExpiryEvent() )
				return;		// firing the expiry event now		
			
			// Time to get building.....
			CertificateExpiringEvent event = new CertificateExpiringEvent( keyManager,
					messages[12],
					(int)( daysToExpire / ONE_DAY_MILLIS ),
					hasThirdParty );
			
			keyManager.setFiringSignatureExpiryEvent(true);
			fireCertificateExpiringEvent( event );
			keyManager.setFiringSignatureExpiryEvent(false);
		}
	}

	static public void addCertificateExpiringListener( CertificateExpiringListener listener )
	{
		certificateListeners.addListener( listener );
	}

	static public void removeCertificateExpiringListener( CertificateExpiringListener listener )
	{
		certificateListeners.removeListener( listener );
	}
	
	/**
	 * Asks the security handler whether a third party is involved for the given scheme.
	 * Errors are logged and treated as no third party.
	 */
	private boolean checkThirdParty(String scheme, GRAKeyManager keyManager) {
		// Check for messaging parties
		boolean hasThirdParty = false;
		try
		{
			GRAClientSecurityHandler securityHandler = GRAClientSecurityHandler.getInstance();
			if ( Debug.isDebugMode( this ) )
				Debug.debug( messages[20] + scheme + messages[27] );
			hasThirdParty = securityHandler.isThirdParty( scheme, keyManager );
			if ( Debug.isDebugMode( this ) )
				Debug.debug( messages[23] );
		}
		catch ( SecurityException ssex2 )
		{
			Log.getDefaultErrorLog().log( messages[2] + keyManager.getUserProfile().getName() + "", ssex2 );
		}
		return hasThirdParty;
	}

	public void fireCertificateExpiringEvent( CertificateExpiringEvent event )
	{
		EventListener[] eventListeners = certificateListeners.getEventListeners();
		if (eventListeners.length>0)
		{
			for ( EventListener listener : eventListeners )
			{
				// Need event listeners being bullet proof here!!
				try
				{
					((CertificateExpiringListener)listener).onCertificateExpiring(event);
				}
				catch ( Throwable t )
				{
					if ( Debug.isDebugMode( KeyManager.class ) )
						Debug.debug( messages[18], t );
				}
			}
		}
	}


	/**
	 * Stops the monitoring thread.
	 * <p>
	 * This won't interrupt the checking process (if it is under way) but stops it from
	 * cycling back around for a further pass. 
	 */
	public void stop()
	{
		stopRequested = true;
		if ( monitorThread != null )
			monitorThread.interrupt();
	}


	/**
	 * Monitor background thread
	 * 
	 */	
	private class MonitorThread extends Thread
	{
		public MonitorThread()
		{
		}

		public void run()
		{
			while ( !stopRequested )
			{
				performCertificateCheck( true );
			}
		}
	}
}
