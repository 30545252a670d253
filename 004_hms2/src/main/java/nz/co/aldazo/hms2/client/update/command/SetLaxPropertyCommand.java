/*
 * Sets one key in a LAX properties file to a new value and can undo the change. The three command
 * parameters are the file name, the key and the value; execute checks all three, resolves the file
 * name against the version once, copies the file to a unique backup and then rewrites it line by
 * line. The first line whose parsed key matches is replaced, and if none matches the pair is
 * appended at the end. undo relies on laxFilename and backupLaxFile kept by a successful execute,
 * and puts the backup back over the target.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.Validate;

public class SetLaxPropertyCommand extends AbstractCommand
{
    private static final long serialVersionUID = -8167346706082466681L;
    /**
     * Resolved absolute path, cached by execute so that undo restores the same file that was
     * changed.
     */
    private String laxFilename;
    /**
     * Copy of the file taken before it is rewritten; undo moves or copies it back.
     */
    private File backupLaxFile;
    private File backupDir;
    
    public SetLaxPropertyCommand()
    {
        // Builds the three parameter descriptors; the values are filled in later by
        // populateCommandParameters.
        commandParameters = createNewCommandParameters();
    }
    
    public SetLaxPropertyCommand( String[] parameters, File backupDir, String version )
        throws CommandException
    {
        this();
        populateCommandParameters( parameters, version );
        
        // The backup directory is checked after the parameters are populated; a null directory
        // fails here rather than in execute.
        Validate.notNull( backupDir, messages4[5] );
        this.backupDir = backupDir;
    }
    
    public void validateParameters()
        throws CommandException
    {
        // Each of the three fields must be non-null and non-empty, so execute stops before
        // touching any file when a value is missing.
        for( int i = 0; i < getNumberOfParametersExpected(); i++ )
        {
            checkParameterFieldIsNotNullOrEmpty( commandParameters, i );
        }
    }
    
    public void execute()
        throws CommandException
    {
        validateParameters();
        
        BufferedReader br = null;
        PrintWriter pw = null;
        
        try
        {
            // Resolved only once, so a second execute or a later undo uses the same path.
            if( laxFilename == null )
            {
                laxFilename =
                    UpdateUtils.getAbsoluteFilename( commandParameters[0].getValue(), getVersion() );
            }
            File file = FileUtils.getFixedPath( laxFilename );
            // Runs before the backup is made, so a failing check leaves the file unchanged.
            Parameters.checkDirectory( file, messages4[4] );
            
            backupLaxFile = FileUtils.createUniqueFile( this.backupDir, null );
            FileUtils.copy( file, backupLaxFile );
            
            br = new BufferedReader( new FileReader( laxFilename ) );
            
            // The new content is buffered in memory because the FileWriter below truncates the
            // file, which must not happen while it is still being read.
            CharArrayWriter caw = new CharArrayWriter();
            pw = new PrintWriter( caw );
            String line;
            
            boolean propertyWritten = false;
            
            while( ( line = br.readLine() ) != null )
            {
                // Each line is parsed on its own as a properties source, so comment and blank
                // lines load no key and are copied through unchanged.
                ByteArrayInputStream bais = new ByteArrayInputStream( line.getBytes() );
                Properties properties = new Properties();
                
                try
                {
                    properties.load( bais );
                    
                    // Only the first matching line is replaced; for key a.b and value 2, the line
                    // a.b=1 becomes the stored form of a.b=2, and later a.b lines are kept as they
                    // are.
                    if( properties.containsKey( commandParameters[1].getValue() ) &&
                        !propertyWritten )
                    {
                        properties
                            .setProperty( commandParameters[1].getValue(),
                                          commandParameters[2].getValue() );
                        
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try
                        {
                            // store with a null comment still writes a timestamp comment line
                            // before the pair, and it escapes the key and value in the properties
                            // format.
                            properties.store( baos, null );
                            
                            pw.println( baos.toString() );
                            propertyWritten = true;
                        }
                        finally
                        {
                            try
                            {
                                baos.close();
                                baos = null;
                            }
                            catch( Exception e )
                            {
                            }
                        }
                    }
                    else
                    {
                        pw.println( line );
                    }
                }
                finally
                {
                    try
                    {
                        bais.close();
                        bais = null;
                    }
                    catch( Exception e )
                    {
                    }
                }
            }
            // No line held the key, so the pair is appended after all the original lines.
            if( !propertyWritten )
            {
                Properties properties = new Properties();
                properties.setProperty( commandParameters[1].getValue(),
                                        commandParameters[2].getValue() );
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try
                {
                    properties.store( baos, null );
                    
                    pw.println( baos.toString() );
                    propertyWritten = true;
                }
                finally
                {
                    try
                    {
                        baos.close();
                        baos = null;
                    }
                    catch( Exception e )
                    {
                    }
                }
            }
            try
            {
                // Closing the PrintWriter flushes it into the CharArrayWriter before the buffer is
                // read out.
                pw.close();
                pw = null;
            }
            catch( Exception e )
            {
            }
            char[] chars = caw.toCharArray();
            
            // Write LAX to a file
            pw = new PrintWriter( new FileWriter( file ) );
            try
            {
                pw.print( chars );
            }
            finally
            {
                try
                {
                    pw.close();
                    pw = null;
                }
                catch( Exception e )
                {
                }
            }
            
            // Set only after the file has been written in full; undo does nothing while this stays
            // false.
            executed = true;
        }
        catch( Exception e )
        {
            // Any failure, including from the backup or the parsing, is wrapped in one
            // CommandException that names the key, the value and the file parameter.
            try
            {
                if( pw != null )
                {
                    pw.close();
                    pw = null;
                }
            }
            catch( Exception e1 )
            {
            }
            throw new CommandException( messages4[6] + commandParameters[1].getValue() +
                                            messages4[12]
                                            + commandParameters[2].getValue() + messages4[10]
                                            + commandParameters[0].getValue(),
                                        e );
        }
        finally
        {
            try
            {
                if( br != null )
                {
                    br.close();
                    br = null;
                }
            }
            catch( Exception e )
            {
            }
        }
    }
    
    public void undo()
        throws CommandException
    {
        // Nothing to restore when execute did not finish.
        if( !executed )
        {
            return;
        }
        
        File target = FileUtils.getFixedPath( laxFilename );
        
        try
        {
            if( backupLaxFile.exists() )
            {
                // Renaming moves the backup over the target; when the rename fails, the file is
                // copied instead and the backup is left in place.
                boolean ok = backupLaxFile.renameTo( target );
                if( !ok )
                {
                    FileUtils.copy( backupLaxFile, target );
                }
            }
        }
        catch( Exception e )
        {
            throw new CommandException( messages4[14] + commandParameters[0].getValue() +
                                            messages4[11]
                                            + commandParameters[1].getValue() + messages4[9]
                                            + commandParameters[2].getValue() + "", e );
        }
    }
    
    public String getName()
    {
        return messages4[3];
    }
    
    public int getNumberOfParametersExpected()
    {
        return 3;
    }
    
    protected CommandParameter[] createNewCommandParameters()
    {
        // Parameter 1, the key, has no list of strings, while parameters 0 and 2 each get a list
        // taken from the message table.
        CommandParameter[] parameters = new CommandParameter[getNumberOfParametersExpected()];
        
        parameters[0] = new CommandParameter( messages4[0], new String[] {messages4[15],
                                                                          messages4[18],
                                                                          messages4[7]} );
        parameters[1] = new CommandParameter( messages4[13], null );
        parameters[2] = new CommandParameter( messages4[16], new String[] {messages4[19],
                                                                           messages4[17],
                                                                           messages4[2],
                                                                           messages4[8],
                                                                           messages4[1]} );
        
        return parameters;
    }
    
    private static final String[] messages4;
    static
    {
        // Fills the message table from two sources, each split into chunks where every chunk after
        // the first is preceded by one char that holds its length.
        String[] messages = new String[20];
        int i = 0;
        
        // Two encoded sources of length-prefixed chunks; the length of the first chunk of each is given here
        String[] sources = { "", "" };
        // The first chunk of each source has no length char, so its length comes from here.
        char[] firstLengths = { 13, 24 };
        int[] key = { 6, 32, 112, 2, 70, 15, 2 };
        
        for( int part = 0; part < sources.length; part++ )
        {
            String src = sources[part];
            int srcLength = src.length();
            char c = firstLengths[part];
            // Starts at -1 because the loop increments before reading, giving offset 0 for the
            // first chunk and skipping the length char for the rest.
            int src_offset = -1;
            
            for( ;; )
            {
                src_offset++;
                String currSubst = src.substring( src_offset, src_offset + c );
                
                char[] out = currSubst.toCharArray();
                for( int m = 0; m < out.length; m++ )
                {
                    // m counts from zero within each chunk, so the seven-element key restarts for
                    // every chunk; a 13-char chunk uses key indices 0 to 6 and then 0 to 5.
                    out[m] ^= key[m % 7];
                }
                // i runs across both sources, so the chunks of the second source follow those of
                // the first in the table.
                messages[i++] = new String( out ).intern();
                
                // After the chunk, the offset points at the next length char, or at or past the
                // end, which stops the loop.
                src_offset += c;
                if( src_offset >= srcLength )
                {
                    break;
                }
                c = src.charAt( src_offset );
            }
        }
        
        messages4 = messages;
    }
    
}
