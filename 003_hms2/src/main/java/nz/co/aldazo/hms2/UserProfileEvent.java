package nz.co.aldazo.hms2;

/**
 * An event on a user profile (the user logging on or off).
 */
public class UserProfileEvent extends ProfileEvent {
    private static final long serialVersionUID = 3094551870291617263L;

    // The UserProfile
    private UserProfile userProfile;

    public UserProfileEvent(Object source, UserProfile userProfile) {
        super(source);
        // Parameter check
        Parameters.checkNullPointer(userProfile, UserProfile.class, "userProfile");
        // Save the UserProfile
        this.userProfile = userProfile;
    }

    /**
     * This method returns the associated user profile
     */
    public UserProfile getUserProfile() {
        return userProfile;
    }
}
