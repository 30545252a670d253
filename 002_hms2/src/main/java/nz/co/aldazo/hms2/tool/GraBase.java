package nz.co.aldazo.hms2.tool;

import javax.swing.JPanel;

/*********************************************************************
 * Shared constants, and the methods of the panels of the GRA tasks.
 *********************************************************************/
public interface GraBase {

    /**
     * @return the title of the panel
     */
    public String getTitle();

    /**
     * @return the panel
     */
    public JPanel getContentPane();

    public static final int ONE_SECOND = 1000;
    public static final int PROGRESS_FULLBAR = 100;
    public static final String EDITOR = "EDITOR";
    public static final String APPLICATION = "APPLICATION";
    public static final String INSTALLER = "INSTALLER";
}
