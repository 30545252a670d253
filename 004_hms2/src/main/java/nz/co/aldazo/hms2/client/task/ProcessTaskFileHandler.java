package nz.co.aldazo.hms2.client.task;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.messagetracker.LockedMessage;
import nz.co.aldazo.hms2.client.messagetracker.LockedMessageFileHandler;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageStore;

/**
 * Handles the file operations of a process task: archiving, storing, moving to the error directory and removing messages.
 */
public class ProcessTaskFileHandler {

  public ProcessTaskFileHandler() {
  }


  public URL archiveMessage(MessagingData messagingData) {
    MessageSpec messageSpec = messagingData.getMessageSpec();
    if (messageSpec.isProcessArchiveEnabled()) {  // archiving of processed messages being requested ?
      MessageProxy messageProxy = messagingData.getMessageProxy();
      byte[] messageContent = messageProxy.getContent();
      String fileName = messageProxy.getFilename();

      try {
        MessageStore messageStore = messagingData.getMessageStore();
        return messageStore.store(messageContent, messageStore.convertToURL(messageSpec.getProcessArchiveDirectory(), fileName));

      } catch (Exception ex) {
        URL message = messagingData.getMessage();
        messagingData.addError(messageTexts[6] + FileUtils.getPath(message) + messageTexts[7] + messageSpec.getProcessArchiveDirectory() + "", ex);
        logDebug(messageTexts[1] + FileUtils.getPath(message) + "", ex);
      }
    }
    return null;
  }

  public void moveToErrorDirectory(MessagingData messagingData, Exception cause) {
    URL message = messagingData.getMessage();
    try {
      MessageStore messageStore = messagingData.getMessageStore();
      URL errorDirectory = resolveErrorDirectory(messagingData, cause);
      URL movedMessage = messageStore.move(message, errorDirectory);

      // record that the message has been moved into the error directory
      messagingData.addError(messageTexts[4] + FileUtils.getPath(movedMessage) + "", null);

    } catch (Exception ex) {
      // log the failure to move the message, only in debug mode
      logDebug(messageTexts[9], ex);

      // record the failure to move the message into the error directory
      messagingData.addError(messageTexts[0] + FileUtils.getPath(message), ex);
    }
  }

  public void removeMessage(MessagingData messagingData, LockedMessageFileHandler lockedMessageFileHandler, LockedMessage lockedMessage) {
    try {
      removeFromStore(messagingData);
      if (lockedMessage != null) lockedMessageFileHandler.removeMessageFromLockedList(lockedMessage);

    } catch (MessageStoreException removalFailure) { // just log this problem, don't re-throw it
      if (lockedMessage != null) {
        boolean lockedMessageOnTheList = lockedMessageFileHandler.isMessageOnTheList(lockedMessage);
        // log the message removal failure (debug + error)
        recordRemovalFailure(messagingData, removalFailure, lockedMessageOnTheList);
        // keep the message on the locked list so that its removal can be retried
        lockedMessageFileHandler.addMessageToLockedList(lockedMessage);
      } else {
        recordRemovalFailure(messagingData, removalFailure, false);
      }
    }
  }

  public void removeArchivedMessage(MessagingData messagingData, URL archivedMessage, Exception originalCause) {
    if (archivedMessage == null)
      return;
    MessageStore messageStore = messagingData.getMessageStore();
    try {
      messageStore.remove(archivedMessage);
    } catch (Exception ex) {
      // just log failure to remove the archived copy
      logDebug(messageTexts[11] + FileUtils.getPath(archivedMessage) + "", originalCause);
    }
  }

  public void storeToSendDirectory(MessagingData messagingData) throws IOException, MessageStoreException {
    MessageProxy messageProxy = messagingData.getMessageProxy();
    URL sendDirectory = null;
    if (MessagingConstant.MessagingType.HTTP.toString().equals(messageProxy.getMessagingInterface())) {
      sendDirectory = messagingData.getHttpSendDirectory();
    } else {
      sendDirectory = messagingData.getSendDirectory();
    }
    String storeDirectory = FileUtils.getPath(sendDirectory);
    String messageFilename = messageProxy.getFilename();
    MessageStore messageStore = messagingData.getMessageStore();
    URL toStore = messageStore.convertToURL(storeDirectory, messageFilename);
    byte[] content = FileUtils.serialize(messageProxy);
    messageStore.store(content, toStore);
  }

  private void recordRemovalFailure(MessagingData messagingData, MessageStoreException removalFailure, boolean lockedMessageOnTheList) {
    logDebug(messageTexts[2] , removalFailure);
    String errorText = messageTexts[3];
    if (lockedMessageOnTheList)
      errorText += messageTexts[8];

    messagingData.addError(errorText + messageTexts[5] + FileUtils.getPath(messagingData.getMessage()), removalFailure);
  }

  private void removeFromStore(MessagingData messagingData) throws MessageStoreException {
    MessageStore messageStore = messagingData.getMessageStore();
    messageStore.remove(messagingData.getMessage());
  }

  private URL resolveErrorDirectory(MessagingData messagingData, Exception cause) throws MalformedURLException, MessageStoreException {
    URL baseErrorDirectory = messagingData.getErrorDirectory();

    if (cause instanceof RestrictedFileException) {
      return buildErrorFileUrl(messagingData, baseErrorDirectory);
    }
    return baseErrorDirectory;
  }

  private URL buildErrorFileUrl(MessagingData messagingData, URL baseErrorDirectory) throws MalformedURLException {
    String fileName = extractFileName(messagingData.getMessage());
    MessageStore messageStore = messagingData.getMessageStore();
    return messageStore.convertToURL(baseErrorDirectory.toString(), fileName + messageTexts[10]);
  }

  private String extractFileName(URL message) {
    String filePath = message.getFile();
    int lastSlash = filePath.lastIndexOf('/');
    String fileName = filePath;
    if (lastSlash != -1) {
      fileName = filePath.substring(lastSlash + 1);
    }
    return fileName;
  }

  private void logDebug(String text, Exception exception) {
    if (Debug.isDebugMode(this))
      Debug.debug(text, exception);
  }

  private static final String[] messageTexts;

  static {
    String[] texts = new String[12];
    int count = unpack("", '&', texts, 0);
    unpack("", '\u000b', texts, count);
    messageTexts = texts;
  }

  // splits a packed string into chunks, each after the first preceded by its length, and decodes them
  private static int unpack(String packed, int firstLength, String[] target, int count) {
    int length = packed.length();
    int chunkLength = firstLength;
    int pos = 0;
    while (true) {
      target[count++] = decode(packed.substring(pos, pos + chunkLength));
      pos += chunkLength;
      if (pos >= length) {
        return count;
      }
      chunkLength = packed.charAt(pos);
      pos++;
    }
  }

  private static String decode(String encoded) {
    char[] cs = encoded.toCharArray();
    for (int j = 0; j < cs.length; j++) {
      cs[j] = (char) (cs[j] ^ (j % 7 == 0 ? 113 : j % 7 == 1 ? 116 : j % 7 == 2 ? 48
          : j % 7 == 3 ? 120 : j % 7 == 4 ? 126 : j % 7 == 5 ? 38 : 81));
    }
    return new String(cs).intern();
  }
}
