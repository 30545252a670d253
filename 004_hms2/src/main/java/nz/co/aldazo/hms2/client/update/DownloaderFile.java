package nz.co.aldazo.hms2.client.update;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.httpclient.HttpSenderUtils;
import nz.co.aldazo.hms2.security.GRACertificateManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.net.www.protocol.https.Handler;

/**
 * 下载者定义
 * 
 */
class DownloaderFile {
    
	/**
	 * 运行日志处理类
	 */
    private static final Logger logger;

    /**
     * 功能：下载文件
     * 触发相关事件
     * 
     * @param downloadFileParameters
     *            downloadFileParameters：存储下载参数
     */
    public void downloadFile(DownloaderFileParameters downloadFileParameters) {

        URL url = downloadFileParameters.getUrl();
        File downloadDirectory = downloadFileParameters.getDownloadDirectory();
        List<FileDownloadListener> listeners = downloadFileParameters.getFileDownloadListenerList();
        boolean isRunning = downloadFileParameters.isRunning();
        boolean controlFlag = UpdateConstants.controlFlag;
        long downloadedBytes = downloadFileParameters.getBytesDownloaded();
        List<DownloadListener> downloadListeners = downloadFileParameters.getDownloadListenerList();
        UpdateStatus updateStatus = downloadFileParameters.getUpdateStatus();
        boolean useHttpAuthentication = downloadFileParameters.isUseHttpAuthentication();
        String encodedLoginPass = downloadFileParameters.getEncodedLoginPass();

        // get the path of file
        File file = FileUtils.getFixedPath(downloadDirectory, UpdateUtils.URLToFile(url));
        int numberOfAlreadyDownloadedBytes = 0;

        if (file.exists() && file.isFile()) {
            try (FileInputStream inputFile = new FileInputStream(file);) {
                numberOfAlreadyDownloadedBytes = inputFile.available();
            } catch (Exception e) {
                numberOfAlreadyDownloadedBytes = 0;
                logger.error(e.getMessage());
            }
        }

        FileOutputStream fileOutputStream = null;
        HttpURLConnection connection = null;
        BufferedInputStream buffReader = null;
        try {

            connection = openConnection2(url, useHttpAuthentication, encodedLoginPass);
            int imageSize = connection.getContentLength();

            if (numberOfAlreadyDownloadedBytes > 0) {

                connection.disconnect();
                connection = null;
                connection = openConnection2(url, useHttpAuthentication, encodedLoginPass);
                connection.setRequestProperty(strings[2], strings[5] + numberOfAlreadyDownloadedBytes + "");
                connection.connect();
                fileOutputStream = new FileOutputStream(file.getAbsolutePath(), true);
            } else {
                fileOutputStream = new FileOutputStream(file);
            }

            long lastModified = connection.getLastModified();
            // add start downloading listener
            for (Iterator<FileDownloadListener> iterator = listeners.iterator(); iterator.hasNext();) {
                FileDownloadListener fileDownloadListener = iterator.next();
                fileDownloadListener.onFileDownloadBeginning(
                        new FileDownloadEvent(this, updateStatus, url, imageSize));
                if (controlFlag) {
                    break;
                }
            }

            InputStream input = connection.getInputStream();
            buffReader = new BufferedInputStream(input);
            final int bufferSize = 1024;
            byte buffer[] = new byte[bufferSize];
            int y = buffReader.read(buffer);

            while ((y != -1) && isRunning) {
                fileOutputStream.write(buffer, 0, y);
                fileOutputStream.flush();
                downloadedBytes += y;
                numberOfAlreadyDownloadedBytes += y;
                // set the download status
                updateStatus.setBytesDownloaded(downloadedBytes);
                // update progress
                for (Iterator<DownloadListener> iterator = downloadListeners.iterator(); iterator.hasNext();) {
                    DownloadListener downloadListener = iterator.next();
                    downloadListener.onDownloadProgressing(new DownloadEvent(this, updateStatus));
                    if (controlFlag) {
                        break;
                    }
                }
                y = buffReader.read(buffer);
                if (controlFlag) {
                    break;
                }
            }

            if (numberOfAlreadyDownloadedBytes == imageSize) {
                if (file.setLastModified(lastModified)) {

                    // remove downloaded url from list
                    updateStatus.removeFromUrlToDownloadList(url);

                    // add finished downloading listener
                    for (Iterator<FileDownloadListener> iterator = listeners.iterator(); iterator.hasNext();) {
                        FileDownloadListener fileDownloadListener = iterator.next();
                        fileDownloadListener.onFileDownloadEnded(new FileDownloadEvent(this, updateStatus, url));
                        if (controlFlag) {
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // add downloading error listener
            updateStatus.addError(e);
            for (Iterator<FileDownloadListener> iterator = listeners.iterator(); iterator.hasNext();) {
                FileDownloadListener fileDownloadListener = iterator.next();
                fileDownloadListener.onFileDownloadError(new FileDownloadEvent(this, updateStatus, url, e));
                if (controlFlag) {
                    break;
                }
            }

        } finally {
            if (buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 功能：open Connection2
     * 
     * @param requestUrl 请求地址
     * @param useHttpAuthentication 是否使用http认证
     * @param encodedLoginPass 用户密码
     */
    private HttpURLConnection openConnection2(URL requestUrl, boolean useHttpAuthentication, String encodedLoginPass)
            throws IOException, GeneralSecurityException, nz.co.aldazo.hms2.exception.SecurityException {
        HttpURLConnection httpConnection;
        boolean controlFlag = UpdateConstants.controlFlag;

        if (requestUrl.getProtocol().equalsIgnoreCase(strings[0])) {
            URL url = new URL(null, requestUrl.getProtocol() + strings[4] + requestUrl.getAuthority()
                    + requestUrl.getFile(), new Handler());
            httpConnection = (HttpsURLConnection) url.openConnection();
            ((HttpsURLConnection) httpConnection).setSSLSocketFactory(createSslSocketFactory());

            if (!controlFlag) {
                return httpConnection;
            }
        }

        httpConnection = (HttpURLConnection) requestUrl.openConnection();

        if (useHttpAuthentication) {
            httpConnection.setRequestProperty(strings[3], strings[1] + encodedLoginPass);
        }

        return httpConnection;
    }

    /**
     * 功能：create SslSocketFactory
     */
    private SSLSocketFactory createSslSocketFactory() throws GeneralSecurityException,
            nz.co.aldazo.hms2.exception.SecurityException {

        KeyStore trustStore = GRACertificateManager.getInstance().getCAKeyStore();
        KeyStore keyStore = HttpSenderUtils.getHttpsKeyStore();
        return new DownloaderSSLClientSocketFactory(keyStore, null, trustStore);
    }

    private static final String[] strings;

    // decodes the obfuscated string table, then creates the logger
    static {
        String[] decoded = new String[6];
        int index = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0005';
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
                                    logger = LogManager.getLogger(DownloaderFile.class);
                                    break outer;
                                default:
                                    decoded[index++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u0003';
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
                                key = 91;
                                break;
                            case 1:
                                key = 8;
                                break;
                            case 2:
                                key = 3;
                                break;
                            case 3:
                                key = 63;
                                break;
                            case 4:
                                key = 106;
                                break;
                            case 5:
                                key = 25;
                                break;
                            default:
                                key = 102;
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
}
