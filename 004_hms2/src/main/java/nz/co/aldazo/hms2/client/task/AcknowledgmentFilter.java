/*
 * Accepts a stored message only if the message at its URL deserializes to an AcknowledgementProxy.
 * Any failure while reading or casting is swallowed, logged only in debug mode, and counted as a
 * rejection.
 */
package nz.co.aldazo.hms2.client.task;

import java.net.URL;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageFilter;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageStore;

class AcknowledgmentFilter implements MessageFilter {

  /**
   * The store is used on every accept call to fetch the serialized bytes for a URL.
   */
  AcknowledgmentFilter(MessageStore paramMessageStore) {
    messageStore = paramMessageStore;
  }

  public boolean accept(URL paramURL) {
    try {
      // A stored object that is not a MessageProxy throws ClassCastException here and goes to the
      // catch branch, so it is rejected.
      MessageProxy localMessageProxy = (MessageProxy)FileUtils.deserialize(messageStore.retrieve(paramURL));
      return localMessageProxy instanceof AcknowledgementProxy;
    } catch (Exception localException) {
      // Failures are logged only when debug mode is on for this filter, and the method then falls
      // through to return false.
      try {
        if (Debug.isDebugMode(this)) {
          Debug.debug(logTag, localException);
        }
      } catch (Exception exception) {
        throw exception;
      }
    }
    return false;
  }

  private MessageStore messageStore;

  private static final String logTag;

  // Decodes the XOR-masked debug message.
  static {
    // A single text is unmasked with the same seven-step repeating key by character position; no
    // length prefixes are involved.
    char[] arrayOfChar = "".toCharArray();
    int i = 0;
    do {
      int n;
      switch (i % 7) {
        case 0:
          n = 63;
          break;
        case 1:
          n = 12;
          break;
        case 2:
          n = 102;
          break;
        case 3:
          n = 37;
          break;
        case 4:
          n = 118;
          break;
        case 5:
          n = 40;
          break;
        default:
          n = 121;
      }
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ n);
      i++;
    } while (i < arrayOfChar.length);
    logTag = new String(arrayOfChar).intern();
  }
}
