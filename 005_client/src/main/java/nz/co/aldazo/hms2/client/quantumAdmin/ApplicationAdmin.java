/*
 * Launches a separate Java process for the main application or for an updater, and controls a
 * running instance over a socket. Each start path builds an argument array from the decoded string
 * table, the online profile and system properties, then passes it to runCommandInDir, which pumps
 * the child's streams into the caller's output. stopApplication and isApplicationRunning send one
 * text request through sendRequest to a port read from the online profile. The public static
 * launchFlag changes several of these results, so it should be set before any call.
 */
package nz.co.aldazo.hms2.client.quantumAdmin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.QuantumRepresentative;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.exception.ServerException;
import nz.co.aldazo.hms2.util.PumpStreamHandler;
import nz.co.aldazo.hms2.util.SystemInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class ApplicationAdmin
{
  /**
   * When nonzero, this changes the executable path, the memory fallback, and whether
   * ServiceException.stateFlag is flipped. Each method reads it once into a local.
   */
  public static int launchFlag;
  /**
   * Fallback home directory used by getHmsHome when the system property is absent or empty.
   */
  private static final File hmsHomeDir;
  /**
   * Every method picks entries by fixed index, so it relies on the static block having filled all
   * needed positions.
   */
  private static final String[] commandStrings;
  
  static
  {
    // Forty-seven slots must cover the chunks of both blocks; one more chunk would overflow the
    // array.
    String[] strings = new String[47];
    int count = 0;
    String encoded = "";
    int encodedLength = ""
      .length();
    // The initial value is only the first chunk's length; each later length is read from the
    // character that follows the previous chunk.
    int chunkLength = '\t';
    int pos = -1;
    boolean secondPart = false;
    // Decodes two length-prefixed, XOR-masked blocks into the string table
    for (;;)
    {
      // Starting at -1 puts the first chunk at index 0; later increments step over the length
      // character.
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      int n = 0;
      do
      {
        int mask;
        // The mask repeats every seven characters and restarts for each chunk, because n is reset
        // per chunk.
        switch (n % 7)
        {
        case 0: 
          mask = 90;
          break;
        case 1: 
          mask = 100;
          break;
        case 2: 
          mask = 100;
          break;
        case 3: 
          mask = 101;
          break;
        case 4: 
          mask = 127;
          break;
        case 5: 
          mask = 34;
          break;
        default: 
          mask = 19;
        }
        chars[n] = (char)(chars[n] ^ mask);
        n++;
      } while (n < chars.length);
      strings[(count++)] = new String(chars).intern();
      // If the block has more data, the character at pos gives the next chunk's length; otherwise
      // the loop ends or moves on to the second block.
      if ((pos += chunkLength) < encodedLength)
      {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      if (secondPart) {
        break;
      }
      secondPart = true;
      encoded = "";
      encodedLength = "".length();
      chunkLength = '\b';
      pos = -1;
    }
    commandStrings = strings;
    hmsHomeDir = FileUtils.getFixedPath("");
  }
  
  /**
   * Returns once the child starts and does not wait for it to exit.
   */
  public static void startApplication(OutputStream output, OutputStream errorOutput)
    throws IOException
  {
    String[] command = buildStartCommand();
    Debug.debug(commandStrings[10]);
    runCommand(command, output, errorOutput);
    Debug.debug(commandStrings[39]);
  }
  
  /**
   * The memory option and fixed options come first, then the class path and the entry at index 3,
   * and the startup argument pairs go last.
   */
  private static String[] buildStartCommand()
    throws IOException
  {
    List command = new ArrayList();
    command.add(getJavaExecutable());
    String maxMemory = getMaxMemory();
    command.add(commandStrings[1] + maxMemory);
    command.add(commandStrings[26]);
    command.add(commandStrings[2] + SystemProfile.getProfileSetting(commandStrings[35]));
    command.add(commandStrings[30]);
    command.add(buildClassPath());
    command.add(commandStrings[3]);
    Collections.addAll(command, getQuantumStartupArguments());
    return (String[])command.toArray(new String[command.size()]);
  }
  
  /**
   * With the property set, the result is the property plus a separator and an OS-specific
   * sub-path; without it, the result is a bare OS-specific default. A nonzero flag appends the
   * other platform's pieces too, so on Windows with the property set and the flag on, four parts
   * are joined.
   */
  private static String getJavaExecutable()
  {
    StringBuilder builder = new StringBuilder();
    int flag = launchFlag;
    String property = System.getProperty(commandStrings[46]);
    boolean hasProperty = (property != null) && (property.length() > 0);
    if (hasProperty)
    {
      builder.append(property);
      if (SystemInfo.isWindows())
      {
        builder.append(File.separator).append(joinPath(commandStrings[42], commandStrings[8]));
        // a set flag also appends the non-Windows suffix
        if (flag != 0) {
          builder.append(File.separator).append(joinPath(commandStrings[33], commandStrings[5]));
        }
      }
      else
      {
        builder.append(File.separator).append(joinPath(commandStrings[33], commandStrings[5]));
      }
    }
    // a set flag also appends the default executable
    if ((!hasProperty) || (flag != 0))
    {
      if (SystemInfo.isWindows())
      {
        builder.append(commandStrings[41]);
        if (flag != 0) {
          builder.append(commandStrings[27]);
        }
      }
      else
      {
        builder.append(commandStrings[27]);
      }
    }
    return builder.toString();
  }
  
  private static void runCommand(String[] command, OutputStream output, OutputStream errorOutput)
    throws IOException
  {
    runCommandInDir(command, output, errorOutput, null, false);
  }
  
  /**
   * The child's stdout and stderr both go to output; errorOutput gets only failure text. A null
   * environment makes the child inherit this process's environment.
   */
  private static void runCommandInDir(String[] command, OutputStream output, OutputStream errorOutput, File workingDir, boolean waitForExit)
    throws IOException
  {
    PumpStreamHandler streamHandler = new PumpStreamHandler(output, output);
    Process process = null;
    try
    {
      process = Runtime.getRuntime().exec(command, null, workingDir);
      streamHandler.setProcessInputStream(process.getOutputStream());
      streamHandler.setProcessOutputStream(process.getInputStream());
      streamHandler.setProcessErrorStream(process.getErrorStream());
      streamHandler.start();
      if (waitForExit) {
        try
        {
          process.waitFor();
        }
        catch (InterruptedException e) {}
      }
    }
    catch (IOException e)
    {
      if (process != null)
      {
        process.destroy();
        errorOutput.write(commandStrings[6].getBytes());
      }
      String message = commandStrings[11] + e.getMessage();
      errorOutput.write(message.getBytes());
      Debug.debug(message);
    }
  }
  
  public static void startUpdater(OutputStream output, OutputStream errorOutput, File workingDir)
    throws IOException
  {
    // Same as the four-argument form without waiting for the updater to exit.
    startUpdater(output, errorOutput, workingDir, false);
  }
  
  public static void startUpdater(OutputStream output, OutputStream errorOutput, File workingDir, boolean waitForExit)
    throws IOException
  {
    String[] command = buildUpdaterCommand();
    runCommandInDir(command, output, errorOutput, workingDir, waitForExit);
  }
  
  @Deprecated
  private static String[] buildUpdaterCommand()
    throws IOException
  {
    List command = new ArrayList();
    command.add(getJavaExecutable());
    command.add(commandStrings[9]);
    command.add(buildClassPath());
    command.add(commandStrings[17]);
    Collections.addAll(command, getQuantumStartupArguments());
    command.add(commandStrings[18]);
    command.add(commandStrings[13]);
    return (String[])command.toArray(new String[command.size()]);
  }
  
  /**
   * The response is ignored; connection and port errors reach the caller.
   */
  public static void stopApplication()
    throws Exception
  {
    sendRequest(commandStrings[24]);
  }
  
  /**
   * A refused connection means nothing is listening and gives false. Other exceptions propagate,
   * and the reply is compared without regard to case.
   */
  public static boolean isApplicationRunning()
    throws Exception
  {
    try
    {
      String response = sendRequest(commandStrings[16]);
      Debug.debug(commandStrings[12] + response + commandStrings[31] + commandStrings[4] + commandStrings[7]);
      return response.equalsIgnoreCase(commandStrings[19]);
    }
    catch (ConnectException e) {}
    return false;
  }
  
  /**
   * Opens a fresh socket per call; synchronized keeps concurrent callers from overlapping. The
   * platform default charset encodes the request and decodes the reply.
   */
  private static synchronized String sendRequest(String request)
    throws Exception
  {
    Socket socket = null;
    try
    {
      socket = new Socket(commandStrings[21], getServerPort());
      socket.setSoTimeout(60000);
      OutputStream outputStream = socket.getOutputStream();
      outputStream.write(request.getBytes());
      outputStream.flush();
      InputStream inputStream = socket.getInputStream();
      ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // Reads at least once, then keeps reading only while bytes are already buffered.
      do
      {
        responseStream.write(buffer, 0, inputStream.read(buffer));
      } while (inputStream.available() > 0);
      responseStream.close();
      byte[] responseBytes = responseStream.toByteArray();
      String response = new String(responseBytes);
      return response;
    }
    finally
    {
      // Closes the socket on success and on every exception.
      if (socket != null) {
        socket.close();
      }
    }
  }
  
  private static Properties fetchOnlineProfile()
    throws IOException
  {
    return QuantumRepresentative.getOnlineProfile();
  }
  
  /**
   * A missing property makes parseInt throw NumberFormatException, so a null value reports the
   * same error as text that is not a number.
   */
  private static int getServerPort()
    throws ServerException
  {
    String value = null;
    int port;
    try
    {
      value = fetchOnlineProfile().getProperty(commandStrings[43]);
      port = Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
      throw new ServerException(commandStrings[14] + value);
    }
    catch (IOException e)
    {
      throw new ServerException(commandStrings[20], e);
    }
    // Accepts 1 to 65534: "8080" passes, while "0" and "65535" are rejected.
    if ((port <= 0) || (port >= 65535)) {
      throw new ServerException(commandStrings[15] + port + commandStrings[28]);
    }
    return port;
  }
  
  public static String getMaxMemory()
    throws IOException
  {
    int flag = launchFlag;
    String value = fetchOnlineProfile().getProperty(commandStrings[32]);
    // An empty suffix matches every string, so only a null value takes the default.
    if ((value == null) || (!value.endsWith("")))
    {
      value = commandStrings[44];
    }
    else
    {
      try
      {
        // The last character is dropped before parsing, so "512m" gives 512 and is kept as is,
        // while "32m" gives 32 and is replaced.
        int megabytes = Integer.parseInt(value.substring(0, value.length() - 1));
        if (megabytes < 64) {
          value = commandStrings[25];
        }
      }
      catch (Exception e)
      {
        // Text such as "abc" fails to parse; a nonzero flag then uses the same default as a null
        // value.
        value = commandStrings[38];
        if (flag != 0) {
          value = commandStrings[44];
        }
      }
    }
    return value;
  }
  
  public static String buildClassPath()
  {
    // On Windows, a table entry is joined to a three-part file path; elsewhere, two entries are
    // joined directly.
    return SystemUtils.IS_OS_WINDOWS ? concatenate(new String[] {commandStrings[22], 
      joinPath(new String[] { commandStrings[29], commandStrings[23], commandStrings[0] }) }) : concatenate(new String[] { commandStrings[36], commandStrings[37] });
  }
  
  public static String getHmsHome()
    throws IOException
  {
    String property = System.getProperty(commandStrings[45]);
    // An empty property counts as unset and falls back to the canonical form of hmsHomeDir.
    return (property == null) || (property.length() == 0) ? hmsHomeDir.getCanonicalPath() : property;
  }
  
  public static String[] getQuantumStartupArguments()
    throws IOException
  {
    int flag = launchFlag;
    // Two option entries, each followed by its directory value.
    String[] arguments = { commandStrings[40], 
      getHmsHome(), commandStrings[34], QuantumRepresentative.getHmsonlineHome() };
    if (flag != 0) {
      // Both start paths call this, so every launch with the flag set flips the shared state
      // again, and the result depends on how many calls have been made.
      ServiceException.stateFlag = !ServiceException.stateFlag;
    }
    return arguments;
  }
  
  private static String concatenate(String... parts)
  {
    // Both branches join with no separator, so the result is the same on every OS.
    return SystemUtils.IS_OS_WINDOWS ? StringUtils.join(parts, "") : StringUtils.join(parts, "");
  }
  
  private static String joinPath(String... parts)
  {
    // Uses the platform separator, so the path differs between Windows and other systems.
    return StringUtils.join(parts, File.separator);
  }
}
