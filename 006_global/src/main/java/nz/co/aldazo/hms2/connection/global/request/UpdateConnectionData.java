package nz.co.aldazo.hms2.connection.global.request;

/**
 * Data of an update client's connection, carried by the update notifications.
 */
public class UpdateConnectionData {
}
