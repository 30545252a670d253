/*
 * Gives per-profile access to two kinds of connection: ConnectionClient objects that this class
 * creates and caches itself, and MessagingConnectionManager instances fetched through a static
 * lookup on every call. Every request-style method follows the same order. It validates its
 * arguments, then calls ensureConnected when isConnected reports no connection, which throws, and
 * only then fetches the cached client and sends the request. The messaging and error-flag methods
 * hold no state here and forward straight to the profile's messaging manager. clearAll empties
 * both the local client cache and the messaging managers' static registry.
 */
package nz.co.aldazo.hms2.client.standard;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

public class StandardConnectionManager extends AbstractConnectionManager {

  /**
   * One ConnectionClient per UserProfile, keyed by the profile's equals/hashCode; Hashtable throws
   * NullPointerException on a null key, so a null profile fails at the first lookup.
   */
  private final Map clientsByProfile = new Hashtable();

  /**
   * Message and argument-name texts used by the checks and by ensureConnected; indices 0 to 4 are
   * filled by the static block at the end of the class.
   */
  private static final String[] strings;

  public StandardConnectionManager() {
  }

  @Override
  public ConnectionClient getConnectionClient(UserProfile paramUserProfile) {
    ConnectionClient localConnectionClient = (ConnectionClient)clientsByProfile.get(paramUserProfile);
    if (localConnectionClient == null) {
      localConnectionClient = new ConnectionClient();
      localConnectionClient.setUserProfile(paramUserProfile);
      clientsByProfile.put(paramUserProfile, localConnectionClient);
    }
    return localConnectionClient;
  }

  @Override
  public MessagingConnectionManager getMessagingClient(UserProfile paramUserProfile) {
    // No messaging state is kept here; each call looks the manager up again by profile, so this
    // and the methods below always see the manager's current state.
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile);
  }

  @Override
  public boolean isMessagingConnected(UserProfile paramUserProfile) {
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).isConnected();
  }

  @Override
  public void openMessagingConnection(UserProfile paramUserProfile) throws ConnectionException, OperationFailedException {
    MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).openConnection();
  }

  @Override
  public void closeMessagingConnection(UserProfile paramUserProfile) throws ConnectionException, OperationFailedException {
    MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).closeConnection();
  }

  @Override
  public boolean isMesssagingReallyConnected(UserProfile paramUserProfile) {
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).isReallyConnected();
  }

  @Override
  public void cancelMessagingConnectionOperation(UserProfile paramUserProfile) {
    MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).cancelConnectionOperation();
  }

  @Override
  public synchronized void registerLargeFileReceived(UserProfile paramUserProfile, MessageProxy paramMessageProxy, String paramString) throws Exception {
    try {
      Parameters.checkNullPointer(paramMessageProxy, MessageProxy.class, strings[0]);
      Parameters.checkEmptyString(paramString, strings[3]);
      // When the profile is not connected, ensureConnected throws IllegalStateException, so the
      // notification below is never sent without a connection.
      if (!isConnected(paramUserProfile))
        ensureConnected(paramUserProfile);
    } catch (Exception localException) {
      throw localException;
    }
    // Reached only after both checks pass and a connection exists; creates the client for this
    // profile if none is cached yet.
    getConnectionClient(paramUserProfile).sendLargeFileReceivedNotification(paramUserProfile, paramMessageProxy, paramString);
  }

  @Override
  public synchronized void registerFileSent(UserProfile paramUserProfile, MessageProxy paramMessageProxy) throws Exception {
    try {
      // registerFileSent uses argument-name index 1 in its check, where the received and deprocess
      // variants use index 0.
      Parameters.checkNullPointer(paramMessageProxy, MessageProxy.class, strings[1]);
      if (!isConnected(paramUserProfile))
        ensureConnected(paramUserProfile);
    } catch (Exception localException) {
      throw localException;
    }
    getConnectionClient(paramUserProfile).sendFileSentNotification(paramUserProfile, paramMessageProxy);
  }

  @Override
  public synchronized void registerFileReceived(UserProfile paramUserProfile, MessageProxy paramMessageProxy) throws Exception {
    try {
      Parameters.checkNullPointer(paramMessageProxy, MessageProxy.class, strings[0]);
      if (!isConnected(paramUserProfile))
        ensureConnected(paramUserProfile);
    } catch (Exception localException) {
      throw localException;
    }
    getConnectionClient(paramUserProfile).sendFileReceivedNotification(paramUserProfile, paramMessageProxy);
  }

  @Override
  public synchronized void registerLargeFileSent(UserProfile paramUserProfile, MessageProxy paramMessageProxy, int paramInt)
      throws Exception {
    try {
      // Unlike the other register methods, this one also rejects a null profile before isConnected
      // and the map lookup see it.
      Parameters.checkNullPointer(paramUserProfile, UserProfile.class, strings[2]);
      Parameters.checkNullPointer(paramMessageProxy, MessageProxy.class, strings[0]);
      if (!isConnected(paramUserProfile))
        ensureConnected(paramUserProfile);
    } catch (Exception localException) {
      throw localException;
    }
    // The int argument is passed to the client unchanged and is not checked here.
    getConnectionClient(paramUserProfile).sendLargeFileSentNotification(paramUserProfile, paramMessageProxy, paramInt);
  }

  @Override
  public synchronized String lookupMailbox(UserProfile paramUserProfile, String paramString) throws Exception {
    try {
      if (!isConnected(paramUserProfile))
        ensureConnected(paramUserProfile);
    } catch (Exception localException1) {
      throw localException1;
    }
    // The mailbox lookup result comes from the client as is; this method adds only the connection
    // precondition and the lock.
    return getConnectionClient(paramUserProfile).sendMailboxLookupRequest(paramUserProfile, paramString);
  }

  @Override
  public synchronized boolean canReceiveLargeFile(UserProfile paramUserProfile, String paramString) throws Exception {
    try {
      if (!isConnected(paramUserProfile))
        ensureConnected(paramUserProfile);
    } catch (Exception localException1) {
      throw localException1;
    }
    // Returns the client's answer for the given string; a missing connection surfaces as an
    // exception, never as false.
    return getConnectionClient(paramUserProfile).sendLFTLookupRequest(paramUserProfile, paramString);
  }

  @Override
  public synchronized void activateCertificate(UserProfile paramUserProfile, String paramString1, String paramString2, String paramString3) throws Exception {
    try {
      if (!isConnected(paramUserProfile))
        ensureConnected(paramUserProfile);
    } catch (Exception localException) {
      throw localException;
    }
    // The three strings are forwarded in the same order without validation.
    getConnectionClient(paramUserProfile).sendActivateCertificateNotification(paramUserProfile, paramString1, paramString2, paramString3);
  }

  @Override
  public boolean checkAndActivateCertificates(UserProfile paramUserProfile) throws Exception {
    try {
      if (!isConnected(paramUserProfile))
        ensureConnected(paramUserProfile);
    } catch (Exception localException) {
      throw localException;
    }
    return getConnectionClient(paramUserProfile).checkAndActivateCertificates(paramUserProfile);
  }

  @Override
  public void clearAll() {
    // The flag is read once, so a change while the loop runs has no effect on this call.
    int m = StandardClientUI.singlePassMode;
    Iterator localIterator = clientsByProfile.values().iterator();
    while (localIterator.hasNext()) {
      ((ConnectionClient)localIterator.next()).clear();
      // With a non-zero single-pass flag, only the first client the iterator yields is cleared
      // before the map is emptied below.
      if (m != 0)
        break;
    }
    // After this, getConnectionClient builds a fresh client for any profile that is asked for
    // again.
    clientsByProfile.clear();
    MessagingConnectionManager.clearAll();
  }

  // Always fails: operations need an existing connection for the profile.
  private void ensureConnected(UserProfile paramUserProfile) {
    throw new IllegalStateException(strings[4] + paramUserProfile.getName());
  }

  @Override
  public void registerFileDeprocess(UserProfile paramUserProfile, MessageProxy paramMessageProxy) throws Exception {
    try {
      Parameters.checkNullPointer(paramMessageProxy, MessageProxy.class, strings[0]);
      if (!isConnected(paramUserProfile))
        ensureConnected(paramUserProfile);
    } catch (Exception localException) {
      throw localException;
    }
    getConnectionClient(paramUserProfile).sendFileDeprocessNotification(paramUserProfile, paramMessageProxy);
  }

  @Override
  public boolean isJmsSendErrorOccurred(UserProfile paramUserProfile) {
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).isJmsSendErrorOccurred();
  }

  @Override
  public void setJmsSendErrorOccurred(UserProfile paramUserProfile, boolean paramBoolean) {
    MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).setJmsSendErrorOccurred(paramBoolean);
  }

  @Override
  public boolean isHttpSendErrorOccurred(UserProfile paramUserProfile) {
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).isHttpSendErrorOccurred();
  }

  @Override
  public void setHttpSendErrorOccurred(UserProfile paramUserProfile, boolean paramBoolean) {
    MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).setHttpSendErrorOccurred(paramBoolean);
  }

  @Override
  public void setJmsReceiveErrorOccurred(UserProfile paramUserProfile, boolean paramBoolean) {
    MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).setJmsReceiveErrorOccurred(paramBoolean);
  }

  @Override
  public boolean isJmsReceiveErrorOccurred(UserProfile paramUserProfile) {
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).isJmsReceiveErrorOccurred();
  }

  @Override
  public void setHttpReceiveErrorOccurred(UserProfile paramUserProfile, boolean paramBoolean) {
    MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).setHttpReceiveErrorOccurred(paramBoolean);
  }

  @Override
  public boolean isHttpReceiveErrorOccurred(UserProfile paramUserProfile) {
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).isHttpReceiveErrorOccurred();
  }

  @Override
  public void setGcsConnectionErrorOccurred(UserProfile paramUserProfile, boolean paramBoolean) {
    MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).setGcsConnectionErrorOccurred(paramBoolean);
  }

  @Override
  public boolean isGcsConnectionErrorOccurred(UserProfile paramUserProfile) {
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).isGcsConnectionErrorOccurred();
  }

  @Override
  public void setJmsConnectionErrorOccurred(UserProfile paramUserProfile, boolean paramBoolean) {
    MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).setJmsConnectionErrorOccurred(paramBoolean);
  }

  @Override
  public boolean isJmsConnectionErrorOccurred(UserProfile paramUserProfile) {
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).isJmsConnectionErrorOccurred();
  }

  @Override
  public void setHttpConnectionErrorOccurred(UserProfile paramUserProfile, boolean paramBoolean) {
    MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).setHttpConnectionErrorOccurred(paramBoolean);
  }

  @Override
  public boolean isHttpConnectionErrorOccurred(UserProfile paramUserProfile) {
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).isHttpConnectionErrorOccurred();
  }

  @Override
  public ConnectionResultDetailData getConnectionResultDetailData(UserProfile paramUserProfile) {
    // The detail data belongs to the messaging manager, not to the ConnectionClient cached here.
    return MessagingConnectionManager.getMessagingConnectionManager(paramUserProfile).getConnectionResultDetailData();
  }

  // Decodes the packed string table: length-prefixed segments, XOR-masked.
  static {
    // Five slots, matching the highest index 4 used above.
    String[] arrayOfString = new String[5];
    int j = 0;
    String s = "";
    int i = s.length();
    // The first segment's length is given here; every later length is read from the character just
    // after the previous segment.
    int k = 12;
    int i1 = -1;
    boolean secondPart = false;
    for (; ; ) {
      i1++;
      // i1 is pre-incremented, so a segment starts one position past its length character; a first
      // segment of 12 takes positions 0 to 11, position 12 holds the next length, and the next
      // segment starts at 13.
      char[] arrayOfChar = s.substring(i1, i1 + k).toCharArray();
      int m = 0;
      do {
        int n2;
        // The mask repeats every seven characters by position within the segment, so the character
        // at index 9 uses the key for 9 % 7 = 2.
        switch (m % 7) {
          case 0:
            n2 = 83;
            break;
          case 1:
            n2 = 75;
            break;
          case 2:
            n2 = 4;
            break;
          case 3:
            n2 = 80;
            break;
          case 4:
            n2 = 43;
            break;
          case 5:
            n2 = 60;
            break;
          default:
            n2 = 41;
        }
        arrayOfChar[m] = (char)(arrayOfChar[m] ^ n2);
        m++;
      } while (m < arrayOfChar.length);
      // Segments fill the array in order, so the first source supplies the low indices and the
      // second source the rest.
      arrayOfString[j++] = new String(arrayOfChar).intern();
      i1 += k;
      if (i1 < i) {
        k = s.charAt(i1);
      }
      else if (!secondPart) {
        s = "";
        i = s.length();
        k = 17;
        i1 = -1;
        secondPart = true;
      }
      else {
        break;
      }
    }
    strings = arrayOfString;
  }
}
