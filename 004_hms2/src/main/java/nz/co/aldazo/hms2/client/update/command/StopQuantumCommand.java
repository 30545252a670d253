/*
 * Stops Quantum through the QuantumAdmin set on it, and on undo starts it again only if its own
 * execute stopped it; both throw a CommandException when no admin has been set.
 */
package nz.co.aldazo.hms2.client.update.command;

import nz.co.aldazo.hms2.client.quantumAdmin.QuantumAdmin;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * A command to stop Quantum; undone by starting it again.
 */
public class StopQuantumCommand extends AbstractCommand
{
    private static final long serialVersionUID = 1L;

    private QuantumAdmin quantumAdmin;

    /**
     * CommandFactory creates this command through this no-argument constructor, so setQuantumAdmin
     * must be called before execute or undo.
     */
    public StopQuantumCommand()
    {
        super();
        commandParameters = createNewCommandParameters();
    }

    public void setQuantumAdmin(final QuantumAdmin quantumAdmin)
    {
        this.quantumAdmin = quantumAdmin;
    }

    @Override
    public void execute() throws CommandException
    {
        if (quantumAdmin == null)
        {
            throw new CommandException(getName() + ": no Quantum administration set");
        }
        try
        {
            quantumAdmin.stopQuantum();
            // Set only after stopQuantum returns, so undoing a stop that threw starts nothing.
            executed = true;
        }
        catch (Exception e)
        {
            throw new CommandException(getName(), e);
        }
    }

    @Override
    public void undo() throws CommandException
    {
        if (!executed)
        {
            return;
        }
        if (quantumAdmin == null)
        {
            throw new CommandException(getName() + ": no Quantum administration set");
        }
        try
        {
            quantumAdmin.startQuantum();
        }
        catch (Exception e)
        {
            throw new CommandException(getName(), e);
        }
    }

    @Override
    public String getName()
    {
        // CommandFactory matches this name against command lines ignoring case.
        return "StopQuantum";
    }

    @Override
    public void validateParameters() throws CommandException
    {
    }

    @Override
    public int getNumberOfParametersExpected()
    {
        return 1;
    }

    @Override
    protected CommandParameter[] createNewCommandParameters()
    {
        return createDummyCommandParameters();
    }
}
