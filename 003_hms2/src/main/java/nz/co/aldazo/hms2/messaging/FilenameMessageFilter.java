package nz.co.aldazo.hms2.messaging;

import java.net.URL;

/**
 * The <code>MessageFilter</code> interface allows clients to filter messages.
 * This class is a generic filename message filter which can be instantiated 
 * with wildcard based expressions.
 * 
 */
public class FilenameMessageFilter implements MessageFilter {
	/* Message name patterns to filter */
	private String[] patterns;
	
	/**
	 * Constructor. The wildcard can be a leading or trailing "*", or a single
	 * entry list that constitutes all wildcards (typically "*"). To use a
	 * wildcard use "*" as follows:<br>
	 * <p>
	 * Accept everything "*" <br>
	 * accept everything ending in "xxx" "*xxx" <br>
	 * accept everything starting with "xxx" "xxx*"
	 * 
	 * @param namePatterns wildcard expressions to filter
	 */
	public FilenameMessageFilter(String[] namePatterns) {
		
		/* Convert all names to lower case */
		if (namePatterns != null)
			for (int i=0;i<namePatterns.length;i++)
				namePatterns[i] = namePatterns[i].toLowerCase();
		
		this.patterns = namePatterns;
	}
	
	/**
	 * Effectively works out which of the nominated file extensions in the 
	 * constructor will be accepted by returning true or false.
	 * @param messageUrl url to check
	 * @return boolean representing whether the message is accepted by the 
	 *         filter.
	 */
	public boolean accept(URL messageUrl) {

		String name = messageUrl.toString();
		
		/* Reject names ending with a slash */
        if (name.lastIndexOf('/') == (name.length()-1))
            return false;
		
		/* Extract name of file: by removing url prefix */
		int index;
		if ((index = name.lastIndexOf('/')) != -1)
			name = name.substring(index + 1);
				
		if (patterns == null || patterns.length == 0)
			return true;

		/*
		 * Iterate over the set of names and see if any match. If any match
		 * return true. If none match then return false.
		 */
		return matches(name);
	}
	
	/**
	 * Returns true if the name passed in matches one of the filter criteria.
	 * 
	 * @param name to check
	 * @return boolean true if the name matches a filter
	 */
	private boolean matches(String name) {	

		String startPrefix;
		String endSuffix;
			
		/*
		 * Convert name to lower case before comparison and compare against all
		 * patterns
		 */
		name = name.toLowerCase();
		
		for (String pattern : patterns)
		{
			if (pattern != null && pattern.length() != 0)
			{							
				/* Determine wildcard positions */
				startPrefix = null;
				endSuffix = null;
				int index = pattern.indexOf('*');

				if (index == 0) /* "*" at start */
				{
					startPrefix = "";
					endSuffix = pattern.substring(1);
				}

				else if (index == (pattern.length() - 1)) /* "*" at end */
				{
					startPrefix = pattern.substring(0, pattern.length() - 1);
					endSuffix = "";
				}

				else if (index != -1) /* "*" in the middle, e.g. "xx*zz" */
				{
					startPrefix = pattern.substring(0, index);
					endSuffix = pattern.substring(index + 1);
				}
	
				/* Now check to see if we have a pattern match */
	
				if (index == -1) /* "*" is not in the name */
				{
					if (name.equalsIgnoreCase(pattern))
						return true;
				}
	
				else if (index == 0) /* "*" in the front */
				{
					if (name.endsWith(endSuffix))
						return true;
				}
	
				else if (index == (pattern.length() - 1)) /* "*" at end */
				{
					if (name.startsWith(startPrefix))
						return true;
				}
	
				else if ((name.startsWith(startPrefix)) && 
						(name.endsWith(endSuffix))) /* "*" in middle */
					return true;
			}
		}
		return false;
	}
}
