package nz.co.aldazo.hms2.connection.global.request;

/**
 * Update client file downloaded notification.
 */
public class UpdateFileDownloadedNotificationRequest extends UpdateNotificationRequest {
}
