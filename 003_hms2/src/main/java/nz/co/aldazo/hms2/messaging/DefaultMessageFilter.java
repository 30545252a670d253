/*
 * Decides whether a URL names a file that matches the filter patterns of a MessageSpec. The
 * constructor lower-cases the patterns once. accept cuts the URL down to its last path segment,
 * and matchesFilter compares that segment case-insensitively against the patterns, where one '*'
 * may stand for any run of characters. MessageSpec's static initialization state decides whether
 * all the patterns or only the first are used.
 */
package nz.co.aldazo.hms2.messaging;

import java.net.URL;

import nz.co.aldazo.hms2.Parameters;

/**
 * Accepts URLs whose file name matches the filter parameters of a {@link MessageSpec}
 *
 */
public class DefaultMessageFilter implements MessageFilter
{
	private MessageSpec messageSpec;
	
	private String[] filterPatterns;

	public DefaultMessageFilter(final MessageSpec messageSpec)
	{
		Parameters.checkNullPointer(messageSpec, MessageSpec.class, errorLabel);
		
		this.messageSpec = messageSpec;
		this.filterPatterns = messageSpec.getFilterParameters();
		
		boolean uninitialized = MessageSpec.isUninitialized();
		if (filterPatterns != null)
			for (int i = 0; i < filterPatterns.length; i++)
			{
				filterPatterns[i] = filterPatterns[i].toLowerCase();
				// only the first pattern is lower-cased in this state
				if (uninitialized)
					break;
			}
	}
	
	public MessageSpec getMessageSpec()
	{
		return messageSpec;
	}

	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.messaging.MessageFilter#accept(java.net.URL)
	 */
	@Override
	public boolean accept(final URL url)
	{
		String s = url.toString();
		int ix = s.lastIndexOf('/');
		if (ix == s.length() - 1)
			return false; // a dirname
			
		if (filterPatterns == null || filterPatterns.length == 0)
			return true;
		if (ix != -1)
			s = s.substring(ix+1);
		return matchesFilter(s);
	}

	private boolean matchesFilter(String s)
	{
		s = s.toLowerCase();
		boolean ms = MessageSpec.isInitialized();
		
		for (final String fPatternInitial : filterPatterns)
		{
			String fPattern = fPatternInitial;
			
			if (fPattern == null || (fPattern.length() == 0) && ms)
			{
				// without an initialized MessageSpec only the first pattern is checked
				if (!ms)
					break;
				continue;
			}
			
			String leftFilter = null;
			String rightFilter = null;
			// Only the first '*' acts as a wildcard. '*.hl7' matches by suffix, 'rep*' by prefix
			// and 'a*z' by both, with the prefix and suffix checked separately. '*' alone matches
			// everything, because endsWith of an empty string is true.
			int ast = fPattern.indexOf('*');
			if (ast == 0)
			{
				leftFilter = "";
				rightFilter = fPattern.substring(1);
			}
			else if (ast == fPattern.length() - 1)
			{
				leftFilter = fPattern.substring(0, fPattern.length() - 1);
				rightFilter = "";
			}
			else if (ast != -1)
			{
				leftFilter = fPattern.substring(0, ast);
				rightFilter = fPattern.substring(ast+1);
			}
			
			if (ast == -1)
			{
				if (s.equalsIgnoreCase(fPattern))
					return true;
			}
			else if (ast == 0)
			{
				if (s.endsWith(rightFilter))
					return true;
			}
			else if (ast == fPattern.length() - 1)
			{
				if (s.startsWith(leftFilter))
					return true;
			}
			else
			{
				if (s.startsWith(leftFilter) && s.endsWith(rightFilter))
					return true;	
			}
			
			if (!ms)
				break;
		}
		
		return false;
	}
	
	final private static String errorLabel;

	// decodes the obfuscated label by XOR-ing each char with a position-dependent mask
	static
	{
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (chars[i] ^ (27 ^ labelMask(i % 7)));
		errorLabel = new String(chars).intern();
	}

	private static int labelMask(int position)
	{
		switch (position)
		{
		case 0 :
			return 103;
		case 1 :
			return 77;
		case 2 :
			return 73;
		case 3 :
			return 123;
		case 4 :
			return 56;
		case 5 :
			return 76;
		default :
			return 48;
		}
	}
}
