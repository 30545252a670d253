package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * Creates update commands from the lines of a command file. A line reads
 * <code>Name (value1, value2, ...)</code>; the command whose name matches is
 * created with the values, the backup directory and the update version, as
 * its constructor takes them; a command that takes no values is created
 * without them.
 */
public final class CommandFactory {

    /**
     * Every command a command file may name must be listed here. A class is found through its
     * getName, so each needs a public constructor without arguments. When two give the same name,
     * the one listed first wins.
     */
    private static final Class[] COMMAND_CLASSES = {
        AppendPropertyValueCommand.class,
        CheckConnectivityCommand.class,
        CopyFileCommand.class,
        CreateDirectoryCommand.class,
        CreateMessageSpecCommand.class,
        CreateWindowsShortcutCommand.class,
        DeleteDirectoryCommand.class,
        DeleteFileCommand.class,
        DeleteMessageSpecCommand.class,
        DeletePropertyCommand.class,
        DeleteWindowsShortcutCommand.class,
        ExecuteInstallerCommand.class,
        ExecuteOsaScriptCommand.class,
        ExecuteScriptCommand.class,
        RemovePropertyValueCommand.class,
        RenameDirectoryCommand.class,
        RenameFileCommand.class,
        ReplaceWindowsShortcutPropertyValueCommand.class,
        SetLaxPropertyCommand.class,
        SetPropertyCommand.class,
        SetServiceModeMaxMemoryCommand.class,
        SetWindowsRegistryKeyValueCommand.class,
        StartQuantumCommand.class,
        StartZalnoRenSystemTrayCommand.class,
        StopQuantumCommand.class,
        UnzipFileCommand.class,
        UpdateMessageSpecCommand.class,
        UpdateWindowsRegistryKeyValueCommand.class,
        UpdateWindowsShortcutCommand.class
    };

    private static CommandFactory instance;

    private CommandFactory() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CommandFactory getInstance() {
        if (instance == null) {
            instance = new CommandFactory();
        }
        return instance;
    }

    /**
     * Creates the command of a command line.
     *
     * @param line the command line.
     * @param backupDir where the command keeps what it replaces.
     * @param version the version of the update.
     * @return the command.
     * @throws CommandException if the line names no command or its values do
     * not suit the command.
     */
    public Command createCommand(String line, File backupDir, String version) throws CommandException {
        // Values run from the first opening to the last closing character, so a value may itself
        // hold the closing character.
        int start = line.indexOf(AbstractCommand.PARAMETERS_STARTING_CHAR);
        int end = line.lastIndexOf(AbstractCommand.PARAMETERS_ENDING_CHAR);
        if (start < 0 || end < start) {
            throw new CommandException("Not a command line: " + line);
        }
        // The name is trimmed here and later matched ignoring case.
        String name = line.substring(0, start).trim();
        String[] values = splitValues(line.substring(start + 1, end));

        Class commandClass = findCommandClass(name);
        if (commandClass == null) {
            throw new CommandException("Unknown command: " + name);
        }
        try {
            // Constructors are tried in this order: values, backup directory and version; then
            // values and version; then values alone; then none. The first that exists is used.
            Constructor constructor = findConstructor(commandClass, File.class);
            if (constructor != null) {
                return (Command) constructor.newInstance(new Object[] { values, backupDir, version });
            }
            constructor = findConstructor(commandClass, String.class);
            if (constructor != null) {
                return (Command) constructor.newInstance(new Object[] { values, version });
            }
            // A command with none of the values constructors is made without arguments, and any
            // values on its line are dropped.
            try {
                constructor = commandClass.getConstructor(new Class[] { String[].class });
            } catch (NoSuchMethodException e) {
                // a command without values is created as it is
                return (Command) commandClass.getConstructor(new Class[0]).newInstance(new Object[0]);
            }
            return (Command) constructor.newInstance(new Object[] { values });
        } catch (InvocationTargetException e) {
            // A CommandException from the constructor, such as a rejected value, is passed on as
            // it is. Other failures are wrapped with the line.
            if (e.getCause() instanceof CommandException) {
                throw (CommandException) e.getCause();
            }
            throw new CommandException(line, e.getCause());
        } catch (Exception e) {
            throw new CommandException(line, e);
        }
    }

    private static String[] splitValues(String text) {
        // A blank list gives no values, not one empty value.
        if (text.trim().length() == 0) {
            return new String[0];
        }
        List<String> values = new ArrayList<String>();
        // The limit -1 keeps empty values. "a, ,b" gives three values, the middle one empty, and
        // "a," gives a and an empty one.
        for (String value : text.split(String.valueOf(AbstractCommand.PARAMETERS_SEPARATOR_CHAR), -1)) {
            values.add(value.trim());
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Finds the command of the name, asking each command for its name.
     */
    private static Class findCommandClass(String name) {
        for (int i = 0; i < COMMAND_CLASSES.length; i++) {
            try {
                // A throwaway instance is made on every lookup to ask its name. A class whose
                // constructor fails is skipped, and is logged only in debug mode.
                Command command = (Command) COMMAND_CLASSES[i].getConstructor(new Class[0]).newInstance(new Object[0]);
                if (name.equalsIgnoreCase(command.getName())) {
                    return COMMAND_CLASSES[i];
                }
            } catch (Throwable t) {
                if (Debug.isDebugMode(CommandFactory.class)) {
                    Debug.debug(COMMAND_CLASSES[i].getName(), t);
                }
            }
        }
        return null;
    }

    private static Constructor findConstructor(Class commandClass, Class secondParameter) {
        Constructor[] constructors = commandClass.getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            Class[] types = constructors[i].getParameterTypes();
            // Matches on the first two parameter types.
            if (types.length >= 2 && types[0] == String[].class && types[1] == secondParameter) {
                return constructors[i];
            }
        }
        return null;
    }
}
