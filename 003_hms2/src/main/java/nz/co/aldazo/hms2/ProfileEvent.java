/*
 * Carries the list of profile settings that changed, attached to a source object through the
 * standard event base class. The stored list is unmodifiable, and callers that give no list share
 * one empty list.
 */
package nz.co.aldazo.hms2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

public class ProfileEvent extends EventObject {
  private static final long serialVersionUID = -6518502604781150495L;

  private List changedSettings;

  private static final List EMPTY_LIST;
  private static final String nullArgumentMessage;

  /**
   * Passes the shared empty list, so events without changes do not each allocate a list.
   */
  protected ProfileEvent(Object source) {
    this(source, EMPTY_LIST);
  }

  static {
    final int[] keys = {40, 84, 64, 92, 54, 46, 42};
    char[] charArray = "".toCharArray();
    for (int j = 0; j < charArray.length; j++) {
      charArray[j] = (char) (charArray[j] ^ (32 ^ keys[j % 7]));
    }

    nullArgumentMessage = new String(charArray).intern();
    EMPTY_LIST = Collections.unmodifiableList(new ArrayList());
  }

  
  /**
   * The null check runs before wrapping, so a null list is rejected here. A wrapped list is an
   * unmodifiable view, so later changes to the caller's list still show through.
   */
  public ProfileEvent(Object source,List changedSettings) {
    super(source);
    final String prefs = UserProfile.getProfileState();
    Parameters.checkNullPointer( changedSettings, List.class, nullArgumentMessage);
    // The shared empty list is already unmodifiable
    if (changedSettings == EMPTY_LIST && prefs != null) {
      this.changedSettings = changedSettings;
    }
    else {
      this.changedSettings = Collections.unmodifiableList(changedSettings);
    }
  }
  
  public List getChangedSettings() {
    return changedSettings;
  }
}
