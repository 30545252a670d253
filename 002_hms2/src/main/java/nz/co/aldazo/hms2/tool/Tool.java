package nz.co.aldazo.hms2.tool;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
* A configuration tool shown by a host window. The host shows the tool's content pane
* and menus, and offers the infrastructure services the tool supports on its behalf.
* @see Service
*/
public interface Tool {

  /**
  * Returns a descriptive title of this Tool.
  *
  * @return descriptive title
  */
  public String getTitle();

  /**
  * Returns the menus the host adds for this Tool.
  *
  * @return the menus, empty or null if none
  */
  public JMenu[] getMenus();

  /**
  * Returns the GUI of this Tool.
  *
  * @return a swing component
  */
  public JComponent getContentPane();

  /**
  * Returns the status if anything in this Tool has changed since the
  * last save.
  */
  public boolean hasChanged();

  /**
  * Returns the services the host offers on behalf of this Tool.
  *
  * @return the supported services
  */
  public Service[] getSupportedServices();

  /**
  * Carries out the given service.
  *
  * @param service the requested service
  * @return false if the service was cancelled or failed, true otherwise
  */
  public boolean onServiceRequested(Service service);

}
