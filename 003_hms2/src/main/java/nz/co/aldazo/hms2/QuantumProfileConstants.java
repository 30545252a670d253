/*
 * Keys for settings in the online profile. QuantumRepresentative reads them to get the admin port,
 * maximum memory, whether the file transfer server runs, the upload, download commit and download
 * context paths, and the external URL.
 */
package nz.co.aldazo.hms2;

public interface QuantumProfileConstants {
  
  public static final String SYSTEM_ADMIN_PORT = "system.admin.port";
  
  public static final String SYSTEM_MAX_MEMORY = "system.maxMemory";
  
  public static final String SYSTEM_FILE_TRANSFER_SERVER_RUN = "system.fileTransferServer.run";
  
  public static final String FILE_SERVER_UPLOAD_PATH = "fileServer.upload.path";

  public static final String FILE_SERVER_DOWNLOAD_COMMIT_PATH = "fileServer.download.commit.path";

  public static final String FILE_SERVER_DOWNLOAD_CONTEXT_PATH = "fileServer.download.context.path";

  public static final String FILE_SERVER_EXTERNAL_URL = "fileServer.externalURL";
}
