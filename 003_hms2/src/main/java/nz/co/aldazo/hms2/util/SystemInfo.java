package nz.co.aldazo.hms2.util;

import java.util.StringTokenizer;

import nz.co.aldazo.hms2.exception.HMSException;

/**
 * <p>Specifies operating system details.</p>
 */
public class SystemInfo {

  /**
   * The code for a Windows OS.
   */
  public static final short OS_WIN = 1;
  /**
   * The code for a Mac OS.
   */
  public static final short OS_MAC = 2;
  /**
   * The code for Other OS.
   */
  public static final short OS_OTHER = 3;

  /** Token in OS name for Windows systems. */
  private static final String WINDOWS_OS_TOKEN;
  /** Token in OS name for Mac systems. */
  private static final String MAC_OS_TOKEN;

  private static final String stringTable[];
  
  static {
      String strings[] = new String[15];
      int stringsIndex = 0;
      String encodedString = "";
      int encodedStringLength = encodedString.length();
      int constantIndex = -1;
      int decodeKey = 97;
      char decodeConst = 12;
      boolean secondPart = false;
      while (true) {
          constantIndex++;
          String subEncodedString = encodedString.substring(constantIndex, constantIndex + decodeConst);
          char[] encodedStringCharArray = subEncodedString.toCharArray();
          int strIndex = 0;
          do {
              switch (strIndex%7) {
                  case 0: encodedStringCharArray[strIndex] ^= 44 ^ decodeKey; break;
                  case 1: encodedStringCharArray[strIndex] ^= 36 ^ decodeKey; break;
                  case 2: encodedStringCharArray[strIndex] ^= 111 ^ decodeKey; break;
                  case 3: encodedStringCharArray[strIndex] ^= 54 ^ decodeKey; break;
                  case 4: encodedStringCharArray[strIndex] ^= 23 ^ decodeKey; break;
                  case 5: encodedStringCharArray[strIndex] ^= 3 ^ decodeKey; break;
                  default: encodedStringCharArray[strIndex] ^= 61 ^ decodeKey; break;
              }
              strIndex++;
          } while (strIndex < encodedStringCharArray.length);
          strings[stringsIndex++] = new String(encodedStringCharArray).intern();
          constantIndex += decodeConst;
          if (constantIndex < encodedStringLength) {
              // the next character holds the length of the following entry
              decodeConst = encodedString.charAt(constantIndex);
              continue;
          }
          if (secondPart) {
              break;
          }
          // continue with the second encoded block and its own key
          encodedString = "";
          encodedStringLength = encodedString.length();
          decodeConst = 3;
          constantIndex = -1;
          decodeKey = 28;
          secondPart = true;
      }
      stringTable = strings;
      MAC_OS_TOKEN = stringTable[13];
      WINDOWS_OS_TOKEN = stringTable[2];
  }

  /**
   * Returns the type of operating system.
   * @return the {@link #OS_WIN OS_WIN}, {@link #OS_MAC OS_MAC} or
   * {@link #OS_OTHER OS_OTHER} code defined in this class.
   */
  public static short getOSType() {
    String os = System.getProperty(stringTable[6]);
    if (os != null) {
      os = os.toLowerCase();
      if (os.indexOf(WINDOWS_OS_TOKEN) != -1) {
        return OS_WIN;
      } else if (os.indexOf(MAC_OS_TOKEN) != -1) {
        return OS_MAC;
      } else {
        return OS_OTHER;
      }
    }
    return OS_OTHER;
  }

  /**
   * Is the OS Windows?
   * @return <code>true</code> if the OS is Windows.
   */
  public static boolean isWindows() {
    String property = System.getProperty(stringTable[12]);
    return (property != null && property.toLowerCase().indexOf(stringTable[8]) != -1);
  }

  /**
   * Is the OS a Windows NT based version?
   * @return <code>true</code> if the OS is Windows NT.
   */
  public static boolean isWindowsNT() {
    boolean isWindows = false;
    String osName = System.getProperty(stringTable[6]);
    if (osName != null) {
      osName = osName.toLowerCase();
      if (osName.indexOf(WINDOWS_OS_TOKEN) != -1) {
        isWindows = true;
      }
    }
    if (!isWindows) {
      return false;
    }
    // any of the excluded version tokens rules out NT
    if (osName.indexOf(stringTable[9]) == -1 && osName.indexOf(stringTable[14]) == -1
        && osName.indexOf(stringTable[7]) == -1 && osName.indexOf(stringTable[4]) == -1
        && osName.indexOf(stringTable[11]) == -1) {
      return true;
    }
    return false;
  }

  /**
   * Is the OS Mac OS?
   * @return <code>true</code> if the OS is Mac OS.
   */
  public static boolean isMac() {
    String osName = System.getProperty(stringTable[6]);
    return (osName != null && osName.toLowerCase().indexOf(stringTable[10]) != -1);
  }

  /**
   * Is the JDK level at or above the required version?
   * @return <code>true</code> if the JDK level is at or above the required version. 
   */
  public static boolean isJDK14() {
    return compareVersion(System.getProperty(stringTable[0]), stringTable[1]) >= 0;
  }

  public static int compareVersion(String s,String compareVersionStr) {
    StringTokenizer v = new StringTokenizer(s, stringTable[5]);
    HMSException[] executeHMSException = TimedExecutor.getHmsExceptions();
    StringTokenizer v1 = new StringTokenizer(compareVersionStr, stringTable[3]);
    int n = v.countTokens();
    int k = v1.countTokens();
    int i = 0;
    while ((i < n) && (i < k)) {
      final int j1 = Integer.parseInt(v.nextToken());
      final int j2 = Integer.parseInt(v1.nextToken());
      if (j1 != j2) {
        return j1 - j2;
      }
      i++;
      if (executeHMSException != null) {
        int counter = HMSException.getCounter();
        counter++;
        HMSException.setCounter(counter);
        break;
      }
    }
    return n - k;
  }
}
