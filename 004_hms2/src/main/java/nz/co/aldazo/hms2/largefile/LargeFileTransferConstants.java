/*
 * String constants for the meta, done and large-file name extensions, plus two key names grouped
 * under the done-file prefix.
 */
package nz.co.aldazo.hms2.largefile;

public interface LargeFileTransferConstants {
	public static final String META_FILE_EXTENSION = ".meta";
	public static final String DONE_FILE_EXTENSION = ".done";
	public static final String LARGE_FILE_EXTENSION = ".lf";
	
	public static final String DONE_FILE_KEY_LARGE_FILE = "LargeFile";
	public static final String DONE_FILE_KEY_META_FILE = "MetaFile";
}
