package nz.co.aldazo.hms2.connection.global.request;

/**
 * Data of a file downloaded by an update client.
 */
public class UpdateFileDownloadData extends UpdateConnectionData {
}
