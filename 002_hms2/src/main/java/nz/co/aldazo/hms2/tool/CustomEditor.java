package nz.co.aldazo.hms2.tool;

import java.util.List;

import nz.co.aldazo.hms2.ProfileListener;

/**
* An Editor of the message spec settings whose changes other editors of the
* same message spec follow.
* @see Editor
*/
public interface CustomEditor extends Editor {

  /**
  * Adds a listener told about the settings this Editor changes.
  *
  * @param listener the listener
  */
  public void addListener(ProfileListener listener);

  /**
  * Tells this Editor that settings of another editor have changed.
  *
  * @param changedSettings the names of the changed settings
  */
  public void onItemChanged(List changedSettings);

}
