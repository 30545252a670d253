package nz.co.aldazo.hms2.client.update.command;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A named parameter of an update command, with the values it may take, if
 * limited; the commands check the values they are given.
 */
public class CommandParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean controlFlag = false;
    public static boolean stopLoops = false;
    public static boolean testing = false;
    public static boolean singlePass = false;
    public static boolean flowFlag = false;
    public static boolean verbose = false;

    private final String name;
    private final String[] allowedValues;
    private String value;

    /**
     * @param name the name of the parameter.
     * @param allowedValues the values it may take, or null for any value.
     */
    public CommandParameter(String name, String[] allowedValues) {
        this.name = name;
        this.allowedValues = allowedValues;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Tells whether the parameter may take the value: one of its allowed
     * values, or any value if they are not limited.
     */
    public boolean isAllowedValue(String value) {
        // The match is exact and case-sensitive. A null list allows any value; a null value passes
        // a limited list only if null is listed.
        return allowedValues == null || Arrays.asList(allowedValues).contains(value);
    }
}
