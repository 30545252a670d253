/*
 * Carries the settings for downloading one URL: Downloader.download fills a new instance for each
 * URL through the setters, and DownloaderFile.downloadFile reads them back through the getters.
 * The setters store values without any checks, so a field that was never set is returned as null.
 * The primitive values are snapshots taken at the moment they are set, while the listener lists
 * and the status object are shared with the caller.
 */
package nz.co.aldazo.hms2.client.update;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * 功能：下载文件参数类定义
 * 
 */
public class DownloaderFileParameters {
    /**
     * 路径
     */
    private URL url;

    /**
     * 下载路径
     */
    private File downloadDirectory;

    /**
     * 文件下载事件监听器列表
     */
    private List<FileDownloadListener> fileDownloadListenerList;

    /**
     * 执行
     */
    private boolean running;

    /**
     * 已经下载的字节数
     */
    private long bytesDownloaded;

    /**
     * 下载事件监听器列表
     */
    private List<DownloadListener> downloadListenerList;

    /**
     * 更新信息
     */
    private UpdateStatus updateStatus;

    /**
     * 是否使用HTTP验证
     */
    private boolean useHttpAuthentication;

    /**
     * 编码后的用户名和密码
     */
    private String encodedLoginPass;

    /**
     * 功能：获取路径
     */
    public URL getUrl() {
        return url;
    }

    /**
     * 功能：设置路径
     */
    public void setUrl(URL url) {
        this.url = url;
    }

    /**
     * 功能：获取保存路径
     */

    public File getDownloadDirectory() {
        return downloadDirectory;
    }

    /**
     * 功能：设置保存路径
     */
    public void setDownloadDirectory(File downloadDirectory) {
        this.downloadDirectory = downloadDirectory;
    }

    /**
     * 功能：获取文件下载事件监听器列表
     */
    public List<FileDownloadListener> getFileDownloadListenerList() {
        return fileDownloadListenerList;
    }

    /**
     * 功能：设置文件下载事件监听器列表
     */
    public void setFileDownloadListenerList(List<FileDownloadListener> fileDownloadListenerList) {
        // Stores the caller's list itself rather than a copy, so listeners added to that list
        // later are still seen by downloadFile.
        this.fileDownloadListenerList = fileDownloadListenerList;
    }

    /**
     * 功能：获取运行状态
     */
    public boolean isRunning() {
        // A snapshot: a later change to the Downloader's own running flag does not reach a
        // download that has already been given this value.
        return running;
    }

    /**
     * 功能：设置运行状态
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * 功能：获取已经下载的字节数
     */
    public long getBytesDownloaded() {
        // This is only the starting total; downloadFile adds to its own local copy and reports
        // progress through UpdateStatus, never back into this field.
        return bytesDownloaded;
    }

    /**
     * 功能：设置已经下载的字节数
     */
    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    /**
     * 功能：获取下载事件监听器列表
     */
    public List<DownloadListener> getDownloadListenerList() {
        return downloadListenerList;
    }

    /**
     * 功能：设置下载事件监听器列表
     */
    public void setDownloadListenerList(List<DownloadListener> downloadListenerList) {
        this.downloadListenerList = downloadListenerList;
    }

    /**
     * 功能：获取更新信息
     */
    public UpdateStatus getUpdateStatus() {
        return updateStatus;
    }

    /**
     * 功能：设置更新信息
     */
    public void setUpdateStatus(UpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
    }

    /**
     * 功能：是否使用HTTP验证
     */
    public boolean isUseHttpAuthentication() {
        return useHttpAuthentication;
    }

    /**
     * 功能：设置是否使用HTTP验证
     */
    public void setUseHttpAuthentication(boolean useHttpAuthentication) {
        this.useHttpAuthentication = useHttpAuthentication;
    }

    /**
     * 功能：获取编码后的用户名和密码
     */
    public String getEncodedLoginPass() {
        // Stays null when Downloader has authentication turned off, since it only encodes
        // credentials in that case; downloadFile reads it only when the authentication flag is
        // true.
        return encodedLoginPass;
    }

    /**
     * 功能：设置编码后的用户名和密码
     */
    public void setEncodedLoginPass(String encodedLoginPass) {
        this.encodedLoginPass = encodedLoginPass;
    }
}
