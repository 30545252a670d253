/*
 * A command that starts the quantum admin on execute and stops it on undo, wrapping any failure in
 * a CommandException. Its log messages, error texts and name come from a static table of seven
 * strings, built once when the class loads by splitting packed strings into length-prefixed chunks
 * and XOR-decoding each chunk. setQuantumAdmin must be called before execute or undo, or both
 * throw.
 */
package nz.co.aldazo.hms2.client.update.command;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.client.quantumAdmin.QuantumAdmin;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * A command to start Quantum.
 */
public class StartQuantumCommand extends AbstractCommand
{
    public StartQuantumCommand()
    {
        super();
        // Calls the overridden factory below, so parameters are the dummy set from the superclass.
        commandParameters = createNewCommandParameters();
    }

    public void setQuantumAdmin(final QuantumAdmin quantumAdmin)
    {
        this.quantumAdmin = quantumAdmin;
    }

    @Override
    public void execute() throws CommandException
    {
        try 
        {
            Debug.debug(quantumStrings[6]);
            if (quantumAdmin == null) 
            {
                // Thrown inside the try, so the catch below rewraps it as the cause of another
                // CommandException.
                throw new CommandException(quantumStrings[4]);
            }
            
            quantumAdmin.startQuantum();
        } 
        catch (Throwable e) 
        {
            throw new CommandException(quantumStrings[5], e);
        }
    }

    @Override
    public void undo() throws CommandException
    {
        try 
        {
            Debug.debug(quantumStrings[3]);
            
            if (quantumAdmin == null) 
            {
                throw new CommandException(quantumStrings[1]);
            }
            
            // Undo reverses execute by stopping what it started.
            quantumAdmin.stopQuantum();
        } 
        catch (Throwable e) 
        {
            throw new CommandException(quantumStrings[0], e);
        }
    }

    @Override
    public String getName()
    {
        return quantumStrings[2];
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

    /**
     * Decodes the string table from its two packed strings.
     */
    private static String[] initialize()
    {
        String[] strings = new String[7];
        // The first call fills from index 0 and returns the next free index, so the second call
        // continues the table where the first ended.
        int count = unpack("", '%', strings, 0);
        unpack("", '%', strings, count);
        return strings;
    }

    /**
     * Splits a packed string into chunks, each preceded by its length character
     * (except the first, whose length is given), decodes them and stores them
     * from the given index onwards. Returns the next free index.
     */
    private static int unpack(String packed, int firstLength, String[] strings, int index)
    {
        int length = firstLength;
        int position = 0;
        while (true)
        {
            strings[index++] = decode(packed.substring(position, position + length));
            position += length;
            // Stops once a chunk ends at or past the end, so a final chunk needs no trailing
            // length character.
            if (position >= packed.length())
            {
                return index;
            }
            // The character after a chunk gives the next chunk's length by its numeric value.
            length = packed.charAt(position);
            position++;
        }
    }

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key cycles with period seven, so characters 0 and 7 use the same key; XOR with
            // the same key restores the input.
            switch (i % 7)
            {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 95;
                    break;
                case 4:
                    key = 6;
                    break;
                case 5:
                    key = 14;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final long serialVersionUID = -616263020610620650L;
    private QuantumAdmin quantumAdmin;
    
    /**
     * Built at class load, before any instance can read it.
     */
    private static final String[] quantumStrings = initialize();
}
