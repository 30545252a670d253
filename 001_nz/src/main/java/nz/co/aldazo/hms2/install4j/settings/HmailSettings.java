package nz.co.aldazo.hms2.install4j.settings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import nz.co.aldazo.hms2.FileUtils;

public class HmailSettings
{
	private final String[] sectionTitles;
	private final String filePath;
	private final String[] headers;
	private Properties nodeProperties;
	private Properties dirsProperties;
	private Properties formatProperties;
	private Properties ffDirsProperties;
	private static final String[] STRINGS;
	
	public HmailSettings(String filePath)
			throws IOException
	{
		this.headers = new String[] {
				"", 
				STRINGS[4], 
				"", 
				STRINGS[0], 
				STRINGS[3], 
				"", 
				STRINGS[5] };
		this.sectionTitles = new String[] {
				STRINGS[1], 
				STRINGS[6], 
				STRINGS[7], 
				STRINGS[2] };
		this.filePath = filePath;
	}
	
	public void write()
			throws Exception
	{
		writeSections(new Properties[] { this.nodeProperties, this.dirsProperties, this.formatProperties, 
				this.ffDirsProperties });
	}
	
	public void setNodeProperties(Properties nodeProperties)
	{
		this.nodeProperties = nodeProperties;
	}
	
	public void setDirsProperties(Properties dirsProperties)
	{
		this.dirsProperties = dirsProperties;
	}
	
	public void setFormatProperties(Properties formatProperties)
	{
		this.formatProperties = formatProperties;
	}
	
	public void setFFDirsProperties(Properties ffDirsProperties)
	{
		this.ffDirsProperties = ffDirsProperties;
	}
	
	// Writes the header lines followed by each section's properties, sorted by key.
	private void writeSections(Properties[] sections)
			throws IOException
	{
		Date now = new Date();
		int flowGuard = ProfileSettings.flowGuard;
		File file = FileUtils.getFixedPath(this.filePath);
		PrintWriter writer = new PrintWriter(new FileWriter(file));
		try
		{
			int sectionCount = sections.length;
			for (int header = 0; header < this.headers.length; header++)
			{
				// the last header line carries the time of writing
				if (header == 6) {
					writer.println(this.headers[header] + now);
				} else {
					writer.println(this.headers[header]);
				}
				if (flowGuard != 0) break;
			}
			writer.println();
			for (int section = 0; section < sectionCount; section++)
			{
				writer.println("" + this.sectionTitles[section] + "");
				if (sections[section] != null)
				{
					for (Map.Entry<Object, Object> entry : new TreeMap<>(sections[section]).entrySet())
					{
						String key = entry.getKey().toString();
						writer.println(key + "" + sections[section].getProperty(key).toString());
						if (flowGuard != 0) break;
					}
					writer.println();
				}
				if (flowGuard != 0) break;
			}
		}
		finally
		{
			writer.close();
		}
	}
	
	static
	{
		String[] decoded = new String[8];
		int count = 0;
		// the strings are stored in two blobs of length-prefixed, xor-encoded segments
		String[] blobs = { "", "" };
		char[] firstSegmentLengths = { '@', '\u0004' };
		for (int blob = 0; blob < blobs.length; blob++)
		{
			String data = blobs[blob];
			int dataLength = data.length();
			char segmentLength = firstSegmentLengths[blob];
			int position = 0;
			for (;;)
			{
				char[] chars = data.substring(position, position + segmentLength).toCharArray();
				int index = 0;
				do
				{
					int key;
					switch (index % 7) {
					case 0:
						key = 125;
						break;
					case 1:
						key = 66;
						break;
					case 2:
						key = 69;
						break;
					case 3:
						key = 91;
						break;
					case 4:
						key = 76;
						break;
					case 5:
						key = 83;
						break;
					default:
						key = 121;
						break;
					}
					chars[index] = (char) (chars[index] ^ key);
					index++;
				}
				while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				position += segmentLength;
				if (position >= dataLength) break;
				segmentLength = data.charAt(position);
				position++;
			}
		}
		STRINGS = decoded;
	}
}
