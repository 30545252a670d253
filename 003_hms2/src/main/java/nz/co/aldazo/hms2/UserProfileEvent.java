package nz.co.aldazo.hms2;

/**
 * An event on a user profile (the user logging on or off).
 */
public class UserProfileEvent extends ProfileEvent {
    /**
     * Fixed so that serialized events stay readable across builds that keep the fields compatible.
     */
    private static final long serialVersionUID = 3094551870291617263L;

    public UserProfileEvent(Object source) {
        super(source);
    }
}
