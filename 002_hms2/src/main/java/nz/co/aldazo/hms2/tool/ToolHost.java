package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nz.co.aldazo.hms2.gui.LookAndFeelChangeManager;
import nz.co.aldazo.hms2.tool.helpers.ServiceModeHelper;

/**
* The window that hosts the configuration tools. Each tool is shown in a
* tab with its menus; the File menu offers the services of the selected
* tool and the Help menu the about dialog. The global settings are edited
* in the {@link AdvancedOptions} tool. When the client runs as a service,
* its users are logged on through a {@link RemoteLogonHandler} once the
* window has opened.
* <p>
* A tool that cannot be created is shown as a tab naming the error, and
* the error is printed, so that every run tells how far each tool gets.
* @see Tool
* @see Service
*/
public class ToolHost extends JFrame {

  private static final long serialVersionUID = 1L;

  /**
   * Parallel to the tabs: index i holds the tool of tab i, or null when it could not be created,
   * so the tab index picks the tool.
   */
  private final List<Tool> tools = new ArrayList<Tool>();
  private final JTabbedPane tabs = new JTabbedPane();
  private final JMenuBar menuBar = new JMenuBar();
  private final JMenu fileMenu = new JMenu("File");
  private final JMenu helpMenu = new JMenu("Help");
  /**
   * Parallel to services: item i requests service i.
   */
  private final List<JMenuItem> serviceItems = new ArrayList<JMenuItem>();
  private final List<Service> services = new ArrayList<Service>();

  /**
  * Creates the window with all tools; it is shown with setVisible.
  */
  public ToolHost() {
    super("HMS Tool");
    // Closing goes through exit so that the tools can cancel it.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        exit();
      }

      @Override
      public void windowOpened(WindowEvent e) {
        // Waits until the window is open, as the logon handler is given this window.
        logonToService();
      }
    });

    // Built before the tools, so the menu items exist once onToolSelected runs.
    buildServiceItems();
    JMenuItem aboutItem = new JMenuItem("About");
    aboutItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showAbout();
      }
    });
    helpMenu.add(aboutItem);
    setJMenuBar(menuBar);

    // Tabs are added in this order, and tools keeps the same order.
    addTool("SecurityTool");
    addTool("UserConfigurationTool");
    addTool("LogPrinter");
    addTool("LogSender");
    addTool("FilenameRecipientMappingTool");
    addTool("AdvancedOptions");

    // Added after the tools, so adding tabs does not rebuild the menus on each selection change;
    // the menus are built once below instead.
    tabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        onToolSelected();
      }
    });
    getContentPane().add(tabs, BorderLayout.CENTER);
    setPreferredSize(new Dimension(900, 650));
    pack();
    setLocationRelativeTo(null);
    // Shows the menus of the first tab, as no change event has reached the listener for it.
    onToolSelected();
  }

  /**
  * Creates the File menu items of the services; none if the services are unavailable.
  */
  private void buildServiceItems() {
    try {
      Service[] all = { Service.NEW, Service.OPEN, Service.SAVE, Service.SAVE_AS, Service.SAVE_AS_TEXT,
          Service.RELOAD, Service.CLOSE, Service.EXIT };
      for (int i = 0; i < all.length; i++) {
        final Service service = all[i];
        JMenuItem item = new JMenuItem(service.toString());
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            requestService(service);
          }
        });
        services.add(service);
        serviceItems.add(item);
      }
    } catch (Throwable t) {
      // A failure leaves both lists empty, so no service is offered and exit asks no tool.
      report("Service", "the File menu services", t);
    }
  }

  /**
  * Creates the named tool and adds its tab; a tool that fails is shown by its error.
  */
  private void addTool(String name) {
    try {
      Tool tool = createTool(name);
      String title = tool.getTitle();
      tabs.addTab(title, tool.getContentPane());
      tools.add(tool);
      System.out.println(name + ": opened (" + title + ")");
    } catch (Throwable t) {
      // null keeps tools aligned with the tabs.
      tools.add(null);
      JTextArea errorText = new JTextArea(report(name, name, t));
      errorText.setEditable(false);
      tabs.addTab(name, errorText);
    }
  }

  private static Tool createTool(String name) {
    if (name.equals("SecurityTool")) {
      return new SecurityTool();
    } else if (name.equals("UserConfigurationTool")) {
      return new UserConfigurationTool();
    } else if (name.equals("LogPrinter")) {
      return new LogPrinter();
    } else if (name.equals("LogSender")) {
      return new LogSender();
    } else if (name.equals("FilenameRecipientMappingTool")) {
      return new FilenameRecipientMappingTool();
    }
    // Any other name gives the shared AdvancedOptions instance.
    return AdvancedOptions.getInstance();
  }

  /**
  * Prints where a tool stopped: the error, its causes and where it was
  * thrown. (Printed rather than logged: the debug log needs classes whose
  * strings are hidden.)
  *
  * @return the printed text
  */
  private static String report(String name, String what, Throwable t) {
    StringBuilder text = new StringBuilder(name + ": stopped opening " + what + ": " + t);
    // Every cause gets its own line, from the outermost inwards.
    for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause()) {
      text.append("\n    caused by ").append(cause);
    }
    Throwable root = t;
    while (root.getCause() != null) {
      root = root.getCause();
    }
    StackTraceElement[] trace = root.getStackTrace();
    for (int i = 0; i < trace.length; i++) {
      // Only the first frame of the nz.co.aldazo packages in the root cause is kept; none is added
      // if that cause has none.
      if (trace[i].getClassName().startsWith("nz.co.aldazo.")) {
        text.append("\n    in ").append(trace[i]);
        break;
      }
    }
    System.out.println(text);
    return text.toString();
  }

  /**
  * @return the selected tool, null if it could not be created
  */
  Tool getSelectedTool() {
    int index = tabs.getSelectedIndex();
    // -1 when there are no tabs.
    return index < 0 ? null : tools.get(index);
  }

  /**
  * Shows the menus of the selected tool and enables the services it
  * supports; a tool keeps its settings, loaded when it was created.
  */
  private void onToolSelected() {
    Tool tool = getSelectedTool();
    // The whole bar is rebuilt: File first, then the tool's menus, with Help last.
    menuBar.removeAll();
    fileMenu.removeAll();
    menuBar.add(fileMenu);
    List<Service> supported = new ArrayList<Service>();
    if (tool != null) {
      try {
        // A null array of services throws here and is reported like any other failure, leaving
        // every service disabled; if getMenus throws, the services already read stay enabled.
        supported = Arrays.asList(tool.getSupportedServices());
        JMenu[] menus = tool.getMenus();
        for (int i = 0; menus != null && i < menus.length; i++) {
          menuBar.add(menus[i]);
        }
      } catch (Throwable t) {
        report(tool.getClass().getSimpleName(), "its services", t);
      }
    }
    for (int i = 0; i < serviceItems.size(); i++) {
      // Items are only disabled, never removed, so the File menu keeps the same entries for every
      // tool.
      serviceItems.get(i).setEnabled(supported.contains(services.get(i)));
      fileMenu.add(serviceItems.get(i));
    }
    menuBar.add(helpMenu);
    menuBar.revalidate();
    menuBar.repaint();
  }

  /**
  * Sends the service to the selected tool; EXIT closes the window.
  */
  void requestService(Service service) {
    // EXIT goes through exit to every tool, not just the selected one.
    if (service == Service.EXIT) {
      exit();
      return;
    }
    Tool tool = getSelectedTool();
    if (tool != null) {
      tool.onServiceRequested(service);
    }
  }

  /**
  * Asks every tool that supports EXIT whether it may close, and exits
  * unless one of them cancels.
  */
  void exit() {
    // With no services built, no tool is asked and the host exits directly.
    if (!services.isEmpty()) {
      for (Tool tool : tools) {
        // The first tool that refuses stops the exit; the tools after it are not asked.
        if (tool != null && Arrays.asList(tool.getSupportedServices()).contains(Service.EXIT)
            && !tool.onServiceRequested(Service.EXIT)) {
          return;
        }
      }
    }
    dispose();
    // Ends the JVM, including any worker threads still running.
    System.exit(0);
  }

  /**
  * Logs users on to the client that runs as a service, if it does.
  */
  private void logonToService() {
    try {
      // Any failure, the helper's included, is reported and the window stays usable.
      if (new ServiceModeHelper().isRunningInServiceMode()) {
        new RemoteLogonHandler(this).logon();
      }
    } catch (Throwable t) {
      report("RemoteLogonHandler", "the logon to the service", t);
    }
  }

  private void showAbout() {
    try {
      new AboutDialog(this).setVisible(true);
    } catch (Throwable t) {
      report("AboutDialog", "the about dialog", t);
    }
  }

  /**
  * Starts the tool host.
  *
  * @param args not used
  */
  public static void main(String[] args) {
    // The window is built on the event dispatch thread, with the look and feel set first so every
    // component uses it.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        LookAndFeelChangeManager.setSystemLookAndFeel();
        new ToolHost().setVisible(true);
      }
    });
  }

}
