/*
 * A plain mutable holder for the objects an admin messaging view works with: a user profile, its
 * message store, spec manager and proxy, one selected message spec, one message URL and an error
 * directory. Each setter just stores the reference it is given and each getter returns it
 * unchanged, so any field read before its setter runs is null and nothing is validated or copied.
 */
package nz.co.aldazo.hms2.client;

import java.net.URL;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;

public class AdminMessagingData {

   private MessageStore messageStore;
   private MessageSpecManager messageSpecManager;
   private MessageSpec messageSpec;
   private MessageProxy messageProxy;
   private URL messageUrl;
   private URL errorDirectory;
   private UserProfile userProfile;

   public void setUserProfile(UserProfile userProfile) {
      this.userProfile = userProfile;
   }

   public UserProfile getUserProfile() {
      return userProfile;
   }

   public void setMessageStore(MessageStore messageStore) {
      this.messageStore = messageStore;
   }

   public MessageStore getMessageStore() {
      return messageStore;
   }

   public void setMessageSpecManager(MessageSpecManager messageSpecManager) {
      this.messageSpecManager = messageSpecManager;
   }

   public MessageSpecManager getMessageSpecManager() {
      return messageSpecManager;
   }

   public void setMessageSpec(MessageSpec messageSpec) {
      this.messageSpec = messageSpec;
   }

   public MessageSpec getMessageSpec() {
      return messageSpec;
   }

   public void setMessageProxy(MessageProxy messageProxy) {
      this.messageProxy = messageProxy;
   }

   public MessageProxy getMessageProxy() {
      return messageProxy;
   }

   /**
    * Stores the URL in the messageUrl field; the accessor pair is named setMessage/getMessage, not
    * after the field.
    */
   public void setMessage(URL msgURL) {
      messageUrl = msgURL;
   }

   public URL getMessage() {
      return messageUrl;
   }

   public void setErrorDirectory(URL errorDirectory) {
      this.errorDirectory = errorDirectory;
   }

   public URL getErrorDirectory() {
      return errorDirectory;
   }

}
