package nz.co.aldazo.hms2.client.update;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.exception.DownloadException;

import org.bouncycastle.util.encoders.Base64;

/**
 * 下载器，管理所有的下载者
 * 
 */
class Downloader {

    /**
     * 下载监听器列表
     */
    private List<DownloadListener> downloadListeners;

    /**
     * 文件下载监听器
     */
    private List<FileDownloadListener> fileDownloadListeners;

    /**
     * 已经下载的字节数
     */
    private long bytesDownloaded;

    /**
     * 是否运行
     */
    private boolean running;

    /**
     * 更新状态
     */
    private UpdateStatus updateStatus;

    /**
     * 是否使用http认证
     */
    private boolean useHttpAuthentication;

    /**
     * 编码后的登录密码
     */
    private String encodedLoginPass;

    private static final String[] strings;

    // decodes the obfuscated string table
    static {
        String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u001c';
        int position = -1;
        outer: while (true) {
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                int limit = charCount;
                char[] buffer = chars;
                int pending;
                if (charCount <= 1) {
                    pending = 0;
                } else {
                    pending = 1;
                }
                while (true) {
                    if (pending != 0) {
                        if ((limit = limit) <= charIndex) {
                            String value = new String(buffer).intern();
                            int remaining = limit;
                            switch (currentPass) {
                                case 0:
                                    decoded[index++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    strings = decoded;
                                    break outer;
                                default:
                                    decoded[index++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u000e';
                                    position = -1;
                                    break;
                            }
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            pass = 0;
                            break;
                        }
                        pending = 0;
                        continue;
                    }
                    char[] target = buffer;
                    int targetIndex = charIndex;
                    while (true) {
                        char current = target[targetIndex];
                        int key;
                        switch (charIndex % 7) {
                            case 0:
                                key = 87;
                                break;
                            case 1:
                                key = 73;
                                break;
                            case 2:
                                key = 111;
                                break;
                            case 3:
                                key = 74;
                                break;
                            case 4:
                                key = 29;
                                break;
                            case 5:
                                key = 75;
                                break;
                            default:
                                key = 23;
                                break;
                        }
                        target[targetIndex] = (char) (current ^ key);
                        charIndex++;
                        if ((limit = limit) != 0) {
                            pending = 1;
                            break;
                        }
                        target = buffer;
                        targetIndex = limit;
                    }
                }
            }
        }
    }

    /**
     * 功能：initiation
     * 
     * @param updateStatus 状态
     */
    public Downloader(UpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
        downloadListeners = new LinkedList<DownloadListener>();
        fileDownloadListeners = new LinkedList<FileDownloadListener>();
        bytesDownloaded = updateStatus.getBytesDownloaded();

        // if you have authetication
        useHttpAuthentication = Boolean.valueOf(SystemProfile.getProfileSetting(strings[0]));
        if (useHttpAuthentication) {
            String username = SystemProfile.getProfileSetting(strings[3]);
            if (username == null) {
                username = "";
            }
            String password = SystemProfile.getProfileSetting(strings[1]);
            if (password == null) {
                password = "";
            }
            String loginPass = username + "" + password;
            encodedLoginPass = new String(Base64.encode(loginPass.getBytes()));
        }

        running = true;

    }

    /**
     * 功能：设置下载监听器
     * 
     * @param downloadListeners 下载监听器
     */
    protected void setDownloadListener(List<DownloadListener> downloadListeners) {
        this.downloadListeners = downloadListeners;
    }

    /**
     * 功能：设置文件下载监听器
     * 
     * @param fileDownloadListener 文件下载监听器
     */
    protected void setFileDownloadListener(List<FileDownloadListener> fileDownloadListener) {
        fileDownloadListeners = fileDownloadListener;
    }

    /**
     * 功能：下载
     * 触发下载事件监听器
     * 
     * @param savePath:下载保存路径
     */
    @SuppressWarnings("unchecked")
    protected void download(File savePath) {

        boolean controlFlag = UpdateConstants.controlFlag;
        List<URL> urlList = updateStatus.getUrlToDownloadList();
        if (urlList == null || urlList.isEmpty()) {
            return;
        }

        updateStatus.setStatus(1);
        updateStatus.resetErrorList();
        // start download
        for (Iterator<DownloadListener> iterator = downloadListeners.iterator(); iterator.hasNext();) {
            DownloadListener downloadListener = iterator.next();
            downloadListener.onDownloadBeginning(new DownloadEvent(this, updateStatus));
            if (controlFlag) {
                break;
            }
        }

        if (!savePath.exists()) {
            savePath.mkdirs();
        }

        // validate download path
        if (!savePath.isDirectory()) {
            throw new DownloadException(strings[4] + savePath.getAbsolutePath() + strings[2]);
        }

        // download running
        for (Object url1 : urlList.toArray()) {
            if (!running && !controlFlag) {
                break;
            }
            URL u = (URL) url1;
            DownloaderFile downloaderFile = new DownloaderFile();
            DownloaderFileParameters downloaderFileParameters = new DownloaderFileParameters();
            downloaderFileParameters.setUrl(u);
            downloaderFileParameters.setDownloadDirectory(savePath);
            downloaderFileParameters.setFileDownloadListenerList(fileDownloadListeners);
            downloaderFileParameters.setRunning(running);
            downloaderFileParameters.setBytesDownloaded(bytesDownloaded);
            downloaderFileParameters.setDownloadListenerList(downloadListeners);
            downloaderFileParameters.setUpdateStatus(updateStatus);
            downloaderFileParameters.setUseHttpAuthentication(useHttpAuthentication);
            downloaderFileParameters.setEncodedLoginPass(encodedLoginPass);
            downloaderFile.downloadFile(downloaderFileParameters);
            if (controlFlag) {
                break;
            }
        }

        // increase download count
        // if running
        if (running) {
            updateStatus.addDownloadTryNum(1);
        }

        // add finished downloading listener
        if (updateStatus.getUrlToDownloadList().isEmpty()) {
            updateStatus.setStatus(3);
        }

        for (Iterator<DownloadListener> iterator = downloadListeners.iterator(); iterator.hasNext();) {
            DownloadListener downloadListener = iterator.next();
            downloadListener.onDownloadEnded(new DownloadEvent(this, updateStatus));
            if (controlFlag) {
                break;
            }
        }
    }

    /**
     * 功能：设置运行状态
     * 
     * @param running 运行状态
     */
    protected void setRunning(boolean running) {
        this.running = running;
    }
}
