/*
 * Resolves the lookup mailbox for a message's recipient and leaves the actual lookup to subclasses
 * through getLookupMailbox. The recipient is first converted with DotNetNaming and looked up.
 * Unless the message is already gateway routed, the router of that mailbox is compared with the
 * sending channel's router to decide whether gateway routing is needed. When it is, a gateway key
 * from the user profile, or a default from the table, is looked up instead and stored on the
 * message.
 */
package nz.co.aldazo.hms2;

import nz.co.aldazo.hms2.exception.InvalidEDIAccountException;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.QueueMessaging;
import nz.co.aldazo.hms2.messaging.TimerMessagingWrapper;
import nz.co.aldazo.hms2.messaging.TopicMessaging;

public abstract class AbstractRouting implements IRouting {

  @Override
  public String getRecipientMailbox(IMessaging messaging, MessageProxy message) throws LDAPLookupException, UnknownMailboxException {
    String config = UserProfile.getControlFlag();
    try {
      boolean gatewayRoutingRequired = message.isGatewayRouted();

      // dotnet naming
      String recipient = message.getRecipient();
      String _recipient = DotNetNaming.toDotNetName(recipient); 
      
      String lookupMailbox = this.getLookupMailbox(messaging.getUserProfile(), _recipient);
      if (!gatewayRoutingRequired) {
        String lookUpMailBox = new LookupMailbox(lookupMailbox).getRouter();
        // Unwraps a timer wrapper so the instanceof checks below see the underlying topic or queue
        // channel.
        IMessaging m = (messaging instanceof TimerMessagingWrapper) ? ((TimerMessagingWrapper) messaging).getMessaging() : messaging;
        // a null control flag lets the checks fall through to the next case
        boolean noRouterFromProfile = (config == null);

        // A topic channel needs the gateway whenever the recipient's mailbox has a router.
        boolean topicRouted = m instanceof TopicMessaging && lookUpMailBox != null;
        if (topicRouted) {
          gatewayRoutingRequired = true;
        }
        // Queue channels are checked unless the topic case applied and a control flag is set; e.g.
        // a queue whose router is A sending to a mailbox routed by B goes through the gateway.
        if ((!topicRouted || noRouterFromProfile) && m instanceof QueueMessaging) {
          boolean compareRouters = true;
          // With no router on the recipient mailbox the gateway is required, and the router
          // comparison still runs only when no control flag is set.
          if (lookUpMailBox == null) {
            gatewayRoutingRequired = true;
            compareRouters = noRouterFromProfile;
          }
          if (compareRouters) {
            String messagingRouter = m.getLookupMailbox().getRouter();
            if (messagingRouter != null && !messagingRouter.equals(lookUpMailBox)) {
              gatewayRoutingRequired = true;
            }
          }
        }

      }
      if (gatewayRoutingRequired) {
        String defaultConfigKey = textTable[2];
        String gatewayDefaultLookupKey = messaging.getUserProfile().getProfileSetting(defaultConfigKey);
        // An absent or empty profile setting falls back to the default gateway key.
        if (gatewayDefaultLookupKey == null || gatewayDefaultLookupKey.length() == 0) {
          gatewayDefaultLookupKey = textTable[0];
        }
        lookupMailbox = this.getLookupMailbox(messaging.getUserProfile(), gatewayDefaultLookupKey);
        message.setGatewayLookupMailbox(lookupMailbox);
      }
      return lookupMailbox;
    } catch (InvalidEDIAccountException be) {
      throw new UnknownMailboxException(textTable[3] + message.getRecipient() + "", be);
    } catch (UnknownMailboxException umbe) {
      // Rethrown unchanged so the generic handler below does not rewrap it as an
      // LDAPLookupException.
      throw umbe;
    } catch (Exception e) {
      throw new LDAPLookupException(textTable[1] + message.getRecipient() + "", e);
    }

  }
  
  /**
   * Any exception thrown here is wrapped by getRecipientMailbox.
   */
  protected abstract String getLookupMailbox(UserProfile config, String recipient) throws Exception;
  

  /**
   * Four entries: index 2 is a profile setting key, 0 the default gateway key, 1 and 3 exception
   * message prefixes.
   */
  private final static String textTable[];

  static {
    String tmp = "";
    int length = tmp.length();
    char key = (char) 18;
    int i = -1;
    String result[] = new String[4];
    int count = 0;
    int c1 = 82;
    boolean secondPart = false;

    while (true) {
      i++;
      // Each chunk's length comes from the character before it; a second pass with new parameters
      // fills the remaining entries.
      String str = tmp.substring(i, i + key);
      char esc[] = str.toCharArray();
      int j = 0;
      // every chunk is decoded at least once
      do {
        char tt = esc[j];
        int c2;
        switch (j % 7) {
          case 0:
            c2 = 125;
            break;
          case 1:
            c2 = 103;
            break;
          case 2:
            c2 = 25;
            break;
          case 3:
            c2 = 125;
            break;
          case 4:
            c2 = 61;
            break;
          case 5:
            c2 = 96;
            break;
          default:
            c2 = 7;
        }
        esc[j] = (char) (tt ^ (c1 ^ c2));
        j++;
      } while (j < esc.length);
      result[count++] = (new String(esc)).intern();
      if ((i += key) < length) {
        key = tmp.charAt(i);
        continue;
      }
      if (secondPart) {
        break;
      }
      tmp = "";
      length = tmp.length();
      key = (char) 25;
      i = -1;
      c1 = 122;
      secondPart = true;
    }

    textTable = result;

  }

}
