/*
 * Deletes archived messages older than each message spec's retention period, using one background
 * daemon thread that runs a purge pass right away and then once a day. Each pass walks every user
 * profile and every spec of that profile, and for each enabled archive (process and deprocess)
 * lists the archive directory through an ExpiredMessageFilter and removes every URL it accepts. A
 * failure in one archive or one profile is logged only in debug mode, and the pass carries on. A
 * shutdown listener on the thread sets a stop flag and interrupts the sleep so the loop ends.
 */
package nz.co.aldazo.hms2.client;

import java.io.File;
import java.net.URL;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.ShutdownEvent;
import nz.co.aldazo.hms2.ShutdownListener;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.messaging.MessageFilter;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;

public final class ArchiveManager {

   /**
    * Becomes true once the archive thread has been started, so initialize never starts a second
    * one.
    */
   private static boolean started = false;
   /**
    * 86,400,000 ms; it is both the sleep between purge passes and the factor that turns retention
    * days into milliseconds.
    */
   private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

   /**
    * Debug prefixes: entry 0 for a process-archive failure, entry 1 for a per-profile failure
    * (followed by the profile), entry 2 for a deprocess-archive failure.
    */
   private static final String[] logMessages;

   // Decodes the XOR-obfuscated log messages; every entry after the first is preceded by its length.
   static {
      String encodedData = "";
      int dataLength = "".length();
      int groupLength = 'P';
      int position = -1;
      logMessages = new String[3];
      int logCounter = 0;

      while (true) {
         // Starting at -1 and stepping here makes each later group begin just past its
         // one-character length prefix.
         position++;
         char[] data = encodedData.substring(position, position + groupLength).toCharArray();

         for (int i = 0; i < data.length; i++) {
            int key;
            switch (i % 7) {
               case 0: key = 111; break;
               case 1: key = 69; break;
               case 2: key = 113; break;
               case 3: key = 89; break;
               case 4: key = 10; break;
               case 5: key = 39; break;
               default: key = 118; break;
            }
            data[i] = (char) (data[i] ^ key);
         }

         logMessages[logCounter++] = new String(data).intern();
         position = position + groupLength;

         if (position >= dataLength) {
            break;
         }
         groupLength = encodedData.charAt(position);
      }
   }

   private ArchiveManager() {
   }

   /**
    * The outer check skips locking once started; the inner check under the class lock keeps two
    * concurrent first calls from both starting a thread.
    */
   public static void initialize() {
      if (!started) {
         synchronized (ArchiveManager.class) {
            if (!started) {
               new ArchiveThread().start();
               started = true;
            }
         }
      }
   }

   private static void purgeExpiredArchives() {
      UserProfile[] userProfiles = SystemProfile.getUserProfiles();

      for (UserProfile userProfile : userProfiles) {
         try {
            MessageStore messageStore = userProfile.getMessageStore();
            MessageSpecManager msgMan = userProfile.getMessageSpecManager();
            MessageSpec[] msgSpecs = msgMan.getMessageSpecs();

            for (MessageSpec msgSpec : msgSpecs) {
               if (msgSpec.isProcessArchiveEnabled()) {
                  try {
                     URL archiveDirectory = messageStore.convertToURL(msgSpec.getProcessArchiveDirectory());
                     // For example, 30 days gives 30 * 86,400,000 = 2,592,000,000 ms.
                     long archiveRetentionMs = msgSpec.getProcessArchiveDays() * ONE_DAY_MILLIS;

                     // A zero or negative day count disables purging for this archive, so nothing
                     // in it is deleted.
                     if (archiveRetentionMs > 0) {
                        URL[] archiveMsgUrls = messageStore.list(
                           archiveDirectory,
                           new ExpiredMessageFilter(archiveRetentionMs));

                        for (URL url : archiveMsgUrls) {
                           messageStore.remove(url);
                        }
                     }
                  } catch (Exception e) {
                     if (Debug.isDebugMode(ArchiveManager.class)) {
                        Debug.debug(logMessages[0], e);
                     }
                  }
               }

               if (msgSpec.isDeprocessArchiveEnabled()) {
                  try {
                     URL archiveDirectory = messageStore.convertToURL(msgSpec.getDeprocessArchiveDirectory());
                     long archiveRetentionMs = msgSpec.getDeprocessArchiveDays() * ONE_DAY_MILLIS;

                     if (archiveRetentionMs > 0) {
                        URL[] archiveMsgUrls = messageStore.list(
                           archiveDirectory,
                           new ExpiredMessageFilter(archiveRetentionMs));

                        for (URL url : archiveMsgUrls) {
                           messageStore.remove(url);
                        }
                     }
                  } catch (Exception e) {
                     if (Debug.isDebugMode(ArchiveManager.class)) {
                        Debug.debug(logMessages[2], e);
                     }
                  }
               }
            }
         } catch (Exception e) {
            if (Debug.isDebugMode(ArchiveManager.class)) {
               Debug.debug(logMessages[1] + userProfile + "", e);
            }
         }
      }
   }

   private static class ArchiveThread extends Thread implements ShutdownListener {

      /**
       * Set by onShutdown on another thread and checked once per loop by run.
       */
      private boolean stopRequested;
      private static final String threadName;

      static {
         String encodedName = "";
         char[] nameChars = encodedName.toCharArray();

         for (int i = 0; i < nameChars.length; i++) {
            int key;
            switch (i % 7) {
               case 0: key = 96; break;
               case 1: key = 69; break;
               case 2: key = 59; break;
               case 3: key = 29; break;
               case 4: key = 9; break;
               case 5: key = 77; break;
               default: key = 110; break;
            }
            nameChars[i] = (char) (nameChars[i] ^ key);
         }

         threadName = new String(nameChars).intern();
      }

      public ArchiveThread() {
         super(threadName);
         // Daemon, so this thread alone never keeps the JVM running.
         setDaemon(true);
         // Registering here means every started thread can be stopped by a shutdown event.
         SystemProfile.addShutdownListener(this);
      }

      @Override
      public void run() {
         // The first purge runs immediately; later ones follow each one-day sleep.
         while (!stopRequested) {
            try {
               ArchiveManager.purgeExpiredArchives();
               sleep(ONE_DAY_MILLIS);
            } catch (Exception e) {
               // an interrupt or failed purge just re-checks the stop flag
            }
         }
      }

      public void onShutdown(ShutdownEvent event) {
         stopRequested = true;
         // Wakes the thread from its day-long sleep so it stops promptly instead of after the next
         // pass.
         interrupt();
      }
   }

   /**
    * Accepts a URL only when it has the expected prefix, maps to an existing file, and that file
    * was last modified at or before the cutoff.
    */
   private static class ExpiredMessageFilter implements MessageFilter {

      private long cutoffTime;
      private static final String urlPrefix;

      static {
         String encodedPrefix = "";
         char[] prefixChars = encodedPrefix.toCharArray();

         for (int i = 0; i < prefixChars.length; i++) {
            int key;
            switch (i % 7) {
               case 0: key = 88; break;
               case 1: key = 46; break;
               case 2: key = 116; break;
               case 3: key = 4; break;
               case 4: key = 12; break;
               case 5: key = 53; break;
               default: key = 81; break;
            }
            prefixChars[i] = (char) (prefixChars[i] ^ key);
         }

         urlPrefix = new String(prefixChars).intern();
      }

      public ExpiredMessageFilter(long retentionMs) {
         // The cutoff is fixed when the filter is built; for example, now = 1,000,000,000,000 and
         // 7 days (604,800,000 ms) gives 999,395,200,000.
         cutoffTime = System.currentTimeMillis() - retentionMs;
      }

      public boolean accept(URL url) {
         try {
            String urlStr = url.toString();

            if (!urlStr.startsWith(urlPrefix)) {
               return false;
            }

            // Drops the first five characters of the URL string and maps the rest to a File
            // through FileUtils.getFixedPath.
            File file = FileUtils.getFixedPath(urlStr.substring(5));

            // File.lastModified returns 0 for a missing file, which would be at or before any
            // positive cutoff, so missing files are rejected first.
            if (!file.exists()) {
               return false;
            }

            return file.lastModified() <= cutoffTime;
         } catch (Exception e) {
            // Any error while checking counts as not expired, so the message is kept.
            return false;
         }
      }
   }

}
