/*
 * Routing variant that resolves mailbox lookups by delegating to a connection manager set through
 * its setter.
 */
package nz.co.aldazo.hms2.client.standard;

import nz.co.aldazo.hms2.AbstractRouting;
import nz.co.aldazo.hms2.UserProfile;

public class ClientRouting extends AbstractRouting
{
    private IConnectionManager connectionManager;

    public IConnectionManager getConnectionManager()
    {
        return connectionManager;
    }

    public void setConnectionManager(IConnectionManager connectionManager)
    {
        this.connectionManager = connectionManager;
    }

    /**
     * Delegates the lookup for cic to the connection manager; setConnectionManager must have been
     * called first.
     */
    protected String getLookupMailbox(UserProfile profile, String cic) throws Exception
    {
        return connectionManager.lookupMailbox(profile, cic);
    }
}
