package nz.co.aldazo.hms2.tool.valueobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The user profiles split into those logged on automatically when the service starts and those that are not.
 */
public class UserLogonAtStartup {

    /**
     * The getters return these lists themselves, not copies: callers fill them that way, and the
     * two checks see every change.
     */
    private final List<String> usersToLogOn = new ArrayList<String>();
    private final List<String> usersNotToLogOn = new ArrayList<String>();

    /**
     * @return the names of the users logged on at startup
     */
    public List<String> getUsersToLogOn() {
        return usersToLogOn;
    }

    /**
     * @return the names of the users not logged on at startup
     */
    public List<String> getUsersNotToLogOn() {
        return usersNotToLogOn;
    }

    /**
     * @return true if at least one user is logged on at startup
     */
    public boolean isUsersToLogOn() {
        return !usersToLogOn.isEmpty();
    }

    /**
     * @return true if at least one user is not logged on at startup
     */
    public boolean isUsersNotToLogOn() {
        return !usersNotToLogOn.isEmpty();
    }
}
