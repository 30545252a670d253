package nz.co.aldazo.hms2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import nz.co.aldazo.hms2.exception.ProfileException;

/**
 * Static helpers to load, store and read profile (properties) files.
 * <br>
 * A profile file may be <i>hashed</i>: its first line is a comment holding a
 * digest of the rest of the file, so that a change made outside the
 * application is detected when the profile is loaded. Plain properties files
 * are read and written too.
 * <br>
 * Storing a profile may notify the registered {@link PropertiesUtilsListener}s.
 */
public class PropertiesUtils {

  /** The start of the first line of a hashed profile. */
  private static final String HASH_PREFIX = "#HASH=";

  /** The digest algorithm of hashed profiles. */
  private static final String HASH_ALGORITHM = "SHA-256";

  /** The separators of the items of a list property. */
  private static final String LIST_SEPARATORS = ",";

  /** Listeners told when a profile has been saved. */
  private static final EventListenerList listeners = new EventListenerList();

  private PropertiesUtils() {
  }

  /**
   * Adds a listener that is told when a profile has been saved.
   */
  public static void addPropertiesUtilsListener(PropertiesUtilsListener listener) {
    listeners.addListener(listener);
  }

  /**
   * Loads a profile file, hashed or plain. A hashed profile whose content does
   * not match its hash is refused.
   *
   * @throws IOException if the file can't be read or has been altered
   */
  public static void loadProfile(Properties properties, File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      // An IOException is rethrown with the file name in front; the stream is closed either way.
      loadProfile(properties, in);
    }
    catch (IOException e) {
      throw new IOException(file + ": " + e.getMessage(), e);
    }
    finally {
      in.close();
    }
  }

  /**
   * Loads a profile, hashed or plain, from a stream. The stream is read to its
   * end but not closed.
   */
  public static void loadProfile(Properties properties, InputStream in) throws IOException {
    // The whole stream is read first because the hash covers every byte after the first line.
    byte[] data = readAll(in);
    int bodyStart = getBodyStart(data);
    if (bodyStart >= 0) {
      // The hash text runs from after "#HASH=" to the first line feed; trim drops a carriage
      // return left by a CRLF line end.
      String hash = new String(data, HASH_PREFIX.length(), lineEnd(data) - HASH_PREFIX.length(),
          StandardCharsets.ISO_8859_1).trim();
      // Compared ignoring case; computeHash gives lower-case hex.
      if (!hash.equalsIgnoreCase(computeHash(data, bodyStart))) {
        throw new IOException("The profile has been altered: its hash does not match its content.");
      }
      // Only the body is loaded, so the hash line never becomes a property.
      properties.load(new ByteArrayInputStream(data, bodyStart, data.length - bodyStart));
    }
    else {
      properties.load(new ByteArrayInputStream(data));
    }
  }

  /**
   * Loads a hashed profile; a file without a hash is refused.
   */
  public static void loadHashedProperties(Properties properties, File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      // This check opens the file and reads only the prefix; loadProfile then opens it again and
      // verifies the hash.
      if (!isHashedInputStream(in)) {
        throw new IOException(file + ": the profile is not hashed.");
      }
    }
    finally {
      in.close();
    }
    loadProfile(properties, file);
  }

  /**
   * Loads a plain properties file.
   */
  public static void loadProperties(Properties properties, File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      properties.load(in);
    }
    finally {
      in.close();
    }
  }

  /**
   * Stores a plain properties file.
   */
  public static void storeProperties(Properties properties, File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      properties.store(out, null);
    }
    finally {
      out.close();
    }
  }

  /**
   * Returns whether the stream holds a hashed profile. The first line of the
   * stream is read; the stream is not closed.
   */
  public static boolean isHashedInputStream(InputStream in) throws IOException {
    byte[] prefix = HASH_PREFIX.getBytes(StandardCharsets.ISO_8859_1);
    for (int i = 0; i < prefix.length; i++) {
      // read gives -1 at the end of the stream, which matches no prefix byte, so a stream shorter
      // than the prefix is not hashed. The bytes read are consumed.
      if (in.read() != prefix[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Stores a profile as a hashed file and notifies the listeners.
   */
  public static void storeProfile(Properties properties, File file) throws IOException {
    // Hashed, with the listeners told.
    storeProfile(properties, file, true, false, true);
  }

  /**
   * Stores a profile.
   *
   * @param hashed
   *          whether the file carries a hash of its content
   * @param unused
   *          not read: every caller passes false
   * @param notifyListeners
   *          whether the {@link PropertiesUtilsListener}s are told
   */
  public static void storeProfile(Properties properties, File file, boolean hashed, boolean unused,
      boolean notifyListeners) throws IOException {
    // The body is built in memory first so the hash covers exactly the bytes written after the
    // hash line. Properties.store always writes a date comment, so the hash changes on every save.
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    properties.store(body, null);
    byte[] data = body.toByteArray();

    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
    OutputStream out = new FileOutputStream(file);
    try {
      if (hashed) {
        // The hash line ends with a line feed, which getBodyStart skips when loading.
        out.write((HASH_PREFIX + computeHash(data, 0) + "\n").getBytes(StandardCharsets.ISO_8859_1));
      }
      out.write(data);
    }
    finally {
      out.close();
    }

    // Listeners are told only after the file is closed. An exception from one reaches the caller,
    // and later listeners are not told.
    if (notifyListeners) {
      EventListener[] list = listeners.getEventListeners();
      if (list.length > 0) {
        PropertiesUtilsEvent event = new PropertiesUtilsEvent(PropertiesUtils.class, file);
        for (EventListener listener : list) {
          ((PropertiesUtilsListener) listener).onProfileSaved(event);
        }
      }
    }
  }

  /**
   * Returns the items of a comma separated list property, trimmed, empty items
   * left out. When the property is absent the default value is split instead.
   */
  public static String[] getPropertyList(Properties properties, String key, String defaultValue) {
    // E.g. "a, ,b," gives {"a", "b"}; an absent property with a null default gives an empty array.
    String value = properties.getProperty(key, defaultValue);
    List items = new ArrayList();
    if (value != null) {
      StringTokenizer tokens = new StringTokenizer(value, LIST_SEPARATORS);
      while (tokens.hasMoreTokens()) {
        String item = tokens.nextToken().trim();
        if (item.length() > 0) {
          items.add(item);
        }
      }
    }
    return (String[]) items.toArray(new String[items.size()]);
  }

  /**
   * Returns an int property, or the default value when it is absent or not a
   * number.
   */
  public static int getIntProperty(Properties properties, String key, int defaultValue) {
    String value = properties.getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      // E.g. " 42 " gives 42; "4.2" or "3000000000" (beyond int range) gives the default.
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Returns a long property, or the default value when it is absent or not a
   * number.
   */
  public static long getLongProperty(Properties properties, String key, long defaultValue) {
    String value = properties.getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong(value.trim());
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Returns a boolean property ("true" or "false", any case), or the default
   * value when it is absent or neither.
   */
  public static boolean getBooleanProperty(Properties properties, String key, boolean defaultValue) {
    String value = properties.getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    // E.g. "yes" or "1" gives the default.
    value = value.trim();
    if (value.equalsIgnoreCase("true")) {
      return true;
    }
    if (value.equalsIgnoreCase("false")) {
      return false;
    }
    return defaultValue;
  }

  /**
   * Parses a date/time property in the GMT time zone with the first of the
   * given formats that fits the whole value. A time-only format such as
   * <code>HH:mm</code> thus gives the milliseconds since midnight.
   *
   * @return the date, or the default value when the property is absent or
   *         fits no format
   */
  public static Date getGMTDateProperty(Properties properties, String key, String[] formats, Date defaultValue) {
    String value = properties.getProperty(key);
    if (value == null || formats == null) {
      return defaultValue;
    }
    value = value.trim();
    for (int i = 0; i < formats.length; i++) {
      // An invalid pattern throws IllegalArgumentException here.
      SimpleDateFormat format = new SimpleDateFormat(formats[i]);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      // Parsing is strict and the whole value must be consumed, so "07:30x" fits no format. With
      // "HH:mm", "07:30" gives 27,000,000 ms.
      format.setLenient(false);
      ParsePosition position = new ParsePosition(0);
      Date date = format.parse(value, position);
      if (date != null && position.getIndex() == value.length()) {
        return date;
      }
    }
    return defaultValue;
  }

  /**
   * Checks that every key has a value.
   *
   * @throws ProfileException
   *           naming the first key that is missing
   */
  public static void confirmPropertiesExist(Properties properties, String[] keys) {
    for (int i = 0; i < keys.length; i++) {
      // getProperty also looks in the defaults; an empty value counts as present.
      if (properties.getProperty(keys[i]) == null) {
        throw new ProfileException("Missing profile setting: " + keys[i]);
      }
    }
  }

  /**
   * Returns the default locale as a string, e.g. <code>en_NZ</code>.
   */
  public static String getLocaleAsString() {
    return Locale.getDefault().toString();
  }

  /**
   * Returns the id of the default time zone, e.g. <code>Pacific/Auckland</code>.
   */
  public static String getTimeZoneAsString() {
    return TimeZone.getDefault().getID();
  }

  /**
   * Creates a new installation id and records it in the given installation id
   * file (when a file name is given), replacing the previous one.
   *
   * @return the new installation id
   */
  public static String getNewInstallationId(String installationIdFile) {
    // A 36-character random UUID; the file is overwritten and gets no line end.
    String id = java.util.UUID.randomUUID().toString();
    // A null or empty file name only creates the id.
    if (installationIdFile != null && installationIdFile.length() > 0) {
      try {
        OutputStream out = new FileOutputStream(installationIdFile);
        try {
          out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        }
        finally {
          out.close();
        }
      }
      catch (IOException e) {
        throw new ProfileException("Unable to write the installation id to " + installationIdFile, e);
      }
    }
    return id;
  }

  // The offset of the content after the hash line, or -1 when not hashed.
  private static int getBodyStart(byte[] data) {
    byte[] prefix = HASH_PREFIX.getBytes(StandardCharsets.ISO_8859_1);
    if (data.length < prefix.length) {
      return -1;
    }
    for (int i = 0; i < prefix.length; i++) {
      if (data[i] != prefix[i]) {
        return -1;
      }
    }
    int end = lineEnd(data);
    // The body starts after the line feed; without one it is empty and starts at data.length.
    return end < data.length ? end + 1 : end;
  }

  // The offset of the first line feed, or the data length.
  private static int lineEnd(byte[] data) {
    for (int i = 0; i < data.length; i++) {
      if (data[i] == '\n') {
        return i;
      }
    }
    return data.length;
  }

  private static String computeHash(byte[] data, int offset) {
    try {
      MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
      digest.update(data, offset, data.length - offset);
      byte[] hash = digest.digest();
      StringBuffer hex = new StringBuffer();
      for (int i = 0; i < hash.length; i++) {
        // Two hex digits per byte, high nibble first; & 0xf drops the sign of negative bytes. E.g.
        // byte 0xAF (-81) gives "af"; SHA-256 gives 64 characters.
        hex.append(Character.forDigit((hash[i] >> 4) & 0xf, 16));
        hex.append(Character.forDigit(hash[i] & 0xf, 16));
      }
      return hex.toString();
    }
    catch (NoSuchAlgorithmException e) {
      // Every Java platform must support SHA-256, so this is not expected.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }
}
