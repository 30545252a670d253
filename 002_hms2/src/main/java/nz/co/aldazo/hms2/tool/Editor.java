package nz.co.aldazo.hms2.tool;

import java.util.Properties;

import javax.swing.JComponent;

/**
* All different kinds of configuration editors (tools) can plug through
* this interface into the generic framework.
*/
public interface Editor {

  /**
  * Returns a descriptive title of this Editor.
  *
  * @return descriptive title
  */
  public String getTitle();

  /**
  * Returns the GUI of this Editor.
  *
  * @return a swing component
  */
  public JComponent getUserInterface();

  /**
  * Loads the configuration in its own format from given source into this
  * Editor.
  *
  * @param config source where to get the configuration from
  * @param pass additional argument
  */
  public void load(Properties config, String pass);

  /**
  * Stores the configuration from Editor in its own format into the given
  * source.
  *
  * @param config target where to store the configuration in
  * @param pass additional argument
  */
  public void store(Properties config, String pass);

  /**
  * Clears the Editor's state.
  */
  public void clear();

  /**
  * Returns the status if anything in this Editor has changed since the 
  * last store.
  */
  public boolean hasChanged();

  /**
  * Returns the user name wrapper.
  */
  public String getUsernameWrapper(boolean wrapPasswordOnly);

}
