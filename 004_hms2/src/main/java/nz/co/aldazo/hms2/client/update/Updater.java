/*
 * Applies queued application updates. For each UpdateStatus it checks the downloads against their
 * signature files, loads the command file and runs the commands in order; on a failure it undoes
 * the commands already run, in reverse order. Either way, the status and any waiting duplicates
 * with the same type and version are acknowledged, and the result is recorded in UpdateSummary.
 * update() drains the updating queue it shares with UpdateManager, doUpdateImmediately handles one
 * status directly, and rollbackToLastUpdate replays undo from the status saved after the last
 * successful update. Listeners get a starting event before the work and a finished event after it.
 */
package nz.co.aldazo.hms2.client.update;

import java.io.File;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.quantumAdmin.QuantumAdmin;
import nz.co.aldazo.hms2.client.update.command.Command;
import nz.co.aldazo.hms2.client.update.command.ExecuteInstallerCommand;
import nz.co.aldazo.hms2.client.update.command.StartQuantumCommand;
import nz.co.aldazo.hms2.client.update.command.StopQuantumCommand;
import nz.co.aldazo.hms2.exception.UpdateException;
import nz.co.aldazo.hms2.startup.Launcher;

/**
 * The queues are only set when the class loader is a Launcher; otherwise initialized stays false
 * and update() reports failure without doing any work.
 */
class Updater {

  /**
   * Taken from UpdateManager rather than created here, so statuses enqueued elsewhere are the ones
   * update() dequeues.
   */
  private UpdateStatusQueue updatingQueue;

  /**
   * Holds statuses that duplicate one being processed; they are removed by type and version and
   * acknowledged with the same outcome.
   */
  private UpdateStatusQueue waitingQueue;

  private boolean initialized;

  private List<UpdateListener> listeners;

  /**
   * Message texts and setting keys, filled once by the static block and read by fixed index
   * everywhere else.
   */
  private static final String[] STRINGS;

  static {
    String[] decoded = new String[53];
    int count = 0;
    // Each packed chunk holds entries prefixed by their length as a char; the first length is given separately
    String[] packed = { "", "" };
    // Length of the first entry in each chunk; every later entry's length is the char just before
    // it.
    char[] firstLengths = { ')', 'N' };
    for (int chunk = 0; chunk < packed.length; chunk++) {
      String data = packed[chunk];
      int dataLength = data.length();
      char entryLength = firstLengths[chunk];
      int index = -1;
      while (true) {
        // Steps past the length char read at the end of the previous round; on the first round it
        // moves index from -1 to 0.
        index++;
        decoded[count++] = decode(data.substring(index, index + entryLength));
        index += entryLength;
        // Ends the chunk only when the index lands exactly at its end, so a chunk must hold whole
        // entries.
        if (index >= dataLength)
          break;
        entryLength = data.charAt(index);
      }
    }
    STRINGS = decoded;
  }

  /**
   * XORs each char with a key picked by its position modulo 7 from a cycle of seven keys; for
   * example, position 8 gives 8 % 7 = 1, so key 88 is used. Because XOR undoes itself, the same
   * cycle also produces the packed form. The result is interned.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    do {
      int key;
      switch (index % 7) {
        case 0:
          key = 31;
          break;
        case 1:
          key = 88;
          break;
        case 2:
          key = 83;
          break;
        case 3:
          key = 109;
          break;
        case 4:
          key = 24;
          break;
        case 5:
          key = 98;
          break;
        default:
          key = 50;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }

  public Updater(List<UpdateListener> listeners) {
    this.listeners = listeners;
    // Decided once here; a failed check is not retried later.
    this.initialized = this.initialize();
  }

  private boolean initialize() {
    // The cast to Object only lets the instanceof compile against the ClassLoader type.
    if (!((Object) this.getClass().getClassLoader() instanceof Launcher)) {
      Log.getDefaultUpdateErrorLog().log(STRINGS[9]);
      return false;
    }
    this.updatingQueue = UpdateManager.updatingQueue;
    this.waitingQueue = UpdateManager.waitingQueue;
    return true;
  }

  /**
   * Throws before any listener is notified when the status is not flagged immediate. Unlike
   * update(), it neither checks the initialized flag nor touches the queue.
   */
  protected void doUpdateImmediately(UpdateStatus status) {
    this.checkUpdateImmediately(status);
    this.notifyImmediateStarting();
    this.processUpdate(status);
    this.notifyImmediateFinished(status);
  }

  private void checkUpdateImmediately(UpdateStatus status) {
    if (!status.isUpdateImmediately()) {
      throw new UpdateException(STRINGS[22]);
    }
  }

  private void notifyImmediateStarting() {
    for (UpdateListener listener : this.listeners) {
      // Each listener gets its own event, so setting the option affects only that listener's copy.
      UpdateEvent event = this.createStartingEvent();
      event.setUpdateOption(3);
      listener.onUpdateStarting(event);
    }
  }

  private void notifyImmediateFinished(UpdateStatus status) {
    for (UpdateListener listener : this.listeners) {
      UpdateEvent event = this.createFinishedEvent(status);
      event.setUpdateOption(3);
      listener.onUpdateFinished(event);
    }
  }

  private UpdateEvent createStartingEvent() {
    return this.createEvent(4);
  }

  private UpdateEvent createFinishedEvent(UpdateStatus status) {
    // Values below 6 count as failure (type 5); both success values, 6 and 8, map to type 6 here,
    // unlike createResultEvent.
    if (status.getStatus() < 6)
      return this.createEvent(5);
    else
      return this.createEvent(6);
  }

  /**
   * Applies the queued updates and tells the listeners of the end on every
   * path: an update that did not run, or did not end, is reported failed.
   */
  protected void update() {
    // toReport keeps the last dequeued status so that the finally block can report it even after
    // an exception.
    UpdateStatus status = null, toReport = null;
    boolean updateFailed = false;
    try {
      // Returning here still runs the finally block; because toReport is null, listeners get a
      // failure event without ever getting a starting event.
      if (!this.initialized)
        return;
      if (this.isQueueEmpty())
        return;
      this.notifyUpdateStarting();
      // Continues only while statuses succeed and are flagged immediate. For a queue A (immediate,
      // succeeds), B (not immediate, succeeds), C, both A and B are processed and C stays queued
      // for a later call.
      while ((status = this.updatingQueue.dequeue(STRINGS[20])) != null) {
        toReport = status;
        this.processUpdate(status);
        if (status.getStatus() < 6) {
          updateFailed = true;
          break;
        } else if (!status.isUpdateImmediately()) {
          updateFailed = false;
          break;
        }
      }
    } catch (Exception e) {
      updateFailed = true;
      Log.getDefaultUpdateErrorLog().log(STRINGS[17], e);
    } finally {
      // A null toReport forces the failed branch, so createResultEvent never reads a null status.
      this.notifyUpdateFinished(updateFailed || toReport == null, toReport);
    }
  }

  private void notifyUpdateStarting() {
    for (UpdateListener listener : this.listeners)
      listener.onUpdateStarting(this.createStartingEvent());
  }

  private void notifyUpdateFinished(boolean failed, UpdateStatus status) {
    for (UpdateListener listener : this.listeners)
      listener.onUpdateFinished(this.createResultEvent(failed, status));
  }

  private UpdateEvent createResultEvent(boolean failed, UpdateStatus status) {
    if (failed)
      return this.createEvent(5);
    // A restart-required status gets type 8 so listeners can tell it apart from a plain success.
    if (status.requireRestartJVM())
      return this.createEvent(8);
    else
      return this.createEvent(6);
  }

  private UpdateEvent createEvent(int type) {
    return new UpdateEvent(this, type);
  }

  private boolean isQueueEmpty() {
    return this.updatingQueue.size() == 0;
  }

  /**
   * The main body never rethrows. Failures are recorded on the status, run commands are undone,
   * and acknowledgements are sent. The status is written to the backup file only on success, and
   * UpdateSummary always gets the outcome.
   */
  private void processUpdate(UpdateStatus status) {
    List<Command> commands;
    String appName = status.getType(), appVersion = status.getVersion();
    boolean needRollback = false;
    File rollbackFile = null;
    // Value 4 marks the work as started; it stays at 4, which counts as failure, if anything
    // throws before the commands finish.
    status.setStatus(4);
    try {
      // Only for the type keyed by STRINGS[20]: a previous version newer than the one recorded in
      // SystemProfile throws, which takes the failure path.
      if (STRINGS[20].equals(appName))
        if (!this.checkPreviousVersion(status.getPreviousVersion())) {
          this.updatingQueue.enqueue(status);
          return;
        }
      this.verifyDownloads(status.getUpdateFileUrlList(), status.getVersion());
      File rollbackDir = Environment.getUpdateBackupDirectory(appName);
      rollbackFile = Environment.getUpdateBackupFile(appName);
      // Clears the old backup before loading commands, so undo data belongs only to this run.
      if (rollbackDir.exists())
        UpdateUtils.delete(rollbackDir);
      rollbackDir.mkdirs();
      status.loadCommands(Environment.getCommandFile(status.getVersion()), rollbackDir);
      // Set only once the commands are loaded, so a missing download or bad signature skips undo.
      needRollback = true;
      commands = status.getCommandToExecuteList();
      // Iterates over a copy so that removing each finished command from the live list does not
      // disturb the loop; the remaining list then holds only commands not yet run, which
      // undoCommands relies on.
      for (Object command2 : commands.toArray()) {
        Command command = (Command) command2;
        if (command instanceof StopQuantumCommand) {
          QuantumAdmin qa = new QuantumAdmin();
          ((StopQuantumCommand) command).setQuantumAdmin(qa);
        } else if (command instanceof StartQuantumCommand) {
          QuantumAdmin qa = new QuantumAdmin();
          ((StartQuantumCommand) command).setQuantumAdmin(qa);
        } else if (command instanceof ExecuteInstallerCommand) {
          ((ExecuteInstallerCommand) command).setEdiAccount(status.getMailbox());
          ((ExecuteInstallerCommand) command).setUpdateMessageID(status.getMessageID());
        }
        command.execute();
        commands.remove(command);
      }
      if (status.requireRestartJVM())
        status.setStatus(8);
      else
        status.setStatus(6);
      // Any later exception still reaches the catch block and is logged, but it skips undo and the
      // status keeps its success value.
      needRollback = false;
      Log.getDefaultUpdateLog().log(STRINGS[1] + status.getType() + STRINGS[35] + status.getVersion() + STRINGS[11],
          status.getMessageID(), status.getMailbox());
      File downloadDir = FileUtils.getFixedPath(Environment.getDownloadingDirectory(status.getVersion()));
      try {
        // A leftover download directory is only logged; the update still counts as done.
        UpdateUtils.delete(downloadDir);
      } catch (Exception t) {
        Log.getDefaultUpdateErrorLog().log(STRINGS[49] + downloadDir.getAbsolutePath() + STRINGS[15], t,
            status.getMessageID(), status.getMailbox());
      }
      if (STRINGS[20].equalsIgnoreCase(appName)) {
        SystemProfile.setProfileSetting(STRINGS[3], appVersion);
        try {
          SystemProfile.store();
        } catch (Exception t) {
          Log.getDefaultUpdateLog().log(STRINGS[44] + appVersion + STRINGS[37], false, null, null);
          Log.getDefaultUpdateErrorLog().log(STRINGS[7] + appVersion + STRINGS[26], t, status.getMessageID(),
              status.getMailbox());
        }
      }
      List<UpdateStatus> duplicateList;
      try {
        // If the waiting queue cannot be read, an empty list is used so that this status is still
        // acknowledged.
        duplicateList = this.waitingQueue.remove(appName, appVersion);
      } catch (Exception t) {
        Log.getDefaultUpdateErrorLog().log(STRINGS[52], t, status.getMessageID(), status.getMailbox());
        duplicateList = new LinkedList<UpdateStatus>();
      }
      duplicateList.add(status);
      for (UpdateStatus item : duplicateList) {
        // Duplicates take this status's outcome; a failed acknowledgement is logged and the loop
        // moves on.
        item.setStatus(status.getStatus());
        Acknowledgement ack;
        try {
          ack = UpdateUtils.createAcknowledgement(item);
          UpdateUtils.sendAcknowledgement(ack);
          Log.getDefaultUpdateLog().log(STRINGS[39] + ack.getType() + STRINGS[35] + item.getVersion() + STRINGS[2]
              + item.getMailbox(), item.getMessageID(), item.getMailbox());
        } catch (Exception t) {
          Log.getDefaultUpdateLog().log(STRINGS[0] + status.getType() + STRINGS[35]
              + item.getVersion() + STRINGS[27] + item.getMailbox(), false, null, null);
          Log.getDefaultUpdateErrorLog().log(STRINGS[18] + status.getType() + STRINGS[35]
              + item.getVersion() + STRINGS[24] + item.getMailbox(), t, item.getMessageID(), item.getMailbox());
        }
      }
    } catch (Throwable t) {
      // Catches Throwable, so Errors raised by commands also lead to undo and acknowledgement.
      status.addError(t);
      Log.getDefaultUpdateLog().log(STRINGS[4] + status.getType() + STRINGS[35] + status.getVersion() + "", false,
          null, null);
      Log.getDefaultUpdateErrorLog().log(STRINGS[34] + status.getType() + STRINGS[35] + status.getVersion() + "", t,
          status.getMessageID(), status.getMailbox());
      if (needRollback)
        this.undoCommands(status);
      List<UpdateStatus> duplicateList;
      try {
        duplicateList = this.waitingQueue.remove(appName, appVersion);
      } catch (Exception tt) {
        Log.getDefaultUpdateErrorLog().log(STRINGS[42], tt, status.getMessageID(), status.getMailbox());
        duplicateList = new LinkedList<UpdateStatus>();
      }
      duplicateList.add(status);
      for (UpdateStatus item : duplicateList) {
        item.setStatus(status.getStatus());
        // Every duplicate is given the same error list as the processed status.
        item.setErrorList(status.getErrorList());
        try {
          Acknowledgement ack = UpdateUtils.createAcknowledgement(item);
          UpdateUtils.sendAcknowledgement(ack);
          Log.getDefaultUpdateLog().log(STRINGS[12] + status.getType() + STRINGS[35]
              + item.getVersion() + STRINGS[19] + item.getMailbox(), item.getMessageID(), item.getMailbox());
        } catch (Exception tt) {
          Log.getDefaultUpdateLog().log(STRINGS[25] + status.getType() + STRINGS[35]
              + item.getVersion() + STRINGS[24] + item.getMailbox(), false, null, null);
          Log.getDefaultUpdateErrorLog().log(STRINGS[23] + status.getType() + STRINGS[35]
              + item.getVersion() + STRINGS[24] + item.getMailbox(), tt, item.getMessageID(), item.getMailbox());
        }
      }
    }
    // Only successes are saved, so rollbackToLastUpdate always starts from an update that
    // finished.
    if (status.getStatus() == 6 || status.getStatus() == 8)
      try {
        FileUtils.serialize(status, rollbackFile);
      } catch (Exception t) {
        Log.getDefaultUpdateErrorLog().log(STRINGS[46] + rollbackFile.getAbsolutePath(), status.getMessageID(),
            status.getMailbox());
      }
    // An existing summary entry for this version is updated in place; otherwise the status itself
    // is added.
    UpdateStatus originalStatus = UpdateSummary.getUpdateStatus(appVersion);
    if (originalStatus != null) {
      originalStatus.setStatus(status.getStatus());
    } else {
      UpdateSummary.add(status);
    }
  }

  /**
   * Each URL maps to a file in the version's download directory; the first file that is missing or
   * fails signature verification throws, stopping processUpdate before any command runs.
   */
  private void verifyDownloads(List<URL> urls, String version) {
    String downloadingDir = Environment.getDownloadingDirectory(version);
    for (URL url : urls) {
      String fileName = UpdateUtils.URLToFile(url);
      File file = FileUtils.getFixedPath(downloadingDir, fileName);
      if (!file.exists())
        throw new UpdateException(STRINGS[30] + file.getName() + STRINGS[38]
            + file.getAbsolutePath() + STRINGS[16]);
      byte[] signature = this.readDownloadedFile(file, version);
      if (!UpdateUtils.verify(file, signature))
        throw new UpdateException(STRINGS[28] + file.getName());
    }
  }

  private boolean checkPreviousVersion(String previousVersion) {
    String localVersion = SystemProfile.getProfileSetting(STRINGS[3]);
    // A positive comparison means the update expects a newer installed version than the one
    // recorded; the message names both versions.
    if (UpdateUtils.compareHMSVersion(previousVersion, localVersion) > 0)
      throw new UpdateException(STRINGS[48] + localVersion + STRINGS[36] + previousVersion + STRINGS[8]);
    return true;
  }

  private byte[] readDownloadedFile(File file, String version) {
    String downloadingDir = Environment.getDownloadingDirectory(version);
    // The signature sits beside the download, named as the file plus the STRINGS[21] suffix.
    File signatureFile = FileUtils.getFixedPath(downloadingDir, file.getName() + STRINGS[21]);
    try {
      return FileUtils.read(signatureFile);
    } catch (Exception t) {
      throw new UpdateException(STRINGS[14] + file.getName(), t);
    }
  }

  private void undoCommands(UpdateStatus status) {
    int i;
    List<Command> commandToExecuteList = status.getCommandToExecuteList();
    List<Command> commandList = status.getCommandList();
    // Commands run equals total minus those still waiting. For example, 5 commands with 2
    // remaining gives 3, so indices 2, 1 and 0 are undone in that order.
    int nextCommandIndex = commandList.size() - commandToExecuteList.size();
    for (i = nextCommandIndex - 1; i >= 0; i--) {
      Command command = commandList.get(i);
      try {
        // A failed undo is logged and added to the status errors, but the remaining commands are
        // still undone.
        command.undo();
      } catch (Throwable t) {
        Log.getDefaultUpdateLog().log(STRINGS[29] + command.getCommandLine(), false, null,
            null);
        Log.getDefaultUpdateErrorLog().log(STRINGS[47] + command.getCommandLine(), t,
            status.getMessageID(), status.getMailbox());
        status.addError(t);
      }
    }
  }

  protected void rollbackToLastUpdate(String appName) {
    File rollbackFile = Environment.getUpdateBackupFile(appName);
    UpdateStatus updateStatus;
    // Without a saved successful update there is nothing to undo, so the method logs and returns.
    if (!rollbackFile.exists()) {
      Log.getDefaultUpdateErrorLog().log(STRINGS[51]);
      return;
    }
    try {
      updateStatus = (UpdateStatus) FileUtils.deserialize(rollbackFile);
    } catch (Exception t) {
      Log.getDefaultUpdateErrorLog().log(STRINGS[43] + rollbackFile.getAbsolutePath() + STRINGS[33], t);
      updateStatus = null;
    }
    if (updateStatus == null)
      return;
    if (STRINGS[10].equalsIgnoreCase(appName)) {
      String appVersion = SystemProfile.getProfileSetting(STRINGS[50]);
      String previousVersion = updateStatus.getPreviousVersion();
      // The profile already shows the previous version, so undoing again would repeat the
      // rollback.
      if (appVersion.equalsIgnoreCase(previousVersion)) {
        Log.getDefaultUpdateErrorLog().log(STRINGS[5]);
        return;
      }
    }
    // Clears old errors so the log choice below reflects only this undo.
    updateStatus.resetErrorList();
    // A status is saved only after every command ran and was removed, so the computed count covers
    // its whole command list.
    this.undoCommands(updateStatus);
    if (updateStatus.getErrorList().size() == 0)
      Log.getDefaultUpdateLog().log(STRINGS[45] + appName + STRINGS[6] + updateStatus.getPreviousVersion()
          + STRINGS[40]);
    else
      Log.getDefaultUpdateLog().log(STRINGS[41] + appName + STRINGS[35] + updateStatus.getPreviousVersion()
          + STRINGS[13]);
    if (STRINGS[20].equalsIgnoreCase(appName)) {
      // Restores the recorded version so that later previous-version checks compare against the
      // rolled-back install.
      SystemProfile.setProfileSetting(STRINGS[3], updateStatus.getPreviousVersion());
      try {
        SystemProfile.store();
      } catch (Exception t) {
        Log.getDefaultUpdateErrorLog().log(STRINGS[31], t, updateStatus.getMessageID(), updateStatus.getMailbox());
      }
    }
    // Marks the rolled-back version with status 7; a failure to store the summary is only logged.
    UpdateSummary.update(updateStatus.getVersion(), 7);
    try {
      UpdateSummary.store();
    } catch (Exception t) {
      Log.getDefaultUpdateErrorLog().log(STRINGS[32], t);
    }
  }
}
