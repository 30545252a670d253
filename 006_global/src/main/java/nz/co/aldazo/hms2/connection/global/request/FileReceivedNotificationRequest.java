package nz.co.aldazo.hms2.connection.global.request;

/**
 * Tells the connection server how many files, and bytes, have been received in this connection.
 */
public class FileReceivedNotificationRequest extends ConnectionServiceRequestImpl {

    /**
     * Primitives, so both counts are always sent, as 0 when never set.
     */
    private int fileCount;
    private long byteCount;

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public long getByteCount() {
        return byteCount;
    }

    public void setByteCount(long byteCount) {
        this.byteCount = byteCount;
    }
}
