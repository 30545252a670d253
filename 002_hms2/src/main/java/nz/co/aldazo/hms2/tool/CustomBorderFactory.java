package nz.co.aldazo.hms2.tool;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
* Creates the borders used by the editors.
*/
public class CustomBorderFactory {

  private CustomBorderFactory() {
  }

  /**
  * Creates a titled border with an empty inner margin.
  *
  * @param title the title of the border
  * @return the border
  */
  public static Border createTitledBorder(String title) {
    // The spaces keep the title clear of the border line. The empty border adds a 5-pixel inner
    // margin.
    return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(" " + title + " "), BorderFactory.createEmptyBorder(5, 5, 5, 5));
  }

}
