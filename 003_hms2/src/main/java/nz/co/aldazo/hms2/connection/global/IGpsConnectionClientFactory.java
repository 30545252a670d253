/*
 * Supplies `IGpsConnectionClient` instances for a user profile under a configurable context name.
 */
package nz.co.aldazo.hms2.connection.global;

import java.security.GeneralSecurityException;

import net.zalnoren.profile.client.IGpsConnectionClient;

import nz.co.aldazo.hms2.UserProfile;

import org.apache.commons.httpclient.URIException;

public interface IGpsConnectionClientFactory {

    public String getGpsContextName();
    
    public void setGpsContextName(String gpsContextName);
    
    /**
     * `nz.co.aldazo.hms2.exception.SecurityException` is fully qualified so it is not confused
     * with `java.lang.SecurityException`.
     */
    public IGpsConnectionClient getGpsConnectionClient(UserProfile profile) throws URIException, GeneralSecurityException, nz.co.aldazo.hms2.exception.SecurityException;
    
    /**
     * Same as the one-argument form, except the caller gives the service URL explicitly.
     */
    public IGpsConnectionClient getGpsConnectionClient(String gpsUrl, UserProfile profile) throws URIException, GeneralSecurityException, nz.co.aldazo.hms2.exception.SecurityException;
    
    
}
