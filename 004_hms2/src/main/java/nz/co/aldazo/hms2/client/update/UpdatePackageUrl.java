package nz.co.aldazo.hms2.client.update;

import java.net.URL;

/**
 * The address of an update package, whose folder is named after the version
 * it brings: <code>.../&lt;version&gt;/&lt;package file&gt;</code>.
 */
public class UpdatePackageUrl
{
	private final URL url;

	public UpdatePackageUrl(URL url)
	{
		this.url = url;
	}

	/**
	 * @return the name of the folder holding the package, or null if the
	 *         package is not in a folder.
	 */
	public String getVersion()
	{
		String path = url.getPath();
		// For /updates/2.1/pkg.zip the slashes are at 8 and 12, giving 2.1. A path with no slash,
		// or only a leading one, gives null.
		int fileStart = path.lastIndexOf('/');
		if (fileStart <= 0)
		{
			return null;
		}
		// With no slash before the folder, folderStart is -1 and the folder runs from the start of
		// the path.
		int folderStart = path.lastIndexOf('/', fileStart - 1);
		return path.substring(folderStart + 1, fileStart);
	}
}
