package nz.co.aldazo.hms2.tool.threads;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.tool.IRefreshStatus;

/**
 * Refreshes a status display at a fixed rate, for as long as the application runs.
 */
public class RefreshStatusThread implements Runnable {

    private final IRefreshStatus refreshable;
    private final long refreshRateMs;

    /**
     * @param refreshable the status display to refresh
     * @param refreshRateMs the time between two refreshes in milliseconds
     */
    public RefreshStatusThread(IRefreshStatus refreshable, long refreshRateMs) {
        this.refreshable = refreshable;
        this.refreshRateMs = refreshRateMs;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Sleeps before refreshing, so the first refresh comes refreshRateMs after the
                // start; refreshRateMs must not be negative.
                Thread.sleep(refreshRateMs);
                refreshable.refreshStatus();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Debug.debug("Refreshing the status failed", e);
            }
        }
    }
}
