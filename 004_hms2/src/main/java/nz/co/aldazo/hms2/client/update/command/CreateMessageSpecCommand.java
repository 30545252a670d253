/*
 * Creates a named message specification in every user profile, and can undo that creation. Calling
 * execute validates the thirteen command parameters and builds a new specification for each
 * profile that lacks one, using the profile's base directory. It creates the four working
 * directories, records which ones already existed, adds the specification and stores the profile.
 * Calling undo uses the per-profile arrays filled by execute to remove what was added and delete
 * directories it created; specifications that already existed are written back.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.update.UpdateConstants;
import nz.co.aldazo.hms2.client.update.UpdateMessageSpec;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;

/**
 * Reversible command whose undo depends on state saved by execute, so execute must run on the same
 * instance before undo.
 */
public class CreateMessageSpecCommand extends AbstractCommand {
   
   private static final long serialVersionUID = 9048295395167752099L;

   /**
    * One slot per user profile, holding the specification that already existed under the requested
    * name, or null when execute created a new one; undo reads null as "remove it".
    */
   private UpdateMessageSpec[] messageSpecs;
   /**
    * Base directory of the profile being processed; execute and undo set it on each loop pass
    * before building paths.
    */
   private String baseDirectory;
   
   /**
    * For each profile, true only when that directory was already present as a directory; undo
    * skips deleting those.
    */
   private boolean[] deprocessDirectoryExisted;
   private boolean[] deprocessErrorDirectoryExisted;
   private boolean[] processDirectoryExisted;
   private boolean[] processErrorDirectoryExisted;
   
   /**
    * Fixed text used for parameter names, allowed values and error messages, filled once by the
    * static block below.
    */
   private static final String[] decodedStrings;

      // The strings are packed into two blocks of length-prefixed segments, each segment XOR-encoded.
      static
      {
         // Holds 39 entries, filled from two packed blocks; the second block starts at the
         // position returned by the first call.
         String[] strings = new String[39];
         int count = unpackStrings( "", 20, strings, 0 );
         unpackStrings( "", 18, strings, count );
         decodedStrings = strings;
      }

      // Splits a packed block into its segments, decodes each one and stores it from the given position onwards.
      private static int unpackStrings( String pPacked, int pFirstLength, String[] pTarget, int pPosition )
      {
         // Only the first segment's length comes from the caller. Each later segment is preceded
         // by one char whose code gives its length. With a first length of 20, chars 0 to 19 form
         // entry one, char 20 gives length L, and chars 21 to 20+L form entry two.
         int segmentLength = pFirstLength;
         int offset = 0;
         while( true ) {
            pTarget[pPosition++] = getDecodedString( pPacked.substring( offset, offset + segmentLength ) );
            offset += segmentLength;
            // Stops once the offset reaches the end of the block and returns the next free
            // position, so a second block can continue after it.
            if( offset >= pPacked.length() ) {
               return pPosition;
            }
            // Reads the length char and steps past it so the next substring starts on segment
            // content.
            segmentLength = pPacked.charAt( offset );
            offset++;
         }
      }

      private static String getDecodedString( String pEncodedString )
      {
         // XORs each char with a key picked by its position modulo 7. Applying the same keys again
         // reverses it, so the stored text has to be produced the same way.
         char[] chars = pEncodedString.toCharArray();

         for ( int c = 0; c < chars.length; c++ ) {
            int key;
            switch( c % 7 )
            {
            case 0:
                  key = 12;
                  break;

            case 1:
                  key = 106;
                  break;

            case 2:
                  key = 107;
                  break;

            case 3:
                  key = 95;
                  break;
            case 4:
                  key = 48;
                  break;

            case 5:
                  key = 43;
                  break;

            default:
                  key = 120;
                  break;
            }
            chars[c] = ( char )( chars[c] ^ key );
         }
         // Interning makes equal decoded strings share one instance.
         return new String( chars ).intern();

      }

   /**
    * Builds the parameter array with names and allowed values but no values, so validateParameters
    * rejects it until values are filled in.
    */
   public CreateMessageSpecCommand() throws CommandException {

      commandParameters = createNewCommandParameters();

   }

   /**
    * Runs the no-argument constructor first, so the parameter array exists before the arguments
    * are copied into it.
    */
   public CreateMessageSpecCommand( String[] commandArguments ) throws CommandException {

      this();

      populateCommandParameters( commandArguments );

   }

   @Override
   public void validateParameters() throws CommandException {

      // Checks the name, the four directory paths, the application type and the processor for a
      // value, and the four flag fields for true or false. Directory values are rewritten in
      // place, so execute uses the normalised paths.
      checkParameterFieldIsNotNullOrEmpty( commandParameters, 0 );

      checkParameterFieldIsTrueOrFalse( commandParameters, 1 );
      checkParameterFieldIsTrueOrFalse( commandParameters, 2 );

      checkParameterFieldIsNotNullOrEmpty( commandParameters, 3 );
      modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex( 3 );
      checkParameterFieldIsNotNullOrEmpty( commandParameters, 4 );
      modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex( 4 );
      checkParameterFieldIsNotNullOrEmpty( commandParameters, 5 );
      modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex( 5 );
      checkParameterFieldIsNotNullOrEmpty( commandParameters, 6 );
      modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex( 6 );

      checkParameterFieldIsTrueOrFalse( commandParameters, 7 );
      checkParameterFieldIsNotNullOrEmpty( commandParameters, 8 );
      checkParameterFieldIsTrueOrFalse( commandParameters, 9 );
      checkParameterFieldIsNotNullOrEmpty( commandParameters, 10 );
      // The processor must also be one of the values listed when parameter 10 is created.
      checkParameterFieldIsAllowedOrEmpty( commandParameters, 10 );
      // do not check processor parameters.  they are optional.

   }

   @Override
   public void execute() throws CommandException {

      // Validation runs on every call, even when the command has already executed.
      validateParameters();

      // Stops a second call from adding the specification again or overwriting the saved undo
      // state.
      if( executed ) {

         return;

      }

      UserProfile[] userProfiles = SystemProfile.getUserProfiles();
      // All four flag arrays and this one are sized from the current profile list. Base
      // directories are taken by the same index, so there must be at least as many base
      // directories as profiles.
      messageSpecs = new UpdateMessageSpec[userProfiles.length];

      String[] baseDirectories = Environment.BASE_DIRECTORYS;

      deprocessDirectoryExisted = new boolean[userProfiles.length];
      deprocessErrorDirectoryExisted = new boolean[userProfiles.length];
      processDirectoryExisted = new boolean[userProfiles.length];
      processErrorDirectoryExisted = new boolean[userProfiles.length];

      for( int index = 0; index < userProfiles.length; index ++ ) {

         UserProfile us = userProfiles[index];

         // Check that the MessageSpec doesn't already exist.

         if( ( messageSpecs[index] = UpdateUtils.getMessageSpecByName( commandParameters[0].getValue(), us ) ) != null ) {

            // The specification already exists for this profile.

            continue;

         }

         // The base directory is set only for profiles that need a new specification.
         baseDirectory = baseDirectories[index];
         MessageSpecManager mgr = us.getMessageSpecManager();

         MessageSpec spec = new MessageSpec( commandParameters[0].getValue(), mgr );

         // Each flag parameter is compared case-insensitively with the same constant; any other
         // accepted value turns the feature off.
         if( ( commandParameters[1].getValue() ).equalsIgnoreCase( decodedStrings[28] ) ) {

            spec.setAcknowledgementEnabled( true );

         }
         else {

            spec.setAcknowledgementEnabled( false );

         }
         if( ( commandParameters[2].getValue() ).equalsIgnoreCase( decodedStrings[28] ) ) {

            spec.setCompressionEnabled( true );

         }
         else {

            spec.setCompressionEnabled( false );

         }

         // Sort out the directories for this specification.

         // This directory is always set relative to the base directory.
         String directory = baseDirectory + "" + commandParameters[3].getValue();
         spec.setDeprocessDirectory( directory );

         // Creates missing directories together with their parents. If the path exists but is a
         // plain file, execute throws before adding the specification to this profile.
         File dir = FileUtils.getFixedPath( directory );

         if( !dir.exists() ) {

            if( !dir.mkdirs() ) {

               throw new CommandException( decodedStrings[29] + dir.getAbsolutePath()
                     + decodedStrings[23] + commandParameters[ 0 ].getValue()
                     + decodedStrings[35] );

            }

         }
         else {

            if( dir.isFile() ) {

               throw new CommandException( decodedStrings[27] + dir.getAbsolutePath()
                     + decodedStrings[7] + commandParameters[ 0 ].getValue()
                     + decodedStrings[36] );

            }

            // Set only for a directory that was already there, so undo will not delete it.
            deprocessDirectoryExisted[index] = true;
         }

         // This directory is always set relative to the base directory.
         directory = baseDirectory + "" + commandParameters[4].getValue();
         // The same create-or-check step is repeated for the deprocess error, process and process
         // error directories, each with its own flag array.
         spec.setDeprocessErrorDirectory( directory );

         dir = FileUtils.getFixedPath( directory );

         if( !dir.exists() ) {

            if( !dir.mkdirs() ) {

               throw new CommandException( decodedStrings[38] + dir.getAbsolutePath()
                     + decodedStrings[7] + commandParameters[ 0 ].getValue()
                     + decodedStrings[21] );

            }

         }
         else {

            if( dir.isFile() ) {

               throw new CommandException( decodedStrings[2] + dir.getAbsolutePath()
                     + decodedStrings[7] + commandParameters[ 0 ].getValue()
                     + decodedStrings[34] );

            }

            deprocessErrorDirectoryExisted[index] = true;
         }

         // This directory is always set relative to the base directory.
         directory = baseDirectory + "" + commandParameters[5].getValue();
         spec.setProcessDirectory( directory );

         dir = FileUtils.getFixedPath( directory );

         if( !dir.exists() ) {

            if( !dir.mkdirs() ) {

               throw new CommandException( decodedStrings[9] + dir.getAbsolutePath()
                     + decodedStrings[7] + commandParameters[ 0 ].getValue()
                     + decodedStrings[21] );

            }

         }
         else {

            if( dir.isFile() ) {

               throw new CommandException( decodedStrings[15] + dir.getAbsolutePath()
                     + decodedStrings[7] + commandParameters[ 0 ].getValue()
                     + decodedStrings[34] );

            }

            processDirectoryExisted[index] = true;
         }

         // This directory is always set relative to the base directory.
         directory = baseDirectory + "" + commandParameters[6].getValue();
         spec.setProcessErrorDirectory( directory );

         dir = FileUtils.getFixedPath( directory );

         if( !dir.exists() ) {

            if( !dir.mkdirs() ) {

               throw new CommandException( decodedStrings[1] + dir.getAbsolutePath()
                     + decodedStrings[7] + commandParameters[ 0 ].getValue()
                     + decodedStrings[21] );

            }

         }
         else {

            if( dir.isFile() ) {

               throw new CommandException( decodedStrings[19] + dir.getAbsolutePath()
                     + decodedStrings[7] + commandParameters[ 0 ].getValue()
                     + decodedStrings[34] );

            }

            processErrorDirectoryExisted[index] = true;
         }

         // Encryption and prefix use the same case-insensitive comparison as acknowledgement and
         // compression.
         if( ( commandParameters[7].getValue() ).equalsIgnoreCase( decodedStrings[28] ) ) {

            spec.setEncryptionEnabled( true );

         }
         else {

            spec.setEncryptionEnabled( false );

         }

         spec.setApplicationType( commandParameters[ 8 ].getValue() );

         if( ( commandParameters[9].getValue() ).equalsIgnoreCase( decodedStrings[28] ) ) {

            spec.setPrefixEnabled( true );

         }
         else {

            spec.setPrefixEnabled( false );

         }

         // The processor value was checked against the allowed processor list during validation.
         spec.setMessageProcessor( commandParameters[ 10 ].getValue() );

         // Processor parameters are optional. Each token is trimmed, and the list is set only when
         // at least one token was found.
         if( ( commandParameters[11].getValue() != null ) && !commandParameters[11].getValue().equals( "" ) ) {

            String mpps = commandParameters[11].getValue();

            StringTokenizer st = new StringTokenizer( mpps, "" );
            String[] mppss = new String[st.countTokens()];
            int mppsi = 0;
            while( st.hasMoreTokens() ) {

               mppss[mppsi++] = ( st.nextToken() ).trim();

            }

            if( mppss.length > 0 ) {

               spec.setProcessorParameters( mppss );

            }

         }

         // The recipient is optional; when it is blank, no recipient is set on the specification.
         if( ( commandParameters[12].getValue() != null )
               && !commandParameters[12].getValue().equals( "" ) ) {

            spec.setRecipient( commandParameters[12].getValue() );

         }

         // The specification is added in memory first and kept by store; if store fails, the
         // exception is wrapped with the profile and specification names.
         mgr.addMessageSpec( spec );

         try {

            us.store();

         }
         catch( Exception e ) {

            throw new CommandException( decodedStrings[17] + us.getName() + decodedStrings[12]
                  + commandParameters[ 0 ].getValue() + decodedStrings[3], e );

         }

         // Set after the first profile that got a new specification. If every profile already had
         // one, executed stays false and undo does nothing.
         executed = true;

      }

   }

   @Override
   public void undo() throws CommandException {

      // Without a successful execute the per-profile arrays may be null, so undo must stop here.
      if( !executed ) {

         // No need to undo - the command did not execute.  Nothing to do.

         return;

      }

      // The profile list is read again and matched to the arrays by index, so it must still line
      // up with the one execute used.
      UserProfile[] userProfiles = SystemProfile.getUserProfiles();

      String[] baseDirectories = Environment.BASE_DIRECTORYS;

      for( int index = 0; index < userProfiles.length; index ++ ) {

         UserProfile us = userProfiles[index];

         try {

            // A null entry means execute created the specification for this profile.
            if( messageSpecs[index] == null ) {

               // The specification did not exist before the command, so it was added and has to be removed.
               UpdateUtils.removeMessageSpec( commandParameters[ 0 ].getValue(), us );

               baseDirectory = baseDirectories[index];

               // remove any directories that were created for this message spec.
               File dir;

               // The error directories are deleted before their main directories. File.delete
               // removes only an empty directory and reports failure by returning false, so
               // directories holding files are left in place.
               if( !deprocessErrorDirectoryExisted[index] ) {

                  // The deprocess_error did not originally exist - it's a new directory so it should be deleted.

                  dir = FileUtils.getFixedPath( baseDirectory + "" + commandParameters[4].getValue() );

                  if( dir.exists() ) {

                     if( dir.isDirectory() ) {

                        // The result of delete is not checked, so a directory that cannot be
                        // removed does not stop the undo.
                        dir.delete();

                     }

                  }

               }

               if( !deprocessDirectoryExisted[index] ) {

                  // The deprocess directory did not originally exist - it's a new directory so it should be deleted.

                  dir = FileUtils.getFixedPath( baseDirectory + "" + commandParameters[3].getValue() );

                  if( dir.exists() ) {

                     if( dir.isDirectory() ) {

                        dir.delete();

                     }

                  }

               }

               if( !processErrorDirectoryExisted[index] ) {

                  // The process_error directory did not originally exist - it's a new directory so it should be deleted.

                  dir = FileUtils.getFixedPath( baseDirectory + "" + commandParameters[6].getValue() );

                  if( dir.exists() ) {

                     if( dir.isDirectory() ) {

                        dir.delete();

                     }

                  }

               }

               // Only directories created by execute are removed; the flags set in execute protect
               // directories that were already there.
               if( !processDirectoryExisted[index] ) {

                  // The process directory did not originally exist - it's a new directory so it should be deleted.

                  dir = FileUtils.getFixedPath( baseDirectory + "" + commandParameters[5].getValue() );

                  if( dir.exists() ) {

                     if( dir.isDirectory() ) {

                        dir.delete();

                     }

                  }

               }

            }
            else {

               // Add a copy of the existing specification to the UserProfile message specifications.
               UpdateUtils.setMessageSpec( messageSpecs[index], us );

            }

            // Store the updated UserProfiles so that they are changed permanently to what they were before the command.
            us.store();

         }
         catch( Exception e ) {

            // The first profile that fails ends the undo, and profiles after it keep their current
            // state.
            throw new CommandException( decodedStrings[32] + commandParameters[ 0 ].getValue() + decodedStrings[11] + us.getName() + decodedStrings[5], e );

         }

      }

   }

   @Override
   public String getName() {

      // The command's name comes from the decoded table like the other fixed text.
      return decodedStrings[37];

   }

   @Override
   public int getNumberOfParametersExpected() {

      // Sizes the parameter array; each index 0 to 12 is given a fixed meaning in
      // createNewCommandParameters.
      return 13;

   }

   @Override
   protected CommandParameter[] createNewCommandParameters() {

      // Each parameter gets a name and either a list of allowed values or null for free text.
      // Validation and execute use the parameters by these indices.
      CommandParameter[] parameters = new CommandParameter[getNumberOfParametersExpected()];

      parameters[0] = new CommandParameter( decodedStrings[26], null );
      parameters[1] = new CommandParameter( decodedStrings[33], new String[] {
         decodedStrings[18],
         decodedStrings[30] } );
      parameters[2] = new CommandParameter( decodedStrings[4], new String[] {
         decodedStrings[28],
         decodedStrings[10]
      } );
      parameters[3] = new CommandParameter( decodedStrings[31], null );
      parameters[4] = new CommandParameter( decodedStrings[24], null );
      parameters[5] = new CommandParameter( decodedStrings[20], null );
      parameters[6] = new CommandParameter( decodedStrings[16], null );
      parameters[7] = new CommandParameter( decodedStrings[22], new String[] {
         decodedStrings[28],
         decodedStrings[10]
      } );
      parameters[8] = new CommandParameter( decodedStrings[6], null );
      parameters[9] = new CommandParameter( decodedStrings[25], new String[] {
         decodedStrings[28],
         decodedStrings[10]
      } );
      // The processor's allowed values come from the shared list of available message processors.
      parameters[10] = new CommandParameter( decodedStrings[13], UpdateConstants.AVAILABLE_MESSAGE_PROCESSORS );
      parameters[11] = new CommandParameter( decodedStrings[0], null );
      // The recipient lists one allowed value, but execute treats a blank recipient as unset.
      parameters[12] = new CommandParameter( decodedStrings[14], new String[] {
         decodedStrings[8]
      } );

      return parameters;

   }

   /**
    * Normalises a path parameter so it can be appended to a base directory to build a
    * profile-specific path.
    */
   private void modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex( int cmdParameterIndex ) {

      // Turns every backslash into a forward slash, so a path written as a\b becomes a/b.
      commandParameters[cmdParameterIndex].setValue( commandParameters[cmdParameterIndex].getValue().replace( '\\', '/' ) );

      // Drop leading characters while the value starts with the prefix.

      while( commandParameters[cmdParameterIndex].getValue().startsWith( "" ) ) {

         commandParameters[cmdParameterIndex].setValue( commandParameters[cmdParameterIndex].getValue().substring( 1, commandParameters[cmdParameterIndex].getValue().length() ) );

      }

   }

}
