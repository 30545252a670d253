/*
 * Gathers log files from a directory, packs them into in-memory ZIP archives of about 100 KiB
 * each, and sends each archive as an admin message built from the first active user profile.
 * processLogEventMessages drives the flow: zipLogEventMessages groups the files, each archive is
 * handed to a message processor and serialized into the send directory, and deleteSourceFiles then
 * removes the files that archive held. Subclasses supply onLog and readLogFile, which decides how
 * each file's bytes are read. Labels and log text come from a string table filled once when the
 * class loads.
 */
package nz.co.aldazo.hms2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nz.co.aldazo.hms2.exception.FileLockedException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.processor.MessageProcessor;

public abstract class LogEventBaseHandler implements LogEventListener {
   private static final String[] strings = decodeStrings();
   /**
    * Read once per handler instance from the system profile, and appended to the error log text
    * when sending fails.
    */
   protected String version = SystemProfile.getProfileSetting(strings[3]);
   /**
    * Archive size threshold in bytes (100 KiB); zipLogEventMessages compares against the same
    * literal value.
    */
   private static final long maxZipSize = 102400L;

   @Override
   public abstract void onLog(LogEvent event);

   public void processLogEventMessages(String messageType, String filenamePrefix, String logDirectory) {
      String marker = UserProfile.getMarker();

      try {
         File directory = FileUtils.getFixedPath(logDirectory).getAbsoluteFile();
         // An empty directory produces no work. If listFiles returns null, the resulting exception
         // is caught below and logged.
         List<File> files = new ArrayList<>(Arrays.asList(directory.listFiles()));
         if (files.isEmpty()) {
            return;
         }

         UserProfile[] activeUserProfiles = SystemProfile.getActiveUserProfiles();
         // Without an active profile nothing is sent and the files stay in place. With several
         // profiles, only the first one's spec and mailbox are used.
         if (activeUserProfiles != null && activeUserProfiles.length != 0) {
            UserProfile profile = activeUserProfiles[0];
            MessageSpecManager messageSpecManager = profile.getMessageSpecManager();
            MessageSpec adminMessageSpec = messageSpecManager.getAdminMessageSpec(messageType);
            MessageProcessor processor = messageSpecManager.createMessageProcessor(adminMessageSpec);
            IMessaging messaging = profile.getMessaging();
            // One proxy is reused for every archive: addressing and filename are set once, and
            // only the content changes on each iteration.
            MessageProxy proxy = new MessageProxy();
            proxy.setSender(messaging.getMailbox());
            proxy.setRecipient(adminMessageSpec.getRecipient());
            proxy.setSigner(messaging.getMailbox());
            proxy.setApplicationType(adminMessageSpec.getApplicationType());
            proxy.setAcknowledgementEnabled(adminMessageSpec.isAcknowledgementEnabled());
            proxy.setFilename(filenamePrefix + strings[1]);
            Iterator<LogEventBaseHandler.ZIPFile> iterator = this.zipLogEventMessages(files).iterator();

            // Per archive the order matters: process, serialize to a unique file in the send
            // directory, then delete the sources, so a failure before the write leaves the log
            // files for a later run. When getMarker returns null, the loop stops after the first
            // archive.
            do {
               if (!iterator.hasNext()) {
                  return;
               }

               LogEventBaseHandler.ZIPFile zipFile = iterator.next();
               proxy.setContent(zipFile.zipBytes);
               processor.process(proxy);
               File sendDirectory = FileUtils.getFixedPath(messageSpecManager.getSendDirectory());
               File outputFile = FileUtils.createUniqueFile(sendDirectory, filenamePrefix + strings[7]);
               byte[] serialized = FileUtils.serialize(proxy);
               FileUtils.write(serialized, outputFile);
               this.deleteSourceFiles(zipFile);
            } while (marker != null);
         }

      } catch (Throwable e) {
         Log.getDefaultErrorLog().log(strings[5] + this.version + strings[4], e, false, null, null);
      }
   }

   /**
    * Returns archives in file order. Files that cannot be read are skipped and never listed in an
    * archive's entries, so they are not deleted later.
    */
   protected List<LogEventBaseHandler.ZIPFile> zipLogEventMessages(List<File> files) {
      List<LogEventBaseHandler.ZIPFile> zipFiles = new LinkedList<>();
      String marker = UserProfile.getMarker();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      ZipOutputStream zipStream = new ZipOutputStream(buffer);
      LogEventBaseHandler.ZIPFile zipFile = new LogEventBaseHandler.ZIPFile();
      Iterator<File> iterator = files.iterator();

      while (true) {
         if (iterator.hasNext()) {
            File file = iterator.next();
            // Start a new archive once the current one has grown past the size limit.
            if (buffer.toByteArray().length > 102400L) {
               try {
                  zipStream.close();
               } catch (Exception e) {
                  ;
               }

               zipFile.zipBytes = buffer.toByteArray();
               zipFiles.add(zipFile);
               buffer = new ByteArrayOutputStream();
               zipStream = new ZipOutputStream(buffer);
               zipFile = new LogEventBaseHandler.ZIPFile();
            }

            try {
               byte[] content = this.readLogFile(file);
               zipStream.putNextEntry(new ZipEntry(file.getName()));
               zipStream.write(content);
               zipFile.entries.add(file);
            } catch (Exception e) {
               if (Debug.isDebugMode(LogEventHandler.class)) {
                  Log.getDefaultDebugLog().log(strings[6] + file.getAbsolutePath() + strings[0], e, false, null, null);
               }
            } finally {
               try {
                  zipStream.closeEntry();
               } catch (Exception e) {
                  ;
               }
            }

            // When getMarker returns null, only the first file is zipped before the archive is
            // closed.
            if (marker != null) {
               continue;
            }
         }

         try {
            zipStream.close();
         } catch (Exception e) {
            ;
         }

         // A final archive with no entries, for example when every remaining file failed to read,
         // is dropped; only closed archives with content are returned.
         if (zipFile.entries.size() <= 0) {
            return zipFiles;
         } else {
            if (buffer.toByteArray().length > 0) {
               zipFile.zipBytes = buffer.toByteArray();
               zipFiles.add(zipFile);
            }

            return zipFiles;
         }
      }
   }

   protected abstract byte[] readLogFile(File file) throws IOException, FileLockedException;

   /**
    * Deletes the files listed in the archive. A failed delete is only reported in debug mode, and
    * when getMarker returns null only the first file is attempted.
    */
   protected void deleteSourceFiles(LogEventBaseHandler.ZIPFile zipFile) {
      String marker = UserProfile.getMarker();
      if (zipFile.entries == null) {
         return;
      }

      for (File file : zipFile.entries) {
         if (!file.delete() && Debug.isDebugMode(LogEventHandler.class)) {
            Log.getDefaultDebugLog().log(strings[2] + file.getAbsolutePath(), false, null, null);
         }
         if (marker == null) {
            break;
         }
      }
   }

   // Decodes the two length-prefixed, XOR-encoded string tables.
   private static String[] decodeStrings() {
      String[] decoded = new String[8];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '!';
      int pos = -1;
      int seed = 88;
      boolean secondPart = false;

      // Fills one array from two encoded blocks. When the first block runs out, the state is reset
      // with a new block, starting length and seed, and decoding continues into the following
      // slots. Each block is split into chunks whose length is given by the character just before
      // them.
      while (true) {
         pos++;
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         int index = 0;

         do {
            int key;
            switch (index % 7) {
               case 0:
                  key = 108;
                  break;
               case 1:
                  key = 97;
                  break;
               case 2:
                  key = 105;
                  break;
               case 3:
                  key = 66;
                  break;
               case 4:
                  key = 41;
                  break;
               case 5:
                  key = 45;
                  break;
               default:
                  key = 21;
                  break;
            }
            // Each character is combined with the seed and with one of seven keys, chosen by the
            // character's position in the chunk modulo seven.
            chars[index] = (char) (chars[index] ^ (seed ^ key));
            index++;
         } while (index < chars.length);

         decoded[count++] = new String(chars).intern();
         if ((pos += chunkLength) < dataLength) {
            chunkLength = data.charAt(pos);
            continue;
         }
         if (secondPart) {
            return decoded;
         }

         data = "";
         dataLength = "".length();
         chunkLength = '+';
         pos = -1;
         seed = 25;
         secondPart = true;
      }
   }

   protected class ZIPFile {
      /**
       * Source files successfully written into this archive; zipBytes is set only once the
       * archive's stream has been closed.
       */
      List<File> entries = new LinkedList<>();
      byte[] zipBytes;

      ZIPFile() {
      }
   }
}
