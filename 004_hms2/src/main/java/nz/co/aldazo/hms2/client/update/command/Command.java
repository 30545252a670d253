package nz.co.aldazo.hms2.client.update.command;

import java.io.Serializable;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * Defines a generic interface that an Update Command should implement.
 */
public interface Command extends Serializable {
    /**
     * The default method that an update command should have so that a particular "action" can be executed.
     * 
     * @throws CommandException
     *             - If anything happens unexpectedly during the execution of the command.
     */
    public void execute() throws CommandException;

    /**
     * Allows an update command to provide logic by which it reverses (undoes) an operation.
     * 
     * @throws CommandException
     *             - If anything happens unexpectedly whilst trying to reverse the operation.
     */
    public void undo() throws CommandException;

    /**
     * Returns the name of the command.
     * 
     * @return A String representing the Name of the command.
     */
    public String getName();

    /**
     * Returns the command line that this command represents.
     * 
     * @return A String that is the full command line this command represents.
     */
    public String getCommandLine();

    /**
     * Returns a String object representing this command.
     * 
     * @return A String with the command parameters embedded.
     */
    @Override
    public String toString();

    public CommandParameter[] getParameters();

    public void validateParameters() throws CommandException;
}
