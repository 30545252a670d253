package nz.co.aldazo.hms2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the application's resources: first on the class path, then as files
 * relative to the working directory (the installation directory).
 */
public class Resources {

  private Resources() {
  }

  private static ClassLoader getClassLoader() {
    // The context class loader wins when set; otherwise this class's loader is used.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return (loader != null) ? loader : Resources.class.getClassLoader();
  }

  /**
   * Returns the URL of a resource, or null if there is none.
   */
  public static URL getResourceAsURL(String name) {
    // The class path wins over the file; a relative file name is taken from the working directory.
    URL url = getClassLoader().getResource(name);
    if (url == null) {
      File file = new File(name);
      if (file.exists()) {
        try {
          url = file.getAbsoluteFile().toURI().toURL();
        }
        catch (MalformedURLException e) {
          url = null;
        }
      }
    }
    return url;
  }

  /**
   * Opens a resource, or returns null if there is none.
   */
  public static InputStream getResourceAsInputStream(String name) {
    URL url = getResourceAsURL(name);
    if (url == null) {
      return null;
    }
    try {
      // The caller must close the stream. An open failure gives null, as a missing resource does.
      return url.openStream();
    }
    catch (IOException e) {
      return null;
    }
  }

  /**
   * Returns the file of a resource that is a file on disk, or null.
   */
  public static File getResourceAsFile(String name) {
    URL url = getResourceAsURL(name);
    // A resource inside a jar has a jar: URL and gives null.
    if (url == null || !"file".equals(url.getProtocol())) {
      return null;
    }
    try {
      return new File(url.toURI());
    }
    catch (URISyntaxException e) {
      // toURI fails on URLs with unescaped characters; the raw path may then still hold escapes
      // such as %20.
      return new File(url.getPath());
    }
  }

  /**
   * Returns the files (not the sub-directories) of a resource directory, from
   * every directory and jar of the class path that holds it, and from the
   * directory of that name in the working directory.
   */
  public static URL[] getResources(String directory) throws IOException {
    // Class loader names use '/' with no trailing slash; the local directory below uses the name
    // as given.
    String path = directory.replace('\\', '/');
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    List result = new ArrayList();
    Enumeration e = getClassLoader().getResources(path);
    while (e.hasMoreElements()) {
      addEntries((URL) e.nextElement(), path, result);
    }
    // When the working directory is itself on the class path, its files appear twice; duplicates
    // are not removed.
    File local = new File(directory);
    if (local.isDirectory()) {
      addEntries(local.getAbsoluteFile().toURI().toURL(), path, result);
    }
    return (URL[]) result.toArray(new URL[result.size()]);
  }

  /**
   * Returns the names of the classes found in the given packages (by name,
   * e.g. <code>nz.co.aldazo.hms2.processor</code>), inner classes included.
   * They are not filtered by type: the only caller passes null.
   */
  public static String[] getClassNames(String[] packages, Class type) {
    List names = new ArrayList();
    for (int i = 0; i < packages.length; i++) {
      String path = packages[i].replace('.', '/');
      URL[] entries;
      try {
        entries = getResources(path);
      }
      catch (IOException e) {
        // A package whose lookup fails is skipped.
        continue;
      }
      for (int j = 0; j < entries.length; j++) {
        String file = entries[j].getFile();
        if (!file.endsWith(".class")) {
          continue;
        }
        // E.g. ".../processor/Foo$Bar.class" gives "nz.co.aldazo.hms2.processor.Foo$Bar".
        String simpleName = file.substring(file.lastIndexOf('/') + 1, file.length() - ".class".length());
        String className = packages[i] + "." + simpleName;
        // Each name is kept once, since the same class may come from several directories or jars.
        if (!names.contains(className)) {
          names.add(className);
        }
      }
    }
    return (String[]) names.toArray(new String[names.size()]);
  }

  // Adds the files of a directory URL (file: or jar:) to the list.
  private static void addEntries(URL directoryUrl, String path, List result) throws IOException {
    if ("file".equals(directoryUrl.getProtocol())) {
      File dir;
      try {
        dir = new File(directoryUrl.toURI());
      }
      catch (URISyntaxException e) {
        dir = new File(directoryUrl.getPath());
      }
      File[] files = dir.listFiles();
      // listFiles gives null when the path is not a directory or can't be read.
      if (files == null) {
        return;
      }
      for (int i = 0; i < files.length; i++) {
        if (files[i].isFile()) {
          result.add(files[i].toURI().toURL());
        }
      }
    }
    else if ("jar".equals(directoryUrl.getProtocol())) {
      URLConnection connection = directoryUrl.openConnection();
      if (!(connection instanceof JarURLConnection)) {
        return;
      }
      JarFile jar = ((JarURLConnection) connection).getJarFile();
      String prefix = path + "/";
      String jarUrl = directoryUrl.toString();
      // E.g. "jar:file:/a.jar!/x/y" gives the base "jar:file:/a.jar!/", to which entry names are
      // appended.
      jarUrl = jarUrl.substring(0, jarUrl.indexOf("!/") + 2);
      for (Enumeration e = jar.entries(); e.hasMoreElements();) {
        JarEntry entry = (JarEntry) e.nextElement();
        String entryName = entry.getName();
        // Only direct children: no '/' after the prefix, so files in sub-directories are left out.
        if (!entry.isDirectory() && entryName.startsWith(prefix)
            && entryName.indexOf('/', prefix.length()) == -1) {
          result.add(new URL(jarUrl + entryName));
        }
      }
    }
  }
}
