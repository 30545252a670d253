package nz.co.aldazo.hms2.tool.types;

/**
 * The kinds of thing a start/stop control panel controls.
 */
public enum ControlPanelType {

    SERVICE;

    /**
     * @return the name with a capital first letter, e.g. "Service"
     */
    public String capitalised() {
        String lower = lowercase();
        // E.g. SERVICE gives "service", then "Service"; the name must not be empty.
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * @return the name in lower case, e.g. "service"
     */
    public String lowercase() {
        return name().toLowerCase();
    }
}
