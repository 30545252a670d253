/*
 * Declares the contract for a unit of client work: perform and cancel it, track its state through
 * the integer codes below, link further tasks, expose doNotify hooks, and take the UI,
 * configuration, connection manager and active user profiles it works with.
 */
package nz.co.aldazo.hms2.client.task;

import java.util.List;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.client.standard.StandardClientUI;
import nz.co.aldazo.hms2.config.IConfiguration;

public interface Task {

    /**
     * WAITING is the only negative code; PERFORMING is 0 and the end states SUCCEEDED, FAILED and
     * CANCELLED are 1 to 3.
     */
    public final static int WAITING = -1;
    public final static int PERFORMING = 0;
    public final static int SUCCEEDED = 1;
    public final static int FAILED = 2;
    public final static int CANCELLED = 3;

    public void perform();

    public void cancel();

    public void setCancelled(boolean aFlag);

    public int getState();

    public void setState(int newState);

    public void addLink(Task link);

    public List getLinks();

    public void doNotify();

    public void doNotifyAll();

    public void setUI(StandardClientUI ui);

    public boolean isCriticalErrorOccurred();

    public void setConfiguration(IConfiguration configuration);

    public void setConnectionManager(IConnectionManager connectionManager);

    public void setActiveUserProfiles(UserProfile[] profiles);

    public UserProfile[] getActiveUserProfiles();
}
