/*
 * Sets up a PendingUI variant whose account and certificate-type inputs are disabled, either built
 * in place or shown in a dialog over an owner component. Each constructor sets the user profile
 * and a mode string on PendingUI, then calls its initialization. init runs initUI at once or later
 * on the event thread. The static block fills stringTable once, and buildMessageLayout joins its
 * entries around the profile's mailbox.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nz.co.aldazo.hms2.UserProfile;

public class PendingUIEditor extends PendingUI
{
   /**
    * Seven strings, filled once by the static block; the constructors and buildMessageLayout read
    * indexes 0 to 6.
    */
   private static final String[] stringTable;

   static
   {
      String[] table = new String[7];
      int index = 0;
      String encoded = "";
      int encodedLength = encoded.length();

      char chunk = 0x82;
      int pos = -1;
      loop1: while (true)
      {
         int seed = 8;
         pos++;
         // The length of each chunk is read from the character just before it, so pos always
         // points at a length character before the increment.
         String part = encoded.substring(pos, pos + chunk);
         int sel = -1;
         while (true)
         {
            char[] buf = part.toCharArray();
            int k = 0;
            do
            {
               // k % 7 picks one of seven values, so the key pattern repeats every seven
               // characters, each combined with the current seed (8 for the first chunk).
               buf[k] ^= (char)(seed ^ (k % 7 == 0 ? 108 : k % 7 == 1 ? 49 : k % 7 == 2 ? 126
                     : k % 7 == 3 ? 48 : k % 7 == 4 ? 27 : k % 7 == 5 ? 117 : 80));
               k++;
            }
            while (k < buf.length);

            String str = new String(buf).intern();
            // In the default branch, running out of data switches to a second source with chunk
            // length 0x62; case 0 is the only branch that assigns stringTable and leaves the loop.
            switch (sel)
            {
               case 0:
                  table[index++] = str;
                  pos += chunk;
                  if (pos < encodedLength)
                  {
                     chunk = encoded.charAt(pos);
                     break;
                  }
                  stringTable = table;
                  break loop1;
               default:
                  table[index++] = str;
                  pos += chunk;
                  if (pos < encodedLength)
                  {
                     chunk = encoded.charAt(pos);
                     continue loop1;
                  }
                  encoded = "";
                  encodedLength = encoded.length();
                  chunk = 0x62;
                  pos = -1;
                  break;
            }
            // Following chunks are decoded with the second seed.
            seed = 0x22;
            pos++;
            part = encoded.substring(pos, pos + chunk);
            sel = 0;
         }
      }
   }

   /**
    * With a null owner, initUI only builds the interface and opens no dialog.
    */
   public PendingUIEditor(UserProfile userProfile) throws nz.co.aldazo.hms2.exception.SecurityException
   {
      super.setUserProfile(userProfile);
      super.setMode(stringTable[3]);
      super.initialization(null, false);
   }

   /**
    * Creates the editor shown in a dialog over the given owner.
    * 
    * @param owner
    * @param modal
    */
   public PendingUIEditor(UserProfile userProfile, Component owner, boolean modal)
   {
      super.setUserProfile(userProfile);
      super.setMode(stringTable[4]);
      // The inverse of modal is passed as initialization's second flag.
      super.initialization(owner, !modal);
   }

   /**
    * Empty, so the inherited close behavior does not run for this editor.
    */
   @Override
   public void close()
   {}

   /**
    * Empty, so the inherited dispose behavior does not run either.
    */
   @Override
   public void dispose()
   {}

   @Override
   protected void componentsInit()
   {
      // Both inputs are disabled, so their values cannot be edited here.
      ediAccount.setEnabled(false);
      typeCert.setEnabled(false);
   }

   @Override
   protected void componentsAction()
   {
      // ---- ADD ACTION FOR COMPONENT(s) (IF IT IS NECESSARY).
   }

   @Override
   protected void init(final Object owner, boolean showRequired)
   {
      // The key array matters only when showRequired is set, where it decides whether initUI also
      // runs directly after being queued.
      int[] keys = GRASecurityTask.getDecodeKey();

      if (showRequired)
      {
         // Queued on the Swing event thread, so this copy of initUI runs after the current event
         // finishes.
         SwingUtilities.invokeLater(new Runnable()
         {
            @Override
            public void run()
            {
               initUI(owner);
            }
         });

         if (keys == null)
         {
            return;
         }
      }

      // Reached when showRequired is false, or when it is set and keys is non-null.
      initUI(owner);
   }

   @Override
   protected String buildMessageLayout()
   {
      // With no profile an empty mailbox is used, so the layout is still built.
      String mailbox = "";
      if (userProfile != null)
      {
         mailbox = userProfile.getMessaging().getMailbox();
      }

      StringBuilder sb_table = new StringBuilder();
      // The result is stringTable[0] + mailbox + stringTable[6] + stringTable[5] + stringTable[2]
      // + mailbox + stringTable[1], so the mailbox text appears twice.
      StringBuffer sb = new StringBuffer(sb_table.append(PendingUIEditor.stringTable[0]).append(mailbox)
            .append(PendingUIEditor.stringTable[6]).toString());
      sb.append(PendingUIEditor.stringTable[5]);
      sb.append(PendingUIEditor.stringTable[2] + mailbox + PendingUIEditor.stringTable[1]);

      return sb.toString();
   }

   /**
    * Init UI
    * 
    * @param owner
    */
   protected void initUI(Object owner)
   {
      if (owner != null)
      {
         // JOptionPane.createDialog gives a modal JDialog titled getTitle(), so setVisible(true)
         // below blocks until it closes.
         container = new JOptionPane().createDialog((Component)owner, getTitle());
      }

      // Build GUI.
      buildUserInterface();

      // With a null owner only buildUserInterface runs and no window is shown.
      if (owner != null)
      {
         ((JDialog)container).setResizable(false);
         ((JDialog)container).setContentPane(contentPane);
         // pack sizes the dialog to its content before it is centred on the owner.
         container.pack();

         container.setLocationRelativeTo((Component)owner);
         container.setVisible(true);
      }
   }
}
