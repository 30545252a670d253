/*
 * Holds the settings of one message specification: the owning manager, the recipient and
 * application type, filter and processor parameters, the directories used for processing,
 * deprocessing, errors, acknowledgements and archives, URLs, converter class names and feature
 * flags. Several directory getters hand the lookup to another spec from the manager when shared
 * folders are on, and others fall back to a related field when their own is unset. Processor
 * parameters live in a growable buffer guarded by a lock and trimmed on read. toProperties turns
 * the settings into Properties keyed by a prefix, the spec name and a suffix, taken from the
 * static strings table built when the class loads.
 */
package nz.co.aldazo.hms2.messaging;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.exception.HMSException;

import org.apache.commons.lang.StringUtils;

/**
 * Cloneable through Object.clone, which copies shallowly, so a clone shares the array fields, the
 * manager, the size-limit map and the lock object with the spec it came from.
 */
public class MessageSpec implements Cloneable
{
	// Default days to keep processing/deprocessing archive file 
	public static final int DEFAULT_ARCHIVE_DAYS = 14;
    
	// Whether or not by default to archive processing/deprocessing files
	public static final boolean DEFAULT_ARCHIVE_ENABLED = true;
    	
	/** Name of the MessageSpec */
	private String name;

	/** MessageSpecManager that manages this MessageSpec */
	private MessageSpecManager manager;
	
	private String recipient;
	
	private String applicationType;
	
	/** Used to select messages */
	private String messageFilter;
	
	/** Null or array of parameters to be used in the messageFilter */
	private String[] filterParameters = new String[0];
	
	/**  message processor name */
	private String messageProcessor;
	
	/** parameters to be passed into MessageProcessor */
	private String[] processorParameters = new String[0];
	
	// the last processorParameters index valid 
	private int lastProcessorParameterIndex;
	
	/** optional directory to store files undergoing processing */
	private String processDirectory;
	
	/** optional directory to store files that could not be processed */
	private String processErrorDirectory;

	/** store files undergoing deprocessing; optional tmp dir*/
	private String deprocessDirectory;

	/** store files that could not be deprocessed */
	private String deprocessErrorDirectory;
	
	/** store files of acknowledgement for deprocessed files, defaults to deprocessDirectory */
	private String acknowledgementDirectory;
	
	/** store files of error acknowledgement for messages, defaults to deprocessErrorDirectory */
	private String acknowledgementErrorDirectory;

	/** archive processing directory */
	private String processArchiveDirectory;

	/** archive deprocessing directory */
	private String deprocessArchiveDirectory;
	
	/**
	 * Written by toProperties as a decimal string, whatever its value.
	 */
	private int processArchiveDays = DEFAULT_ARCHIVE_DAYS;
	
	private int deprocessArchiveDays = DEFAULT_ARCHIVE_DAYS;

	private String classnameConverter;

	/** Web Service Endpoint Classname */
	private String classnameWSEndpoint;
	
	/** Classname which handles the message */
	private String classnameMessageHandler;
	
	private String deprocessUrl;

	private String acknowledgementUrl;
	
	/**
	 * Encryption, compression and acknowledgement start enabled and are written to properties
	 * whether or not they were changed.
	 */
	private boolean encryptionEnabled = true;
	
	private boolean compressionEnabled = true;
		
	private boolean acknowledgementEnabled = true;
	
	/**
	 * Gates interconnectWSEnabled: isInterconnectWSEnabled reports false unless this is true.
	 */
	private boolean interconnectWSAvailable;

	private boolean interconnectWSEnabled;
	
	private boolean interconnectOriginStoreEnabled;

	private boolean httpReceiveTaskEnabled;

	private String messageSpecURI;

	private boolean convertToPdfEnabled = false;

	private String postDeprocessConverter;

	private String postProcessConverter;

	private String outgoingPostValidationConverter;

	private String incomingPreValidationConverter;

	private boolean useSharedFolder = false;

	private String sharedFolderWith;

	/** Enable the transmission acknowledgement of the message **/
	private boolean transportAcknowledgementEnabled = false;

	/**
	 * Zero means no limit is written by toProperties, and clear resets it to zero.
	 */
	private long maxFileSize;
	
	private long maxFileSizeFor64bits;

	/** Filename Extension for outgoing message */
	private String outgoingFilenameExtension;
	
	/** Filename Extension for incoming message */
	private String incomingFilenameExtension;

	private boolean prefixEnabled = true;

	private boolean processArchiveEnabled = DEFAULT_ARCHIVE_ENABLED;
	
	private boolean deprocessArchiveEnabled = DEFAULT_ARCHIVE_ENABLED;
	
	/**
	 * Guards processorParameters and lastProcessorParameterIndex together, so the buffer and its
	 * last valid index always change as a pair.
	 */
	private final Object lock = new Object();

	/**
	 * Held by reference; neither clear nor toProperties touches it.
	 */
	private Map<String, Long> maxFileSizeLimitMap;

	public Map<String, Long> getMaxFileSizeLimitMap() {
		return maxFileSizeLimitMap;
	}

	public void setMaxFileSizeLimitMap(Map<String, Long> maxFileSizeLimitMap) {
		this.maxFileSizeLimitMap = maxFileSizeLimitMap;
	}

	/** constructor */
	public MessageSpec(String name, MessageSpecManager manager)
	{
		// The name must be non-empty and the manager non-null; the texts passed with each check
		// come from the strings table.
		Parameters.checkEmptyString(name, strings[14]);
		Parameters.checkNullPointer(manager, MessageSpecManager.class, strings[33]);
		this.name = name;
		this.manager = manager;
		// Replaces the empty field initializer with five spare slots; an index of -1 makes
		// getProcessorParameters return an empty array until a parameter is added.
		processorParameters = new String[5];
		lastProcessorParameterIndex = -1;
	}

    /**
     * Once the manager is null, a spec with shared folders on can no longer resolve its
     * directories, so call this only when those getters are no longer needed.
     */
    public void setMessageSpecManagerToNULL()
    {
        manager = null;
    } // end setMessageSpecManagerToNULL

	/**
	 * Same as the public constructor but with no manager, so the shared-folder lookup in
	 * resolveSharedSpec cannot be used on such a spec.
	 */
	protected MessageSpec(String name)
	{
		Parameters.checkEmptyString(name, strings[1]);
		this.name = name;
		manager = null;
		processorParameters = new String[5];
		lastProcessorParameterIndex = -1;
	}
	
	/**
	 * Releases the references held by the spec; flags such as encryption, archive days, converters
	 * and extensions keep their values. Because both parameter arrays end up null, the parameter
	 * methods and toProperties must not be called on a cleared spec.
	 */
	public void clear()
	{
		boolean z = isUninitialized();
		name = null;
		manager = null;
		recipient = null;
		applicationType = null;
		messageFilter = null;
		if (filterParameters != null)
		{
			for (int i = 0; i < filterParameters.length; ++i)
			{
				filterParameters[i] = null;
				if (z)
				{
					break;
				}
			}
			filterParameters = null;
		}
		messageProcessor = null;
		if (processorParameters != null)
		{
			for (int i = 0; i < processorParameters.length; ++i)
			{
				processorParameters[i] = null;
				if (z)
				{
					break;
				}
			}
			processorParameters = null;
		}
		processDirectory = null;
		processErrorDirectory = null;
		deprocessDirectory = null;
		deprocessErrorDirectory = null;
		acknowledgementDirectory = null;
		acknowledgementErrorDirectory = null;
		processArchiveDirectory = null;
		deprocessArchiveDirectory = null;
		interconnectWSAvailable = false;
		interconnectWSEnabled = false;
		interconnectOriginStoreEnabled = false;
		messageSpecURI = null;
        deprocessUrl = null;
        acknowledgementUrl = null;
        maxFileSize = 0;
	}
	
	public String getName()
	{
		return name;
	}
	
	public MessageSpecManager getMessageSpecManager()
	{
		return manager;
	}
	
	public void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}
	
	public String getRecipient()
	{
		return recipient;
	}
	
	public void setApplicationType(String applicationType)
	{
		this.applicationType = applicationType;
	} 
	
	public String getApplicationType()
	{
		return applicationType;
	}
	
	public void setMessageFilter(String messageFilter)
	{
		this.messageFilter = messageFilter;
	}
	
	public String getMessageFilter()
	{
		return messageFilter;
	}
	
	public void setFilterParameters(String[] params)
	{
		this.filterParameters = params;
	}
	
	public String[] getFilterParameters()
	{
		return filterParameters;
	}
	
	public void setMessageProcessor(String messageProcessor)
	{
		this.messageProcessor = messageProcessor;
	}
	
	public String getMessageProcessor()
	{
		return messageProcessor;
	} 
	
	/**
	 * A negative index is ignored. When the index is past the end, the buffer grows to index + 2.
	 * For example, with five slots and index 7 it becomes nine slots, slot 7 is set and the last
	 * index becomes 7, leaving slots 5 and 6 null.
	 */
	public void addProcessorParameter(String param, int index)
	{
		if (index < 0)
		{
			return;
		}
		synchronized (lock)
		{
			if (index >= processorParameters.length)
			{
				String[] tmp = new String[index + 2];
				System.arraycopy(processorParameters, 0, tmp, 0, processorParameters.length);
				processorParameters = tmp;
			}
			processorParameters[index] = param;
			if (index > lastProcessorParameterIndex)
			{
				lastProcessorParameterIndex = index;
			}
		}
	}

	/**
	 * A null argument leaves the buffer as it is. The given array is kept by reference rather than
	 * copied, and an empty array sets the last index to -1.
	 */
	public void setProcessorParameters(String[] params)
	{
		if (params == null)
		{
			return;
		}
		synchronized (lock)
		{
			processorParameters = params;
			lastProcessorParameterIndex = processorParameters.length - 1;
		}
	}
	
	/**
	 * Cuts the buffer down to lastProcessorParameterIndex + 1 entries and keeps the cut array, so
	 * a later add grows it again. With five slots and a last index of 1, it returns a two-element
	 * array. The returned array is the internal buffer itself, so writes to it change this spec.
	 */
	public String[] getProcessorParameters()
	{
		String[] params;
		// truncate internal buffer
		synchronized (lock)
		{
			if (processorParameters.length > lastProcessorParameterIndex + 1)
			{
				String[] tmp = new String[lastProcessorParameterIndex + 1];
				System.arraycopy(processorParameters, 0, tmp, 0, lastProcessorParameterIndex + 1);
				processorParameters = tmp; 
			}
			params = processorParameters;
		}
		return params;
	}

	public void setProcessDirectory(String processDirectory)
	{
		this.processDirectory = processDirectory;
	}
	
	public String getProcessDirectory()
	{
		return processDirectory;
	} 
	
	public void setProcessErrorDirectory(String processErrorDirectory)
	{
		this.processErrorDirectory = processErrorDirectory; 
	}
	
	/**
	 * Unlike getProcessDirectory, this getter follows the shared spec when shared folders are on.
	 */
	public String getProcessErrorDirectory()
	{
		MessageSpec ms = resolveSharedSpec();
		if (ms != null)
		{
			return ms.getProcessErrorDirectory();
		}
		return processErrorDirectory;
	} 

	public void setDeprocessDirectory(String deprocessDirectory)
	{
		this.deprocessDirectory = deprocessDirectory; 
	}
	
	public String getDeprocessDirectory()
	{
		MessageSpec ms = resolveSharedSpec();
		if (ms != null)
		{
			return ms.getDeprocessDirectory();
		}
		return deprocessDirectory;
	}
	
	/**
	 * Returns null when shared folders are off. Otherwise it asks the manager for the spec whose
	 * type equals sharedFolderWith and, if none exists, throws a RuntimeException whose message
	 * combines strings-table text, this spec's application type and the shared name. The caller
	 * then uses the other spec's own getter, which may follow its own shared setting in turn.
	 */
	private MessageSpec resolveSharedSpec()
	{
		if (isUseSharedFolder())
		{
			MessageSpec spec = manager.getMessageSpecByType(getSharedFolderWith());
			if (spec != null)
			{
				return spec;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(strings[17]);
			sb.append(applicationType);
			sb.append(strings[28]);
			sb.append(getSharedFolderWith());
			sb.append(strings[27]);
			sb.append(getSharedFolderWith());
			sb.append(strings[20]);
			throw new RuntimeException(sb.toString());
		}
		return null;
	}

	public void setDeprocessErrorDirectory(String deprocessErrorDirectory)
	{
		this.deprocessErrorDirectory = deprocessErrorDirectory; 
	}
	
	public String getDeprocessErrorDirectory()
	{
		MessageSpec ms = resolveSharedSpec();
		if (ms != null)
		{
			return ms.getDeprocessErrorDirectory();
		}
		return deprocessErrorDirectory;
	} 

	public void setAcknowledgementDirectory(String acknowledgementDirectory)
	{
		this.acknowledgementDirectory = acknowledgementDirectory;
	}
	
	public String getAcknowledgementDirectory()
	{
		MessageSpec ms = resolveSharedSpec();
		if (ms != null)
		{
			return ms.getAcknowledgementDirectory();
		}
		// Falls back to this spec's own deprocessDirectory field rather than the delegating
		// getter, which is fine because delegation has already been ruled out at this point.
		return (acknowledgementDirectory == null) ? deprocessDirectory : acknowledgementDirectory;
	}

	public void setAcknowledgementErrorDirectory(String acknowledgementErrorDirectory)
	{
		this.acknowledgementErrorDirectory = acknowledgementErrorDirectory;
	}
	
	public String getAcknowledgementErrorDirectory()
	{
		MessageSpec ms = resolveSharedSpec();
		if (ms != null)
		{
			return ms.getAcknowledgementErrorDirectory();
		}
		// When unset, the error acknowledgements go to this spec's deprocess error directory.
		return (acknowledgementErrorDirectory == null) ? deprocessErrorDirectory : acknowledgementErrorDirectory;
	}

	public void setProcessArchiveDirectory(String processArchiveDirectory)
	{
		this.processArchiveDirectory = processArchiveDirectory;
	}
	
	public String getProcessArchiveDirectory()
	{
		// When unset, the archive is a fixed subfolder, named by the strings table, under the
		// process directory. Unlike the deprocess archive, this value is never taken from a shared
		// spec.
		return (processArchiveDirectory == null) ? processDirectory + File.separator + strings[12] : processArchiveDirectory; 
	}

	public void setDeprocessArchiveDirectory(String deprocessArchiveDirectory)
	{
		this.deprocessArchiveDirectory = deprocessArchiveDirectory;
	}
	
	public String getDeprocessArchiveDirectory()
	{
		MessageSpec ms = resolveSharedSpec();
		if (ms != null)
		{
			return ms.getDeprocessArchiveDirectory();
		}
		// The default is a subfolder of this spec's deprocessDirectory, joined with the platform
		// File.separator; the subfolder name comes from the strings table.
		return (deprocessArchiveDirectory == null) ? deprocessDirectory + File.separator + strings[53] : deprocessArchiveDirectory; 
	}

	public void setProcessArchiveDays(int processArchiveDays)
	{
		this.processArchiveDays = processArchiveDays;
	}
	
	public int getProcessArchiveDays()
	{
		return processArchiveDays; 
	}

	public void setDeprocessArchiveDays(int deprocessArchiveDays)
	{
		this.deprocessArchiveDays = deprocessArchiveDays;
	}
	
	public int getDeprocessArchiveDays()
	{
		return deprocessArchiveDays; 
	}
	
	public void setClassnameConverter(String classnameConverter)
	{
		this.classnameConverter = classnameConverter;
	}
	
	public String getClassnameConverter()
	{
		return classnameConverter;
	}

	public void setClassnameWSEndpoint(String classnameWSEndpoint)
	{
		this.classnameWSEndpoint = classnameWSEndpoint;
	}

	public String getClassnameWSEndpoint()
	{
		return classnameWSEndpoint;
	}

	public void setClassnameMessageHandler(String classnameMessageHandler)
	{
		this.classnameMessageHandler = classnameMessageHandler;
	}

	public String getClassnameMessageHandler()
	{
		return classnameMessageHandler;
	}

	public void setInterconnectWSAvailable(boolean interconnectWSAvailable)
	{
		this.interconnectWSAvailable = interconnectWSAvailable;
	}

	public boolean isInterconnectWSAvailable()
	{
		return interconnectWSAvailable;
	}

	public void setInterconnectWSEnabled(boolean interconnectWSEnabled)
	{
		this.interconnectWSEnabled = interconnectWSEnabled;
	} 

	public boolean isInterconnectWSEnabled()
	{
		// Both flags must be true for this to report true; the stored enabled value is kept even
		// while the feature is unavailable.
		return (isInterconnectWSAvailable()) ? interconnectWSEnabled : false;
	}

	public void setInterconnectOriginStoreEnabled(boolean interconnectOriginStoreEnabled)
	{
		this.interconnectOriginStoreEnabled = interconnectOriginStoreEnabled;
	} 

	public boolean isInterconnectOriginStoreEnabled()
	{
		return interconnectOriginStoreEnabled;
	}

	public void setHttpReceiveTaskEnabled(boolean httpReceiveTaskEnabled)
	{
		this.httpReceiveTaskEnabled = httpReceiveTaskEnabled;
	}

	public boolean isHttpReceiveTaskEnabled()
	{
		return httpReceiveTaskEnabled;
	}

	public void setMessageSpecURI(String messageSpecURI)
	{
		this.messageSpecURI = messageSpecURI;
	}

	public String getMessageSpecURI()
	{
		return messageSpecURI; 
	}

	public void setDeprocessUrl(String deprocessUrl)
	{
		this.deprocessUrl = deprocessUrl;
	}

	public String getDeprocessUrl()
	{
		return deprocessUrl;
	}

	public void setAcknowledgementUrl(String acknowledgementUrl)
	{
		this.acknowledgementUrl = acknowledgementUrl;
	}

	public String getAcknowledgementUrl()
	{
		// A null, empty or whitespace-only acknowledgement URL falls back to deprocessUrl, which
		// may itself be null.
		return (StringUtils.isBlank(acknowledgementUrl)) ? deprocessUrl : acknowledgementUrl;
	}

	public void setEncryptionEnabled(boolean encryptionEnabled)
	{
		this.encryptionEnabled = encryptionEnabled;
	}

	public boolean isEncryptionEnabled()
	{
		return encryptionEnabled;
	}
	
	public void setCompressionEnabled(boolean compressionEnabled)
	{
		this.compressionEnabled = compressionEnabled;
	}
	
	public boolean isCompressionEnabled()
	{
		return compressionEnabled;
	}

	public void setAcknowledgementEnabled(boolean acknowledgementEnabled)
	{
		this.acknowledgementEnabled = acknowledgementEnabled;
	}
	
	public boolean isAcknowledgementEnabled()
	{
		return acknowledgementEnabled;
	}
	
	public void setPrefixEnabled(boolean prefixEnabled)
	{
		this.prefixEnabled = prefixEnabled;
	}
	
	public boolean isPrefixEnabled()
	{
		return prefixEnabled;
	} 
	
	public void setProcessArchiveEnabled(boolean processArchiveEnabled)
	{
		this.processArchiveEnabled = processArchiveEnabled; 
	}
	
	public boolean isProcessArchiveEnabled()
	{
		return processArchiveEnabled;
	}
	
	public void setDeprocessArchiveEnabled(boolean deprocessArchiveEnabled)
	{
		this.deprocessArchiveEnabled = deprocessArchiveEnabled;
	}

	public boolean isDeprocessArchiveEnabled()
	{
		return deprocessArchiveEnabled;
	}
	
	/**
	 * Always false for this class, so an override decides whether a spec is an admin spec.
	 */
	public boolean isAdminMessageSpec()
	{
		return false;
	}

	/**
	 * Because the class implements Cloneable, Object.clone does not throw
	 * CloneNotSupportedException here. The catch returns null for any other failure, so callers
	 * receive either a shallow copy or null.
	 */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (Exception exc)
		{
			return null;
		}
	}

	/**
	 * Keys are built as strings[10] + name + a per-setting suffix; only the recipient key uses a
	 * different prefix, strings[49]. Optional text settings are written only when non-null, while
	 * archive days and the boolean flags are always written. The raw directory fields are used, so
	 * defaults and shared-folder lookups are not reflected. The shared-folder,
	 * transport-acknowledgement, HTTP receive, 64-bit size and size-limit-map settings are not
	 * written at all.
	 */
	public Properties toProperties()
	{
		Properties properties = new Properties();
		boolean z = isUninitialized();
		if (recipient != null)
		{
			properties.setProperty(strings[49] + name + strings[35], recipient);
		}
		if (applicationType != null)
		{
			properties.setProperty(strings[10] + name + strings[34], applicationType);
		}
        if (messageProcessor != null)
        {
			properties.setProperty(strings[10] + name + strings[26], messageProcessor);
        }
		// getProcessorParameters also trims the internal buffer as a side effect, so this call can
		// replace processorParameters.
		if ((processorParameters != null) && (getProcessorParameters().length != 0))
		{
			properties.setProperty(strings[10] + name + strings[36], joinParameters(getProcessorParameters()));
		}
        if (messageFilter != null)
        {
			properties.setProperty(strings[10] + name + strings[40], messageFilter);
        }
		if ((filterParameters != null) && (filterParameters.length != 0))
		{
			properties.setProperty(strings[10] + name + strings[29], joinParameters(filterParameters));
		}
		if (processDirectory != null)
		{
			properties.setProperty(strings[10] + name + strings[30], processDirectory);
		}
		if (processErrorDirectory != null)
		{
			properties.setProperty(strings[10] + name + strings[24], processErrorDirectory);
        }
		if (deprocessDirectory != null)
		{
			properties.setProperty(strings[10] + name + strings[38], deprocessDirectory);
        }
		if (deprocessErrorDirectory != null)
		{
			properties.setProperty(strings[10] + name + strings[16], deprocessErrorDirectory);
        }
		if (acknowledgementDirectory != null)
		{
			properties.setProperty(strings[10] + name + strings[11], acknowledgementDirectory);
        }
		if (acknowledgementErrorDirectory != null)
		{
			properties.setProperty(strings[10] + name + strings[6], acknowledgementErrorDirectory);
        }
		if (processArchiveDirectory != null)
		{
			properties.setProperty(strings[10] + name + strings[44], processArchiveDirectory);
        }
		if (deprocessArchiveDirectory != null)
		{
			properties.setProperty(strings[10] + name + strings[23], deprocessArchiveDirectory);
        }
		if (classnameConverter != null)
		{
			properties.setProperty(strings[10] + name + strings[45], classnameConverter);
        }
		if (classnameWSEndpoint != null)
		{
			properties.setProperty(strings[10] + name + strings[22], classnameWSEndpoint);
        }
		if (classnameMessageHandler != null)
		{
			properties.setProperty(strings[10] + name + strings[18], classnameMessageHandler);
        }
		// Written with plain boolean-to-string conversion; the enabled value goes through its
		// getter, so it reads false whenever the feature is unavailable.
		properties.setProperty(strings[10] + name + strings[5], "" + isInterconnectWSAvailable());
		properties.setProperty(strings[10] + name + strings[51], "" + isInterconnectWSEnabled());
		properties.setProperty(strings[10] + name + strings[25], "" + isInterconnectOriginStoreEnabled());
		if (deprocessUrl != null)
		{
			properties.setProperty(strings[10] + name + strings[7], deprocessUrl);
        }
		if (acknowledgementUrl != null)
		{
			properties.setProperty(strings[10] + name + strings[2], acknowledgementUrl);
        }
		if (messageSpecURI != null)
		{
			properties.setProperty(strings[10] + name + strings[37], messageSpecURI);
        }
		properties.setProperty(strings[10] + name + strings[39], String.valueOf(processArchiveDays));
		properties.setProperty(strings[10] + name + strings[3], String.valueOf(deprocessArchiveDays));
        // Encryption takes its two values from a different pair of table entries than the other
        // flags below, which all use strings[21] for true and strings[4] for false.
        properties.setProperty((strings[10] + name + strings[52]), ((encryptionEnabled) ? strings[8]: strings[41]));
        properties.setProperty((strings[10] + name + strings[13]), ((compressionEnabled) ? strings[21] : strings[4]));
        properties.setProperty((strings[10] + name + strings[50]), ((acknowledgementEnabled) ? strings[21] : strings[4]));
        properties.setProperty((strings[10] + name + strings[32]), ((prefixEnabled) ? strings[21] : strings[4]));
        properties.setProperty((strings[10] + name + strings[42]), ((processArchiveEnabled) ? strings[21] : strings[4]));
		properties.setProperty((strings[10] + name + strings[15]), ((deprocessArchiveEnabled) ? strings[21] : strings[4]));
		properties.setProperty((strings[10] + name + strings[9]), ((convertToPdfEnabled) ? strings[21] : strings[4]));
		// The post-deprocess converter is written only while PDF conversion is on, even if one is
		// set.
		if (convertToPdfEnabled && postDeprocessConverter != null)
		{
			properties.setProperty(strings[10] + name + strings[47], postDeprocessConverter);
		}
		// A zero size means no limit and is left out.
		if (maxFileSize != 0)
		{
			properties.setProperty(strings[10] + name + strings[43], maxFileSize + "");
		}
		
		if (incomingFilenameExtension != null)
		{
			properties.setProperty(strings[10] + name + strings[0], incomingFilenameExtension);
		}

		if (outgoingFilenameExtension != null)
		{
			properties.setProperty(strings[10] + name + strings[46], outgoingFilenameExtension);
		}

		if (postProcessConverter != null)
		{
			properties.setProperty(strings[10] + name + strings[31], postProcessConverter);
        }

		if (incomingPreValidationConverter != null)
		{
			properties.setProperty(strings[10] + name + strings[48], incomingPreValidationConverter);
        }

		if (outgoingPostValidationConverter != null)
		{
			properties.setProperty(strings[10] + name + strings[19], outgoingPostValidationConverter);
        }
		if (z)
		{
			int param = HMSException.computeCode();
			++param;
			HMSException.setState(param);
		}
		return properties;
	}
	
	/**
	 * Returns "" for a null or empty array. Otherwise it appends each element after the first with
	 * an empty separator, so the boundaries between parameters are not kept. A null element is
	 * appended as the text "null", as Java string concatenation does.
	 */
	private String joinParameters(String[] params)
	{
		boolean z = isUninitialized();
		if (params == null || params.length == 0)
		{
			return "";
		}
		String str = params[0];
		for (int i = 1; i < params.length; ++i)
		{
			str += "" + params[i];
			if (z)
			{
				break;
			}
		}
		return str;
	}

	public void setConvertToPdfEnabled(boolean convertToPdfEnabled) 
	{
		this.convertToPdfEnabled = convertToPdfEnabled;
	}

	public boolean isConvertToPdfEnabled() 
	{
		return convertToPdfEnabled;
	}

	/**
	 * A blank converter, including null, is stored as null; any other value is trimmed. The
	 * extension and validation-converter setters below follow the same rule.
	 */
	public void setPostDeprocessConverter(String converter) 
	{
		if (StringUtils.isNotBlank(converter)) 
		{
			postDeprocessConverter = converter.trim();
		} 
		else 
		{
			postDeprocessConverter = null;
		}
	}

	public String getPostDeprocessConverter()
	{
		return postDeprocessConverter;
	}

	public void setMaxFileSize(long maxFileSize) 
	{
		this.maxFileSize = maxFileSize;
	}

	public long getMaxFileSize() 
	{
		return this.maxFileSize;
	}
	
	public void setTransportAcknowledgementEnabled(boolean transportAcknowledgementEnabled) 
	{
		this.transportAcknowledgementEnabled = transportAcknowledgementEnabled;
	}

	public boolean isTransportAcknowledgementEnabled() 
	{
		return transportAcknowledgementEnabled;
	}

	public void setOutgoingFilenameExtension(String outgoingFilenameExtension)
	{
		if (StringUtils.isNotBlank(outgoingFilenameExtension)) 
		{
			this.outgoingFilenameExtension = outgoingFilenameExtension.trim();
		} 
		else 
		{
			this.outgoingFilenameExtension = null;
		}
	}

	public String getOutgoingFilenameExtension()
	{
		return outgoingFilenameExtension;
	}

	public void setIncomingFilenameExtension(String incomingFilenameExtension)
	{
		if (StringUtils.isNotBlank(incomingFilenameExtension)) 
		{
			this.incomingFilenameExtension = incomingFilenameExtension.trim();
		} 
		else 
		{
			this.incomingFilenameExtension = null;
		}
	}

	public String getIncomingFilenameExtension()
	{
		return incomingFilenameExtension;
	}	

	public void setPostProcessConverter(String converter) 
	{
		if (StringUtils.isNotBlank(converter)) 
		{
			postProcessConverter = converter.trim();
		} 
		else 
		{
			postProcessConverter = null;
		}
	}

	public String getPostProcessConverter()
	{
		return postProcessConverter;
	}
     
    /**
     * @param useSharedFolder the useSharedFolder to set
     */
    public void setUseSharedFolder(boolean useSharedFolder) 
    {
        this.useSharedFolder = useSharedFolder;
    }

    /**
     * @return the useSharedFolder
     */
    public boolean isUseSharedFolder() 
    {
        return useSharedFolder;
    }

    /**
     * @param sharedFolderWith the sharedFolderWith to set
     */
    public void setSharedFolderWith(String sharedFolderWith) 
    {
        // Unlike the other trimming setters, a blank value is ignored here, so the previous shared
        // name is kept rather than cleared.
        if (StringUtils.isNotBlank(sharedFolderWith)) 
        {
            this.sharedFolderWith = sharedFolderWith.trim();
        }
    }

    /**
     * @return the sharedFolderWith
     */
    public String getSharedFolderWith() 
    {
        return sharedFolderWith;
    }

	public void setOutgoingPostValidationConverter(String converter) 
	{
		if (StringUtils.isNotBlank(converter)) 
		{
			outgoingPostValidationConverter = converter.trim();
		} 
		else 
		{
			outgoingPostValidationConverter = null;
		}
	}

	public String getOutgoingPostValidationConverter()
	{
		return outgoingPostValidationConverter;
	}

	public void setIncomingPreValidationConverter(String converter) 
	{
		if (StringUtils.isNotBlank(converter)) 
		{
			incomingPreValidationConverter = converter.trim();
		} 
		else 
		{
			incomingPreValidationConverter = null;
		}
	}

	public String getIncomingPreValidationConverter()
	{
		return incomingPreValidationConverter;
	}
	
	public long getMaxFileSizeFor64bits() {
		return this.maxFileSizeFor64bits;
	}
	
	public void setMaxFileSizeFor64bits(long maxFileSizeFor64bits) {
		this.maxFileSizeFor64bits = maxFileSizeFor64bits;
	}
	
	/**
	 * A static flag shared by every instance, read by isUninitialized in clear, toProperties and
	 * joinParameters; the static initializer sets it to true.
	 */
	private static boolean initialized = false;

	public static void setInitialized(boolean initialized)
	{
		MessageSpec.initialized = initialized;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}
	
	public static boolean isUninitialized()
	{
		return !isInitialized();
	}

	/**
	 * Holds 54 entries read by fixed index for property-key parts, flag values, check messages and
	 * the shared-folder error text; it is assigned only at the end of the static block.
	 */
	private static final String[] strings;
	static
	{
		String[] decoded = new String[54];
		int count = 0;
		String s = "";
		int length = "".length();
		// The flag is set before the table is filled.
		setInitialized(true);
		// The first segment of the first block is 22 characters long; after each segment, the
		// character that follows it gives the length of the next one.
		char partLength = 22;
		int pos = -1;
		outer:
		while (true)
		{
			// Each pass of the outer loop starts with key 98 and with mode -1, which marks the
			// first block.
			int key = 98;
			pos++;
			String part = s.substring(pos, pos + partLength);
			int mode = -1;
			while (true)
			{
				char[] chars = part.toCharArray();
				int k = 0;
				do
				{
					int mask;
					// The mask cycles through seven values by position, so character k is combined
					// with key ^ mask for k % 7.
					switch (k % 7)
					{
					case 0:
						mask = 56;
						break;
					case 1:
						mask = 12;
						break;
					case 2:
						mask = 58;
						break;
					case 3:
						mask = 94;
						break;
					case 4:
						mask = 69;
						break;
					case 5:
						mask = 46;
						break;
					default:
						mask = 95;
						break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
					k++;
				}
				while (k < chars.length);
				// Each decoded segment is interned and stored in the next free table slot, in the
				// order the segments appear.
				String value = new String(chars).intern();
				switch (mode)
				{
				case 0:
					decoded[count++] = value;
					// Mode 0 is the second block: while text remains it reads the next length and
					// continues in the inner loop with key 67; at the end it publishes the table
					// and leaves the block.
					if ((pos += partLength) < length)
					{
						partLength = s.charAt(pos);
						break;
					}
					// end decrypting, assign to strings
					strings = decoded;
					break outer;
				default:
					// In the first block, each segment restarts the outer loop while text remains.
					// At the end of the block it switches to the second source, whose first
					// segment is 8 characters long.
					decoded[count++] = value;
					if ((pos += partLength) < length)
					{
						partLength = s.charAt(pos);
						continue outer;
					}
					// switch to the second encoded block
					s = "";
					length = "".length();
					partLength = 8;
					pos = -1;
					break;
				}
				// Every segment of the second block uses key 67 in place of 98.
				key = 67;
				pos++;
				part = s.substring(pos, pos + partLength);
				mode = 0;
			}
		}
	}
}
