package nz.co.aldazo.hms2;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility for parsing command line options.
 *
 * Each option is a prefixed name, optionally followed by a value.
 * An option that is not followed by a value simply exists.
 */
public class CommandLineArguments {

    private Map arguments;
    private static final String noValue;
    private static final String[] strings;

    public CommandLineArguments(String[] args) {
        super();
        this.arguments = parseArguments(args);
    }

    /**
     * Parse the arguments
     */
    private Map parseArguments(String[] args) {
        String marker = UserProfile.getMarker();

        Map results = new HashMap();

        for (int argIndex = 0; argIndex < args.length; argIndex++) {

            // Look for an option name
            if (args[argIndex].startsWith("") && !(args[argIndex].length() == 1 && marker != null)) {

                // Look for a name value pair
                String value = null;

                if (argIndex < (args.length - 1) && !args[argIndex + 1].startsWith("")) {
                    value = args[argIndex + 1];
                } else {
                    value = noValue;
                }

                // Store the option under its name without the prefix
                String key = args[argIndex].toLowerCase();
                results.put(key.substring(1), value);
            }
            if (marker == null) {
                break;
            }
        }

        return results;
    }

    /** 
     * Returns the number of arguments.
     */
    public int size() {
        return arguments.size();
    }

    /**
     * Returns the string argument with the given key, or null if missing.
     */
    public String getStringArgument(String key) {
        String arg = (String) arguments.get(key.toLowerCase());
        return (arg != null && arg != noValue) ? arg : null;
    }

    /**
     * Returns the integer argument with the given key, or Integer.MIN_VALUE if missing or not a number.
     */
    public int getIntArgument(String key) {

        try {
            String arg = (String) arguments.get(key.toLowerCase());
            if (arg == null || arg == noValue) {
                return Integer.MIN_VALUE;
            } else if (arg.startsWith("") && arg.endsWith("") && arg.length() > 2) {
                arg = arg.substring(1, arg.length() - 1);
            }

            return Integer.parseInt(arg);
        } catch (NumberFormatException nfe) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns the long argument with the given key, or Long.MIN_VALUE if missing or not a number.
     */
    public long getLongArgument(String key) {

        try {
            String arg = (String) arguments.get(key.toLowerCase());

            if (arg == null || arg == noValue) {
                return Long.MIN_VALUE;
            } else if (arg.startsWith("") && arg.endsWith("") && arg.length() > 2) {
                arg = arg.substring(1, arg.length() - 1);
            }

            return Long.parseLong(arg);
        } catch (NumberFormatException nfe) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Returns true if the given key was given without a value, otherwise false.
     */
    public boolean getBooleanArgument(String key) {
        return arguments.get(key.toLowerCase()) == noValue;
    }

    /**
     * Returns a list of cli options
     */
    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();
        String marker = UserProfile.getMarker();

        for (Object key : arguments.keySet()) {
            result.append((String) key + strings[0] + (String) arguments.get(key));
            result.append("");
            if (marker == null) {
                break;
            }
        }

        return result.toString();
    }

    /**
     * Splits a command line into its arguments. Arguments are separated by white
     * space; a part in double quotes is kept whole, without its quotes.
     */
    public static String[] parseCommandLineArguments(String line) {
        java.util.List arguments = new java.util.ArrayList();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inArgument = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inArgument = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return (String[]) arguments.toArray(new String[arguments.size()]);
    }

    /**
     * Prints an integer argument
     */
    public static void main(String[] args) throws Exception {
        CommandLineArguments cli = new CommandLineArguments(args);
        System.out.println(strings[2] + cli.getIntArgument(strings[1]));
    }

    /**
     * Decodes one segment of the packed string table.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 127;
                    break;
                case 4:
                    mask = 27;
                    break;
                case 5:
                    mask = 54;
                    break;
                default:
                    mask = 113;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    // Unpacks the string table: each segment is preceded by its length
    static {
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u0003';
        int position = -1;
        int key = 62;
        boolean lastTable = false;
        while (true) {
            position++;
            decoded[count++] = decode(packed.substring(position, position + segmentLength), key);
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (lastTable) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u0006';
            position = -1;
            key = 15;
            lastTable = true;
        }
        strings = decoded;
        noValue = new String(CommandLineArguments.strings[3]);
    }

}
