package nz.co.aldazo.hms2.tool;

/******************************************
 * Container of the various messages and parameters used.
 ******************************************/
public class GenericMessageType {

    private final String name;
    private final String message;
    private final int mode;
    private final String[] params;

    /**
     * Constructor.
     * 
     * @param name - name
     * @param message - the base message key
     * @param mode - mode
     * @param params - parameters to the message
     */
    public GenericMessageType(String name, String message, int mode, String[] params) {
        this.name = name;
        this.message = message;
        this.mode = mode;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    public String[] getParams() {
        if (params == null) {
            return new String[0];
        } else {
            return params;
        }
    }

    public String getMessage() {
        return message;
    }
}
