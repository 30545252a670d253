/*
 * Opens a GCS connection for every active user profile and checks that at least one client
 * certificate validates and activates, reporting progress and outcome through the user interface
 * and the event and error logs. User-visible and logged text comes from a static message table
 * that is built by unmasking packed strings when the class loads. perform first marks a current
 * server URL set, then tries each profile in turn, and finally unsets that URL set on every exit
 * path once it has been set. A nonzero single-pass mode stops after the first profile.
 */
package nz.co.aldazo.hms2.client.task;

import java.text.MessageFormat;

import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.security.GRAClientSecurityHandler;

/**
 * Task to open an active connection to the GCS server.
 */
public class OpenGcsConnectionTask extends AbstractTask {

  /**
   * Built once when the class loads; perform reads every message from this array by index.
   */
  private static final String[] openGcsMessages = buildOpenGcsMessages();

  /*
   * -- Decodes the message table used by this task from its packed, masked
   * form
   */
  private static String[] buildOpenGcsMessages() {
    // Entries are filled in order through messageIndex, so the array length must match the number
    // of packed chunks.
    String[] openGcsMessages = new String[21];
    int messageIndex = 0;
    String data = "";
    int size = "".length();
    // The first chunk's length is held here; each later length is the character just before its
    // chunk.
    char chunkLength = '@';
    int offset = -1;
    outer: while (true) {
      offset++;
      String chunk = data.substring(offset, offset + chunkLength);
      int pass = -1;
      while (true) {
        int cipher = pass;
        char[] mask = chunk.toCharArray();
        int textLength = mask.length;
        int charIndex = 0;
        int endIndex = textLength;
        char[] maskChar = mask;
        // Input of length zero or one skips the unmasking loop, since XOR of a single character
        // still runs through the same path only when loopCount is set.
        int loopCount = textLength <= 1 ? 0 : 1;
        while (true) {
          if (loopCount != 0) {
            if (endIndex <= charIndex) {
              // Interning lets equal decoded strings share one instance.
              String text = new String(maskChar).intern();
              // cipher takes pass: the first block runs with pass -1 and falls to default, which
              // loads a second block and sets pass to 0, so the return in case 0 is reached only
              // once that second block is used up.
              switch (cipher) {
                case 0:
                  openGcsMessages[messageIndex++] = text;
                  if ((offset += chunkLength) < size) {
                    chunkLength = data.charAt(offset);
                    break;
                  }
                  return openGcsMessages;
                default:
                  openGcsMessages[messageIndex++] = text;
                  if ((offset += chunkLength) < size) {
                    chunkLength = data.charAt(offset);
                    continue outer;
                  }
                  // When the first block is used up, the decoder switches to a second packed block
                  // and restarts reading from its start.
                  data = "";
                  size = "".length();
                  chunkLength = '&';
                  offset = -1;
                  break;
              }
              offset++;
              chunk = data.substring(offset, offset + chunkLength);
              pass = 0;
              break;
            }
            loopCount = 0;
            continue;
          }
          char[] cipherChars = maskChar;
          int position = charIndex;
          while (true) {
            char original = cipherChars[position];
            int key;
            // The key depends on charIndex mod 7, so the same seven-key pattern repeats along each
            // chunk.
            switch (charIndex % 7) {
              case 0:
                key = 127;
                break;
              case 1:
                key = 68;
                break;
              case 2:
                key = 21;
                break;
              case 3:
                key = 115;
                break;
              case 4:
                key = 68;
                break;
              case 5:
                key = 49;
                break;
              default:
                key = 113;
            }
            // XOR with the same key undoes the masking, so this one step turns stored text back
            // into readable text.
            cipherChars[position] = (char) (original ^ key);
            charIndex++;
            if (endIndex != 0) {
              loopCount = 1;
              break;
            }
            cipherChars = maskChar;
            position = endIndex;
          }
        }
      }
    }
  }

  @Override
  public void perform() {

    // Clears any earlier cancellation so that it cannot stop this run.
    this.setCancelled(false);

    /* -- Prepare to run this task -- */
    this.setState(0);

    boolean validCertificate, signInFailure;

    validCertificate = signInFailure = false;

    // Read once so the mode stays fixed for the whole run; nonzero makes the loop stop after the
    // first profile.
    int singlePass = SendTask.singlePassMode;

    /* -- Obtain the profiles to be used to open GCS connections -- */
    UserProfile userProfiles[] = this.getActiveUserProfiles();

    // With no profiles the task ends before any server URL set is marked or any task entry is
    // shown.
    if (userProfiles.length == 0) {

      this.userInterface.showText(openGcsMessages[1]);
      this.getConfiguration().getEventLog().log(this.openGcsMessages[17]);
      this.setState(1);

      return;
    }

    long initialTime = System.currentTimeMillis();
    String name = this.openGcsMessages[20];
    // The id returned here is what later updateTask calls use to mark this entry as passed or
    // failed.
    int id = this.userInterface.showTask(name);

    // Guards the finally block so that unsetCurrentServerUrlSet runs only after
    // setCurrentServerUrlSet has succeeded.
    boolean serverSetCurrent = false;

    try {
      /* -- Set the "current server URL set" -- */
      ServerUrlManager.setCurrentServerUrlSet();
      serverSetCurrent = true;

    } catch (ConnectionException ce) {

      Log errorLog = this.getConfiguration().getErrorLog();
      errorLog.log(
          this.openGcsMessages[10] + StandardClient.version + this.openGcsMessages[16],
          ce);

      /*
       * -- Cannot proceed with this task if the current server URL set cannot
       * be set -- No connections to the GCS server have been attempted up to
       * this point
       */
      this.setState(2);
      this.failed = true;

      this.userInterface.updateTask(id, false);
      this.userInterface.showWarning(this.openGcsMessages[8]);
      this.logEventStatus(initialTime, this.openGcsMessages[4], name,
          this.openGcsMessages[2]);

      // This return comes before the try/finally, which is correct because no URL set was marked.
      return;
    }

    try {
      /*
       * -- Open a GCS connection for each profile and validate its client
       * certificate
       */
      for (UserProfile userProfile : userProfiles) {

        // Checked before each profile, so a cancel takes effect between connection attempts; the
        // return still passes through the finally block.
        if (this.isCancelled()) {

          this.setState(3);
          this.logEventStatus(initialTime, this.openGcsMessages[13], name,
              this.openGcsMessages[15]);

          return;
        }

        try {

          /* -- Open the GCS connection for the user profile -- */
          this.getConnectionManager().openGcsConnection(userProfile);

          // Latches true once any profile validates; later failures do not reset it.
          if (GRAClientSecurityHandler.getInstance()
              .validateAndActivateClientCertificate(userProfile)) {
            validCertificate = true;
          }

        } catch (Throwable t) {

          /* -- Log the connection failure -- */
          this.getConfiguration().getErrorLog().log(
              MessageFormat.format(this.openGcsMessages[7], StandardClient.version,
                  userProfile.getName()),
              t);

          /*-- Just in case the failure was post connection - close it --*/
          if (this.getConnectionManager().isGcsConnected(userProfile)) {

            // A connection that opened before the failure is closed with
            // CERTIFICATES_NOT_ACTIVATED as its status.
            this.getConnectionManager().closeGcsConnectionQuietly(userProfile,
                ConnectionStatusType.CERTIFICATES_NOT_ACTIVATED);
          }

          // Catching Throwable lets one profile's failure be logged while the loop goes on to the
          // next profile, unless single-pass mode is on.
          signInFailure = true;

          // In single-pass mode a failed profile ends the task with the same state and event as a
          // cancellation.
          if (singlePass != 0) {
            this.setState(3);
            this.logEventStatus(initialTime, this.openGcsMessages[13], name,
                this.openGcsMessages[15]);

            return;
          }
        }

        if (singlePass != 0) {
          break;
        }
      }

      if (validCertificate) {

        if (signInFailure) {

          this.getConfiguration().getEventLog()
              .log(this.openGcsMessages[0]);
          this.userInterface.showIndentedWarning(this.openGcsMessages[19]);
          this.setState(2);
        }

        // Without sign-in failures the state becomes 1; otherwise the state 2 set just above
        // remains.
        if (!signInFailure || singlePass != 0) {

          this.setState(1);
        }

        String summaryMessage = this.openGcsMessages[11];

        this.logEventStatus(initialTime, summaryMessage, name, this.openGcsMessages[12]);

        this.userInterface.updateTask(id, true);
      }

      if (!validCertificate || singlePass != 0) {
        /* -- No valid certificates to connect to server with -- */
        this.setState(2);
        // Sets the failed flag together with state 2, as the URL-set failure path does.
        this.failed = true;

        this.userInterface.updateTask(id, false);
        this.userInterface.showWarning(this.openGcsMessages[5]);
        this.logEventStatus(initialTime, this.openGcsMessages[3], name,
            this.openGcsMessages[18]);

        /* -- The failure is logged with a stack trace but not propagated -- */
        try {
          throw new ConnectionException(this.openGcsMessages[6]);
        } catch (ConnectionException ce) {

          Log errorLog = this.getConfiguration().getErrorLog();
          errorLog.log(
              this.openGcsMessages[14] + StandardClient.version + this.openGcsMessages[9],
              ce);
        }
      }

    } finally {

      /* -- Unset the "current server URL set" -- */
      if (serverSetCurrent) {
        // Paired with setCurrentServerUrlSet so that the marked set is cleared even after early
        // returns or exceptions.
        ServerUrlManager.unsetCurrentServerUrlSet();
      }
    }
  }
}
