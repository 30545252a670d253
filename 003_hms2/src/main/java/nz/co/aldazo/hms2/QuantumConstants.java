/*
 * Shared string constants: the messaging server's display name, request texts for stop and running
 * checks, and account type names.
 */
package nz.co.aldazo.hms2;

public interface QuantumConstants {

  public static final String HMSONLINE_SERVER_NAME = "Acme Messaging Server";
  
  public static final String STOP_REQUEST = "";
  public static final String RUNNING_REQUEST = "IS APPLICATION RUNNING";
  public static final String SYSTEM_ACCOUNT = "SYSTEM";
  public static final String DOMAIN_ACCOUNT = "DOMAIN";
  public static final String LOCAL_ACCOUNT = "LOCAL";

}
