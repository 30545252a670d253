/*
 * Event that hands listeners the profile file involved, alongside the object that fired the event.
 */
package nz.co.aldazo.hms2;

import java.io.File;
import java.util.EventObject;

public class PropertiesUtilsEvent extends EventObject {
  private static final long serialVersionUID = 4691789126227285381L;
  private File profileFile;
  
  public PropertiesUtilsEvent(Object source, File profileFile) {
    super(source);
    this.profileFile = profileFile;
  }

  public File getProfileFile() {
    return this.profileFile;
  }

}
