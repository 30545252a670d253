/*
 * Builds an abstract Swing panel that shows the user's messaging mailbox and a text describing
 * which transaction keys exist, with an optional close button. Every caption, message and layout
 * position is looked up by index in a string table filled once at class load. A caller sets the
 * mode and profile, then calls initialization, which checks the mode and hands off to the
 * subclass's init. buildUserInterface assembles the layout and ends by calling componentsInit.
 * refreshUserProfile later rewrites the two fields on the Swing event thread, and the close button
 * triggers close then dispose.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.security.GRAKeyManager;

abstract public class PendingUI implements GraBase, ActionListener {

	protected static final String CLOSE;
	private static final String cancelText;

	protected JTextField ediAccount;
	private String mode;
	protected UserProfile userProfile;
	protected JButton closeButton;
	protected JLabel status;
	protected JTextField typeCert;
	protected JPanel contentPane;
	protected JLabel ediLabel;
	protected java.awt.Window container;
	/**
	 * Filled only by the static block; indexes are fixed, and CLOSE and cancelText alias entries 9
	 * and 10.
	 */
	private static final String[] texts;
	protected JLabel type;
	private boolean standardClient;

	// Decodes the packed string table: two blocks, each a sequence of length-prefixed chunks.
	static {
		String[] ss = new String[20];
		int j = 0;
		String data = "";
		int len = data.length();
		int l = '\005';
		// The index starts at -1 because each pass first steps past a length character. For
		// example, with l=5 the first chunk is substring(0,5), then i becomes 5, charAt(5) gives
		// the next length, and the next chunk starts at 6.
		int i = -1;
		int k = 87;
		boolean secondBlock = false;
		for (;;) {
			i++;
			String s = data.substring(i, i + l);
			ss[j++] = decode(s, k);
			if ((i += l) < len) {
				l = data.charAt(i);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// The second block reuses the loop with its own key and first length, while j keeps
			// counting, so its strings land after the first block's in ss.
			secondBlock = true;
			data = "";
			len = data.length();
			l = '\004';
			i = -1;
			k = 72;
		}
		texts = ss;
		cancelText = texts[10];
		CLOSE = texts[9];
	}
	private static String decode(String s, int k) {

		char[] cc = s.toCharArray();
		int x = 0;
		do {
			int mask;
			// The mask cycles with the character position, so position 8 uses 8 % 7 = 1, giving
			// mask 126, XORed with the block key k.
			switch (x % 7) {
				case 0:
					mask = 42;
					break;
				case 1:
					mask = 126;
					break;
				case 2:
					mask = 109;
					break;
				case 3:
					mask = 100;
					break;
				case 4:
					mask = 106;
					break;
				case 5:
					mask = 118;
					break;
				default:
					mask = 47;
					break;
			}
			cc[x] = (char) (cc[x] ^ (k ^ mask));
			x++;
		} while (x < cc.length);
		return new String(cc).intern();

	}
	public String getTitle() {

		return(texts[11]);

	}
	public void setUserProfile(UserProfile userProfile) {

		this.userProfile = userProfile;

	}
	public void setMode(String mode) {

		this.mode = mode;

	}
	protected void setIsStandardClient(boolean standardClient) {

		this.standardClient = standardClient;

	}
	protected boolean isStandardClient() {

		return standardClient;

	}
	protected void initialization(Object container, boolean load) {

		// A null or empty mode throws IllegalStateException with texts[4] as its message; in the
		// code shown, mode serves only as this guard.
		if (mode != null && mode.length() > 0) {
			init(container, load);
		} else {
			throw new IllegalStateException(texts[4]);
		}

	}
	public void refreshUserProfile() {

		// This runs later on the event thread, so ediAccount, typeCert and userProfile must
		// already be set by then.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {

				// Here the mailbox goes through DotNetNaming, whereas buildUserInterface shows the
				// raw mailbox.
				ediAccount.setText(DotNetNaming.fromDotNetName(userProfile.getMessaging().getMailbox()));
				typeCert.setText(describeKeyStatus(userProfile.getGRAKeyManager()));

			}
		});

	}
	public JPanel getContentPane() {

		contentPane.repaint();
		return(contentPane);

	}
	protected void buildUserInterface() {

		contentPane = new JPanel(new BorderLayout(5, 5));

		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		contentPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(texts[6]), emptyBorder));

		JPanel contentTopPanel = new JPanel(new GridLayout(2, 1, 5, 5));
		JPanel messagePanel = new JPanel(new BorderLayout(5, 5));
		JTextArea textArea = new JTextArea();
		textArea.setText(buildMessageLayout());
		textArea.setEditable(false);
		textArea.setBackground(contentPane.getBackground());
		// The second argument to add is a BorderLayout constraint taken from the table, and the
		// same holds for the other panel positions below.
		messagePanel.add(textArea, texts[12]);

		String contUserId = "";
		String cert = "";
		// Without a profile, both fields start empty instead of failing.
		if (userProfile != null) {
			contUserId = userProfile.getMessaging().getMailbox();
		}
		ediLabel = new JLabel(texts[1]);
		ediAccount = new JTextField(contUserId, 18);
		if (userProfile != null) {
			cert = describeKeyStatus(userProfile.getGRAKeyManager());
		}
		type = new JLabel(texts[14]);
		typeCert = new JTextField(cert, 20);

		JPanel inputCert = new JPanel(new FlowLayout(FlowLayout.LEADING));
		inputCert.add(ediLabel);
		inputCert.add(ediAccount);
		inputCert.add(new JLabel(texts[18]));
		inputCert.add(type);
		inputCert.add(typeCert);

		contentTopPanel.add(messagePanel);
		contentTopPanel.add(inputCert);

		contentPane.add(contentTopPanel, texts[0]);

		JPanel contentBottomPanel = new JPanel(new BorderLayout(5, 5));
		contentPane.add(contentBottomPanel, texts[19]);

		// The button appears only if a subclass created closeButton before this call.
		if (closeButton != null) {
			JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
			closePanel.add(closeButton);
			contentBottomPanel.add(closePanel, texts[15]);
		}
		// componentsInit runs last, so subclasses can rely on every component above existing.
		componentsInit();

	}
	@Override
	public void actionPerformed(ActionEvent e) {

		Object object = e.getSource();
		// Both the source and the button's current text must match, so changing the caption to
		// anything other than texts[17] disables closing.
		if (object == closeButton && closeButton.getText().equals(texts[17])) {
			close();
			dispose();
		}
	}
	public abstract void close();
	public abstract void dispose();
	protected abstract String buildMessageLayout();
	protected abstract void init(Object container, boolean load);
	protected abstract void componentsAction();
	protected abstract void componentsInit();
	private String describeKeyStatus(GRAKeyManager keyManager) {

		// Initial keys are checked before reissue keys. So if the initial cipher and both reissue
		// keys exist, the result is texts[3], not texts[16]; texts[2] is the fallback when none
		// exist.
		if (keyManager.isInitialTrxIdCipherExist() && keyManager.isInitialTrxIdSignatureExist()) {
			return (texts[7]);
		}
		if (keyManager.isInitialTrxIdCipherExist()) {
			return (texts[3]);
		}
		if (keyManager.isInitialTrxIdSignatureExist()) {
			return (texts[5]);
		}
		if (keyManager.isReissueTrxIdCipherExist() && keyManager.isReissueTrxIdSignatureExist()) {
			return (texts[16]);
		}
		if (keyManager.isReissueTrxIdCipherExist()) {
			return (texts[8]);
		}
		if (keyManager.isReissueTrxIdSignatureExist()) {
			return (texts[13]);
		}
		return (texts[2]);

	}
}
