/*
 * Defines a contract for Swing editors that load, return, change-track and reset string-array
 * parameters.
 */
package nz.co.aldazo.hms2.processor;

import javax.swing.JComponent;

public interface ParameterEditor
{
  public JComponent getUserInterface();

  public boolean hasChanged();

  public void setParameters(String params[]);

  public void clear();

  public String[] getParameters();
}
