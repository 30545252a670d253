/*
 * Carries a UserProfile alongside a profile event raised by some source; the profile is set once
 * in the constructor and only read back through getUserProfile.
 */
package nz.co.aldazo.hms2;

public class SystemProfileEvent extends ProfileEvent {
    /**
     * Fixed so that serialized events stay compatible while this value is unchanged.
     */
    private static final long serialVersionUID = -538972181695775199L;

    // The UserProfile
    private UserProfile  userProfile;
    

    public SystemProfileEvent(Object source, UserProfile userProfile) {
        super(source);
        // Parameter check
        Parameters.checkNullPointer(userProfile, UserProfile.class, userProfileParamName);
        // Save the UserProfile
        this.userProfile = userProfile;
    }
    
    /**
     * This method returns the associated user profile
     */
    public UserProfile getUserProfile(){
        return userProfile;
    }

    /**
     * Set by the static initializer below, which runs at class loading, before any constructor
     * hands it to the null check.
     */
    private static final String userProfileParamName;

    // Decode the parameter name
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 112;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 43;
                    break;
                case 4:
                    mask = 120;
                    break;
                case 5:
                    mask = 28;
                    break;
                default:
                    mask = 27;
                    break;
            }
            // Each character is XORed with 29 combined with a mask chosen by position modulo
            // seven, so masks repeat every seventh character.
            chars[index] = (char) (chars[index] ^ (29 ^ mask));
            index++;
        } while (index < chars.length);
        userProfileParamName = new String(chars).intern();
    }
}
