/*
 * Locates the parsing and mapping definition files on the classpath and answers queries about
 * them. On first use, loadFilenames turns resource file names into ParsingFilename and
 * MappingFilename records, which are held in static arrays. The parsing queries filter those
 * records by category, format and version. getMappingPath builds a graph in which each mapping
 * file is an edge between format/version nodes. It then runs a breadth-first search for the
 * shortest chain of mappings between two formats and caches each answer, including failures. All
 * state is static and unsynchronized, and the first query of any kind triggers loading.
 */
package nz.co.aldazo.hms2;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class DefinitionManager {

    /**
     * Table of text used as resource names, category aliases, argument names for the empty-string
     * checks, and debug messages. It is filled once when the class loads and is only read by index
     * afterwards.
     */
    private static final String[] strings;

    static {
        // decode the packed string table; every segment after the first is preceded by its length
        int[] mask = { 16, 94, 4, 116, 126, 7, 18 };
        // Each segment is XORed char by char with the current key combined with a seven-entry mask
        // cycled by position, then interned into the next free slot; the table is read in two
        // passes with their own start length and key.
        String[] decoded = new String[22];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 13;
        int key = 55;
        boolean lastPart = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            int j = 0;
            do {
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
            } while (++j < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (lastPart)
                break;
            packed = "";
            packedLength = packed.length();
            segmentLength = 'C';
            key = 85;
            lastPart = true;
            pos = -1;
        }
        strings = decoded;
    }

    /**
     * Shared empty result returned for every failed path lookup; hasMappingPath tests for this
     * exact instance, so failures must return it rather than a new empty array.
     */
    private final static MappingFilename[] noMappingPath = new MappingFilename[0];
    /**
     * Maps the concatenated category, formats and versions of a path query to its computed answer,
     * including the shared empty answer for queries with no path.
     */
    private static Map mappingPathCache = new HashMap();
    
	/**
	 * Parsing records built from resource names by loadFilenames, in load order; the query methods
	 * return the first match in this order.
	 */
	private   static DefinitionManager.ParsingFilename[] parsingFilenames;
	private   static DefinitionManager.MappingFilename[] mappingFilenames;
	/**
	 * Set in a finally block, so loading runs at most once even if it fails, leaving both arrays
	 * empty with no retry.
	 */
	private static boolean initialized;
    
	private DefinitionManager() {
	}
	  
    /**
     * Fills both record arrays from three resource listings: the first two yield parsing records
     * and the third yields mapping records. Only the part of each URL path after the last '/' is
     * parsed, and a name that the record constructor rejects is skipped, with a debug message only
     * in debug mode. If a listing itself throws, both arrays are reset to empty.
     */
    private static void loadFilenames() {
    	String r = UserProfile.getControlToken();
    	try {
			URL[] reso = Resources.getResources(strings[14]);
			URL[] parseResources = Resources.getResources(strings[19]);
			URL[] mapResources = Resources.getResources(strings[2]);
			List parseFiles = new ArrayList();
			List maps = new ArrayList();
			
			for (int i = 0; i < reso.length; i++) {
				String fileName = reso[i].getFile();
				int slashPos = fileName.lastIndexOf('/');
			    try {
				if (slashPos == -1)
				    parseFiles.add(new ParsingFilename(fileName));
				if (slashPos != -1 || r == null)
				    parseFiles.add(new ParsingFilename(fileName.substring(slashPos+1)));
			    } catch (Exception e) {
				if (Debug.isDebugMode(nz.co.aldazo.hms2.DefinitionManager.class))
				    Debug.debug(strings[18], e);
			    }
			    if (r == null) {
			    	break;
			    }
			}
			for (int i = 0; i < parseResources.length; i++) {
                String fileName = parseResources[i].getFile();
                int slashPos = fileName.lastIndexOf('/');
				try {
	                if (slashPos == -1)
	                    parseFiles.add(new ParsingFilename(fileName));
	                if (slashPos != -1 || r == null) {
	                    fileName = fileName.substring(slashPos+1);
	                    parseFiles.add(new ParsingFilename(fileName));
	                }
                } catch (Exception e) {
                    if (Debug.isDebugMode(nz.co.aldazo.hms2.DefinitionManager.class)) {
                        // These two names are rejected quietly, without a debug message, when they
                        // fail to parse as parsing records.
                        if (!(fileName.equalsIgnoreCase(strings[9]))
                        		&&
                        		!(fileName.equalsIgnoreCase(strings[12]))
                        	)	Debug.debug(strings[6], e);
                    	}
                }
    		    if (r == null) {
    		    	break;
    		    }
            }
			for (int i = 0; i < mapResources.length; i++) {
				String fileName = mapResources[i].getFile();
				int slashPos = fileName.lastIndexOf('/');
			    try {
				if (slashPos == -1)
				    maps.add(new MappingFilename(fileName));
				if (slashPos != -1 || r == null)
				    maps.add(new MappingFilename(fileName.substring(slashPos+1)));
			    } catch (Exception e) {
				if (Debug.isDebugMode(nz.co.aldazo.hms2.DefinitionManager.class))
				    Debug.debug(strings[20], e);
			    }
			    if (r == null) {
			    	break;
			    }
			}
			DefinitionManager.parsingFilenames = (ParsingFilename[])parseFiles.toArray(new ParsingFilename[parseFiles.size()]);
			DefinitionManager.mappingFilenames = (MappingFilename[])maps.toArray(new MappingFilename[maps.size()]);

    	} catch (Exception e) {
    		if (Debug.isDebugMode(nz.co.aldazo.hms2.DefinitionManager.class))
    			Debug.debug(strings[8], e);
			DefinitionManager.parsingFilenames = new ParsingFilename[0];
			DefinitionManager.mappingFilenames = new MappingFilename[0];
		} finally {
			DefinitionManager.initialized = true;
		}
    }
    
    /**
     * Finds the parsing definition file marked as primary for the given
     * service category.
     * @param serviceCategory to find the definition file for
     * @return a ParsingFilename instance representing the primary parsing definition for the service category, or null if none exists
     */
    public static ParsingFilename getPrimaryParsingFilename(String serviceCategory) {
		// Makes sure loading has happened first, and treats one alias category as another before
		// matching types case-insensitively.
		Parameters.checkEmptyString(serviceCategory, strings[17]);
    	String w = UserProfile.getControlToken();
		
		if (!DefinitionManager.initialized)
			DefinitionManager.loadFilenames();

		if (serviceCategory.equalsIgnoreCase(strings[11]))
		    serviceCategory = strings[13];
		// Returns the first primary record of the category in load order; a record is primary only
		// when its file name carried the optional fifth token.
		for (int i = 0; i < DefinitionManager.parsingFilenames.length; i++) {
	    	if (    DefinitionManager.parsingFilenames[i].getType().equalsIgnoreCase(serviceCategory)
		         && DefinitionManager.parsingFilenames[i].isPrimary()
			   ) {
		    	return DefinitionManager.parsingFilenames[i];
		    }
		    if (w == null) {
		    	break;
		    }
		}
		return null;
    }

    /**
     * Selects, among the records of one category and format, the one that sorts first by version.
     * Returns null when none match and returns the single match without sorting.
     */
    public static ParsingFilename getDefaultParsingFilename(String serviceCategory, String format) {
		Parameters.checkEmptyString(serviceCategory, strings[17]);
		Parameters.checkEmptyString(format, strings[21]);
		
		if (!DefinitionManager.initialized)
			DefinitionManager.loadFilenames();
		
		ParsingFilename[] possibles = DefinitionManager.filterFilenames(serviceCategory, format, null);
	
		if (possibles.length == 0) {
		    return null;
		} else if (possibles.length == 1) {
		    return possibles[0];
		}
		
		// Each tokenizer has an empty delimiter set, so a whole version string is one token.
		// Versions that parse as integers compare numerically, so "9" sorts before "10" and "9" is
		// returned. Versions such as "1-2" (dots were replaced by hyphens) fail to parse and fall
		// back to string order.
		Arrays.sort(possibles, new Comparator() {
	
			@Override
			public int compare(Object first, Object second) {
			    StringTokenizer version0 = new StringTokenizer(((ParsingFilename)first).getVersion(), "");
			    String r = UserProfile.getControlToken();
			    StringTokenizer version1 = new StringTokenizer(((ParsingFilename)second).getVersion(), "");
			    
			    while (   version0.hasMoreTokens()
				   && version1.hasMoreTokens()
				) {
			    	String v = version0.nextToken();
			    	String v1 = version1.nextToken();
			    	int result;
			    	try {
			    		result = Integer.parseInt(v) - Integer.parseInt(v1);
				    } catch (Exception e) {
						result = v.compareTo(v1);
					}
					if (result != 0)
						return result;

					if (r == null) {
				    	break;
				    }
				} 
			    
				// Both single tokens have been consumed by this point, so equal versions yield 0
				// here.
				return version0.countTokens() - version1.countTokens();
	    	}
	    });
		
		return possibles[0];
    }
    
    /**
     * Passing null for format and version makes them wildcards, so this returns every record of
     * the category in load order, possibly an empty array.
     */
    public static ParsingFilename[] getParsingFilenames(String category) {
		Parameters.checkEmptyString(category, strings[17]);
		
		return DefinitionManager.filterFilenames(category, null, null);
    }

    public static ParsingFilename[] getParsingFilenames(String category, String format) {
		Parameters.checkEmptyString(category, strings[10]);
		Parameters.checkEmptyString(format, strings[7]);
		
		return DefinitionManager.filterFilenames(category, format, null);
    }

    /**
     * All three criteria must match case-insensitively; if several records match, the first in
     * load order wins.
     */
    public static ParsingFilename getParsingFilename(String category, String format, String version) {
		Parameters.checkEmptyString(category, strings[17]);
		Parameters.checkEmptyString(format, strings[21]);
		Parameters.checkEmptyString(version, strings[5]);

	    ParsingFilename[] results = DefinitionManager.filterFilenames(category, format, version);
	    if (results.length == 0) {
	    	return null;
	    } else {
	    	return results[0];
	    }
    }

	/**
	 * Shared filter behind the parsing queries: a null criterion matches anything, and the others
	 * compare case-insensitively against the stored values. Stored formats and types are
	 * uppercase, and versions use '-' where the file name had '.'. A version given with dots
	 * therefore never matches.
	 */
	private static ParsingFilename[] filterFilenames(String category, String format, String version) {
		String re = UserProfile.getControlToken();
		if (!DefinitionManager.initialized)
			DefinitionManager.loadFilenames();
	
		// The same category alias used by getPrimaryParsingFilename is applied here.
		if (category != null && category.equalsIgnoreCase(strings[11]))
		    category = strings[13];
		
		List results = new ArrayList();
		for (int i = 0; i < DefinitionManager.parsingFilenames.length; i++) {
			if (    (   category == null
				     || category.equalsIgnoreCase(DefinitionManager.parsingFilenames[i].getType()))
			     && (   format == null
			         || format.equalsIgnoreCase(DefinitionManager.parsingFilenames[i].getFormat()))
			     && (   version == null
				     || version.equalsIgnoreCase(DefinitionManager.parsingFilenames[i].getVersion()))
			   ) {
	          	results.add(DefinitionManager.parsingFilenames[i]);
			}
			if (re == null) {
				break;
			}
		}
		
		return (ParsingFilename[])results.toArray(new ParsingFilename[results.size()]);
    }

    /**
     * True whenever getMappingPath returns anything other than the shared empty sentinel. When
     * origin and destination are the same node, the search returns a fresh zero-length array, so
     * this reports true for that case.
     */
    public static boolean hasMappingPath(String category, String sourceFormat, String sourceVersion, String targetFormat, String targetVersion) {
		return DefinitionManager.getMappingPath(category, sourceFormat, sourceVersion, targetFormat, targetVersion) != DefinitionManager.noMappingPath;
    }
        
    /**
     * Returns the ordered mapping steps from origin to destination, or the shared empty array when
     * no route exists. The alias swap happens before the cache key is built, so aliased and direct
     * queries share one entry.
     */
    public static MappingFilename[] getMappingPath(String category, String originFormat, String originVersion, String destinationFormat, String destinationVersion) {
		String r = UserProfile.getControlToken();
		Parameters.checkEmptyString(category, strings[17]);
		Parameters.checkEmptyString(originFormat, strings[1]);
		Parameters.checkEmptyString(originVersion, strings[0]);
		Parameters.checkEmptyString(destinationFormat, strings[15]);
		Parameters.checkEmptyString(destinationVersion, strings[4]);
		
		if (!DefinitionManager.initialized)
			DefinitionManager.loadFilenames();
		
		// get any previously calculated path from the cache
		if (category.equalsIgnoreCase(strings[16]))
		    category = strings[3];
		// The aliased category is part of the key, and the stored array is returned as-is to every
		// later caller with the same key.
		MappingFilename[] mapcache = (MappingFilename[])DefinitionManager.mappingPathCache.get(category + "" + originFormat + "" + originVersion + "" + destinationFormat + "" + destinationVersion);
		if (mapcache != null) {
		    return mapcache;
		}
	
		// otherwise build up a map of the full mapping path topography
		Map formats = new HashMap();
		// Nodes are keyed by the stored format plus version, so formats are uppercase and versions
		// hyphenated. Each mapping file of the category adds a directed edge from its source node
		// to its target node. The graph is rebuilt on each cache miss, so the visited and
		// back-link state never carries over between queries.
		for (int i = 0; i < DefinitionManager.mappingFilenames.length; i++) {
			if (    DefinitionManager.mappingFilenames[i].getType().equalsIgnoreCase(category)
				 || r == null        
		    ) {
				String sourceFormat = DefinitionManager.mappingFilenames[i].getSourceFormat();
				String sourceVersion = DefinitionManager.mappingFilenames[i].getSourceVersion();
				
				String targetFormat = DefinitionManager.mappingFilenames[i].getTargetFormat();
				String targetVersion = DefinitionManager.mappingFilenames[i].getTargetVersion();
				Node source = (Node)formats.get(sourceFormat + "" + sourceVersion);
				Node target = (Node)formats.get(targetFormat + "" + targetVersion);
				
				if (source == null) {
				    source = new Node(sourceFormat, sourceVersion);
				    formats.put(sourceFormat + "" + sourceVersion, source);
				}
				if (target == null) {
				    target = new Node(targetFormat, targetVersion);
				    formats.put(targetFormat + "" + targetVersion, target);
				}
				
				source.links.add(target);
			}
			if (r == null) {
				break;
			}
		}
	
		// This HashMap lookup is exact and case-sensitive, so originFormat and originVersion must
		// already be in the uppercase, hyphenated form the records store.
		Node origin = (Node)formats.get(originFormat + "" + originVersion);
		Node match  = null;
		if (origin == null) {
			// no path possible, because FORMAT+VERSION cannot be found anywhere in the topography
		    DefinitionManager.mappingPathCache.put(category + "" + originFormat + "" + originVersion + "" + destinationFormat + "" + destinationVersion, DefinitionManager.noMappingPath);
		    return DefinitionManager.noMappingPath;
		}
		
		// breadth-first search, leaving a bread-crumb trail going backwards from target to source
		LinkedList queue = new LinkedList();
		queue.addLast(origin);
		while (!queue.isEmpty()) {
		    Node next = (Node)queue.removeFirst();
		    // A node is marked when it is taken off the queue rather than when it is added, so a
		    // node can be queued more than once before it is first processed.
		    next.visited = true;
		    if (    next.format.equalsIgnoreCase(destinationFormat)
		    	 && next.version.equalsIgnoreCase(destinationVersion)
			    ) {
				match = next;
				break;
		    }
		    for (Iterator i = next.links.iterator(); i.hasNext(); ) {
		    	Node linked = (Node)i.next();
		    	if (    linked.visited && r != null )
		    		continue;
		    
				// Only the first parent to reach a node is recorded, which keeps the back-link on
				// a shortest route.
				if (linked.previous == null)
				    linked.previous = next;
				
				queue.addLast(linked);
				if (r == null)
					break;
		    }
		}
	
		// The destination comparison is case-insensitive, unlike the origin lookup.
		if (match == null) {
			// no path possible, because we can't find the destination anywhere in the topography
		    DefinitionManager.mappingPathCache.put(category + "" + originFormat + "" + originVersion + "" + destinationFormat + "" + destinationVersion, DefinitionManager.noMappingPath);
		    return DefinitionManager.noMappingPath;
		}
	
		// walk back into an array of MappingFilename instances to assemble
		// the path in sequence towards the target
		LinkedList path = new LinkedList();
		// Walks the back-links from the destination to the origin, whose back-link stays null, and
		// builds the node list front to back.
		while (true) {
		    path.addFirst(match);
		    if (r == null) {
		    	break;
		    }
		    match = match.previous;
		    if (match == null) {
		    	break;
		    }
		}
		// n nodes give n-1 steps. For example, with mappings A1→B1 and B1→C1, a request from A1 to
		// C1 visits A1, then B1 (back-link A1), then C1 (back-link B1). The node list is A1,B1,C1,
		// which yields the two steps A1→B1 and B1→C1.
		DefinitionManager.MappingFilename[] result = new DefinitionManager.MappingFilename[path.size()-1];
		Node previous = (Node)path.removeFirst();
		for (int i = 0; i < result.length; i++) {
		    Node current = (Node)path.removeFirst();
		    // Steps are built fresh from node pairs, carrying the aliased category, rather than
		    // reusing the loaded mapping records.
		    result[i] = new DefinitionManager.MappingFilename(category, previous.format, previous.version, current.format, current.version);
		    previous = current;
		    if (r == null) {
		    	break;
		    }
		}
	
		// add this calculated path to the cache, so it doesn't need to be calculated
		// again the next time around
		DefinitionManager.mappingPathCache.put(category + "" + originFormat + "" + originVersion + "" + destinationFormat + "" + destinationVersion, result);
		return result;
    }

	/**
	 * Vertex of the per-query mapping graph; links holds its outgoing edges, while visited and
	 * previous are search state for a single query.
	 */
	private static class Node {

		// properties
		
		public String format;
		
		public String version;
		
		public boolean visited;
		
		public Node previous;
		
		public List links;
		
		
		// construction
	
		public Node(String format, String version) {
		    this.format = format;
		    this.version = version;
		    this.links = new LinkedList();
		}
		
	}

	// The following two static inner classes are used to represent the filenames
	// that can be loaded as parsing definition files, or as mapping definition files
	// used when mapping between parsing definition files.
	public static class MappingFilename {
		
		/**
		 * Table of text used for argument names, file-name delimiters, expected tokens, error
		 * messages and the pieces joined by toString.
		 */
		private final static String strings[];

		static {
			// decode the packed string table; every segment after the first is preceded by its length
			int[] mask = { 86, 70, 59, 50, 116, 81, 33 };
			String[] decoded = new String[17];
			int count = 0;
			String packed = "";
			int packedLength = packed.length();
			int segmentLength = 13;
			int key = 46;
			boolean lastPart = false;
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
				int j = 0;
				do {
					chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
				} while (++j < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += segmentLength;
				if (pos < packedLength) {
					segmentLength = packed.charAt(pos);
					continue;
				}
				if (lastPart)
					break;
				packed = "";
				packedLength = packed.length();
				segmentLength = 3;
				key = 33;
				lastPart = true;
				pos = -1;
			}
			strings = decoded;
		}

		// properties
		
    	private String type;

		private String sourceFormat;
	
		private String sourceVersion;

		private String targetFormat;
	
		private String targetVersion;
		
	
		// construction
		
		public MappingFilename(String type, String sourceFormat, String sourceVersion, String targetFormat, String targetVersion) {
			// Each value must be non-empty, then it passes through the normalising setters.
			Parameters.checkEmptyString(type, strings[16]);
			Parameters.checkEmptyString(sourceFormat, strings[6]);
			Parameters.checkEmptyString(sourceVersion, strings[0]);
			Parameters.checkEmptyString(targetFormat, strings[9]);
			Parameters.checkEmptyString(targetVersion, strings[11]);
			
		    this.setType(type);
		    this.setSourceFormat(sourceFormat);
		    this.setSourceVersion(sourceVersion);
		    this.setTargetFormat(targetFormat);
		    this.setTargetVersion(targetVersion);
		}
		
		/**
		 * Parses a mapping file name that must split into exactly seven tokens on the table's
		 * delimiters. Token 0 is the type, tokens 1 and 2 are the source format and version,
		 * tokens 4 and 5 are the target format and version, and tokens 3 and 6 must equal fixed
		 * table words.
		 */
		public MappingFilename(String xmlFilename) {
			String r = UserProfile.getControlToken();
			
			if (xmlFilename == null)
				throw new NullPointerException(strings[10]);
			
			StringTokenizer filenameToks = new StringTokenizer(xmlFilename, strings[13]);
			int tokensCount = filenameToks.countTokens();
			
			if (tokensCount != 7)
			    throw new IllegalArgumentException(strings[14] + xmlFilename);
			String filenameTokens[] = new String[tokensCount];
			for (int i = 0; i < filenameTokens.length; i++) {
				filenameTokens[i] = filenameToks.nextToken();
				if (r == null) {
					break;
				}
			}
			if (!filenameTokens[tokensCount-1].equalsIgnoreCase(strings[15]))
			    throw new IllegalArgumentException(strings[5] + xmlFilename);
			if (!filenameTokens[3].equalsIgnoreCase(strings[3]))
			    throw new IllegalArgumentException(strings[4] + xmlFilename);
			// Tokens from StringTokenizer are never empty, so charAt(0) cannot fail here; each
			// version token must start with 'v' or 'V', and that letter is stripped before
			// storing, so "v1.2" becomes "1-2".
			char sourceVersionType = filenameTokens[2].charAt(0);
			char targetVersionType = filenameTokens[5].charAt(0);
			if (   (sourceVersionType != 'v' && sourceVersionType != 'V')
			    || (targetVersionType != 'v' && targetVersionType != 'V'))
			    throw new IllegalArgumentException(strings[1] + xmlFilename);
	
			this.setType(filenameTokens[0]);
		    this.setSourceFormat(filenameTokens[1]);
		    this.setSourceVersion(filenameTokens[2].substring(1));
		    this.setTargetFormat(filenameTokens[4]);
		    this.setTargetVersion(filenameTokens[5].substring(1));
		}
		
		
		// mutation
	
		public void setType(String type) {
			// A null or blank argument leaves the field unchanged; otherwise the value is trimmed
			// and uppercased, so later comparisons and graph keys use the uppercase form.
			this.type = type != null && type.trim().length() != 0 ? type.trim().toUpperCase() : this.type;
		}
		
		public String getType() {
			return type;
		}

		public void setSourceFormat(String sourceFormat) {
		    this.sourceFormat = sourceFormat != null && sourceFormat.trim().length() != 0 ? sourceFormat.trim().toUpperCase() : this.sourceFormat;
		}
		
		public String getSourceFormat() {
		    return this.sourceFormat;
		}
		
		public void setSourceVersion(String sourceVersion) {
		    // Versions keep their case but have every '.' replaced by '-', the same form the
		    // parsing records use.
		    this.sourceVersion = sourceVersion != null && sourceVersion.trim().length() != 0 ? sourceVersion.trim().replace('.', '-') : this.sourceVersion;
		}
		
		public String getSourceVersion() {
		    return this.sourceVersion;
		}
		
		public void setTargetFormat(String targetFormat) {
		    this.targetFormat = targetFormat != null && targetFormat.trim().length() != 0 ? targetFormat.trim().toUpperCase() : this.targetFormat;
		}
		
		public String getTargetFormat() {
		    return this.targetFormat;
		}
		
		public void setTargetVersion(String targetVersion) {
		    this.targetVersion = targetVersion != null && targetVersion.trim().length() != 0 ? targetVersion.trim().replace('.', '-') : this.targetVersion;
		}
		
		public String getTargetVersion() {
			return this.targetVersion;
		}
		
		@Override
		public String toString() {
			// The empty-string append adds nothing, so the type and source format are directly
			// adjacent; the other fields are joined with separators from the table.
			StringBuilder buffer = new StringBuilder()
				.append(this.type)
				.append("")
				.append(this.sourceFormat)
				.append(strings[12])
				.append(this.sourceVersion)
				.append(strings[8])
				.append(this.targetFormat)
				.append(strings[2])
				.append(this.targetVersion)
				.append(strings[7]);
			
			return buffer.toString();
		}

	}

	public static class ParsingFilename {
		
		/**
		 * Table of text used for argument names, the file-name delimiters, the accepted final
		 * tokens, error messages and the pieces toString joins.
		 */
		private final static String strings[];

		static {
			// decode the packed string table; every segment after the first is preceded by its length
			int[] mask = { 97, 44, 50, 100, 73, 65, 75 };
			String[] decoded = new String[20];
			int count = 0;
			String packed = "";
			int packedLength = packed.length();
			int segmentLength = '+';
			int key = 71;
			boolean lastPart = false;
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
				int j = 0;
				do {
					chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
				} while (++j < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += segmentLength;
				if (pos < packedLength) {
					segmentLength = packed.charAt(pos);
					continue;
				}
				if (lastPart)
					break;
				packed = "";
				packedLength = packed.length();
				segmentLength = 6;
				key = 21;
				lastPart = true;
				pos = -1;
			}
			strings = decoded;
		}

    	private String type;
		
		private String format;
		
		private String version;
		
		private boolean primary;
	
		
		// construction
		
		public ParsingFilename(String type, String format, String version, boolean primary) {
			Parameters.checkEmptyString(type, strings[12]);
			Parameters.checkEmptyString(format, strings[18]);
			Parameters.checkEmptyString(version, strings[13]);
			
			this.setType(type);
		    this.setFormat(format);
		    this.setVersion(version);
		    this.setPrimary(primary);
		}
		
		/**
		 * Parses a parsing file name of four or five tokens: type, format and 'v'-prefixed version
		 * first, then an optional marker word, then one of two accepted final tokens.
		 */
		public ParsingFilename(String xmlFilename) {
			String r = UserProfile.getControlToken();
			if (xmlFilename == null)
			    throw new NullPointerException(strings[0]);
			
			StringTokenizer filenameToks = new StringTokenizer(xmlFilename, strings[9]);
			int tokensCount = filenameToks.countTokens();
			if (   tokensCount != 4
				&& tokensCount != 5
			   )
			    throw new IllegalArgumentException(strings[1] + xmlFilename);
			String filenameTokens[] = new String[tokensCount];
			for (int i = 0; i < filenameTokens.length; i++) {
				filenameTokens[i] = filenameToks.nextToken();
				if (r == null) {
					break;
				}
			}
			if (   !filenameTokens[tokensCount-1].equalsIgnoreCase(strings[19])
				&& !filenameTokens[tokensCount-1].equalsIgnoreCase(strings[7]))
			    throw new IllegalArgumentException(strings[15] + xmlFilename);
			// A fifth token is accepted only when it is the expected marker word, and its presence
			// alone makes the record primary.
			if (   tokensCount == 5
				&& !filenameTokens[3].equalsIgnoreCase(strings[8]))
			    throw new IllegalArgumentException(strings[10] + xmlFilename);
			char versionType = filenameTokens[2].charAt(0);
			if (versionType != 'v' && versionType != 'V')
			    throw new IllegalArgumentException(strings[2] + xmlFilename);
	
			this.setType(filenameTokens[0]);
		    this.setFormat(filenameTokens[1]);
		    this.setVersion(filenameTokens[2].substring(1));
		    this.setPrimary(tokensCount == 5);
		}
		
		
		// mutation
	
		public void setType(String type) {
			// As in the mapping record, null or blank input keeps the old value, and other input
			// is trimmed and uppercased.
			this.type = type != null && type.trim().length() != 0 ? type.trim().toUpperCase() : this.type;
		}
		
		public String getType() {
			return this.type;
		}
		
		public void setFormat(String format) {
		    this.format = format != null && format.trim().length() != 0 ? format.trim().toUpperCase() : this.format;
		}
		
		public String getFormat() {
		    return this.format;
		}
		
		public void setVersion(String version) {
		    // Dots become hyphens, so "1.2" and "1-2" are stored identically and match each other
		    // in the queries.
		    this.version = version != null && version.trim().length() != 0 ? version.trim().replace('.', '-') : this.version;
		}
		
		public String getVersion() {
		    return this.version;
		}
		
		public void setPrimary(boolean primary) {
		    this.primary = primary;
		}
		
		public boolean isPrimary() {
		    return this.primary;
		}
		
		
		// overridden method(s)
		
		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder()
				.append(this.type)
				.append("");
			
			// Two particular formats get different separator and ending pieces; for all other
			// formats the primary marker is added only when this record is primary.
			if (!this.format.equalsIgnoreCase(strings[14])
				&& !this.format.equalsIgnoreCase(strings[5])
				)	buffer.append(this.format).append(strings[6]).append(this.version);
			else	           buffer.append(this.format).append(strings[16]).append(this.version);
			if (!this.format.equalsIgnoreCase(strings[14])
				&& !this.format.equalsIgnoreCase(strings[5])
				)	buffer.append(this.primary ? strings[4] : "").append(strings[17]);
			else	           buffer.append(this.primary ? strings[3] : "").append(strings[11]);

			return buffer.toString();
		}
		
		/**
		 * Joins type, format and version with the same separator toString uses for most formats;
		 * the empty string adds nothing between type and format.
		 */
		public String toServiceCategory() {
			return this.type + "" + this.format + strings[6] + this.version;
		}
		
	}
	

}
