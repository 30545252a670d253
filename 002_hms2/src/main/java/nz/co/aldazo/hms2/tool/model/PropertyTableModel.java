package nz.co.aldazo.hms2.tool.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

/**
 * A read-only table of properties, sorted by name, optionally with the name of the group each property came from.
 * The values of hidden properties are shown masked.
 */
public class PropertyTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final boolean showGroup;
    /**
     * Each row is {group, name, value} whatever showGroup is; without the group column, column
     * indexes are shifted by one onto it.
     */
    private final List<String[]> rows = new ArrayList<String[]>();
    private Hashtable hiddenValues = new Hashtable();

    /**
     * @param showGroup true to show the group of each property in the first column
     */
    public PropertyTableModel(boolean showGroup) {
        this.showGroup = showGroup;
    }

    /**
     * Sets the names of the properties whose values are masked.
     */
    public void hideValues(Hashtable names) {
        // The given table is kept, not copied, and matched against property names only, so a name
        // is masked in every group.
        this.hiddenValues = names;
        fireTableDataChanged();
    }

    /**
     * Adds the given properties, sorted by name, under the given group name.
     */
    public void addProperties(Properties properties, String group) {
        // Only string keys with string values are listed. Sorting is per call: rows from a later
        // call follow these, and a name added under two groups shows twice.
        List<String> names = new ArrayList<String>(properties.stringPropertyNames());
        Collections.sort(names);
        for (String name : names) {
            rows.add(new String[] { group, name, properties.getProperty(name) });
        }
        fireTableDataChanged();
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return showGroup ? 3 : 2;
    }

    @Override
    public String getColumnName(int column) {
        return new String[] { "Group", "Property", "Value" }[showGroup ? column : column + 1];
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        String[] row = rows.get(rowIndex);
        // E.g. without groups, column 0 reads row[1] (the name) and column 1 reads row[2] (the
        // value).
        int column = showGroup ? columnIndex : columnIndex + 1;
        if (column == 2 && hiddenValues.containsKey(row[1])) {
            return "********";
        }
        return row[column];
    }
}
