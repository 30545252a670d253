/*
 * Resolves a user profile by mailbox first and then by name, checks the given passphrase against
 * the profile's key manager, and marks the profile active. Lookups go through static SystemProfile
 * methods, so the profile returned is whatever SystemProfile holds. The passphrase is stored on
 * that profile only if it had none. Text for the two exceptions comes from a static table filled
 * once when the class loads.
 */
package nz.co.aldazo.hms2.security;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;

public class UserAuthenticator {
  /**
   * Mailbox and name may each be null or empty, but passphraseText must be non-null once a profile
   * is found, since toCharArray is called on it.
   */
  public UserProfile authenticate(String mailbox, String name, String passphraseText) throws UnknownUsernameException, InvalidPassphraseException {
    UserProfile userProfile = null;
    if (mailbox != null && mailbox.length() > 0) {
      userProfile = SystemProfile.getUserProfileByMailbox(mailbox);
    }
    // Name is consulted only when the mailbox lookup was skipped or returned null; e.g. mailbox ""
    // and name "bob" goes straight to getUserProfileByName.
    if (userProfile == null && name != null && name.length() > 0) {
      userProfile = SystemProfile.getUserProfileByName(name);
    }    
    if (userProfile == null) {
      // Both identifiers are concatenated into the message, so a null one appears as the text
      // "null".
      throw new UnknownUsernameException(decodedStrings[3] + name + decodedStrings[0] + mailbox + decodedStrings[2]);
    }
    userProfile.getGRAKeyManager();
    userProfile.getMessageSpecManager();
    // The check runs before anything is stored, so a rejected passphrase leaves the profile's
    // passphrase and active flag untouched.
    if (!userProfile.getGRAKeyManager().isValidSignaturePassphrase(passphraseText.toCharArray())) {
      throw new InvalidPassphraseException(decodedStrings[1] + userProfile.getName());
    }
    // An existing non-empty passphrase is kept; only a null or zero-length one is replaced by a
    // fresh char copy of the text just validated.
    char[] passphraseCharArray = userProfile.getPassphrase();
    if (passphraseCharArray == null || passphraseCharArray.length == 0) {
      passphraseCharArray = new char[passphraseText.length()];
      passphraseText.getChars(0, passphraseText.length(), passphraseCharArray, 0);
      userProfile.setPassphrase(passphraseCharArray);
    }
    // Set on every successful call, including repeated logins for the same profile.
    userProfile.setActive(true);
    return userProfile;
  }
  /**
   * Filled once by the static initializer; entries 0 to 3 are spliced into the exception messages
   * above.
   */
  private static final String decodedStrings[];
  static {
      String strings[] = new String[4];
      int stringsIndex = 0;
      String encodedString = "";
      int encodedStringLength = encodedString.length();
      int constantIndex = -1;
      int decodeKey = 113;
      char decodeConst = 19;
      boolean secondPart = false;
      // Each pass turns one segment into the next table entry, so entries from the first block
      // take the low indices and the second block's entries follow them.
      while (true) {
          constantIndex++;
          String subEncodedString = encodedString.substring(constantIndex, constantIndex + decodeConst);
          char[] encodedStringCharArray = subEncodedString.toCharArray();
          int strIndex = 0;
          do {
              switch (strIndex%7) {
                  case 0: encodedStringCharArray[strIndex] ^= 87 ^ decodeKey; break;
                  case 1: encodedStringCharArray[strIndex] ^= 121 ^ decodeKey; break;
                  case 2: encodedStringCharArray[strIndex] ^= 72 ^ decodeKey; break;
                  case 3: encodedStringCharArray[strIndex] ^= 68 ^ decodeKey; break;
                  case 4: encodedStringCharArray[strIndex] ^= 2 ^ decodeKey; break;
                  case 5: encodedStringCharArray[strIndex] ^= 33 ^ decodeKey; break;
                  default: encodedStringCharArray[strIndex] ^= 67 ^ decodeKey; break;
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
          decodeConst = 11;
          constantIndex = -1;
          decodeKey = 115;
          secondPart = true;
      }
      decodedStrings = strings;
  }
}
