/*
 * Callback for objects that react when a profile's settings change.
 */
package nz.co.aldazo.hms2;

import java.util.EventListener;

public interface ProfileListener extends EventListener {
  public void onProfileChanged(ProfileEvent event); 
}
