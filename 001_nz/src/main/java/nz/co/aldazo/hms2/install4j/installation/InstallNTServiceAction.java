/*
 * Installs a service and, if configured, starts it as an installer action, then checks whether it
 * is running. install reads every setting from installer context variables through loadSettings.
 * If a required setting is null it shows an error and stops. Otherwise it registers the service
 * through ServiceManager only when it is not already installed, and may update the system profile
 * and add a tray entry to the run key. Progress from 0 to 100 goes to the installer's progress
 * interface, which install stores first so the helpers can use it. Log text, variable names and
 * messages come from a static string table built once when the class loads.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.client.ServiceManager;
import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.FileHandler;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.PropertiesHandler;

import org.apache.commons.lang.StringUtils;

public class InstallNTServiceAction extends AbstractInstallAction {
   /**
    * These settings are refilled from context variables by loadSettings on each install call. All
    * except systemTrayPath, username and password must be non-null for the install to go ahead.
    */
   private String javaSvcWrapperPath;
   private String wrapperConfigurationPath;
   private String startNTService;
   private String jvmExe;
   private String startType;
   private String outLog;
   private String currentDir;
   private String username;
   private String password;
   private String systemTrayPath;
   private String serviceName;
   private String svcDescription;
   /**
    * Assigned at the start of install's main path; reportProgress, setProgressPercent and the
    * error dialogs dereference it, so they rely on install having set it first.
    */
   private ProgressInterface progress;
   private final FileHandler fileHandler;
   private final PropertiesHandler propertiesHandler;
   private final DelayHandler delayHandler;
   /**
    * Filled by the static initializer with 41 entries at fixed indices, so reordering the encoded
    * chunks would shift every message and variable name used below.
    */
   private static final String[] stringTable;

   public InstallNTServiceAction() {
      // Uses new default handler instances; the other constructor accepts them from the caller.
      this(new FileHandler(), new PropertiesHandler(), new DelayHandler());
   }

   public InstallNTServiceAction(FileHandler fileHandler, PropertiesHandler propertiesHandler, DelayHandler delayHandler) {
      this.fileHandler = fileHandler;
      this.propertiesHandler = propertiesHandler;
      this.delayHandler = delayHandler;
   }

   public boolean install(InstallerContext context) {
      boolean b = MacVersion.breakFlag;
      StringBuilder builder = new StringBuilder();
      String[] strings = stringTable;
      InstallUtil.logUpdate(builder.append(strings[0]).append(this.getClass().getName()).toString());
      // The variable is compared with equals directly, so it is expected to be set. A match only
      // adds a log line, and an IOException while reading the profile is printed and ignored
      // rather than failing the install.
      String contextValue = (String)context.getVariable(strings[28]);
      if (contextValue.equals(stringTable[22])) {
         try {
            String profileValue = this.propertiesHandler.getProfileValue(this.fileHandler.getSystemProfileFile(context), stringTable[18]);
            InstallUtil.logUpdate(stringTable[5] + profileValue);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.progress = context.getProgressInterface();
      this.setProgressPercent(0);
      // Settings must be loaded before isConfigIncomplete, which only inspects the fields that
      // loadSettings fills.
      this.loadSettings(context);
      if (this.isConfigIncomplete()) {
         InstallUtil.logUpdate(stringTable[35]);
         this.showInstallFailure(context);
         InstallUtil.logUpdate(stringTable[23] + this.getClass().getName());
         return false;
      }

      // Any Throwable from this block, including ServiceManager failures, is reported to the user
      // and makes install return false.
      try {
         this.setProgressPercent(15);
         File systemProfile = this.fileHandler.getSystemProfileFile(context);
         if (this.serviceName.equals(stringTable[12])) {
            InstallUtil.logUpdate(stringTable[37] + this.propertiesHandler.getProfileValue(systemProfile, stringTable[39]));
         }

         this.reportProgress(20, stringTable[6] + this.serviceName + stringTable[27]);
         this.installServiceIfMissing();
         this.reportProgress(35, this.serviceName + stringTable[31]);
         this.setProgressPercent(40);
         // The profile is changed only when it exists and the service name matches the table entry
         // ignoring case; otherwise the tray step is skipped as well.
         if (systemProfile != null && systemProfile.exists() && this.serviceName.equalsIgnoreCase(stringTable[36])) {
            this.propertiesHandler.setClientModeToServiceInSystemProfile(systemProfile);
            this.addSystemTrayToRunKey(context);
         }

         // startNTService is non-null here because isConfigIncomplete has already passed.
         if (this.isStartNTService()) {
            this.reportProgress(70, stringTable[38] + this.serviceName + stringTable[33]);
            this.startInstalledService(context);
            this.reportProgress(80, this.serviceName + stringTable[21]);
         }

         this.setProgressPercent(100);
         this.delayHandler.delayInSeconds(1.0);
         // With the flag b false, each pass sleeps two seconds and logs one message: the started
         // message when isServiceStarted is true and the other one otherwise. The loop therefore
         // ends after about six seconds. With b true it stops after the first pass.
         int i = 0;

         // Checks the service state three times, logging the result of each check
         while (true) {
            if (i < 3) {
               try {
                  Thread.sleep(2000L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }

               if (ServiceManager.isServiceStarted(this.serviceName)) {
                  InstallUtil.logUpdate(stringTable[20] + this.serviceName + stringTable[24]);
                  if (!b) {
                     ++i;
                     continue;
                  }
               }

               InstallUtil.logUpdate(stringTable[7] + this.serviceName + stringTable[32]);
               ++i;
               if (!b) {
                  continue;
               }
            }

            break;
         }
      } catch (Throwable e) {
         e.printStackTrace();
         this.reportInstallError(context, e);
         InstallUtil.logUpdate(stringTable[11] + this.getClass().getName());
         return false;
      }

      // The failure path above logs the same entry and class name, so only the return value tells
      // success from failure.
      InstallUtil.logUpdate(stringTable[11] + this.getClass().getName());
      return true;
   }

   private void addSystemTrayToRunKey(InstallerContext context) throws Exception {
      // isNotBlank skips null, empty and whitespace-only paths; this matters because
      // systemTrayPath is not covered by isConfigIncomplete.
      if (StringUtils.isNotBlank(this.systemTrayPath)) {
         try {
            ServiceManager.addHMSSystemTrayToRunKey(this.systemTrayPath);
         } catch (Throwable e) {
            // Failures while adding the run key are swallowed. An error dialog appears only during
            // an upgrade, and a fresh install continues without notice.
            if (InstallUtil.isInstallationUpgrade(context)) {
               InstallUtil.displayErrorMessage(this.progress, InstallUtil.isUnattended(context), new String[]{stringTable[8] + System.getProperty(stringTable[26]) + stringTable[1], e.toString()});
            }
         }
      }

   }

   private void reportInstallError(InstallerContext context, Throwable e) {
      boolean b = MacVersion.breakFlag;

      try {
         // During an upgrade the message goes through the progress interface and the method
         // returns when b is false; otherwise displayError is used. Exceptions raised while
         // showing the message are only printed.
         if (InstallUtil.isInstallationUpgrade(context)) {
            InstallUtil.displayErrorMessage(this.progress, InstallUtil.isUnattended(context), this.buildErrorMessage(e));
            if (!b) {
               return;
            }
         }

         InstallUtil.displayError(InstallUtil.isUnattended(context), this.buildErrorMessage(e));
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private String[] buildErrorMessage(Throwable e) {
      // The second element is the Throwable's message, which is null for exceptions created
      // without one.
      return new String[]{stringTable[9] + this.svcDescription + "", e.getMessage()};
   }

   private boolean isStartNTService() {
      return this.startNTService.equalsIgnoreCase(stringTable[13]);
   }

   private void startInstalledService(InstallerContext context) throws Exception {
      // The start message is logged only on upgrades; install has already sent it to the progress
      // display.
      if (InstallUtil.isInstallationUpgrade(context)) {
         InstallUtil.logUpdate(stringTable[38] + this.serviceName + stringTable[33]);
      }

      ServiceManager.startService(this.serviceName);
   }

   private void installServiceIfMissing() throws Exception {
      // Installation happens only when the service is absent, so a rerun or upgrade keeps the
      // existing registration and its settings. After installing, the action waits three seconds
      // before continuing.
      if (!ServiceManager.isServiceInstalled(this.serviceName)) {
         InstallUtil.logUpdate(stringTable[7] + this.serviceName + stringTable[19]);
         ServiceManager.installService("" + this.javaSvcWrapperPath + "", this.wrapperConfigurationPath, this.jvmExe, this.serviceName, this.svcDescription, this.currentDir, this.outLog, this.username, this.password, this.startType);
         this.delayHandler.delayInSeconds(3.0);
      }

   }

   private void showInstallFailure(InstallerContext context) {
      boolean b = MacVersion.breakFlag;
      if (InstallUtil.isInstallationUpgrade(context)) {
         try {
            // On upgrade, a display failure is printed and the method returns when b is false, so
            // displayError is not tried as a fallback.
            InstallUtil.displayErrorMessage(this.progress, InstallUtil.isUnattended(context), this.buildDefaultErrorMessage());
            return;
         } catch (Exception e) {
            e.printStackTrace();
            if (!b) {
               return;
            }
         }
      }

      InstallUtil.displayError(InstallUtil.isUnattended(context), this.buildDefaultErrorMessage());
   }

   private String[] buildDefaultErrorMessage() {
      return new String[]{stringTable[29]};
   }

   private boolean isConfigIncomplete() {
      // Only null counts as missing; empty strings pass this check and reach installService
      // unchanged.
      return this.javaSvcWrapperPath == null || this.wrapperConfigurationPath == null || this.startNTService == null || this.jvmExe == null || this.startType == null || this.outLog == null || this.currentDir == null || this.serviceName == null || this.svcDescription == null;
   }

   private void reportProgress(int percent, String message) {
      this.setProgressPercent(percent);
      this.progress.setStatusMessage(message);
   }

   private void setProgressPercent(int percent) {
      this.progress.setPercentCompleted(percent);
   }

   private void loadSettings(InstallerContext context) {
      String[] strings = stringTable;
      this.javaSvcWrapperPath = (String)context.getVariable(strings[25]);
      this.wrapperConfigurationPath = (String)context.getVariable(strings[3]);
      this.startType = (String)context.getVariable(strings[10]);
      this.startNTService = (String)context.getVariable(strings[34]);
      this.serviceName = (String)context.getVariable(strings[14]);
      this.svcDescription = (String)context.getVariable(strings[17]);
      this.outLog = (String)context.getVariable(strings[40]);
      this.jvmExe = (String)context.getVariable(strings[30]);
      this.systemTrayPath = (String)context.getVariable(strings[4]);
      this.currentDir = (String)context.getVariable(strings[16]);
      this.username = (String)context.getVariable(strings[2]);
      this.password = (String)context.getVariable(strings[15]);
      // Username and password are optional, so a null value becomes an empty string before it is
      // passed to installService.
      this.username = this.nullToEmpty(this.username);
      this.password = this.nullToEmpty(this.password);
   }

   private String nullToEmpty(String str) {
      return str == null ? "" : str;
   }

   // XORs each character with a repeating 7-value key
   private static String decode(String string) {
      // Applying the same XOR a second time restores the input, and the result is interned so that
      // equal entries share one instance.
      char key0,key1,key2,key3,key4,key5,key6;key0=70;key1=59;key2=48;key3=65;key4=55;key5=119;key6=119;
      char[] chars = string.toCharArray();
      int j = 0;
      do {
        switch (j % 7) {
          case 0 : chars[j] ^= key0; break;
          case 1 : chars[j] ^= key1; break;
          case 2 : chars[j] ^= key2; break;
          case 3 : chars[j] ^= key3; break;
          case 4 : chars[j] ^= key4; break;
          case 5 : chars[j] ^= key5; break;
          default : chars[j] ^= key6; 
        }
        j++;
      } while (j < chars.length);
      return new String(chars).intern();
   }

   // Each chunk is followed by a character holding the length of the next chunk
   static {
      // Two encoded sources are parsed into one array. The first chunk of each has the length held
      // in skip, and add keeps counting across both, so the second source fills the slots after
      // the first.
      String[] rawValues = new String[41];
      int add = 0;
      String base = "";
      int length = base.length();
      int skip = 9;
      int i = -1;
      while (true) {
         i++;
         rawValues[add++] = InstallNTServiceAction.decode(base.substring(i, i + skip));
         // After this step i points at the length character, which the next pass steps over with
         // i++ before reading the next chunk.
         if ((i += skip) >= length) {
            break;
         }
         skip = base.charAt(i);
      }
      base = "";
      length = base.length();
      skip = 36;
      i = -1;
      while (true) {
         i++;
         rawValues[add++] = InstallNTServiceAction.decode(base.substring(i, i + skip));
         if ((i += skip) >= length) {
            break;
         }
         skip = base.charAt(i);
      }
      stringTable = rawValues;
   }
}
