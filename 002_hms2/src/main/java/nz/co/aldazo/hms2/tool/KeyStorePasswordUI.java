package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class KeyStorePasswordUI implements ActionListener {

	private static final String[] strings;

	// Decodes the XOR-encrypted string table once at class load
	static {
		String[] decoded = new String[25];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '!';
		int offset = -1;
		outer: while (true) {
			int seed = 104;
			offset++;
			String chunk = source.substring(offset, offset + chunkLength);
			int mode = -1;
			while (true) {
				int currentMode = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int limit = charCount;
				char[] buffer = chars;
				int key = seed;
				int checkDone;
				if (charCount <= 1) {
					checkDone = 0;
				} else {
					checkDone = 1;
				}
				while (true) {
					if (checkDone != 0) {
						if (limit <= index) {
							String value = new String(buffer).intern();
							switch (currentMode) {
								case 0:
									decoded[count++] = value;
									if ((offset += chunkLength) < sourceLength) {
										chunkLength = source.charAt(offset);
										break;
									}
									strings = decoded;
									break outer;
								default:
									decoded[count++] = value;
									if ((offset += chunkLength) < sourceLength) {
										chunkLength = source.charAt(offset);
										continue outer;
									}
									source = "";
									sourceLength = "".length();
									chunkLength = '\u0004';
									offset = -1;
									break;
							}
							seed = 67;
							offset++;
							chunk = source.substring(offset, offset + chunkLength);
							mode = 0;
							break;
						}
						checkDone = 0;
						continue;
					}
					int xorKey = key;
					char[] target = buffer;
					int position = index;
					while (true) {
						char[] out = target;
						int slot = position;
						int base = xorKey;
						char original = target[position];
						int mask;
						switch (index % 7) {
							case 0:
								mask = 59;
								break;
							case 1:
								mask = 85;
								break;
							case 2:
								mask = 55;
								break;
							case 3:
								mask = 81;
								break;
							case 4:
								mask = 29;
								break;
							case 5:
								mask = 82;
								break;
							default:
								mask = 111;
								break;
						}
						out[slot] = (char) (original ^ (base ^ mask));
						index++;
						if (key != 0) {
							checkDone = 1;
							break;
						}
						xorKey = key;
						target = buffer;
						position = key;
					}
				}
			}
		}
	}

	protected JPanel contentPane;
	protected Window container;
	protected JPasswordField onetimepassword;
	protected JPasswordField firstkeystore_pwd;
	protected JPasswordField secondkeystore_pwd;
	protected JButton enterButton;
	protected JDialog ui;
	protected GRASecurityTaskOTP task;

	private JPanel getContentPane() {
		return this.contentPane;
	}

	public KeyStorePasswordUI(final Container container, final boolean showNow, final GRASecurityTaskOTP task) {
		super();
		this.task = task;
		this.init(container, !showNow);
	}

	protected void init(final Container container, final boolean showLater) {
		final int[] decodeKey = GRASecurityTask.getDecodeKey();
		if (showLater) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					KeyStorePasswordUI.this.initUI(container);
				}
			});
			if (decodeKey == null) {
				return;
			}
		}
		this.initUI(container);
	}

	private JPanel buildContentPane() {
		this.contentPane = new JPanel();
		this.contentPane.setLayout(new BorderLayout(5, 5));
		final Border compoundBorder = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(KeyStorePasswordUI.strings[15]), BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.contentPane.setBorder(compoundBorder);
		final JPanel panel = new JPanel(new GridLayout(3, 1, 5, 5));
		final JPanel panel2 = new JPanel(new BorderLayout(5, 5));
		final JPanel panel3 = new JPanel(new BorderLayout(5, 5));
		final JPanel panel4 = new JPanel(new BorderLayout(5, 5));
		final JLabel label = new JLabel(KeyStorePasswordUI.strings[1]);
		final JLabel label2 = new JLabel(KeyStorePasswordUI.strings[17]);
		final JLabel label3 = new JLabel(KeyStorePasswordUI.strings[19]);
		label3.setForeground(Color.red);
		panel2.add(label, KeyStorePasswordUI.strings[23]);
		panel3.add(label2, KeyStorePasswordUI.strings[7]);
		panel4.add(label3, KeyStorePasswordUI.strings[7]);
		panel.add(panel2);
		panel.add(panel3);
		this.contentPane.add(panel, KeyStorePasswordUI.strings[22]);
		final JPanel panel5 = new JPanel(new BorderLayout(5, 5));
		this.contentPane.add(panel5, KeyStorePasswordUI.strings[21]);
		final JPanel panel6 = new JPanel(new GridLayout(1, 1, 5, 5));
		final JPanel panel7 = new JPanel(new GridLayout(1, 1, 5, 5));
		panel5.add(panel6, KeyStorePasswordUI.strings[7]);
		panel5.add(panel7, KeyStorePasswordUI.strings[24]);
		final JLabel label4 = new JLabel(KeyStorePasswordUI.strings[4]);
		panel6.add(label4);
		(this.onetimepassword = new JPasswordField(18)).addActionListener(this);
		panel7.add(this.onetimepassword);
		panel5.setBorder(BorderFactory.createTitledBorder(KeyStorePasswordUI.strings[14]));
		final JPanel panel8 = new JPanel(new BorderLayout(5, 5));
		this.contentPane.add(panel8, KeyStorePasswordUI.strings[3]);
		final JPanel panel9 = new JPanel(new GridLayout(2, 1, 5, 5));
		panel8.add(panel9, KeyStorePasswordUI.strings[7]);
		final JLabel label5 = new JLabel(KeyStorePasswordUI.strings[20]);
		panel9.add(label5);
		final JLabel label6 = new JLabel(KeyStorePasswordUI.strings[6]);
		panel9.add(label6);
		final JPanel panel10 = new JPanel(new GridLayout(2, 1, 5, 5));
		panel8.add(panel10, KeyStorePasswordUI.strings[3]);
		panel8.setBorder(BorderFactory.createTitledBorder(KeyStorePasswordUI.strings[8]));
		(this.firstkeystore_pwd = new JPasswordField(20)).addActionListener(this);
		panel10.add(this.firstkeystore_pwd);
		(this.secondkeystore_pwd = new JPasswordField(20)).addActionListener(this);
		panel10.add(this.secondkeystore_pwd);
		final JPanel panel11 = new JPanel(new FlowLayout(2, 5, 5));
		(this.enterButton = new JButton(KeyStorePasswordUI.strings[18])).setMnemonic('e');
		this.enterButton.addActionListener(this);
		panel11.add(this.enterButton);
		final JPanel panel12 = new JPanel(new BorderLayout(5, 5));
		panel12.add(panel4, KeyStorePasswordUI.strings[21]);
		panel12.add(panel11, KeyStorePasswordUI.strings[16]);
		this.contentPane.add(panel12, KeyStorePasswordUI.strings[10]);
		return this.contentPane;
	}

	@Override
	public void actionPerformed(final ActionEvent actionEvent) {
		if (actionEvent.getSource() == this.enterButton) {
			final String oneTimePassword = this.onetimepassword.getText().trim();
			final String firstPassword = this.firstkeystore_pwd.getText().trim();
			final String secondPassword = this.secondkeystore_pwd.getText().trim();
			if (oneTimePassword.length() == 0) {
				this.showInfoMessage(KeyStorePasswordUI.strings[11]);
				this.onetimepassword.requestFocus();
				return;
			}
			if (firstPassword.length() == 0) {
				this.showInfoMessage(KeyStorePasswordUI.strings[5]);
				this.firstkeystore_pwd.requestFocus();
				return;
			}
			if (secondPassword.length() == 0) {
				this.showInfoMessage(KeyStorePasswordUI.strings[13]);
				this.secondkeystore_pwd.requestFocus();
				return;
			}
			if (!firstPassword.equals(secondPassword)) {
				this.showInfoMessage(KeyStorePasswordUI.strings[9]);
				this.secondkeystore_pwd.requestFocus();
				return;
			}
			if (firstPassword.length() == secondPassword.length() && firstPassword.equals(secondPassword)) {
				this.task.setPassPhrase(firstPassword.toCharArray());
				this.task.setOneTimePassword(oneTimePassword.toCharArray());
				this.closeDialog();
				return;
			}
		}
	}

	protected void initUI(final Container container) {
		this.container = new JOptionPane().createDialog(container, KeyStorePasswordUI.strings[0]);
		this.buildContentPane();
		((JDialog)this.container).setResizable(false);
		((JDialog)this.container).setContentPane(this.getContentPane());
		((JDialog)this.container).setDefaultCloseOperation(0);
		this.container.pack();
		this.container.setLocationRelativeTo(container);
		this.container.setVisible(true);
	}

	protected void showInfoMessage(final String message) {
		JOptionPane.showMessageDialog(this.container, message, KeyStorePasswordUI.strings[12], 1);
	}

	protected void showErrorMessage(final String message) {
		JOptionPane.showMessageDialog(this.container, message, KeyStorePasswordUI.strings[2], 0);
	}

	private void closeDialog() {
		this.container.setVisible(false);
		this.container.dispose();
		this.container = null;
	}
}
