package nz.co.aldazo.hms2.messaging;

import java.util.HashMap;
import java.util.Map;

import nz.co.aldazo.hms2.Debug;

/**
 * <code>MessageSpecFileSizeLimitHandler</code>, reads a file size limit setting of a message
 * spec into the spec's file size limit map. The setting name is the limit's key followed by a
 * '.'-separated suffix naming the setting kind; the value is the limit in bytes.
 */
public class MessageSpecFileSizeLimitHandler
{
	/**
	 * Puts the limit into the spec's map, creating the map if the spec has none. A value that is
	 * not a number is ignored.
	 */
	public void applySetting(String setting, String value, MessageSpec messageSpec)
	{
		int suffix = setting.lastIndexOf('.');
		// The key is everything before the last '.', so "attach.max" gives "attach". A name with
		// no '.', or whose only '.' is its first character, is used whole.
		String key = suffix > 0 ? setting.substring(0, suffix) : setting;
		long limit;
		try
		{
			limit = Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			if (Debug.isDebugMode(this))
				Debug.debug("Ignored file size limit " + setting + "=" + value, e);
			return;
		}
		Map<String, Long> limits = messageSpec.getMaxFileSizeLimitMap();
		if (limits == null)
		{
			limits = new HashMap<String, Long>();
			messageSpec.setMaxFileSizeLimitMap(limits);
		}
		// A later setting with the same key replaces the earlier limit.
		limits.put(key, Long.valueOf(limit));
	}
}
