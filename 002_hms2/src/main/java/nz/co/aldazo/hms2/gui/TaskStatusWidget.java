package nz.co.aldazo.hms2.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import nz.co.aldazo.hms2.tool.GRAKeyEditor;

/**
 * HMS sidebar widget for showing status of ongoing tasks
 * 
 */
public class TaskStatusWidget extends JScrollPane {

	public static final Font TEXT_FONT;

	public static final Font HEADING_FONT;

	public static final Font WARNING_FONT;

	private static final Font SUCCESS_FONT;

	private static final Font FAILURE_FONT;

	public static final Color TEXT_COLOR;

	private static final Color HEADING_COLOR;

	public static final Color WARNING_COLOR;

	private static final Color SUCCESS_COLOR;

	private static final Color FAILURE_COLOR;

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Decodes the encoded font names and sets up the fonts and colours
	 */
	static {
		String[] fontNames = new String[2];
		int index = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 6;
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength)
					.toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 41;
					break;
				case 1:
					mask = 63;
					break;
				case 2:
					mask = 123;
					break;
				case 3:
					mask = 95;
					break;
				case 4:
					mask = 82;
					break;
				case 5:
					mask = 79;
					break;
				default:
					mask = 38;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (21 ^ mask));
				pos++;
			} while (pos < chars.length);
			fontNames[index++] = new String(chars).intern();
			if ((offset += chunkLength) >= encodedLength)
				break;
			chunkLength = encoded.charAt(offset);
		}
		TEXT_FONT = new Font(fontNames[1], Font.PLAIN, 12);
		HEADING_FONT = new Font(fontNames[0], Font.BOLD, 12);
		WARNING_FONT = new Font(fontNames[0], Font.PLAIN, 12);
		SUCCESS_FONT = new Font(fontNames[0], Font.PLAIN, 12);
		FAILURE_FONT = new Font(fontNames[0], Font.PLAIN, 12);
		// Warnings and failures share the same red (200, 0, 0); successes are dark green.
		TEXT_COLOR = Color.black;
		HEADING_COLOR = Color.black;
		WARNING_COLOR = new Color(200, 0, 0);
		SUCCESS_COLOR = new Color(0, 128, 0);
		FAILURE_COLOR = new Color(200, 0, 0);
	}

	/**
	 * Interface for all rows in this widget
	 */
	private static interface Row {
	}

	/**
	 * A blank row with a fixed preferred size
	 */
	private static class BlankRow extends JPanel implements Row {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Default preferred size
		 */
		private static final Dimension DEFAULT_PREFERRED_SIZE = new Dimension(
				0, 20);

		/**
		 * Returns the default preferred size
		 */
		@Override
		public Dimension getPreferredSize() {
			// RowLayout stretches each row to full width, so only the 20 pixel height matters.
			return DEFAULT_PREFERRED_SIZE;
		}
	}

	/**
	 * A plain text label
	 */
	private class TextRow extends JPanel implements Row {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Label for text row
		 */
		private final JLabel label;

		/**
		 * Creates a new text row with the given text, column, font and color
		 * 
		 * @param text
		 *            the text
		 * @param column
		 *            the column to place the text in
		 * @param font
		 *            the font
		 * @param color
		 *            the color
		 */
		public TextRow(String text, int column, Font font, Color color) {
			setLayout(new ColumnLayout(this, new int[] { column }));
			// White matches the content pane behind the rows.
			setBackground(Color.white);
			label = new JLabel(text);
			label.setFont(font);
			label.setForeground(color);
			// The constraint is an index into the column array passed to the layout; here 0 is its
			// only entry.
			add(label, Integer.valueOf(0));
		}

		/**
		 * Updates the text row with the given text
		 * 
		 * @param text
		 *            the text
		 */
		public void update(String text) {
			label.setText(text);
		}

		/**
		 * Updates the text row with given text and color
		 * 
		 * @param text
		 *            the text
		 * @param color
		 *            the color
		 */
		public void update(String text, Color color) {
			label.setForeground(color);
			label.setText(text);
		}
	}

	/**
	 * A task row (with the text and "done" text)
	 */
	private class TaskRow extends JPanel implements Row {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Done text
		 */
		private final String doneText;

		/**
		 * Text shown when the task failed
		 */
		private static final String failedText;
		static {
			char[] chars = "".toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 2;
					break;
				case 1:
					mask = 97;
					break;
				case 2:
					mask = 16;
					break;
				case 3:
					mask = 37;
					break;
				case 4:
					mask = 70;
					break;
				case 5:
					mask = 70;
					break;
				default:
					mask = 83;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (64 ^ mask));
				pos++;
			} while (pos < chars.length);
			failedText = new String(chars).intern();
		}

		/**
		 * Label for showing the "done" text
		 */
		private final JLabel doneLabel;

		/**
		 * Creates a new task row with the given text, done text and columns
		 * 
		 * @param text
		 *            the text
		 * @param doneText
		 *            the done text
		 * @param columns
		 *            the columns (the text is in column 0 and the done text is
		 *            in the last column)
		 */
		public TaskRow(String text, String doneText, int[] columns) {
			// showTask passes two positions: the start column and columnThree.
			setLayout(new ColumnLayout(this, columns));
			this.doneText = doneText;
			setBackground(Color.white);
			JLabel label = new JLabel(text);
			label.setFont(TaskStatusWidget.TEXT_FONT);
			label.setForeground(TaskStatusWidget.TEXT_COLOR);
			add(label, Integer.valueOf(0));
			// Empty until the task is updated.
			doneLabel = new JLabel("");
			doneLabel.setFont(TaskStatusWidget.TEXT_FONT);
			doneLabel.setForeground(TaskStatusWidget.TEXT_COLOR);
			// Index 1 is the last of the two columns.
			add(doneLabel, Integer.valueOf(1));
		}

		/**
		 * Updates the task row having completed (successfully or unsuccessfully)
		 * 
		 * @param succeeded
		 *            true if the task succeeded, false if it failed
		 */
		public void update(boolean succeeded) {
			GRAKeyEditor[] key = LookAndFeelChangeManager.getKeyEditors();
			if (succeeded) {
				doneLabel.setText(doneText);
				doneLabel.setFont(SUCCESS_FONT);
				doneLabel.setForeground(SUCCESS_COLOR);
				if (key == null)
					return;
			}
			doneLabel.setText(failedText);
			doneLabel.setFont(FAILURE_FONT);
			doneLabel.setForeground(FAILURE_COLOR);
		}
	}

	/**
	 * A progress bar row (with the text, the count, and a percentage progress
	 * bar)
	 */
	private class ProgressRow extends JPanel implements Row {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Progress texts
		 */
		private static final String[] progressTexts;
		static {
			String[] texts = new String[9];
			int i = 0;
			String s = "";
			int length = s.length();
			int chunkLength = 4;
			int offset = -1;
			int seed = 47;
			boolean secondBlock = false;
			// two encoded blocks, each split into length-prefixed chunks
			while (true) {
				offset++;
				char[] chars = s.substring(offset, offset + chunkLength)
						.toCharArray();
				int pos = 0;
				do {
					int mask;
					switch (pos % 7) {
					case 0:
						mask = 82;
						break;
					case 1:
						mask = 101;
						break;
					case 2:
						mask = 67;
						break;
					case 3:
						mask = 70;
						break;
					case 4:
						mask = 76;
						break;
					case 5:
						mask = 76;
						break;
					default:
						mask = 117;
						break;
					}
					chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
					pos++;
				} while (pos < chars.length);
				texts[i++] = new String(chars).intern();
				if ((offset += chunkLength) < length) {
					chunkLength = s.charAt(offset);
				} else if (!secondBlock) {
					s = "";
					length = s.length();
					chunkLength = 11;
					offset = -1;
					seed = 53;
					secondBlock = true;
				} else {
					break;
				}
			}
			progressTexts = texts;
		}

		/**
		 * Total count (negative denotes infinity)
		 */
		private int total;

		/**
		 * True if display should be purely percentage
		 */
		private final boolean percentageOnly;

		/**
		 * Current count so far
		 */
		private int count;

		/**
		 * Label displaying count
		 */
		private JLabel countLabel;

		/**
		 * Label displaying percentage
		 */
		private JLabel percentageLabel;

		/**
		 * Creates a new progress row with the given text, text position, total
		 * and whether it is percentage only
		 * 
		 * @param text
		 *            the text
		 * @param total
		 *            the total
		 * @param columns
		 *            the columns (the text is in column 0, the count is in
		 *            column 1 and the percentage is in the last column)
		 * @param percentageOnly
		 *            true if the progress row displays only percentage (and no
		 *            count)
		 */
		public ProgressRow(String text, int total, int[] columns,
				boolean percentageOnly) {
			setLayout(new ColumnLayout(this, columns));
			GRAKeyEditor[] key = LookAndFeelChangeManager.getKeyEditors();
			// A negative total means the total is unknown. The count is then shown as a plain
			// number and there is no percentage.
			this.total = total;
			this.percentageOnly = percentageOnly;
			setBackground(Color.white);
			JLabel label = new JLabel(text);
			label.setFont(TaskStatusWidget.TEXT_FONT);
			label.setForeground(TaskStatusWidget.TEXT_COLOR);
			add(label, Integer.valueOf(0));
			if (!percentageOnly) {
				// With an unknown total, the count label starts empty and green.
				countLabel = new JLabel(total < 0 ? ""
						: progressTexts[1] + total);
				countLabel.setFont(TaskStatusWidget.TEXT_FONT);
				countLabel
						.setForeground(total < 0 ? TaskStatusWidget.SUCCESS_COLOR
								: TaskStatusWidget.TEXT_COLOR);
				// The count uses index 1 (columnThree) and the percentage index 2 (columnFour).
				add(countLabel, Integer.valueOf(1));
				percentageLabel = new JLabel(total < 0 ? ""
						: progressTexts[7]);
				percentageLabel.setFont(TaskStatusWidget.TEXT_FONT);
				percentageLabel.setForeground(TaskStatusWidget.TEXT_COLOR);
				add(percentageLabel, Integer.valueOf(2));
				if (key == null)
					return;
			}
			percentageLabel = new JLabel(total < 0 ? ""
					: progressTexts[3]);
			percentageLabel.setFont(TaskStatusWidget.TEXT_FONT);
			percentageLabel.setForeground(TaskStatusWidget.TEXT_COLOR);
			add(percentageLabel, Integer.valueOf(2));
		}

		/**
		 * Updates progress row by given amount
		 * 
		 * @param delta
		 *            the delta of change
		 */
		public void update(int delta) {
			GRAKeyEditor[] key = LookAndFeelChangeManager.getKeyEditors();
			// With an unknown total, a zero or positive delta only advances the shown count, and a
			// negative delta marks the row complete.
			if (total < 0) {
				if (delta < 0) {
					if (!percentageOnly) {
						countLabel.setText(count + progressTexts[4] + count);
						countLabel.setFont(TaskStatusWidget.SUCCESS_FONT);
						countLabel.setForeground(TaskStatusWidget.SUCCESS_COLOR);
					}
					percentageLabel.setText(progressTexts[8]);
					percentageLabel.setFont(TaskStatusWidget.SUCCESS_FONT);
					percentageLabel.setForeground(TaskStatusWidget.SUCCESS_COLOR);
					if (key == null)
						return;
				}
				if (!percentageOnly) {
					countLabel.setText(String.valueOf(count += delta));
				}
				return;
			}
			// A count past the total raises the total. With total 10, a count of 12 makes the
			// total 12 and shows 100.
			count += delta;
			if (count > total)
				total = count;
			if (!percentageOnly)
				countLabel.setText(count + progressTexts[0] + total);
			// Float division is truncated, so 1 of 3 gives 33. A count of 0 on a total of 0 gives
			// NaN, which casts to 0.
			int p = (int) ((float) count / (float) total * 100F);
			percentageLabel.setText(p + progressTexts[2]);
			// The success style is applied when the count reaches the total exactly. It is never
			// reset if the count later drops.
			if (count == total) {
				if (!percentageOnly) {
					countLabel.setFont(TaskStatusWidget.SUCCESS_FONT);
					countLabel.setForeground(TaskStatusWidget.SUCCESS_COLOR);
				}
				percentageLabel.setFont(TaskStatusWidget.SUCCESS_FONT);
				percentageLabel.setForeground(TaskStatusWidget.SUCCESS_COLOR);
			}
		}

		/**
		 * Updates the current count (and the total if necessary) to the
		 * specified level
		 * 
		 * @param count
		 *            the count level
		 */
		public void updateCount(int count) {
			GRAKeyEditor[] key = LookAndFeelChangeManager.getKeyEditors();
			if (total < 0) {
				if (count < 0) {
					if (!percentageOnly) {
						countLabel.setText(this.count + progressTexts[0]
								+ this.count);
						countLabel.setFont(TaskStatusWidget.SUCCESS_FONT);
						countLabel.setForeground(TaskStatusWidget.SUCCESS_COLOR);
					}
					percentageLabel.setText(progressTexts[5]);
					percentageLabel.setFont(TaskStatusWidget.SUCCESS_FONT);
					percentageLabel.setForeground(TaskStatusWidget.SUCCESS_COLOR);
					if (key == null)
						return;
				}
				if (!percentageOnly) {
					countLabel.setText(String.valueOf(this.count = count));
				}
				return;
			}
			// Sets the count directly instead of adding to it; the total is raised in the same way
			// as in update.
			this.count = count;
			if (this.count > total)
				total = this.count;
			if (!percentageOnly)
				countLabel.setText(this.count + progressTexts[0] + total);
			int p = (int) ((float) this.count / (float) total * 100F);
			percentageLabel.setText(p + progressTexts[6]);
			if (this.count == total) {
				if (!percentageOnly) {
					countLabel.setFont(TaskStatusWidget.SUCCESS_FONT);
					countLabel.setForeground(TaskStatusWidget.SUCCESS_COLOR);
				}
				percentageLabel.setFont(TaskStatusWidget.SUCCESS_FONT);
				percentageLabel.setForeground(TaskStatusWidget.SUCCESS_COLOR);
			}
		}
	}

	/**
	 * Stores mapping of id to rows
	 */
	private Map<Integer, Row> store;

	/**
	 * Last issued row ID
	 */
	private int id;

	/**
	 * Position of the first column
	 */
	private int columnOne;

	/**
	 * Position of the second column
	 */
	private int columnTwo;

	/**
	 * Position of the third column
	 */
	private int columnThree;

	/**
	 * Position of the fourth column
	 */
	private int columnFour;

	/**
	 * Content pane (where actual rows go)
	 */
	private JPanel contentPane;

	/**
	 * True to scroll automatically when new messages
	 */
	private boolean autoscrollEnabled;

	/**
	 * Creates a new sidebar with all four column positions set to 0
	 */
	public TaskStatusWidget() {
		// With every position at 0, all text starts at the left edge.
		this(0,
				0,
				0,
				0);
	}

	/**
	 * Creates a new sidebar with 4 columns at specified positions
	 * 
	 * @param columnOne
	 *            the position of the first column start
	 * @param columnTwo
	 *            the position of the second column start
	 * @param columnThree
	 *            the position of the third column start
	 * @param columnFour
	 *            the position of the fourth column end
	 */
	public TaskStatusWidget(int columnOne, int columnTwo, int columnThree,
			int columnFour) {
		// The viewport's view is the RowLayout panel passed here, which is why the cast below
		// holds.
		super(new JPanel(new RowLayout()));
		contentPane = (JPanel) this.getViewport().getView();
		this.setBorder(BorderFactory.createLineBorder(Color.black));
		this.columnOne = columnOne;
		this.columnTwo = columnTwo;
		this.columnThree = columnThree;
		this.columnFour = columnFour;
		store = new HashMap<Integer, Row>();
		autoscrollEnabled = true;
		contentPane.setBackground(Color.white);
		// Opaque white fills the area below the last row.
		contentPane.setOpaque(true);
	}

	/**
	 * Sets the position of the first column
	 * 
	 * @param columnOne
	 *            position of the first column
	 */
	public void setColumnOne(int columnOne) {
		this.columnOne = columnOne;
	}

	/**
	 * Returns the position of the first column
	 * 
	 * @return the position of the first column
	 */
	public int getColumnOne() {
		return columnOne;
	}

	/**
	 * Sets the position of the second column
	 * 
	 * @param columnTwo
	 *            position of the second column
	 */
	public void setColumnTwo(int columnTwo) {
		this.columnTwo = columnTwo;
	}

	/**
	 * Returns the position of the second column
	 * 
	 * @return the position of the second column
	 */
	public int getColumnTwo() {
		return columnTwo;
	}

	/**
	 * Sets the position of the third column
	 * 
	 * @param columnThree
	 *            position of the third column
	 */
	public void setColumnThree(int columnThree) {
		this.columnThree = columnThree;
	}

	/**
	 * Returns the position of the third column
	 * 
	 * @return the position of the third column
	 */
	public int getColumnThree() {
		return columnThree;
	}

	/**
	 * Sets the position of the fourth column
	 * 
	 * @param columnFour
	 *            position of the fourth column
	 */
	public void setColumnFour(int columnFour) {
		this.columnFour = columnFour;
	}

	/**
	 * Returns the position of the fourth column
	 * 
	 * @return the position of the fourth column
	 */
	public int getColumnFour() {
		return columnFour;
	}

	/**
	 * Sets if autoscroll should be enabled
	 * 
	 * @param autoscrollEnabled
	 *            <tt>true</tt> if autoscroll should be enabled
	 */
	public void setAutoscrollEnabled(boolean autoscrollEnabled) {
		this.autoscrollEnabled = autoscrollEnabled;
	}

	/**
	 * Returns true if autoscroll is enabled
	 * 
	 * @return <tt>true</tt> if autoscroll should be enabled
	 */
	public boolean isAutoscrollEnabled() {
		return autoscrollEnabled;
	}

	/**
	 * Clears all contents of the status widget
	 */
	public void clear() {
		// A new map makes old ids stop resolving. The id counter is not reset, so new ids never
		// reuse old ones.
		store = new HashMap<Integer, Row>();
		contentPane.removeAll();
		contentPane.validate();
		contentPane.repaint();
	}

	/**
	 * Shows the specified text in regular font, color, and size
	 * 
	 * @param text
	 *            the text to show
	 * @param secondColumn
	 *            <tt>true</tt> if it should go in the second column
	 * @return the ID of the new text row or -1 if couldn't be added
	 */
	public int showText(String text, boolean secondColumn) {
		if (text == null)
			return -1;
		int column = secondColumn ? columnTwo : columnOne;
		TextRow row = new TextRow(text, column, TEXT_FONT, TEXT_COLOR);
		// Ids start at 1, which keeps -1 free to mean failure.
		int id = getNextID();
		store.put(id, row);
		addRow(row);
		return id;
	}

	/**
	 * Shows the specified successful text in regular font, color, and size (to
	 * signify success)
	 * 
	 * @param text
	 *            the text to show
	 * @param secondColumn
	 *            <tt>true</tt> if it should go in the second column
	 * @return the ID of the new success text row or -1 if couldn't be added
	 */
	public int showSuccessText(String text, boolean secondColumn) {
		if (text == null)
			return -1;
		int column = secondColumn ? columnTwo : columnOne;
		TextRow row = new TextRow(text, column, TEXT_FONT, SUCCESS_COLOR);
		int id = getNextID();
		store.put(id, row);
		addRow(row);
		return id;
	}

	/**
	 * Update an existing text row with a new one
	 * 
	 * @param id
	 *            the ID of the text row
	 * @param text
	 *            the text to show
	 */
	public void updateText(int id, String text) {
		Row row = store.get(id);
		// A null row fails instanceof anyway. Ids of other row types are ignored.
		if (row != null && row instanceof TextRow) {
			((TextRow) row).update(text);
			update(row);
		}
	}

	/**
	 * Shows the specified text in heading style (bold)
	 * 
	 * @param text
	 *            the text to show
	 * @param right
	 *            <tt>true</tt> if it should go in the second column
	 * @return the ID of the new text row or -1 if couldn't be added
	 */
	public int showHeading(String text, boolean right) {
		if (text == null)
			return -1;
		int column = right ? columnTwo : columnOne;
		TextRow row = new TextRow(text, column, HEADING_FONT, HEADING_COLOR);
		int id = getNextID();
		store.put(id, row);
		addRow(row);
		return id;
	}

	/**
	 * Update an existing text row with a new one
	 * 
	 * @param id
	 *            the ID of the heading
	 * @param text
	 *            the text to replace it with
	 */
	public void updateHeading(int id, String text) {
		Row row = store.get(id);
		if (row != null && row instanceof TextRow) {
			((TextRow) row).update(text);
			update(row);
		}
	}

	/**
	 * Shows the specified text in warning style (normal font, red colour)
	 * 
	 * @param text
	 *            the text to show
	 * @param secondColumn
	 *            <tt>true</tt> if it should go in the second column
	 * @return the ID of the new warning row or -1 if couldn't be added
	 */
	public int showWarning(String text, boolean secondColumn) {
		if (text == null)
			return -1;
		int column = secondColumn ? columnTwo : columnOne;
		TextRow row = new TextRow(text, column, WARNING_FONT, WARNING_COLOR);
		int id = getNextID();
		store.put(id, row);
		addRow(row);
		return id;
	}

	/**
	 * Update an existing warning row with a new one
	 * 
	 * @param id
	 *            the ID of the warning row
	 * @param text
	 *            the warning to show
	 */
	public void updateWarning(int id, String text) {
		Row row = store.get(id);
		if (row != null && row instanceof TextRow) {
			((TextRow) row).update(text);
			update(row);
		}
	}

	/**
	 * Update an existing warning row with a new one and an option to set
	 * different colour
	 * 
	 * @param id
	 *            the ID of the warning row
	 * @param text
	 *            the warning to show
	 * @param color
	 *            colour flag (<tt>true</tt> for the success colour,
	 *            <tt>false</tt> for the warning colour)
	 * @return <tt>true</tt> if the update was successful
	 */
	public boolean updateWarning(int id, String text, boolean color) {
		GRAKeyEditor[] key = LookAndFeelChangeManager.getKeyEditors();
		Row row = store.get(id);
		if (row != null && row instanceof TextRow) {
			if (color) {
				((TextRow) row).update(text, SUCCESS_COLOR);
				if (key != null)
					((TextRow) row).update(text, WARNING_COLOR);
			} else {
				((TextRow) row).update(text, WARNING_COLOR);
			}
			update(row);
			return true;
		}
		return false;
	}

	/**
	 * Shows a task row with a given text and a done text
	 * 
	 * @param text
	 *            the text
	 * @param doneText
	 *            the done text (what to display at the end of the task)
	 * @param secondColumn
	 *            <tt>true</tt> if it should go in the second column
	 * @return the ID of the task row or -1 if couldn't be added
	 */
	public int showTask(String text, String doneText, boolean secondColumn) {
		if (text == null || doneText == null)
			return -1;
		// Task rows use the chosen start column and columnThree for the done text.
		int[] columns = secondColumn ? new int[] { columnTwo, columnThree }
				: new int[] { columnOne, columnThree };
		TaskRow row = new TaskRow(text, doneText, columns);
		int id = getNextID();
		store.put(id, row);
		addRow(row);
		return id;
	}

	/**
	 * Updates a task to complete state
	 * 
	 * @param id
	 *            ID of task to complete
	 * @param succeeded
	 *            true if the task succeeded, false if it failed
	 */
	public void updateTask(int id, boolean succeeded) {
		Row row = store.get(id);
		if (row != null && row instanceof TaskRow) {
			((TaskRow) row).update(succeeded);
			update(row);
		}
	}

	/**
	 * Shows a progress row with the given text and a total count
	 * 
	 * @param text
	 *            the text to show
	 * @param total
	 *            the total count (any negative number will signify infinity)
	 * @param secondColumn
	 *            <tt>true</tt> if it should go in the second column
	 * @return the ID of the progress row or -1 if couldn't be added
	 */
	public int showProgress(String text, int total, boolean secondColumn) {
		if (text == null)
			return -1;
		// Progress rows use the start column, columnThree for the count and columnFour for the
		// percentage.
		int[] columns = secondColumn ? new int[] { columnTwo, columnThree,
				columnFour } : new int[] { columnOne, columnThree, columnFour };
		ProgressRow row = new ProgressRow(text, total, columns, false);
		int id = getNextID();
		store.put(id, row);
		addRow(row);
		return id;
	}

	/**
	 * Shows a progress row with the given text and a total count, but does not
	 * show the count (just the percentage)
	 * 
	 * @param text
	 *            the text to show
	 * @param total
	 *            the total count (any negative number will signify infinity)
	 * @param secondColumn
	 *            <tt>true</tt> if it should go in the second column
	 * @return the ID of the progress row or -1 if couldn't be added
	 */
	public int showProgressPercentage(String text, int total,
			boolean secondColumn) {
		if (text == null)
			return -1;
		int[] columns = secondColumn ? new int[] { columnTwo, columnThree,
				columnFour } : new int[] { columnOne, columnThree, columnFour };
		ProgressRow row = new ProgressRow(text, total, columns, true);
		int id = getNextID();
		store.put(id, row);
		addRow(row);
		return id;
	}

	/**
	 * Increment the progress row's count by a particular amount
	 * 
	 * @param id
	 *            ID of the progress row
	 * @param inc
	 *            the amount to increment (on a row with an infinite total, a
	 *            negative amount marks it as complete)
	 */
	public void updateProgress(int id, int inc) {
		Row row = store.get(id);
		if (row != null && row instanceof ProgressRow) {
			((ProgressRow) row).update(inc);
			update(row);
		}
	}

	/**
	 * Sets a progress row's overall count to the specified amount
	 * 
	 * @param id
	 *            ID of the progress row
	 * @param count
	 *            the updated count
	 */
	public void updateProgressCount(int id, int count) {
		Row row = store.get(id);
		if (row != null && row instanceof ProgressRow) {
			((ProgressRow) row).updateCount(count);
			update(row);
		}
	}

	/**
	 * Shows a blank row with the default height
	 */
	public void showBlank() {
		// Blank rows get no id and cannot be updated.
		addRow(new BlankRow());
	}

	/**
	 * Returns and increments the next row ID
	 * 
	 * @return the next unused row ID
	 */
	private synchronized int getNextID() {
		// Synchronized so that two callers never receive the same id.
		return ++id;
	}

	/**
	 * Adds the given row to the sidebar, and scrolls down (if autoscroll is
	 * enabled) to show the next row
	 * 
	 * @param row
	 *            the row to add
	 */
	private void addRow(Row row) {
		contentPane.add((JPanel) row);
		// Validating first makes the new row part of the content height used below.
		validate();
		if (autoscrollEnabled) {
			JViewport viewport = getViewport();
			// Scrolls to the bottom: 500 pixels of content in a 200 pixel viewport gives a view
			// position of 300.
			viewport.setViewPosition(new Point(0, contentPane.getSize().height
					- viewport.getSize().height));
		}
	}

	/**
	 * Updates the sidebar, and scrolls down (if autoscroll is enabled)
	 * 
	 * @param row
	 *            the row whose contents were modified
	 */
	private void update(Row row) {
		// Validates so that the changed row's new size is used before scrolling.
		validate();
		if (autoscrollEnabled) {
			JViewport viewport = getViewport();
			viewport.setViewPosition(new Point(0, contentPane.getSize().height
					- viewport.getSize().height));
		}
	}

}
