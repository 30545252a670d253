package nz.co.aldazo.hms2.client.update.command;

import ca.beq.util.win32.registry.RegistryException;
import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * Allows for a Windows registry key to be updated or added.<br/>
 * <b>Expects:</b>
 * <ul>
 * <code>
 * <li>
 * The following in this order...
 * <ol>
 *   <li>The root key, e.g HKEY_LOCAL_MACHINE</li>
 *   <li>The path to the key</li>
 *   <li>The name of the value to add</li>
 *   <li>The type of the value to add</li>
 *   <li>The value to add</li>
 * </ol>
 * </li></code>
 * </ul>
 * <br/>
 */
public class UpdateWindowsRegistryKeyValueCommand extends
      AbstractWindowsRegistryCommand {

   private static final long serialVersionUID = 524154027006496007L;

   private RootKey rootKey;
   private String path;
   private String valueName;
   private ValueType valueType;
   private String value;

   private RegistryValue oldRegValue;

   private static final String[] registryMessages;

   /* Decodes the message table used by this command. */
   static {
      String[] decoded = new String[19];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\n';
      int offset = -1;
      outer: while (true) {
         offset++;
         String chunk = encoded.substring(offset, offset + chunkLength);
         int nextMode = -1;
         while (true) {
            int mode = nextMode;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int pos = 0;
            int end = charCount;
            char[] buffer = chars;
            int pending;
            if (charCount <= 1) {
               pending = 0;
            } else {
               pending = 1;
            }
            while (true) {
               if (pending != 0) {
                  if (end <= pos) {
                     String plain = new String(buffer).intern();
                     switch (mode) {
                        case 0:
                           decoded[count++] = plain;
                           if ((offset += chunkLength) < encodedLength) {
                              chunkLength = encoded.charAt(offset);
                              break;
                           }
                           registryMessages = decoded;
                           break outer;
                        default:
                           decoded[count++] = plain;
                           if ((offset += chunkLength) < encodedLength) {
                              chunkLength = encoded.charAt(offset);
                              continue outer;
                           }
                           encoded = "";
                           encodedLength = "".length();
                           chunkLength = '\u0005';
                           offset = -1;
                           break;
                     }
                     offset++;
                     chunk = encoded.substring(offset, offset + chunkLength);
                     nextMode = 0;
                     break;
                  }
                  pending = 0;
                  continue;
               }
               char[] target = buffer;
               int cursor = pos;
               while (true) {
                  char current = target[cursor];
                  int key;
                  switch (pos % 7) {
                     case 0:
                        key = 57;
                        break;
                     case 1:
                        key = 121;
                        break;
                     case 2:
                        key = 45;
                        break;
                     case 3:
                        key = 107;
                        break;
                     case 4:
                        key = 40;
                        break;
                     case 5:
                        key = 119;
                        break;
                     default:
                        key = 98;
                        break;
                  }
                  target[cursor] = (char) (current ^ key);
                  pos++;
                  if (end != 0) {
                     pending = 1;
                     break;
                  }
                  target = buffer;
                  cursor = end;
               }
            }
         }
      }
   }

   /**
    * Constructor for this command.
    */
   public UpdateWindowsRegistryKeyValueCommand() {
      this.commandParameters = this.createNewCommandParameters();
   }

   /**
    * Constructor for this command.
    * 
    * @param parameters
    *           The parameters defined for this command
    *           {@link AbstractCommand#commandParameters}
    * @throws CommandException 
    **/
   public UpdateWindowsRegistryKeyValueCommand(String[] parameters) throws CommandException {
      this();
      
      populateCommandParameters(parameters);
   }

   @Override
   public void validateParameters() throws CommandException {

      try {
         this.rootKey = this.validateRootKey(this.commandParameters[0]
               .getValue());
      } catch (CommandException ce) {
         throw new CommandException(this.getName() + registryMessages[16] + ce.getMessage(), ce);
      }

      try {
         this.path = this.commandParameters[1].getValue();
         if (this.path == null || this.path.equals("")) {
            throw new CommandException(this.getName() + registryMessages[7] + registryMessages[2] + registryMessages[9]);
         }

         this.valueName = this.commandParameters[2].getValue();
         if (this.valueName == null || this.valueName.equals("")) {
            throw new CommandException(this.getName() + registryMessages[7] + registryMessages[4] + registryMessages[18]);
         }

      } catch (CommandException ce) {
         throw ce;
      }

      try {
         this.valueType = this.validateValueType(this.commandParameters[3].getValue());
      } catch (CommandException ce) {
         throw new CommandException(this.getName() + registryMessages[7] + ce.getMessage(), ce);
      }

      try {

         this.value = this.commandParameters[4].getValue();
         if (this.value == null || this.value.equals("")) {
            throw new CommandException(
                  this.getName() + registryMessages[7] + registryMessages[13] + registryMessages[18]);
         }
      } catch (CommandException ce) {
         throw ce;
      }
   }

   @Override
   public void execute() throws CommandException {

      /* Validate the parameters provided for this command. */
      this.validateParameters();

      try {

         RegistryKey.initialize();

         RegistryKey path = new RegistryKey(this.rootKey, this.path);
         if (!path.exists()) {
            return;
         }

         try {
            this.oldRegValue = path.getValue(this.valueName);
         } catch (RegistryException re) {
            /* It might not exist at this point... */
         }

         // Create the new value of the configured type
         RegistryValue rv = new RegistryValue(this.valueName, this.valueType,
               this.value);

         /* Attempt to set the value in the registry. */
         path.setValue(rv);

         this.executed = true;

      } catch (Exception e) {
         throw new CommandException(this.getName() + registryMessages[14] + this.commandParameters[0].getValue() + registryMessages[15] + this.commandParameters[1].getValue() + registryMessages[3] + this.value + registryMessages[10],
               e);
      }
   }

   /**
    * @inheritDoc
    */
   @Override
   public void undo() throws CommandException {

      try {

         /* If the command was not executed then there is nothing to undo. */
         if (!this.executed) {
            return;
         }
         
      } catch (Exception e) {
         throw e;
      }

      try {

         RegistryKey path = new RegistryKey(this.rootKey, this.path);
         if (this.oldRegValue == null) {
           if (path.exists())
             path.deleteValue(this.valueName);
           return;
         }

         if (path.exists()) {
            // Create the previous value
            path.setValue(oldRegValue);
         }

      } catch (Exception e) {
         throw new CommandException(this.getName() + registryMessages[8] + this.commandParameters[0].getValue() + registryMessages[5] + this.commandParameters[1].getValue() + "",
               e);
      }
   }

   /**
    * @inheritDoc
    */
   @Override
   public String getName() {
      return registryMessages[6];
   }

   /**
    * @inheritDoc
    */
   @Override
   public int getNumberOfParametersExpected() {
      return 5;
   }

   /**
    * @inheritDoc
    */
   @Override
   protected CommandParameter[] createNewCommandParameters() {

      CommandParameter[] tempCommandParameters = new CommandParameter[this
            .getNumberOfParametersExpected()];
      tempCommandParameters[0] = new CommandParameter(registryMessages[12],
            WINDOWS_REGISTRY_ROOT_KEYS);
      tempCommandParameters[1] = new CommandParameter(registryMessages[11], null);
      tempCommandParameters[2] = new CommandParameter(registryMessages[1], null);
      tempCommandParameters[3] = new CommandParameter(registryMessages[0],
            WINDOWS_REGISTRY_VALUE_TYPES);
      tempCommandParameters[4] = new CommandParameter(registryMessages[17], null);

      return tempCommandParameters;
   }
}
