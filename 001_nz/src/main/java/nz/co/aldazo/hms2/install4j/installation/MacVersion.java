package nz.co.aldazo.hms2.install4j.installation;

import java.util.ArrayList;
import java.util.List;

public class MacVersion implements Comparable
{
  private List<Integer> components = new ArrayList<>(3);
  public static boolean breakFlag;
  public static boolean flowFlag;
  public static boolean isMac;
  private static final String[] strings;

  public MacVersion(String macVersionString)
  {
    parse(macVersionString);
  }

  public MacVersion(int majorVersion, int minorVersion, int revisionNum)
  {
    this.components.add(Integer.valueOf(majorVersion));
    this.components.add(Integer.valueOf(minorVersion));
    this.components.add(Integer.valueOf(revisionNum));
  }

  public int getMajorVersionComponent()
  {
    return this.components.get(0).intValue();
  }

  public int getMinorVersionComponent()
  {
    return this.components.get(1).intValue();
  }

  public int getRevisionVersionComponent()
  {
    return this.components.get(2).intValue();
  }

  public boolean greaterThan(MacVersion version)
  {
    return compareTo(version) == 1;
  }

  public boolean lessThan(MacVersion version)
  {
    return compareTo(version) == -1;
  }

  @Override
  public String toString()
  {
    String s = "";
    boolean flag = breakFlag;
    for (int i = 0; i < 3; i++)
    {
      Integer component = this.components.get(i);
      s = s + String.valueOf(component);
      s = s + "";
      if (flag) break; 
    }
    if (s.endsWith(strings[1]))
    {
      return s.substring(0, s.length() - 3);
    }

    return s.substring(0, s.length() - 1);
  }

  @Override
  public int compareTo(Object o)
  {
    MacVersion version = (MacVersion)o;
    if (this.components.equals(version.components)) return 0;
    if (this.components.get(0).intValue() > version.components.get(0).intValue()) return 1;
    if (this.components.get(0).intValue() < version.components.get(0).intValue()) return -1;
    if (this.components.get(1).intValue() > version.components.get(1).intValue()) return 1;
    if (this.components.get(1).intValue() < version.components.get(1).intValue()) return -1;
    if (this.components.get(2).intValue() > version.components.get(2).intValue()) return 1;
    if (this.components.get(2).intValue() < version.components.get(2).intValue()) return -1;
    return 0;
  }

  private void parse(String version)
  {
    boolean flag = breakFlag;
    if (version.contains(""))
    {
      String[] subBits = version.split(strings[0]);
      for (String s : subBits) {
        this.components.add(Integer.valueOf(s));
        if (flag)
          break;
      }
      if (flag)
        this.components.add(Integer.valueOf(version));
    }
    else
    {
      this.components.add(Integer.valueOf(version));
    }
    while (this.components.size() < 3) {
      this.components.add(Integer.valueOf(0));
      if (flag)
        break;
    }
  }

  // Decodes the obfuscated string table: each character is xored with a repeating key.
  static
  {
    String[] decoded = new String[2];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char segmentLength = '\u0002';
    int pos = -1;

    while (true)
    {
      pos++;
      char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
      int j = 0;
      do
      {
        chars[j] = (char)(chars[j] ^ "3!G\u00107\f8".charAt(j % 7));
        j++;
      }
      while (j < chars.length);
      decoded[count++] = new String(chars).intern();

      if ((pos += segmentLength) >= encodedLength)
      {
        break;
      }
      segmentLength = encoded.charAt(pos);
    }

    strings = decoded;
  }
}
