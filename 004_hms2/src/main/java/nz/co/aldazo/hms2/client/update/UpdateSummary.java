package nz.co.aldazo.hms2.client.update;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;

/**
 * The record of the updates applied or rolled back, by version, kept in the
 * update summary file.
 */
final class UpdateSummary
{
	/**
	 * Read from the file on first use and kept for the life of the process. It is only touched
	 * from the synchronized methods, which is why getStatuses takes no lock of its own.
	 */
	private static List<UpdateStatus> statuses;

	private UpdateSummary()
	{
	}

	private static File getFile()
	{
		return FileUtils.getFixedPath(Environment.UPDATE_SUMMARY_FILE);
	}

	@SuppressWarnings("unchecked")
	private static List<UpdateStatus> getStatuses()
	{
		if (statuses == null)
		{
			// Set before reading, so a missing or unreadable file leaves an empty list rather than
			// null. The file is then not read again.
			statuses = new ArrayList<UpdateStatus>();
			File file = getFile();
			if (file.exists())
			{
				try
				{
					statuses = (List<UpdateStatus>) FileUtils.deserialize(file);
				}
				catch (Exception e)
				{
					Log.getDefaultUpdateErrorLog().log(file.getAbsolutePath(), e);
				}
			}
		}
		return statuses;
	}

	/**
	 * @return the recorded status of the version, or null.
	 */
	static synchronized UpdateStatus getUpdateStatus(String version)
	{
		for (UpdateStatus status : getStatuses())
		{
			// Versions match ignoring case; a null version matches nothing.
			if (status.getVersion() != null && status.getVersion().equalsIgnoreCase(version))
			{
				return status;
			}
		}
		return null;
	}

	static synchronized void add(UpdateStatus status)
	{
		getStatuses().add(status);
	}

	/**
	 * Sets the status recorded for the version, if there is one.
	 */
	static synchronized void update(String version, int status)
	{
		UpdateStatus updateStatus = getUpdateStatus(version);
		if (updateStatus != null)
		{
			updateStatus.setStatus(status);
		}
	}

	static synchronized void store() throws IOException
	{
		File file = getFile();
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
		{
			// Creates the folders so that the first store on a fresh installation succeeds.
			parent.mkdirs();
		}
		FileUtils.serialize(new ArrayList<UpdateStatus>(getStatuses()), file);
	}
}
