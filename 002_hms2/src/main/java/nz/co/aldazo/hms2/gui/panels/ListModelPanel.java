/*
 * A titled list panel: a label in row 0 and a scrolling JList in row 1. The list takes all the
 * extra space. The list is backed by a DefaultListModel of strings that callers add to, clear,
 * size and select from. After the selected element is removed, the selection stays at the same
 * position, or moves up by one if the last element was removed.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import nz.co.aldazo.hms2.tool.GRAKeyEditor;

public class ListModelPanel extends BasePanel {

  private static final long serialVersionUID = 5344079028693623749L;

  /**
   * Holds String elements; getSelectedUsername casts the selected value to String.
   */
  private final DefaultListModel listModel;

  private final JList itemList;

  public ListModelPanel(String titleKey) {
    listModel = new DefaultListModel();

    useDefaultGridBagLayoutPanel();

    itemList = getItemList(listModel);
    GridBagConstraints fullPanelConstraints = getFullPanelConstraints();
    fullPanelConstraints.insets = new Insets(5, 5, 5, 5);

    fullPanelConstraints.gridx = 0;
    fullPanelConstraints.weightx = 1.0;
    // The title row gets no vertical weight, so all extra height goes to the list row below it.
    fullPanelConstraints.weighty = 0;
    fullPanelConstraints.anchor = GridBagConstraints.WEST;
    add(new JLabel(titleKey), fullPanelConstraints);

    // Fill and vertical weight are set after the label is added, so only the scroll pane
    // stretches.
    fullPanelConstraints.fill = GridBagConstraints.BOTH;

    fullPanelConstraints.weighty = 1.0;
    String tmp = getCurrentUser();
    fullPanelConstraints.gridy = 1;
    add(getScrolledList(itemList), fullPanelConstraints);

    if (!GRAKeyEditor.isUninitialised()) setCurrentUser("");
  }

  public void addModelElement(String element) {
    listModel.addElement(element);
  }

  /**
   * Removes the selected element.
   */
  public void removeSelectedElement() {
    // A selection must exist. With none, the index is -1 and DefaultListModel.removeElementAt
    // throws.
    int selectedIndex = itemList.getSelectedIndex();

    listModel.removeElementAt(selectedIndex);
    updateSelectedItem(selectedIndex);
  }

  /**
   * @return whether the model is empty
   */
  public boolean isModelEmpty() {
    return listModel.isEmpty();
  }

  /**
   * @return the number of elements in the model
   */
  public int getModelSize() {
    return listModel.getSize();
  }

  /**
   * Removes all elements from the model.
   */
  public void clearModel() {
    listModel.clear();
  }

  /**
   * @return index of selected item.
   */
  public int getSelectedIndex() {
    return itemList.getSelectedIndex();
  }

  /**
   * Selects first item.
   */
  public void selectFirstItem() {
    itemList.setSelectedIndex(0);
  }

  /**
   * Selects last item.
   */
  public void selectLastItem() {
    itemList.setSelectedIndex(listModel.getSize() - 1);
  }

  /**
   * @return selected username.
   */
  public String getSelectedUsername() {
    // JList returns null when nothing is selected.
    return (String) itemList.getSelectedValue();
  }

  private JList getItemList(ListModel model) {
    return new JList(model);
  }

  private JScrollPane getScrolledList(JList list) {
    return new JScrollPane(list);
  }

  private void updateSelectedItem(int selectedIndex) {
    String tmp = getCurrentUser();

    // When the removed element was the last one, the new size equals the removed index. For
    // example, removing index 2 from three items leaves size 2, so index 1 is selected.
    if (listModel.getSize() == selectedIndex) {
      itemList.setSelectedIndex(selectedIndex - 1); // The removed element was the last one.

      if (tmp == null) {
        return;
      }
    }
    itemList.setSelectedIndex(selectedIndex);
  }
}
