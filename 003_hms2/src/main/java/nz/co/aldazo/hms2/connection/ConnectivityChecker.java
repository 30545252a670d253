package nz.co.aldazo.hms2.connection;

import java.beans.XMLDecoder;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import net.zalnoren.profile.model.ConnectivityProfileItem;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ReplyDecoder;
import nz.co.aldazo.hms2.exception.ConnectivityException;
import nz.co.aldazo.hms2.exception.GlobalConnectivityProfileException;
import nz.co.aldazo.hms2.exception.GlobalProfileException;
import nz.co.aldazo.hms2.exception.GlobalServerResponseErrorException;
import nz.co.aldazo.hms2.exception.UserNotFoundException;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.httpclient.HttpSender;
import nz.co.aldazo.hms2.httpclient.HttpSenderUtils;
import nz.co.aldazo.hms2.httpclient.SSLClientSocketFactory;

/**
 * Checks that the servers can be reached, directly or through the proxy, and finds a reachable
 * global profile server (GPS) from which it reads the connectivity profile: the settings the
 * client is expected to have for its version (and account, when checking for a user).
 * <p>
 * The GPS URLs tried are the default ones when they override the system profile's, otherwise
 * those of the system profile's server URL sets followed by the default ones.
 */
public class ConnectivityChecker extends net.zalnoren.common.client.ConnectivityChecker
{
	/** Time allowed to open a test connection, in milliseconds. */
	private static final int CONNECT_TIMEOUT = 30000;

	private final String version;
	private final UserProfile profile;
	private final SSLClientSocketFactory sslSocketFactory;

	private String[] defaultGpsUrls = new String[0];
	private boolean overrideGpsUrl;
	private URI lastReachableGpsUrl;
	private List<ConnectivityProfileItem> connectivityProfile;

	/**
	 * A checker for the client as a whole.
	 *
	 * @param version client version the connectivity profile is asked for
	 */
	public ConnectivityChecker(String version) throws IOException, GeneralSecurityException, nz.co.aldazo.hms2.exception.SecurityException
	{
		this(version, null);
	}

	/**
	 * A checker for one user.
	 *
	 * @param version client version the connectivity profile is asked for
	 * @param profile the user, or null
	 */
	public ConnectivityChecker(String version, UserProfile profile) throws IOException, GeneralSecurityException, nz.co.aldazo.hms2.exception.SecurityException
	{
		this.version = version;
		this.profile = profile;
		this.sslSocketFactory = new SSLClientSocketFactory(null, null, HttpSenderUtils.getHttpsTrustStore(), true);
	}

	/**
	 * @return the name of the user checked for, or null
	 */
	public String getAccount()
	{
		return profile == null ? null : profile.getName();
	}

	public String[] getDefaultGpsUrls()
	{
		return defaultGpsUrls;
	}

	public void setDefaultGpsUrls(String[] defaultGpsUrls)
	{
		this.defaultGpsUrls = defaultGpsUrls == null ? new String[0] : defaultGpsUrls;
	}

	/**
	 * @param overrideGpsUrl whether only the default GPS URLs are tried
	 */
	public void setOverrideGpsUrl(boolean overrideGpsUrl)
	{
		this.overrideGpsUrl = overrideGpsUrl;
	}

	/**
	 * @return the GPS URL of the last successful check, or null
	 */
	public URI getLastReachableGpsUrl()
	{
		return lastReachableGpsUrl;
	}

	/**
	 * @return the GPS URLs of the system profile's server URL sets
	 */
	public String[] getSystemProfileGpsUrls()
	{
		List<String> urls = new ArrayList<String>();
		if (ServerUrlManager.serverUrlSets != null)
		{
			for (ServerUrlManager.ServerUrlSet set : ServerUrlManager.serverUrlSets)
			{
				if (set.gpsUriStr != null && !urls.contains(set.gpsUriStr))
					urls.add(set.gpsUriStr);
			}
		}
		return urls.toArray(new String[urls.size()]);
	}

	/**
	 * Finds the first reachable GPS and reads the connectivity profile from it.
	 *
	 * @throws ConnectivityException if no GPS can be reached
	 * @throws UserNotFoundException if the GPS does not know the user
	 * @throws GlobalServerResponseErrorException if the GPS replies with an error
	 * @throws GlobalConnectivityProfileException if the reply is not a connectivity profile
	 */
	public void checkConnectivity() throws ConnectivityException, UserNotFoundException, GlobalServerResponseErrorException,
			GlobalConnectivityProfileException, GlobalProfileException
	{
		List<String> urls = new ArrayList<String>();
		if (!overrideGpsUrl)
		{
			for (String url : getSystemProfileGpsUrls())
				urls.add(url);
		}
		for (String url : defaultGpsUrls)
		{
			if (!urls.contains(url))
				urls.add(url);
		}

		ConnectivityException failure = null;
		for (String url : urls)
		{
			URI gpsUri = URI.create(url.trim());
			try
			{
				checkSingle(null, gpsUri);
			}
			catch (ConnectivityException e)
			{
				failure = e;
				continue;
			}
			lastReachableGpsUrl = gpsUri;
			connectivityProfile = readConnectivityProfile(gpsUri);
			return;
		}
		if (failure == null)
			throw new ConnectivityException("No global profile server configured", "GPS", null);
		throw failure;
	}

	/**
	 * Gets the connectivity profile, checking connectivity first if that has not been done.
	 */
	public List<ConnectivityProfileItem> getConnectivityProfile() throws ConnectivityException, UserNotFoundException,
			GlobalServerResponseErrorException, GlobalConnectivityProfileException, GlobalProfileException
	{
		if (connectivityProfile == null)
			checkConnectivity();
		return connectivityProfile;
	}

	/**
	 * Checks that one server can be reached.
	 *
	 * @param connectionType what the server is, for the error; the URI's scheme if null
	 * @throws ConnectivityException if it cannot be reached
	 */
	public void checkSingle(String connectionType, URI serverUri) throws ConnectivityException
	{
		try
		{
			checkConnection(serverUri);
		}
		catch (net.zalnoren.common.exception.ConnectivityException e)
		{
			throw new ConnectivityException(e.getMessage(), connectionType == null ? serverUri.getScheme() : connectionType,
					serverUri, e);
		}
	}

	/**
	 * Opens a connection to the endpoint's host and port, through the proxy when it is enabled,
	 * and for https completes the TLS handshake.
	 */
	@Override
	public void checkConnection(URI endpoint) throws net.zalnoren.common.exception.ConnectivityException
	{
		if (endpoint == null || endpoint.getHost() == null)
			throw new net.zalnoren.common.exception.ConnectivityException("No host in " + endpoint, endpoint);
		boolean secure = "https".equalsIgnoreCase(endpoint.getScheme());
		int port = endpoint.getPort() != -1 ? endpoint.getPort() : (secure ? 443 : 80);
		Socket socket = null;
		try
		{
			socket = isProxyEnabled()
					? new Socket(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getProxyHost(), getProxyPort())))
					: new Socket();
			socket.connect(new InetSocketAddress(endpoint.getHost(), port), CONNECT_TIMEOUT);
			if (secure)
				socket = sslSocketFactory.createSocket(socket, endpoint.getHost(), port, true);
		}
		catch (Exception e)
		{
			throw new net.zalnoren.common.exception.ConnectivityException("Cannot reach " + endpoint, endpoint, e);
		}
		finally
		{
			try
			{
				if (socket != null)
					socket.close();
			}
			catch (IOException e)
			{
				if (Debug.isDebugMode(this))
					Debug.debug("Closing test connection to " + endpoint, e);
			}
		}
	}

	/**
	 * GETs the connectivity profile from the GPS: the XMLEncoder form of a list of items.
	 */
	private List<ConnectivityProfileItem> readConnectivityProfile(URI gpsUri) throws ConnectivityException, UserNotFoundException,
			GlobalServerResponseErrorException, GlobalConnectivityProfileException
	{
		HttpResponse response;
		HttpSender sender = null;
		try
		{
			sender = HttpSenderUtils.createHttpSender(gpsUri.toString(), profile);
			String query = "version=" + URLEncoder.encode(String.valueOf(version), "UTF-8");
			if (getAccount() != null)
				query += "&account=" + URLEncoder.encode(getAccount(), "UTF-8");
			response = sender.get(gpsUri.getPath() + "?" + query, false);
		}
		catch (Exception e)
		{
			throw new ConnectivityException("Cannot read the connectivity profile from " + gpsUri, gpsUri.getScheme(), gpsUri, e);
		}
		finally
		{
			if (sender != null)
				sender.closeConnection();
		}

		if (response.getStatusCode() == 404)
			throw new UserNotFoundException("Global profile server " + gpsUri + " does not know " + getAccount());
		if (response.getStatusCode() != 200)
			throw new GlobalServerResponseErrorException("Global profile server " + gpsUri + " replied HTTP "
					+ response.getStatusCode() + " " + response.getContent());

		XMLDecoder decoder;
		try
		{
			decoder = ReplyDecoder.open(response.getContentStream(), getClass().getClassLoader(),
					ConnectivityProfileItem.class.getPackage().getName());
		}
		catch (IOException e)
		{
			throw new GlobalConnectivityProfileException("Unreadable connectivity profile from " + gpsUri, e);
		}
		try
		{
			List<ConnectivityProfileItem> items = new ArrayList<ConnectivityProfileItem>();
			for (Object item : (List<?>) decoder.readObject())
				items.add((ConnectivityProfileItem) item);
			return items;
		}
		catch (RuntimeException e)
		{
			throw new GlobalConnectivityProfileException("Unreadable connectivity profile from " + gpsUri, e);
		}
		finally
		{
			decoder.close();
		}
	}
}
