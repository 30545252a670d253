/*
 * Runs one certificate-expiry check for the configuration and reports the outcome through the user
 * interface and the event log. It clears the cancel flag first, ends early when no profile is
 * active, and otherwise times the run from the start. The final state depends on both cancellation
 * and the single-pass flag.
 */
package nz.co.aldazo.hms2.client.task;

import nz.co.aldazo.hms2.security.GRACertificateExpiryMonitor;

public class CertificateExpiryMonitoringTask extends AbstractTask {

  /**
   * Seven texts filled by the static block: messages for the user interface and labels for the
   * event log.
   */
  private static final String[] strings;

  public CertificateExpiryMonitoringTask() {
  }

  @Override
  public void perform() {
    // Read once at the start; a non-zero value sends the run to the state-3 branch even when it
    // was not cancelled.
    int passMode = SendTask.singlePassMode;
    // Clears a cancel left over from an earlier run before this run's check of isCancelled.
    setCancelled(false);
    setState(0);
    // With no active profiles nothing is checked; the task still ends in state 1, after a message
    // and a log entry.
    if (getActiveUserProfiles().length == 0) {
      userInterface.showText(strings[5]);
      getConfiguration().getEventLog().log(strings[4]);
      setState(1);
      return;
    }
    // Start time passed to logEventStatus on both exit paths.
    long l = System.currentTimeMillis();
    String str = strings[1];
    int i = userInterface.showTask(str);
    if (!isCancelled()) {
      // Only the constructor is called, and no reference to the monitor is kept.
      new GRACertificateExpiryMonitor(getConfiguration());
      if (passMode == 0) {
        setState(1);
        logEventStatus(l, strings[2], str, strings[6]);
        // Only this path marks the interface task as completed; the state-3 path below leaves it
        // open.
        userInterface.updateTask(i, true);
        return;
      }
    }
    // Reached when the task was cancelled or when passMode is non-zero.
    setState(3);
    logEventStatus(l, strings[3], str, strings[0]);
  }

  // Decodes the packed string table: length-prefixed segments, XOR-masked.
  static {
    String[] arrayOfString = new String[7];
    int j = 0;
    String s = "";
    int i = s.length();
    // First segment length; each later length is the character after the previous segment, and the
    // second source starts with a fixed length of 49.
    int k = 9;
    int i1 = -1;
    boolean secondPart = false;
    for (; ; ) {
      i1++;
      char[] arrayOfChar = s.substring(i1, i1 + k).toCharArray();
      int m = 0;
      do {
        int n2;
        switch (m % 7) {
          case 0:
            n2 = 63;
            break;
          case 1:
            n2 = 19;
            break;
          case 2:
            n2 = 35;
            break;
          case 3:
            n2 = 16;
            break;
          case 4:
            n2 = 40;
            break;
          case 5:
            n2 = 44;
            break;
          default:
            n2 = 44;
        }
        arrayOfChar[m] = (char)(arrayOfChar[m] ^ n2);
        m++;
      } while (m < arrayOfChar.length);
      arrayOfString[j++] = new String(arrayOfChar).intern();
      i1 += k;
      if (i1 < i) {
        k = s.charAt(i1);
      }
      else if (!secondPart) {
        s = "";
        i = s.length();
        k = 49;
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
