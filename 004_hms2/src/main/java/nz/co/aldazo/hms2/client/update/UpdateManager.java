package nz.co.aldazo.hms2.client.update;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;

/**
 * Runs the updates of the client. An update message is queued for download;
 * a downloader thread fetches its files, then the update waits in the
 * updating queue (or, asked to update at once, is applied straight away) and
 * the listeners are told it is available. The same version asked for by more
 * mailboxes waits in the waiting queue and is acknowledged to each of them
 * when applied. The queues are kept in their directories across restarts.
 */
public final class UpdateManager
{
	/** Downloads tried before an update is given up. */
	private static final int MAX_DOWNLOAD_TRIES = 3;

	/** Time between two tries of a download. */
	private static final long DOWNLOAD_RETRY_INTERVAL = 10 * 60 * 1000L;

	/**
	 * Copy-on-write lets listeners be added while the downloader thread iterates over them.
	 */
	private static final List<UpdateListener> listeners = new CopyOnWriteArrayList<UpdateListener>();

	private static final UpdateStatusQueue downloadingQueue;

	static UpdateStatusQueue updatingQueue;

	static UpdateStatusQueue waitingQueue;

	private static Thread downloaderThread;

	/**
	 * The queues are restored from disk at class load. If a queue cannot be built, class
	 * initialisation fails.
	 */
	static
	{
		try
		{
			downloadingQueue = new UpdateStatusQueue(Environment.DOWNLOADING_QUEUE_DIRECTORY);
			updatingQueue = new UpdateStatusQueue(Environment.UPDATING_QUEUE_DIRECTORY);
			waitingQueue = new UpdateStatusQueue(Environment.WAITING_QUEUE_DIRECTORY);
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
		downloadingQueue.restore();
		updatingQueue.restore();
		waitingQueue.restore();
		downloadingQueue.addUpdateStatusQueueListener(new UpdateStatusQueueListener()
		{
			public void onDataAvailable(DataAvailableEvent event)
			{
				// notifyAll needs the class monitor. Any new data wakes the idle downloader.
				synchronized (UpdateManager.class)
				{
					UpdateManager.class.notifyAll();
				}
			}
		});
	}

	private UpdateManager()
	{
	}

	public static void addUpdateListener(UpdateListener listener)
	{
		listeners.add(listener);
		// The downloader starts on the first listener or download; later calls do nothing.
		startDownloader();
	}

	/**
	 * Queues the update of the message for download, or, when the same
	 * version is already on its way, for acknowledgement once applied.
	 */
	public static synchronized void download(UpdateMessage message)
	{
		try
		{
			// If the same type and version is already downloading or waiting to be applied, the
			// message goes only to the waiting queue.
			if (downloadingQueue.contain(message.getType(), message.getVersion())
				|| updatingQueue.contain(message.getType(), message.getVersion()))
			{
				waitingQueue.enqueue(message);
				waitingQueue.store(Environment.WAITING_QUEUE_FILE);
				return;
			}
			downloadingQueue.enqueue(message);
			downloadingQueue.store(Environment.DOWNLOADING_QUEUE_FILE);
			// The method is synchronized on the class, so this notifyAll is legal and wakes an
			// idle downloader.
			UpdateManager.class.notifyAll();
		}
		catch (Exception e)
		{
			Log.getDefaultUpdateErrorLog().log(message.toString(), e, message.getMessageID(), message.getMailbox());
		}
		startDownloader();
	}

	/**
	 * Applies the updates waiting in the updating queue.
	 */
	public static synchronized void update()
	{
		new Updater(listeners).update();
		storeQueuesAndSummary();
	}

	private static synchronized void startDownloader()
	{
		if (downloaderThread != null)
		{
			return;
		}
		downloaderThread = new Thread(UpdateManager.class.getName())
		{
			@Override
			public void run()
			{
				// The loop ends only on interruption; other errors are logged and it goes on. The
				// thread is a daemon, so it does not keep the JVM alive.
				while (true)
				{
					try
					{
						if (!downloadNext())
						{
							synchronized (UpdateManager.class)
							{
								// The queue is checked again under the lock, so a download queued
								// after downloadNext returned false is not missed before waiting.
								if (downloadingQueue.getFirst() == null)
								{
									// wait(0) waits until notified.
									waitForDownload(0);
								}
							}
						}
					}
					catch (InterruptedException e)
					{
						return;
					}
					catch (Exception e)
					{
						Log.getDefaultUpdateErrorLog().log(getName(), e);
					}
				}
			}
		};
		downloaderThread.setDaemon(true);
		downloaderThread.start();
	}

	private static synchronized void waitForDownload(long millis) throws InterruptedException
	{
		UpdateManager.class.wait(millis);
	}

	/**
	 * Downloads the first queued update.
	 *
	 * @return false when nothing is queued.
	 */
	private static boolean downloadNext() throws Exception
	{
		UpdateStatus status;
		// Only reading the queue holds the lock. The download itself runs outside it, so
		// download() and update() are not blocked meanwhile.
		synchronized (UpdateManager.class)
		{
			status = downloadingQueue.getFirst();
		}
		if (status == null)
		{
			return false;
		}
		File saveDirectory = FileUtils.getFixedPath(Environment.getDownloadingDirectory(status.getVersion()));
		Downloader downloader = new Downloader(status);
		List<DownloadListener> downloadListeners = new LinkedList<DownloadListener>();
		downloadListeners.add(new DownloadAdapter()
		{
			@Override
			public void onDownloadEnded(DownloadEvent event)
			{
				UpdateStatus ended = event.getUpdateStatus();
				Log.getDefaultUpdateLog().log(ended.getType() + " " + ended.getVersion() + ": " + ended.getStatus(),
					ended.getMessageID(), ended.getMailbox());
			}
		});
		downloader.setDownloadListener(downloadListeners);
		try
		{
			downloader.download(saveDirectory);
		}
		catch (Exception e)
		{
			status.addError(e);
			Log.getDefaultUpdateErrorLog().log(saveDirectory.getAbsolutePath(), e, status.getMessageID(), status.getMailbox());
		}

		boolean retry = false;
		synchronized (UpdateManager.class)
		{
			// The update is retried while fewer than MAX_DOWNLOAD_TRIES tries are recorded on its
			// status. Otherwise it is given up.
			downloadingQueue.dequeue(status.getType());
			if (status.getStatus() == 3)
			{
				downloaded(status);
			}
			else if (status.getDownloadTryNum() < MAX_DOWNLOAD_TRIES)
			{
				downloadingQueue.enqueue(status);
				retry = true;
			}
			else
			{
				downloadFailed(status);
			}
			storeQueuesAndSummary();
		}
		if (retry)
		{
			// waitForDownload releases the lock while waiting, so a newly queued download cuts the
			// retry wait short.
			waitForDownload(DOWNLOAD_RETRY_INTERVAL);
		}
		return true;
	}

	/**
	 * Queues a downloaded update, or applies it now if it asks to be, and
	 * tells the listeners.
	 */
	private static void downloaded(UpdateStatus status) throws Exception
	{
		// The event carries the download status as its state.
		UpdateEvent event = new UpdateEvent(UpdateManager.class, status.getStatus());
		if (status.isUpdateImmediately())
		{
			event.setUpdateOption(3);
		}
		else
		{
			updatingQueue.enqueue(status);
		}
		for (UpdateListener listener : listeners)
		{
			listener.onUpdateAvailable(event);
		}
		// An immediate update is applied after the listeners are told, still on the downloader
		// thread and holding the class lock.
		if (status.isUpdateImmediately())
		{
			new Updater(listeners).doUpdateImmediately(status);
		}
	}

	/**
	 * Gives up an update whose files could not be downloaded, and tells its
	 * sender.
	 */
	private static void downloadFailed(UpdateStatus status)
	{
		try
		{
			// The given-up update is in no queue now. If the acknowledgement cannot be sent, that
			// is only logged.
			UpdateUtils.sendAcknowledgement(UpdateUtils.createAcknowledgement(status));
		}
		catch (Exception e)
		{
			Log.getDefaultUpdateErrorLog().log(status.getType() + " " + status.getVersion(), e, status.getMessageID(), status.getMailbox());
		}
	}

	/**
	 * Every caller holds the class lock. The first failing store skips the ones after it, and all
	 * are logged under the updating queue file.
	 */
	private static void storeQueuesAndSummary()
	{
		try
		{
			downloadingQueue.store(Environment.DOWNLOADING_QUEUE_FILE);
			updatingQueue.store(Environment.UPDATING_QUEUE_FILE);
			waitingQueue.store(Environment.WAITING_QUEUE_FILE);
			UpdateSummary.store();
		}
		catch (Exception e)
		{
			Log.getDefaultUpdateErrorLog().log(Environment.UPDATING_QUEUE_FILE, e);
		}
	}
}
