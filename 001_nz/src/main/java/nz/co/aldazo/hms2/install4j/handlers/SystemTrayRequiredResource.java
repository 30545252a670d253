package nz.co.aldazo.hms2.install4j.handlers;

/**
 * Marks the installer actions that handle files the system tray application needs.
 */
public interface SystemTrayRequiredResource {
}
