package nz.co.aldazo.hms2.client.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.client.update.command.Command;
import nz.co.aldazo.hms2.client.update.command.CommandFactory;
import nz.co.aldazo.hms2.exception.UpdateException;

/**
 * Class holding the current status of a specific update (stored to and
 * loaded from a properties file).
 */
public class UpdateStatus implements Serializable {
	
	static final long serialVersionUID = -6309246350290485130L;
	/**
	 * ID of the update message.
	 */
	private String messageID;
	
	/**
	 * Version of the update.
	 */
	private String version;
	
	/**
	 * Previous version of the update.
	 */
	private String previousVersion;
	
	/**
	 * Whether the update should be installed as soon as possible or
	 * not.
	 */
	private boolean updateImmediately;
	
	/**
	 * Whether the JVM should be restarted after an update is installed.
	 */
	private boolean restartJVM;
	
	/**
	 * Total bytes of data to download for this update.
	 */
	private long totalBytes;
	
	/**
	 * Total bytes downloaded for this update.
	 */
	private long bytesDownloaded;
	
	/**
	 * Type of update.
	 */
	private String type;
	
	/**
	 * Update files still to download.
	 */
	private List<URL> urlToDownloadList;
	
	/**
	 * Ordered list of all URLs in a specific update.
	 */
	private List<URL> urlList;
	
	/**
	 * List of update commands applying for the update.
	 */
	private List<Command> commandList;
	
	/**
	 * List of update commands that apply to the update and still need to be
	 * executed.
	 */
	private List<Command> commandToExecuteList;
	
	/**
	 * List of errors that occurred during the processing of this update.
	 */
	private List<String> errorList;
	
	/**
	 * List of update files to process.
	 */
	private List<URL> updateFileUrlList;
	
	/**
	 * Status of the update.
	 */
	private int status;
	
	/**
	 * The number of times the update files have been downloaded.
	 */
	private int downloadTryNum;
	
	/**
	 * The mailbox of this update.
	 */
	private String mailbox;
	
	/**
	 * The mailbox that sent this update.
	 */
	private String sender;
	
	/**
	 * Directory on the update server in which the update is located.
	 */
	private String urlDirectory;
	
	private static final String[] stringTable;
	
	static
	{
		String[] table = new String[64];
		int count = 0;
		// Packed entries, each preceded by its length except the first one of each source
		String packed = "";
		int packedLength = packed.length();
		int entryLength = 8;
		int offset = -1;
		boolean lastSource = false;
		
		while (true)
		{
			offset++;
			
			table[count++] = decode(packed.substring(offset, offset + entryLength));
			
			offset += entryLength;
			
			if (offset < packedLength)
			{
				entryLength = packed.charAt(offset);
				continue;
			}
			
			if (lastSource)
				break;
			
			packed = "";
			packedLength = packed.length();
			entryLength = 10;
			offset = -1;
			lastSource = true;
		}
		
		stringTable = table;
	}
	
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		
		do
		{
			int mask;
			
			switch (i % 7)
			{
				case 0:
					mask = 74;
					break;
				case 1:
					mask = 97;
					break;
				case 2:
					mask = 8;
					break;
				case 3:
					mask = 99;
					break;
				case 4:
					mask = 100;
					break;
				case 5:
					mask = 53;
					break;
				default:
					mask = 75;
					break;
			}
			
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		while (i < chars.length);
		
		return new String(chars).intern();
	}
	
	/**
	 * Constructor just sets fields from the {@link UpdateMessage}.
	 * 
	 * @param updateMessage
	 *            the update message for which to create a status.
	 */
	public UpdateStatus(UpdateMessage updateMessage)
	{
		boolean b = UpdateConstants.controlFlowFlag;
		
		this.messageID = updateMessage.getMessageID();
		this.version = updateMessage.getVersion();
		this.previousVersion = updateMessage.getPreviousVersion();
		this.updateImmediately = updateMessage.isUpdateImmediately();
		this.restartJVM = updateMessage.requireRestartJVM();
		this.totalBytes = updateMessage.getTotalBytes();
		this.mailbox = updateMessage.getMailbox();
		this.sender = updateMessage.getSender();
		
		this.bytesDownloaded = 0;
		this.downloadTryNum = 0;
		
		this.urlList = updateMessage.getUrlList();
		this.urlToDownloadList = new LinkedList<URL>();
		this.commandList = new LinkedList<Command>();
		this.commandToExecuteList = new LinkedList<Command>();
		this.updateFileUrlList = new LinkedList<URL>();
		this.errorList = new LinkedList<String>();
		
		this.type = updateMessage.getType();
		
		//Make sure that all URLs are valid
		UpdateUtils.validateUrls(this.urlList);
		
		Iterator<URL> i = this.urlList.iterator();
		
		while (i.hasNext())
		{
			URL url = i.next();
			
			//Add all URLs to the download list
			this.urlToDownloadList.add(url);
			
			String file = UpdateUtils.URLToFile(url);
			
			if (!file.endsWith(stringTable[23]))
				this.updateFileUrlList.add(url);
			
			if(b)
				break;//RUNTIME CONTROL FLOW OBFUSCATION
		}
		
		URL firstURL = this.urlList.get(0);
		int urlDirectoryEnd = firstURL.toString()
				.lastIndexOf("");
		
		String ver = firstURL.toString();
		
		this.urlDirectory = ver.substring(0, urlDirectoryEnd);
	}
	
	/**
	 * No-arg constructor; starts with empty lists.
	 */
	public UpdateStatus()
	{
		this.urlList = new LinkedList<URL>();
		this.urlToDownloadList = new LinkedList<URL>();
		this.commandList = new LinkedList<Command>();
		this.commandToExecuteList = new LinkedList<Command>();
		this.updateFileUrlList = new LinkedList<URL>();
		this.errorList = new LinkedList<String>();
	}
	
	/**
	 * Reads command lines from the supplied file and creates a command for
	 * each of them.
	 * 
	 * @param commandProperties
	 *            file holding the command lines.
	 * @param file
	 *            backup directory passed to each created command.
	 */
	public void loadCommands(File commandProperties, File file)
	throws UpdateException
	{
		boolean b = UpdateConstants.controlFlowFlag;
		
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(commandProperties);
			
			int available = fis.available();
			
			if (available != 0)
			{
				byte[] bytes = new byte[available];
				
				fis.read(bytes);
				
				String commandLines = new String(bytes);
				
				StringTokenizer st = new StringTokenizer(commandLines,
						"");
				
				CommandFactory commandFactory = CommandFactory
						.getInstance();
				
				while (st.hasMoreTokens())
				{
					String commandLine = st.nextToken();
					
					commandLine = commandLine.trim();
					
					Command command = null;
					
					try
					{
						command = commandFactory
								.createCommand(commandLine, file, getVersion());
					}
					catch (Exception e)
					{
						e.printStackTrace();
						
						throw new UpdateException(
								stringTable[28]
										+ commandProperties
												.getAbsolutePath(),
								e);
					}
					
					this.commandList.add(command);
					
					this.commandToExecuteList.add(command);
					
					if(b)//RUNTIME CONTROL FLOW OBFUSCATION
						break;
				}
			}
			else
			{
				throw new UpdateException(stringTable[30]);
			}
		}
		catch (FileNotFoundException e)
		{
			throw new UpdateException(stringTable[8]
					+ commandProperties.getAbsolutePath(), e);
		}
		catch (IOException e)
		{
			throw new UpdateException(stringTable[26]
					+ commandProperties.getAbsolutePath(), e);
		}
		finally
		{
			try
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception ignore)
			{
			}
		}
	}
	
	public String getMessageID()
	{
		return this.messageID;
	}
	
	public String getMailbox()
	{
		return this.mailbox;
	}
	
	public String getSender()
	{
		return this.sender;
	}
	
	public String getVersion()
	{
		return this.version;
	}
	
	public boolean isUpdateImmediately()
	{
		return this.updateImmediately;
	}
	
	public boolean requireRestartJVM()
	{
		return this.restartJVM;
	}
	
	public String getPreviousVersion()
	{
		return this.previousVersion;
	}
	
	public long getTotalBytes()
	{
		return this.totalBytes;
	}
	
	public long getBytesDownloaded()
	{
		return this.bytesDownloaded;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public List<URL> getUrlList()
	{
		return this.urlList;
	}
	
	public List<URL> getUrlToDownloadList()
	{
		return this.urlToDownloadList;
	}
	
	public List<Command> getCommandList()
	{
		return this.commandList;
	}
	
	public List<Command> getCommandToExecuteList()
	{
		return this.commandToExecuteList;
	}
	
	public List<URL> getUpdateFileUrlList()
	{
		return this.updateFileUrlList;
	}
	
	public void resetErrorList()
	{
		this.errorList = new LinkedList<String>();
	}
	
	public List<String> getErrorList()
	{
		return this.errorList;
	}
	
	public void setErrorList(List<String> errorList)
	{
		this.errorList = errorList;
	}
	
	/**
	 * Record that an error occurred by adding it to the list of errors for
	 * this update.
	 * 
	 * @param t
	 *            the error to record.
	 */
	public void addError(Throwable t)
	{
		this.errorList.add(t.toString());
	}
	
	public int getStatus()
	{
		return this.status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public void setMessageID(String messageID)
	{
		this.messageID = messageID;
	}
	
	public void setMailbox(String mailbox)
	{
		this.mailbox = mailbox;
	}
	
	public void setSender(String sender)
	{
		this.sender = sender;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	protected void setTotalBytes(long totalBytes)
	{
		this.totalBytes = totalBytes;
	}
	
	protected void setDownloadTryNum(int downloadTryNum)
	{
		this.downloadTryNum = downloadTryNum;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	public void setUpdateImmediately(boolean updateImmediately)
	{
		this.updateImmediately = updateImmediately;
	}
	
	public void setPreviousVersion(String previousVersion)
	{
		this.previousVersion = previousVersion;
	}
	
	protected void setUrlList(List<URL> urlList)
	{
		this.urlList = urlList;
	}
	
	protected void setUrlToDownloadList(List<URL> urlToDownloadList)
	{
		this.urlToDownloadList = urlToDownloadList;
	}
	
	protected void setCommandList(List<Command> commandList)
	{
		this.commandList = commandList;
	}
	
	protected void setCommandToExecuteList(List<Command> commandToExecuteList)
	{
		this.commandToExecuteList = commandToExecuteList;
	}
	
	protected void setUpdateFileUrlList(List<URL> updateFileUrlList)
	{
		this.updateFileUrlList = updateFileUrlList;
	}
	
	protected void setBytesDownloaded(long bytesDownloaded)
	{
		this.bytesDownloaded = bytesDownloaded;
	}
	
	protected void addDownloadTryNum(int i)
	{
		this.downloadTryNum += i;
	}
	
	public int getDownloadTryNum()
	{
		return this.downloadTryNum;
	}
	
	/**
	 * Get the directory on the server in which this update is located.
	 * 
	 * @return The directory on the server in which this update is located.
	 */
	public String getUrlDirectory()
	{
		return this.urlDirectory;
	}
	
	/**
	 * Set the directory on the server in which this update is located.
	 * 
	 * @param directory
	 *            directory on the server in which this update is located.
	 */
	public void setUrlDirectory(String directory)
	{
		this.urlDirectory = directory;
	}
	
	/**
	 * Removes the first URL in the download list whose file part matches the
	 * file part of the supplied URL, ignoring case.
	 */
	protected void removeFromUrlToDownloadList(URL url)
	{
		boolean b = UpdateConstants.controlFlowFlag;
		
		Iterator<URL> i = this.urlToDownloadList.iterator();
		
		while (i.hasNext())
		{
			URL urlToCheck = i.next();
			
			if (urlToCheck.getFile().equalsIgnoreCase(url.getFile()))
			{
				i.remove();
				
				break;
			}
			
			if(b)//RUNTIME CONTROL FLOW OBFUSCATION
				break;
		}
	}
	
	/**
	 * Stores this status as properties in the supplied file.
	 * 
	 * @param file
	 *            file to which to store the status.
	 */
	public void store(File file)
	throws UpdateException
	{
		boolean b = UpdateConstants.controlFlowFlag;
		
		try
		{
			Properties statusProperties = new Properties();
			
			statusProperties.setProperty(stringTable[56],
					this.messageID);
			statusProperties.setProperty(stringTable[55],
					this.mailbox);
			statusProperties.setProperty(stringTable[60],
					this.sender);
			statusProperties.setProperty(
					stringTable[24], this.status + "");
			statusProperties.setProperty(stringTable[7],
					this.type);
			statusProperties.setProperty(stringTable[34],
					this.version);
			if (!this.type.equalsIgnoreCase(stringTable[33]))
			{
				statusProperties.setProperty(stringTable[25],
						this.previousVersion);
			}
			statusProperties.setProperty(stringTable[2],
					this.bytesDownloaded + "");
			statusProperties.setProperty(stringTable[49],
					this.totalBytes + "");
			statusProperties.setProperty(stringTable[9],
					this.downloadTryNum + "");
			
			statusProperties.setProperty(stringTable[14],
					urlDirectory);
			
			String urlList = "";
			
			for (int i = 0; i < this.urlList.size(); i++)
			{
				URL url = this.urlList.get(i);
				
				if (i == 0)
				{
					urlList = url.toString();
					
					if(!b)//RUNTIME CONTROL FLOW OBFUSCATION
						continue;
				}
				
				urlList += ("" + url.toString());
				
				if(b)//RUNTIME CONTROL FLOW OBFUSCATION
					break;
			}
			
			statusProperties.setProperty(stringTable[50],
					urlList);
			
			String urlToDownloadList = "";
			
			for (int i = 0; i < this.urlToDownloadList.size(); i++)
			{
				URL url = this.urlToDownloadList.get(i);
				
				if (i == 0)
				{
					urlToDownloadList = url.toString();
					
					if(!b)//RUNTIME CONTROL FLOW OBFUSCATION
						continue;
				}
				
				urlToDownloadList += ("" + url.toString());
				
				if(b)//RUNTIME CONTROL FLOW OBFUSCATION
					break;
			}
			
			statusProperties.setProperty(
					stringTable[43], urlToDownloadList);
			
			String commandList = "";
			
			for (int i = 0; i < this.commandList.size(); i++)
			{
				Command command = this.commandList.get(i);
				
				if (i == 0)
				{
					commandList = command.getCommandLine();
					
					if(!b)//RUNTIME CONTROL FLOW OBFUSCATION
						continue;
				}
				
				commandList += ("" + command.getCommandLine());
				
				if(b)//RUNTIME CONTROL FLOW OBFUSCATION
					break;
			}
			
			statusProperties.setProperty(
					stringTable[46], commandList);
			
			String commandToExecuteList = "";
			
			for (int i = 0; i < this.commandToExecuteList
					.size(); i++)
			{
				Command command = this.commandToExecuteList
						.get(i);
				
				if (i == 0)
				{
					commandToExecuteList = command.getCommandLine();
					
					if(!b)//RUNTIME CONTROL FLOW OBFUSCATION
						continue;
				}
				
				commandToExecuteList += ("" + command
						.getCommandLine());
				
				if(b)//RUNTIME CONTROL FLOW OBFUSCATION
					break;
			}
			
			statusProperties.setProperty(
					stringTable[38],
					commandToExecuteList);
			
			String errorList = "";
			
			for (int i = 0; i < this.errorList.size(); i++)
			{
				String error = this.errorList.get(i);
				
				if (i == 0)
				{
					errorList = error;
					
					if(!b)//RUNTIME CONTROL FLOW OBFUSCATION
						continue;
				}
				
				errorList += ("" + error);
				
				if(b)//RUNTIME CONTROL FLOW OBFUSCATION
					break;
			}
			
			statusProperties.setProperty(
					stringTable[27], errorList);
			
			String updateFileUrlList = "";
			
			for (int i = 0; i < this.updateFileUrlList.size(); i++)
			{
				URL url = this.updateFileUrlList.get(i);
				
				if (i == 0)
				{
					updateFileUrlList = url.toString();
					
					if(!b)//RUNTIME CONTROL FLOW OBFUSCATION
						continue;
				}
				
				updateFileUrlList += "" + url.toString();
				
				if(b)//RUNTIME CONTROL FLOW OBFUSCATION
					break;
			}
			
			statusProperties.setProperty(
					stringTable[11],
					updateFileUrlList);
			
			if (this.updateImmediately)
			{
				statusProperties.setProperty(
						stringTable[20],
						stringTable[51]);
			}
			
			if (!this.updateImmediately || b)//RUNTIME CONTROL FLOW OBFUSCATION
			{
				statusProperties.setProperty(
						stringTable[57],
						stringTable[59]);
			}
			
			if (this.restartJVM)
			{
				statusProperties.setProperty(
						stringTable[62],
						stringTable[19]);
			}
			
			if (!this.restartJVM || b)//RUNTIME CONTROL FLOW OBFUSCATION
			{
				statusProperties.setProperty(
						stringTable[45],
						stringTable[36]);
			}
			
			PropertiesUtils.storeProfile(statusProperties, file, false,	false, false);
		}
		catch (Exception e)
		{
			throw new UpdateException(
					stringTable[40]
							+ file.getAbsolutePath(),
					e);
		}

		if (UpdateUtils.parameterCounter != 0)
			UpdateConstants.controlFlowFlag = !b;
	}
	
	/**
	 * Loads this status from the supplied properties file.
	 * 
	 * @param statusFile
	 *            file from which to load the status.
	 * @param file
	 *            backup directory passed to each created command, or null for
	 *            the default one of this update's type.
	 */
	public void load(File statusFile, File file)
	throws UpdateException
	{
		Properties statusProps = null;
		
		try
		{
			statusProps = new Properties();
			PropertiesUtils.loadProfile(statusProps, statusFile);
		}
		catch (Exception e)
		{
			throw new UpdateException(
					stringTable[35]
							+ statusFile
									.getAbsolutePath(),
					e);
		}
		
		try
		{
			this.messageID = statusProps
					.getProperty(stringTable[53]);
			
			if (this.messageID == null)
			{
				throw new UpdateException(
						stringTable[52]);
			}
			
			this.mailbox = statusProps
					.getProperty(stringTable[21]);
			
			if (this.mailbox == null)
			{
				throw new UpdateException(
						stringTable[10]);
			}
			
			this.sender = statusProps
					.getProperty(stringTable[4]);
			
			if (this.sender == null)
			{
				throw new UpdateException(
						stringTable[48]);
			}
			
			this.type = statusProps
					.getProperty(stringTable[54]);
			
			if (this.type == null)
			{
				throw new UpdateException(
						stringTable[12]);
			}
			
			this.status = PropertiesUtils.getIntProperty(
					statusProps, stringTable[29], 0);
			
			this.version = statusProps
					.getProperty(stringTable[41]);
			
			if (this.version == null)
			{
				throw new UpdateException(
						stringTable[13]);
			}
			
			if (!this.type
					.equalsIgnoreCase(stringTable[58]))
			{
				this.previousVersion = statusProps
						.getProperty(stringTable[5]);
				
				if (this.previousVersion == null)
				{
					throw new UpdateException(
							stringTable[18]);
				}
			}
			
			this.bytesDownloaded = PropertiesUtils.getLongProperty(
					statusProps, stringTable[22], 0);
			
			this.urlDirectory = statusProps
					.getProperty(stringTable[3]);
			
			if (this.urlDirectory == null)
			{
				throw new UpdateException(
						stringTable[37]);
			}
			
			this.totalBytes = PropertiesUtils.getLongProperty(
					statusProps, stringTable[32], 0);
			
			if (this.totalBytes == 0)
			{
				throw new UpdateException(
						stringTable[6]);
			}
			
			this.downloadTryNum = PropertiesUtils.getIntProperty(
					statusProps, stringTable[61], 0);
			
			try
			{
				String urlListProp = statusProps
						.getProperty(stringTable[0]);
				
				if (urlListProp == null)
				{
					throw new UpdateException(
							stringTable[47]);
				}
				
				StringTokenizer urlListST = new StringTokenizer(
						urlListProp, "");
				
				while (urlListST.hasMoreTokens())
				{
					String urlStr = urlListST.nextToken();
					
					urlStr = urlStr.trim();
					
					URL url = new URL(urlStr);
					
					this.urlList.add(url);
				}
				
				String urlToDownloadListProp = statusProps
						.getProperty(stringTable[1]);
				
				if (urlToDownloadListProp != null)
				{
					StringTokenizer urlToDownloadListST = new StringTokenizer(
							urlToDownloadListProp, "");
					
					while (urlToDownloadListST.hasMoreTokens())
					{
						String urlToDownloadStr = urlToDownloadListST
								.nextToken();
						
						urlToDownloadStr = urlToDownloadStr
								.trim();
						
						URL urlToDownload = new URL(
								urlToDownloadStr);
						
						this.urlToDownloadList.add(urlToDownload);
					}
				}
				
				File parentDir = file;
				
				if (parentDir == null)
				{
					parentDir = Environment.getUpdateBackupDirectory(this.type);
				}
				
				String commandListProp = statusProps
						.getProperty(stringTable[15]);
				
				if (commandListProp != null)
				{
					StringTokenizer commandListST = new StringTokenizer(
							commandListProp, "");
					
					while (commandListST.hasMoreTokens())
					{
						String commandStr = commandListST
								.nextToken();
						
						commandStr = commandStr.trim();
						
						Command command = CommandFactory.getInstance()
								.createCommand(commandStr,
										parentDir, getVersion());
						
						this.commandList.add(command);
					}
				}
				
				String commandToExecuteListProp = statusProps
						.getProperty(stringTable[31]);
				
				if (commandToExecuteListProp != null)
				{
					StringTokenizer commandToExecuteListST = new StringTokenizer(
							commandToExecuteListProp,
							"");
					
					while (commandToExecuteListST
							.hasMoreTokens())
					{
						String commandStr = commandToExecuteListST
								.nextToken();
						
						commandStr = commandStr.trim();
						
						Command command = CommandFactory.getInstance()
								.createCommand(commandStr,
										parentDir, getVersion());
						
						this.commandToExecuteList.add(command);
					}
				}
				
				String errorListProp = statusProps
						.getProperty(stringTable[63]);
				
				if (errorListProp != null)
				{
					StringTokenizer errorListST = new StringTokenizer(
							errorListProp, "");
					
					while (errorListST.hasMoreTokens())
					{
						String error = errorListST.nextToken();
						
						error = error.trim();
						
						this.errorList.add(error);
					}
				}
				
				String updateFileUrlListProp = statusProps
						.getProperty(stringTable[16]);
				
				if (updateFileUrlListProp == null)
				{
					throw new UpdateException(
							stringTable[42]);
				}
				
				StringTokenizer updateFileUrlListST = new StringTokenizer(
						updateFileUrlListProp, "");
				
				while (updateFileUrlListST.hasMoreTokens())
				{
					String urlStr = updateFileUrlListST
							.nextToken();
					
					urlStr = urlStr.trim();
					
					URL url = new URL(urlStr);
					
					this.updateFileUrlList.add(url);
				}
				
				String updateImmediately = statusProps
						.getProperty(stringTable[57]);
				
				if (updateImmediately == null)
				{
					throw new UpdateException(
							stringTable[39]);
				}
				
				this.updateImmediately = updateImmediately
						.equalsIgnoreCase(stringTable[19]);
				
				String restartJVM = statusProps
						.getProperty(stringTable[45]);
				
				if (restartJVM == null)
				{
					throw new UpdateException(
							stringTable[17]);
				}
				
				this.restartJVM = restartJVM
						.equalsIgnoreCase(stringTable[19]);
			}
			catch (Exception e)
			{
				throw new UpdateException(
						stringTable[44]
								+ statusFile
										.getAbsolutePath(),
						e);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
