package nz.co.aldazo.hms2.tool;

/*********************************************************************
 * Shared constants.
 *********************************************************************/
public interface GraBase {

    public static final int ONE_SECOND = 1000;
    public static final int PROGRESS_FULLBAR = 100;
    public static final String EDITOR = "EDITOR";
    public static final String APPLICATION = "APPLICATION";
    public static final String INSTALLER = "INSTALLER";
}
