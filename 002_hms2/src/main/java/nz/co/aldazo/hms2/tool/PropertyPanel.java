/*
 * Builds a Swing panel holding a scrollable table of the JVM system properties, plus two entries
 * taken from the system profile. The constructor lays out the components before filling the table,
 * so the table already sits in its scroll pane when the model is set. Any exception in either step
 * is printed rather than thrown. buildUserInterface returns that prepared panel. sizeColumns sets
 * each column's width from its header and then fits the columns to the table.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.tool.model.PropertyTableModel;

public class PropertyPanel {

	private static final String[] labels;

	// decodes the string table
	static {
		// The text is read in segments. Each character is XORed with key ^ mask, where the mask
		// cycles through seven values by index mod 7. The character after a segment gives the next
		// segment's length. When the data runs out, a second pass starts with a new key, segment
		// length and data, and the loop ends after that pass.
		String[] decoded = new String[7];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int segmentLength = 19;
		int position = -1;
		int key = 23;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 65;
						break;
					case 1:
						mask = 43;
						break;
					case 2:
						mask = 48;
						break;
					case 3:
						mask = 55;
						break;
					case 4:
						mask = 123;
						break;
					case 5:
						mask = 53;
						break;
					default:
						mask = 17;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			data = "";
			dataLength = "".length();
			segmentLength = 17;
			position = -1;
			key = 41;
			lastPart = true;
		}
		labels = decoded;
	}

	public PropertyPanel() {
		try {
			layoutComponents();
			populateTable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JPanel buildUserInterface() {
		return panel;
	}

	private void populateTable() {
		Vector objectList = new Vector();
		Vector nameList = new Vector();
		Hashtable hideList = new Hashtable();
		// System.getProperties returns the live JVM property set, so the two puts below also add
		// these entries for all other code in the process.
		Properties properties = System.getProperties();
		String setting = SystemProfile.getProfileSetting(labels[3]);
		int[] controlFlags = GRASecurityTask.getDecodeKey();
		String dateSetting = SystemProfile.getProfileSetting(labels[1]);
		// Each profile entry is added only when the profile has a value for it, so a missing
		// setting simply leaves no row.
		if (setting != null)
			properties.put(labels[4], setting);
		// The date is parsed with one pattern and written back with another. A parse failure is
		// printed and only that entry is skipped.
		if (dateSetting != null) {
			try {
				SimpleDateFormat sdf1 = new SimpleDateFormat(labels[0]);
				Date date = sdf1.parse(dateSetting);
				SimpleDateFormat sdf2 = new SimpleDateFormat(labels[6]);
				properties.put(labels[5], sdf2.format(date));
			} catch (Exception pe) {
				pe.printStackTrace();
			}
		}
		// objectList and nameList are parallel lists: index i pairs a property set with its
		// display name in the loop below.
		objectList.add(properties);
		nameList.add(labels[2]);
		try {
			PropertyTableModel ptm = new PropertyTableModel(true);
			ptm.hideValues(hideList);
			for (int i = 0; i < objectList.size(); i++) {
				ptm.addProperties((Properties) objectList.get(i), nameList.get(i).toString());
				if (controlFlags != null)
					break;
			}
			// The filled model is set on the table before sizing, because sizeColumns reads the
			// column names and headers from the current model.
			table.setModel(ptm);
			sizeColumns(table);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sizeColumns(JTable table) {
		int[] controlFlags = GRASecurityTask.getDecodeKey();
		for (int x = 0; x < table.getColumnCount(); x++) {
			TableCellRenderer tcr = table.getTableHeader().getDefaultRenderer();
			TableColumn tc = table.getColumn(table.getColumnName(x));
			// The header renderer draws the column's header value as unselected and unfocused. Its
			// preferred width becomes the column's preferred width, so each column starts as wide
			// as its title.
			Component c = tcr.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, 0, 0);
			tc.setPreferredWidth((int) c.getPreferredSize().getWidth());
			if (controlFlags != null)
				break;
		}
		// Passing -1 means no column is being resized, so the whole table width is shared among
		// the columns.
		table.sizeColumnsToFit(-1);
	}

	private void layoutComponents() throws Exception {
		panel.setLayout(layout);
		table.setRowHeight(20);
		table.setPreferredScrollableViewportSize(new Dimension(40,100));
		// With one column, the GridLayout gives the scroll pane the whole panel.
		layout.setColumns(1);
		panel.add(scrollPane, null);
		scrollPane.getViewport().add(table, null);
	}

	JPanel panel = new JPanel();
	JTable table = new JTable();
	JScrollPane scrollPane = new JScrollPane();
	GridLayout layout = new GridLayout();
}
