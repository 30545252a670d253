package nz.co.aldazo.hms2.gui;

/**
 * An event fired by a {@link CustomListEditor}: a {@link ListEditorEvent} that also carries the username and password
 * entered together with the account.
 */
public class CustomListEditorEvent extends ListEditorEvent
{
    /**
     * This is fixed so serialized events stay compatible for as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String password;

    /**
     * Creates a new custom list editor event.
     * 
     * @see ListEditorEvent#ListEditorEvent(Object, int, String, int, String)
     * @param userName
     *                 the username entered with the account
     * @param password
     *                 the password entered with the account
     */
    public CustomListEditorEvent(Object source, int index, String value, int previousIndex, String previousValue, String userName,
        String password)
    {
        super(source, index, value, previousIndex, previousValue);
        // Both values are stored as passed, with no check, so either may be null.
        this.userName = userName;
        this.password = password;
    } // constructor

    /**
     * @return the username entered with the account
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * @return the password entered with the account
     */
    public String getPassword()
    {
        return password;
    }
}
