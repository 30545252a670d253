package nz.co.aldazo.hms2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import mslinks.ShellLink;
import mslinks.ShellLinkException;

/**
 * A Windows shortcut (.lnk file): <code>&lt;folder&gt;/&lt;name&gt;.lnk</code>.
 * The file is read and written by the mslinks library. Saving resolves the
 * Windows target path and so works on Windows only; {@link #getDirectory(String)}
 * finds the Windows shell folders and gives null elsewhere.
 */
public class JShellLinkZalnoRen {

  private static final String LINK_SUFFIX = ".lnk";

  /** The registry key holding the current user's shell folders. */
  private static final String SHELL_FOLDERS_KEY =
      "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

  /** Shell folder names (as asked for) and their registry value names. */
  private static final Map SHELL_FOLDERS = new HashMap();

  static {
    SHELL_FOLDERS.put("desktop", "Desktop");
    SHELL_FOLDERS.put("favorites", "Favorites");
    SHELL_FOLDERS.put("personal", "Personal");
    SHELL_FOLDERS.put("programs", "Programs");
    SHELL_FOLDERS.put("recent", "Recent");
    SHELL_FOLDERS.put("sendto", "SendTo");
    SHELL_FOLDERS.put("start_menu", "Start Menu");
    SHELL_FOLDERS.put("startup", "Startup");
  }

  private String folder;
  private String name;
  private String path;
  private String arguments;
  private String workingDirectory;
  private String iconLocation;
  private int iconIndex;
  private String description;
  private boolean forAllUser;

  public JShellLinkZalnoRen() {
  }

  public JShellLinkZalnoRen(String folder, String name) {
    this.folder = folder;
    this.name = name;
  }

  /**
   * Returns the path of a Windows shell folder ("desktop", "personal",
   * "programs", "startup", "start_menu", ..., or "program_files"), or null if
   * it is unknown or the system is not Windows.
   */
  public static String getDirectory(String shellFolderName) {
    // Any system whose os.name does not start with "Windows" gets null, as does a null name.
    if (!System.getProperty("os.name", "").startsWith("Windows") || shellFolderName == null) {
      return null;
    }
    // Names are matched in lower case, so "Desktop" and "desktop" are the same.
    String key = shellFolderName.toLowerCase();
    if (key.equals("program_files")) {
      // Taken from the environment, not the registry; null if the variable is unset.
      return System.getenv("ProgramFiles");
    }
    String valueName = (String) SHELL_FOLDERS.get(key);
    if (valueName == null) {
      return null;
    }
    try {
      // Errors are merged into the output so only one stream is read. The output is read to its
      // end before waitFor, so the process never waits on a full pipe.
      Process process = new ProcessBuilder("reg", "query", SHELL_FOLDERS_KEY, "/v", valueName)
          .redirectErrorStream(true).start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String result = null;
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          int type = line.indexOf("REG_SZ");
          // A matching line holds the value name, the type and the data, e.g. "    Desktop
          // REG_SZ    <path>"; the data after REG_SZ is kept. A value of another type gives null,
          // and the last matching line wins.
          if (line.trim().startsWith(valueName) && type != -1) {
            result = line.substring(type + "REG_SZ".length()).trim();
          }
        }
      }
      finally {
        reader.close();
      }
      process.waitFor();
      return result;
    }
    catch (IOException e) {
      return null;
    }
    catch (InterruptedException e) {
      // The interrupt flag is set again so the caller can still see it.
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /**
   * Reads the shortcut file.
   *
   * @throws IllegalStateException
   *           if it can't be read
   */
  public void load() {
    try {
      ShellLink link = new ShellLink(getFile());
      path = link.resolveTarget();
      arguments = link.getCMDArgs();
      workingDirectory = link.getWorkingDir();
      iconLocation = link.getIconLocation();
      // The description maps to the link's name string.
      iconIndex = link.getHeader().getIconIndex();
      description = link.getName();
    }
    catch (IOException e) {
      throw new IllegalStateException("Unable to read the shortcut " + getFile() + ": " + e.getMessage(), e);
    }
    catch (ShellLinkException e) {
      throw new IllegalStateException("Invalid shortcut " + getFile() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Writes the shortcut file.
   *
   * @throws IllegalStateException
   *           if it can't be written
   */
  public void save() {
    ShellLink link = new ShellLink();
    link.setTarget(path);
    if (arguments != null) {
      link.setCMDArgs(arguments);
    }
    if (workingDirectory != null) {
      link.setWorkingDir(workingDirectory);
    }
    if (iconLocation != null) {
      link.setIconLocation(iconLocation);
    }
    // The icon index is always written, 0 unless set.
    link.getHeader().setIconIndex(iconIndex);
    if (description != null) {
      link.setName(description);
    }
    try {
      link.saveTo(getFile().getPath());
    }
    catch (IOException e) {
      throw new IllegalStateException("Unable to write the shortcut " + getFile() + ": " + e.getMessage(), e);
    }
    catch (RuntimeException e) {
      // the library resolves the Windows target path, which fails elsewhere
      throw new IllegalStateException("Unable to write the shortcut " + getFile() + ": " + e, e);
    }
  }

  private File getFile() {
    // With a null folder the file is just name.lnk, relative to the working directory.
    return new File(folder, name + LINK_SUFFIX);
  }

  public void setFolder(String folder) {
    this.folder = folder;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Sets whether the shortcut is one for all the users of the machine (its
   * folder is then an all-users folder).
   */
  public void setForAllUser(boolean forAllUser) {
    this.forAllUser = forAllUser;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getArguments() {
    return arguments;
  }

  public void setArguments(String arguments) {
    this.arguments = arguments;
  }

  public String getWorkingDirectory() {
    return workingDirectory;
  }

  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public String getIconLocation() {
    return iconLocation;
  }

  public void setIconLocation(String iconLocation) {
    this.iconLocation = iconLocation;
  }

  public int getIconIndex() {
    return iconIndex;
  }

  public void setIconIndex(int iconIndex) {
    this.iconIndex = iconIndex;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
