package nz.co.aldazo.hms2.tool;

/**
 * IRefreshStatus interface, used for refreshing the status.
 */

public interface IRefreshStatus {

    /**
     * Refreshes the status.
     */

    public void refreshStatus();
}
