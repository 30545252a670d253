package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.Keymap;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.gui.DefaultKeymap;
import nz.co.aldazo.hms2.gui.LookAndFeelChangeManager;
import nz.co.aldazo.hms2.gui.SingleCaseInputAction;

@SuppressWarnings({"unchecked", "rawtypes"})
public class FilenameRecipientMappingTool implements Tool
{
	private static final String[] strings;

	// Decodes the encoded string table
	static
	{
		String[] decoded = new String[35];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '"';
		int position = -1;
		int key = 110;
		boolean secondPart = false;

		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;

			do
			{
				int mask;

				switch (index % 7)
				{
					case 0: mask = 84; break;
					case 1: mask = 64; break;
					case 2: mask = 78; break;
					case 3: mask = 13; break;
					case 4: mask = 88; break;
					case 5: mask = 83; break;
					default: mask = 61; break;
				}

				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);

			decoded[count++] = new String(chars).intern();
			position += chunkLength;

			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}

			if (secondPart) break;

			// Continue with the second block of encoded strings
			data = "";
			dataLength = data.length();
			chunkLength = '\'';
			position = -1;
			key = 92;
			secondPart = true;
		}

		strings = decoded;
	}

	private static final String titleText = strings[26];
	private final static JMenu[] menus = new JMenu[0];
	private final static Service[] supportedServices = new Service[]{ Service.SAVE, Service.EXIT, Service.SAVE_AS, Service.OPEN, Service.NEW };
	private File propertiesFile = FileUtils.getFixedPath(strings[16]);
	private Properties properties = new Properties();
	private JComponent contentPane;
	private JTable table;
	private JButton addButton;
	private JButton removeButton;
	private JButton editButton;
	private DialogPanel dialogPanel;
	private EditorTableModel tableModel;
	private JFileChooser fileChooser;
	private boolean changed;

	public FilenameRecipientMappingTool()
	{
		InputStream in = null;

		try
		{
			if (propertiesFile.exists())
			{
				in = new FileInputStream(propertiesFile);
				properties.load(in);
				properties = normalizeProperties(properties);
			}
		}
		catch (IOException ex)
		{
			if (Debug.isDebugMode(this)) Debug.debug(strings[28], ex);
		}
		finally
		{
			if (in != null) try { in.close(); } catch (IOException ex2) {}
		}
	}

	private Properties normalizeProperties(Properties properties)
	{
		// Make sure the all keys are lowercase and then guarantee uniqueness for each alias
		Properties normalized = new Properties();

		for (Iterator i = properties.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			String key = ((String) entry.getKey()).toLowerCase();
			String value = ((String) entry.getValue()).toLowerCase();

			if (!normalized.containsKey(key)) normalized.setProperty(key, value);
		}

		return normalized;
	}

	public String getTitle()
	{
		return strings[2];
	}

	public JMenu[] getMenus()
	{
		return menus;
	}

	public JComponent getContentPane()
	{
		if (contentPane == null) buildContent();

		return contentPane;
	}

	public Service[] getSupportedServices()
	{
		return supportedServices;
	}

	public boolean onServiceRequested(Service service)
	{
		if (service == Service.SAVE) return saveFile();
		else if (service == Service.EXIT) return confirmDiscard();
		else if (service == Service.SAVE_AS) return saveFileAs();
		else if (service == Service.OPEN) return openFile();
		else if (service == Service.NEW) return newFile();

		return true;
	}

	private boolean newFile()
	{
		// Do we need to save file first?
		if (changed && !confirmDiscard()) return false;

		properties = new Properties();
		properties = normalizeProperties(properties);
		refreshTable();
		changed = false;

		return true;
	}

	private boolean saveFile()
	{
		try
		{
			PropertiesUtils.storeProperties(properties, propertiesFile);
			changed = false;
		}
		catch (IOException ex)
		{
			if (Debug.isDebugMode(this)) Debug.debug(strings[33], ex);

			Object[] msg = { strings[31], strings[22] };
			JOptionPane.showMessageDialog(contentPane, msg, strings[21], JOptionPane.ERROR_MESSAGE);

			return false;
		}

		return true;
	}

	private boolean confirmDiscard()
	{
		// Something changed ... save it?
		if (hasChanged())
		{
			Object[] msg = { strings[0], strings[6] };
			int n = JOptionPane.showConfirmDialog(contentPane.getTopLevelAncestor(), msg, strings[11], JOptionPane.YES_NO_CANCEL_OPTION);

			if (n == JOptionPane.YES_OPTION)
			{
				return saveFile();
			}
			else if (n == JOptionPane.CANCEL_OPTION)
			{
				return false;
			}
		}

		return true;
	}

	private boolean openFile()
	{
		// Check for changes
		if (changed && !confirmDiscard()) return false;

		// Create the chooser on first use
		if (fileChooser == null)
		{
			// Initial directory
			File initialDirectory = FileUtils.getFixedPath("").getAbsoluteFile();

			fileChooser = new JFileChooser(initialDirectory);
			fileChooser.addChoosableFileFilter(new FileFilter()
			{
				private static final String[] filterStrings;

				static
				{
					String[] decoded = new String[2];
					int count = 0;
					String data = "";
					int dataLength = data.length();
					char chunkLength = '\u0004';
					int position = -1;

					while (true)
					{
						position++;
						char[] chars = data.substring(position, position + chunkLength).toCharArray();
						int index = 0;

						do
						{
							int mask;

							switch (index % 7)
							{
								case 0: mask = 22; break;
								case 1: mask = 88; break;
								case 2: mask = 96; break;
								case 3: mask = 51; break;
								case 4: mask = 93; break;
								case 5: mask = 30; break;
								default: mask = 22; break;
							}

							chars[index] = (char) (chars[index] ^ (89 ^ mask));
							index++;
						}
						while (index < chars.length);

						decoded[count++] = new String(chars).intern();
						position += chunkLength;

						if (position >= dataLength) break;

						chunkLength = data.charAt(position);
					}

					filterStrings = decoded;
				}

				public boolean accept(File file)
				{
					if (file == null) return false;
					if (file.isDirectory()) return true;

					return file.getName().toLowerCase().endsWith(filterStrings[0]);
				}

				public String getDescription()
				{
					return filterStrings[1];
				}
			});
		}

		// Show the chooser
		int n = fileChooser.showOpenDialog(contentPane);

		if (n != JFileChooser.APPROVE_OPTION) return false;

		// Update and load properties file
		propertiesFile = fileChooser.getSelectedFile();
		properties = new Properties();

		InputStream in = null;

		try
		{
			if (propertiesFile.exists())
			{
				in = new FileInputStream(propertiesFile);
				properties.load(in);
				properties = normalizeProperties(properties);
			}
		}
		catch (IOException ex)
		{
			if (Debug.isDebugMode(this)) Debug.debug(strings[18], ex);
		}
		finally
		{
			if (in != null) try { in.close(); } catch (IOException ex2) {}
		}

		// Update table model
		refreshTable();
		changed = false;

		return true;
	}

	private boolean saveFileAs()
	{
		// Create the chooser on first use
		if (fileChooser == null)
		{
			// Initial directory
			File initialDirectory = FileUtils.getFixedPath("").getAbsoluteFile();

			fileChooser = new JFileChooser(initialDirectory);
			fileChooser.addChoosableFileFilter(new FileFilter()
			{
				private static final String[] filterStrings;

				static
				{
					String[] decoded = new String[2];
					int count = 0;
					String data = "";
					int dataLength = data.length();
					char chunkLength = '\u0004';
					int position = -1;

					while (true)
					{
						position++;
						char[] chars = data.substring(position, position + chunkLength).toCharArray();
						int index = 0;

						do
						{
							int mask;

							switch (index % 7)
							{
								case 0: mask = 89; break;
								case 1: mask = 82; break;
								case 2: mask = 95; break;
								case 3: mask = 19; break;
								case 4: mask = 104; break;
								case 5: mask = 5; break;
								default: mask = 80; break;
							}

							chars[index] = (char) (chars[index] ^ (40 ^ mask));
							index++;
						}
						while (index < chars.length);

						decoded[count++] = new String(chars).intern();
						position += chunkLength;

						if (position >= dataLength) break;

						chunkLength = data.charAt(position);
					}

					filterStrings = decoded;
				}

				public boolean accept(File file)
				{
					if (file == null) return false;
					if (file.isDirectory()) return true;

					return file.getName().toLowerCase().endsWith(filterStrings[0]);
				}

				public String getDescription()
				{
					return filterStrings[1];
				}
			});
		}

		// Show the chooser
		int n = fileChooser.showSaveDialog(contentPane.getTopLevelAncestor());

		if (n != JFileChooser.APPROVE_OPTION) return false;

		propertiesFile = fileChooser.getSelectedFile();
		if (propertiesFile == null) return false;

		return saveFile();
	}

	public boolean hasChanged()
	{
		return changed;
	}

	private void refreshTable()
	{
		tableModel = new EditorTableModel(properties);
		table.setModel(tableModel);
		if (tableModel.getRowCount() != 0) table.getSelectionModel().setSelectionInterval(0, 0);
		setButtonsEnabled(true, (tableModel.getRowCount() != 0), (tableModel.getRowCount() != 0));
		table.repaint();
	}

	private void buildContent()
	{
		contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.add(createTablePanel(), strings[8]);
		contentPane.add(createButtonPanel(), strings[4]);
	}

	private JPanel createTablePanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		tableModel = new EditorTableModel(properties);
		table = new JTable(tableModel);
		JScrollPane scrollPane = new JScrollPane(table);

		panel.add(scrollPane, strings[30]);

		if (tableModel.getRowCount() != 0) table.getSelectionModel().setSelectionInterval(0, 0);

		return panel;
	}

	private JPanel createButtonPanel()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		addButton = new JButton(strings[7]);
		panel.add(addButton);

		removeButton = new JButton(strings[9]);
		panel.add(removeButton);

		editButton = new JButton(strings[19]);
		panel.add(editButton);

		ActionListener listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				JButton source = (JButton) event.getSource();

				if (source == addButton)
				{
					showAddDialog();
				}

				if (source == removeButton)
				{
					removeSelected();
				}

				if (source == editButton)
				{
					showEditDialog();
				}
			}
		};

		addButton.addActionListener(listener);
		removeButton.addActionListener(listener);
		editButton.addActionListener(listener);

		int rows = tableModel.getRowCount();
		setButtonsEnabled(true, (rows != 0), (rows != 0));

		return panel;
	}

	private void setButtonsEnabled(boolean add, boolean remove, boolean edit)
	{
		addButton.setEnabled(add);
		removeButton.setEnabled(remove);
		editButton.setEnabled(edit);
	}

	private void showAddDialog()
	{
		int selection = JOptionPane.CANCEL_OPTION;
		if (dialogPanel == null) dialogPanel = new DialogPanel();

		String title = strings[24];
		String message = strings[27];
		dialogPanel.setMessage(message);
		dialogPanel.setAlias("");
		dialogPanel.setAccount("");

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				dialogPanel.aliasTextField.requestFocus();
			}
		});

		for (;;)
		{
			selection = JOptionPane.showConfirmDialog(contentPane, dialogPanel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

			// Check if cancel selected
			if (selection != JOptionPane.OK_OPTION) break;

			// Get values
			String alias = dialogPanel.getAlias();
			String account = dialogPanel.getAccount();

			// Check non-empty
			if (alias.equals("") || account.equals(""))
			{
				boolean isAlias = alias.equals("");
				String msg = strings[23] + (isAlias ? strings[12] : strings[20]);
				JOptionPane.showMessageDialog(contentPane, msg, title, JOptionPane.ERROR_MESSAGE);
				if (isAlias) dialogPanel.selectAlias();
				else dialogPanel.selectAccount();

				continue;
			}

			// Check for duplicates, also updates table model if successful
			if (!tableModel.addMapping(alias, account))
			{
				String msg = strings[1] + alias + strings[10];
				JOptionPane.showMessageDialog(contentPane, msg, title, JOptionPane.ERROR_MESSAGE);
				dialogPanel.selectAlias();

				continue;
			}

			// Update changes
			if (tableModel.getRowCount() == 1)
			{
				table.getSelectionModel().setSelectionInterval(0, 0);
				setButtonsEnabled(true, true, true);
			}
			else
			{
				int row = tableModel.getMappingRow(alias);
				table.getSelectionModel().setSelectionInterval(row, row);
			}

			properties.setProperty(alias, account);
			changed = true;

			break;
		}
	}

	private void removeSelected()
	{
		String title = strings[32];
		// get selected row
		int row = table.getSelectedRow();

		String alias = (String) tableModel.getValueAt(row, EditorTableModel.ALIAS);
		String account = (String) tableModel.getValueAt(row, EditorTableModel.ALIAS + 1);

		String msg = strings[25] + alias + "" + account + strings[14];
		int selection = JOptionPane.showConfirmDialog(contentPane, msg, title, JOptionPane.YES_NO_OPTION);

		// Check if yes selected
		if (selection == JOptionPane.YES_OPTION)
		{
			// Remove mapping
			tableModel.removeMapping(alias, account);

			if (tableModel.getRowCount() == 0)
			{
				setButtonsEnabled(true, false, false);
				addButton.requestFocus();
			}
			else
			{
				// Re-select row for focus
				if (row == table.getRowCount()) table.getSelectionModel().setSelectionInterval(row - 1, row - 1);
				else table.getSelectionModel().setSelectionInterval(row, row);
			}

			properties.remove(alias);
			changed = true;
		}
	}

	private void showEditDialog()
	{
		int selection = JOptionPane.CANCEL_OPTION;
		if (dialogPanel == null) dialogPanel = new DialogPanel();

		String title = strings[5];
		String message = strings[34];
		dialogPanel.setMessage(message);

		int row = table.getSelectedRow();
		String oldAlias = (String) tableModel.getValueAt(row, EditorTableModel.ALIAS);
		String oldAccount = (String) tableModel.getValueAt(row, EditorTableModel.ALIAS + 1);
		dialogPanel.setAlias(oldAlias);
		dialogPanel.setAccount(oldAccount);
		dialogPanel.selectAlias();

		for (;;)
		{
			selection = JOptionPane.showConfirmDialog(contentPane, dialogPanel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

			// Check if cancel selected
			if (selection != JOptionPane.OK_OPTION) break;

			// Get values
			String newAlias = dialogPanel.getAlias();
			String newAccount = dialogPanel.getAccount();

			// Check non-empty
			if (newAlias.equals("") || newAccount.equals(""))
			{
				boolean isAlias = newAlias.equals("");
				String msg = strings[17] + (isAlias ? strings[13] : strings[3]);
				JOptionPane.showMessageDialog(contentPane, msg, title, JOptionPane.ERROR_MESSAGE);
				if (isAlias) dialogPanel.selectAlias();
				else dialogPanel.selectAccount();

				continue;
			}

			// Check if alias has changed
			if (!newAlias.equalsIgnoreCase(oldAlias))
			{
				// Check for duplicates
				if (tableModel.getMappingRow(newAlias) != -1)
				{
					String msg = strings[15] + newAlias + strings[29];
					JOptionPane.showMessageDialog(contentPane, msg, title, JOptionPane.ERROR_MESSAGE);
					dialogPanel.selectAlias();

					continue;
				}
			}

			// Set and update
			tableModel.setValueAt(newAlias, row, EditorTableModel.ALIAS);
			tableModel.setValueAt(newAccount, row, EditorTableModel.ALIAS + 1);
			properties.remove(oldAlias);
			properties.setProperty(newAlias, newAccount);
			changed = true;

			break;
		}
	}

	private class DialogPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		private final JLabel messageLabel;
		private final JTextField aliasTextField;
		private final JTextField accountTextField;

		public DialogPanel()
		{
			super(new BorderLayout(5, 5));

			// Message panel
			JPanel messagePanel = new JPanel(new GridLayout(2, 1, 5, 5));
			messagePanel.add(messageLabel = new JLabel(""));
			messagePanel.add(new JPanel());
			add(messagePanel, labels[0]);

			// Inputs panel
			JPanel inputsPanel = new JPanel(new BorderLayout(5, 5));
			add(inputsPanel, labels[5]);

			// Labels
			JPanel labelsPanel = new JPanel(new GridLayout(2, 1, 5, 5));
			labelsPanel.add(new JLabel(labels[2]));
			labelsPanel.add(new JLabel(labels[3]));
			inputsPanel.add(labelsPanel, labels[1]);

			// Text fields
			JPanel textFieldsPanel = new JPanel(new GridLayout(2, 1, 5, 5));
			textFieldsPanel.add(aliasTextField = new JTextField());
			aliasTextField.setToolTipText(labels[6]);
			textFieldsPanel.add(accountTextField = new JTextField());
			accountTextField.setToolTipText(labels[4]);
			inputsPanel.add(textFieldsPanel);

			// Special keyboard handling for alias text field
			Keymap keymap = new DefaultKeymap(aliasTextField.getKeymap());
			keymap.setDefaultAction(new SingleCaseInputAction(aliasTextField));
			LookAndFeelChangeManager.manageCustomKeymapUpdate(keymap, aliasTextField);
			aliasTextField.setKeymap(keymap);

			// Special keyboard handling for account text field
			keymap = new DefaultKeymap(accountTextField.getKeymap());
			keymap.setDefaultAction(new SingleCaseInputAction(accountTextField));
			LookAndFeelChangeManager.manageCustomKeymapUpdate(keymap, accountTextField);
			accountTextField.setKeymap(keymap);

			LookAndFeelChangeManager.manageComponentUpdate(this);
		}

		public void setMessage(String message)
		{
			messageLabel.setText(message);
		}

		public void setAlias(String alias)
		{
			aliasTextField.setText(alias.trim());
		}

		public String getAlias()
		{
			return aliasTextField.getText().trim();
		}

		public void setAccount(String account)
		{
			accountTextField.setText(account.trim());
		}

		public String getAccount()
		{
			return accountTextField.getText().trim();
		}

		public void selectAlias()
		{
			aliasTextField.requestFocus();
			aliasTextField.selectAll();
		}

		public void selectAccount()
		{
			accountTextField.requestFocus();
			accountTextField.selectAll();
		}

		private final static String[] labels;

		// Decodes the encoded string table
		static
		{
			String[] decoded = new String[7];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			char chunkLength = '\u0005';
			int position = -1;
			int key = 70;
			boolean secondPart = false;

			while (true)
			{
				position++;
				char[] chars = data.substring(position, position + chunkLength).toCharArray();
				int index = 0;

				do
				{
					int mask;

					switch (index % 7)
					{
						case 0: mask = 66; break;
						case 1: mask = 80; break;
						case 2: mask = 20; break;
						case 3: mask = 87; break;
						case 4: mask = 58; break;
						case 5: mask = 61; break;
						default: mask = 31; break;
					}

					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
				while (index < chars.length);

				decoded[count++] = new String(chars).intern();
				position += chunkLength;

				if (position < dataLength)
				{
					chunkLength = data.charAt(position);
					continue;
				}

				if (secondPart) break;

				// Continue with the second block of encoded strings
				data = "";
				dataLength = data.length();
				chunkLength = '\u0006';
				position = -1;
				key = 13;
				secondPart = true;
			}

			labels = decoded;
		}

	}

	private static class EditorTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		private final List<Pair> model;
		public final static int ALIAS = 0;
		private final static String[] columnNames;

		// Decodes the encoded string table
		static
		{
			String[] decoded = new String[2];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			char chunkLength = '\u000b';
			int position = -1;

			while (true)
			{
				position++;
				char[] chars = data.substring(position, position + chunkLength).toCharArray();
				int index = 0;

				do
				{
					int mask;

					switch (index % 7)
					{
						case 0: mask = 108; break;
						case 1: mask = 110; break;
						case 2: mask = 44; break;
						case 3: mask = 105; break;
						case 4: mask = 110; break;
						case 5: mask = 77; break;
						default: mask = 117; break;
					}

					chars[index] = (char) (chars[index] ^ (100 ^ mask));
					index++;
				}
				while (index < chars.length);

				decoded[count++] = new String(chars).intern();
				position += chunkLength;

				if (position >= dataLength) break;

				chunkLength = data.charAt(position);
			}

			columnNames = decoded;
		}

		public EditorTableModel(Properties properties)
		{
			model = new ArrayList<Pair>();

			if (properties != null)
			{
				for (Iterator i = properties.entrySet().iterator(); i.hasNext();)
				{
					Map.Entry entry = (Map.Entry) i.next();
					model.add(new Pair((String) entry.getKey(), (String) entry.getValue()));
				}

				Collections.sort(model);
			}
		}

		public boolean addMapping(String alias, String account)
		{
			// Check for duplicates
			if (getMappingRow(alias.trim()) != -1) return false;

			// Add and sort
			model.add(new Pair(alias.trim(), account.trim()));
			Collections.sort(model);

			// Update the table model
			fireTableDataChanged();

			return true;
		}

		public boolean removeMapping(String alias, String account)
		{
			// Find it?
			if (getMappingRow(alias.trim()) == -1) return false;

			// Remove and sort
			model.remove(new Pair(alias.trim(), account.trim()));
			Collections.sort(model);

			// Update the table model
			fireTableDataChanged();

			return true;
		}

		public int getMappingRow(String alias)
		{
			int row = 0;

			for(ListIterator i = model.listIterator(); i.hasNext(); row++)
			{
				Pair pair = (Pair) i.next();
				if (alias.equalsIgnoreCase(pair.alias)) return row;
			}

			return -1;
		}

		public int getRowCount()
		{
			return model.size();
		}

		public int getColumnCount()
		{
			return 2;
		}

		public String getColumnName(int columnIndex)
		{
			if (columnIndex == ALIAS) return columnNames[ALIAS + 1];
			else return columnNames[ALIAS];
		}

		public Class getColumnClass(int columnIndex)
		{
			return String.class;
		}

		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			Pair pair = model.get(rowIndex);

			if (columnIndex == ALIAS)
			{
				pair.alias = (String) value;
			}
			else
			{
				pair.account = (String) value;
			}

			fireTableRowsUpdated(rowIndex, rowIndex);
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Pair pair = model.get(rowIndex);

			if (columnIndex == ALIAS) return pair.alias;
			else return pair.account;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		private class Pair implements Comparable<Object>
		{
			public String alias;
			public String account;

			public Pair(String alias, String account)
			{
				this.alias = alias;
				this.account = account;
			}

			public boolean equals(Object object)
			{
				Pair pair = (Pair) object;
				return (alias.equalsIgnoreCase(pair.alias) && account.equalsIgnoreCase(pair.account));
			}

			public int compareTo(Object object)
			{
				Pair pair = (Pair) object;
				int n = alias.toLowerCase().compareTo(pair.alias.toLowerCase());
				if (n == 0) n = account.toLowerCase().compareTo(pair.account.toLowerCase());

				return n;
			}
		}
	}
}
