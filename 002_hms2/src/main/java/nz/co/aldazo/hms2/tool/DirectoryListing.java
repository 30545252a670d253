package nz.co.aldazo.hms2.tool;

import nz.co.aldazo.hms2.FileUtils;

/**
 * Lists the contents of a directory.
 */
public class DirectoryListing {

  public String[] dirlist(String path) {
    String[] result = FileUtils.getFixedPath(path).list();
    return result;
  }

}
