package nz.co.aldazo.hms2;

import nz.co.aldazo.hms2.exception.InvalidCapitalLetterException;
import nz.co.aldazo.hms2.exception.InvalidCharacterException;
import nz.co.aldazo.hms2.exception.InvalidEDIAccountException;
import nz.co.aldazo.hms2.exception.MaximumNoExceedException;

public class DotNetNaming
{
  private static final String[] messages;

  // Decodes the message strings: two blobs of length-prefixed, XOR-encoded chunks.
  static 
  {
    String[] decoded = new String[13];
    int idx = 0;
    String compressed = "";
    int compressedLen = compressed.length();

    int seed = 1;
    boolean last = false;

    char size = 31;
    int start = -1;
    while (true)
    {
      start++;
      String chunk = compressed.substring(start, start + size);
      char buff[] = chunk.toCharArray();

      int k = 0;
      do
      {
        int xored;
        switch (k % 7)
        {
          case 0: xored = 48; break;
          case 1: xored = 67; break;
          case 2: xored = 70; break;
          case 3: xored = 52; break;
          case 4: xored = 20; break;
          case 5: xored = 92; break;
          default: xored = 25; break;
        }
        buff[k] = (char) (buff[k] ^ (seed ^ xored));
        k++;
      }
      while (k < buff.length);

      String value = new String(buff).intern();
      decoded[idx++] = value;
      start += size;
      if (start < compressedLen)
      {
        size = compressed.charAt(start);
        continue;
      }
      if (last)
      {
        break;
      }
      compressed = "";
      compressedLen = compressed.length();
      size = 25;
      seed = 5;
      start = -1;
      last = true;
    }
    messages = decoded;
    // This must follow the decoding loop, because the profile key is itself a decoded message. The
    // value 10 is passed to Utils.getIntValue together with the setting.
    MAX_CHARS = Utils.getIntValue(SystemProfile.getProfileSetting(messages[9]), 10);
  }

  public static String toDotNetName(String EDINameParam)
  {
    // The prefix test ignores case, so a name that already carries the prefix in any case is
    // returned unchanged.
    if(EDINameParam.toLowerCase().startsWith(messages[6]))
      return EDINameParam;
    else
      return messages[8] + EDINameParam;
  }

  public static String fromDotNetName(String dotNetNameParam)
  {
    if(dotNetNameParam == null)
      return null;
    if(!dotNetNameParam.toLowerCase().startsWith(messages[4]))
    {
      return dotNetNameParam;
    } else
    {
      // If there is no dot, lastIndexOf gives -1 and the whole string is returned. For "a.b.c" the
      // result is "c".
      int indexStart = dotNetNameParam.lastIndexOf('.') + 1;
      return dotNetNameParam.substring(indexStart);
    }
  }

  public static String createClientID(String EDINumberParam)
  {
    Parameters.checkEmptyString(EDINumberParam, messages[7]);
    String dotNetName = toDotNetName(EDINumberParam);
    char orgChars[] = dotNetName.toCharArray();
    // Every char that is not a letter or digit becomes 'x', so "ab.c-1" becomes "abxcx1". Unicode
    // letters count as letters here.
    for(int index = 0; index < orgChars.length; index++)
      if(!Character.isLetterOrDigit(orgChars[index]))
        orgChars[index] = 'x';

    return new String(orgChars);
  }

  public static void validateEDI(String EDINumberParam)
    throws InvalidCapitalLetterException, InvalidCharacterException, MaximumNoExceedException
  {
    String _EDIAccount = fromDotNetName(EDINumberParam);
    // Length is checked before the characters, so an over-long name fails on length even if it
    // also holds bad characters.
    checkMaxLength(_EDIAccount.length());
    checkEdiName(_EDIAccount);
  }

  private static void checkEdiName(String param)
    throws InvalidCapitalLetterException, InvalidCharacterException
  {
    for(int i = 0; i < param.length(); i++)
    {
      char ch = param.charAt(i);
      // Only ASCII digits and lowercase letters pass, and the loop stops at the first bad char. An
      // empty string passes.
      if(ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z')
        continue;
      if(ch >= 'A' && ch <= 'Z')
        throw new InvalidCapitalLetterException(messages[5]);
      else
        throw new InvalidCharacterException(messages[0]);
    }

  }

  private static void checkDottedName(String param)
    throws InvalidCapitalLetterException, InvalidCharacterException
  {
    for(int i = 0; i < param.length(); i++)
    {
      char ch = param.charAt(i);
      // This is the same rule as checkEdiName except that '.' is also allowed.
      if(ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch == '.')
        continue;
      if(ch >= 'A' && ch <= 'Z')
        throw new InvalidCapitalLetterException(messages[2]);
      else
        throw new InvalidCharacterException(messages[10]);
    }

  }

  private static void checkMaxLength(int paramLen)
    throws MaximumNoExceedException
  {
    // A length equal to MAX_CHARS passes. With the value 10, an 11-char name fails.
    if(MAX_CHARS < paramLen)
      throw new MaximumNoExceedException(messages[11] + MAX_CHARS + "");
    else
      return;
  }

  public static void validateEDIAccount(String EDIAccount)
    throws InvalidEDIAccountException
  {
    try
    {
      Parameters.checkEmptyString(EDIAccount, messages[12]);
      if(EDIAccount.startsWith(messages[3]))
        checkDottedName(EDIAccount);
      else
        validateEDI(EDIAccount);
    }
    catch(Exception e)
    {
      // Every failure, including an empty account, is rethrown as InvalidEDIAccountException with
      // the account text and the original cause.
      throw new InvalidEDIAccountException("" + EDIAccount + messages[1], e);
    }
  }

  /**
   * Assigned once in the static initializer after messages is ready.
   */
  public static final int MAX_CHARS;
}
