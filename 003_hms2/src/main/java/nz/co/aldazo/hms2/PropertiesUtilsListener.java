package nz.co.aldazo.hms2;

import java.util.EventListener;

public interface PropertiesUtilsListener extends EventListener {

  /**
   * Carry out necessary actions following a profile has been saved to disk.
   */
  public void onProfileSaved(PropertiesUtilsEvent event);
}
