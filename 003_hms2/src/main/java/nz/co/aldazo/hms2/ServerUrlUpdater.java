/*
 * Picks the first server URL set whose three URIs all pass a connectivity check, or returns the
 * first set unchecked when a profile setting is true. updateCurrentServerUrlSet walks the sets in
 * array order, checkServerUrlSet checks one set's URIs in turn, and checkServerUri logs each
 * failure and appends it to the static errorMessage. When no set passes, that accumulated text
 * becomes the ConnectionException message.
 */
package nz.co.aldazo.hms2;

import java.net.URI;

import nz.co.aldazo.hms2.connection.ConnectivityChecker;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ConnectivityException;

/**
 * A class responsible for validating the server URL information currently held in the
 * application and deciding what set of URLs to use when connecting to the central server.
 */
public class ServerUrlUpdater {

	/**
	 * Collects failure text for every URI that failed during one updateCurrentServerUrlSet call.
	 */
	private static String errorMessage;

	/**
	 * Text fragments used here: entries 0 and 1 wrap debug lines, 2 and 4 wrap error text, 3 is a
	 * profile setting key.
	 */
	private static final String[] strings;

	// Decodes the obfuscated string table.
	static {
		String[] decoded = new String[5];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int entryLength = 34;
		int pos = -1;
		while (true) {
			pos++;
			decoded[count++] = decode(data.substring(pos, pos + entryLength), 43);
			if ((pos += entryLength) >= dataLength) {
				break;
			}
			entryLength = data.charAt(pos);
		}
		data = "";
		dataLength = "".length();
		entryLength = 32;
		pos = -1;
		while (true) {
			pos++;
			decoded[count++] = decode(data.substring(pos, pos + entryLength), 45);
			if ((pos += entryLength) >= dataLength) {
				break;
			}
			entryLength = data.charAt(pos);
		}
		strings = decoded;
		errorMessage = "";
	}

	/**
	 * XORs each char with key ^ mask, the mask cycling through seven fixed values by position
	 * modulo 7, then interns the result.
	 */
	private static String decode(String encoded, int key) {
		char[] chars = encoded.toCharArray();
		int pos = 0;
		do {
			int mask;
			switch (pos % 7) {
				case 0:
					mask = 30;
					break;
				case 1:
					mask = 14;
					break;
				case 2:
					mask = 46;
					break;
				case 3:
					mask = 40;
					break;
				case 4:
					mask = 34;
					break;
				case 5:
					mask = 44;
					break;
				default:
					mask = 100;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ (key ^ mask));
			pos++;
		} while (pos < chars.length);
		return new String(chars).intern();
	}

	public static ServerUrlManager.ServerUrlSet updateCurrentServerUrlSet(ConnectivityChecker connectivityChecker, ServerUrlManager.ServerUrlSet[] serverUrlSets) throws ConnectionException {

		if(Boolean.valueOf(SystemProfile.getProfileSetting(strings[3])).booleanValue())return serverUrlSets[0];
		
		// Cleared so failures from an earlier call do not leak into this call's exception.
		errorMessage="";
		for(ServerUrlManager.ServerUrlSet serverUrlSet:serverUrlSets){
			try{
				checkServerUrlSet(connectivityChecker,serverUrlSet);
				
					return serverUrlSet;
			}catch(ConnectivityException e){
				//Try the next set; the failure has been added to errorMessage
			}
		}
		
		// Reached when every set failed, or with an empty array, giving an empty message.
		throw new ConnectionException(errorMessage);
	}

	/**
	 * The first failing URI stops this set, so later URIs in it are neither tried nor reported.
	 */
	private static void checkServerUrlSet(ConnectivityChecker connectivityChecker, ServerUrlManager.ServerUrlSet serverUrlSet) throws ConnectivityException {
		checkServerUri(connectivityChecker, serverUrlSet.ediServerUri);
		checkServerUri(connectivityChecker, serverUrlSet.connectionServerUri);
		checkServerUri(connectivityChecker, serverUrlSet.graServerUri);
	}
	
	private static void checkServerUri(ConnectivityChecker connectivityChecker, URI serverUri) throws ConnectivityException {
		try{
			connectivityChecker.checkSingle(null, serverUri);
		}catch(ConnectivityException e){
			Debug.debug(strings[0]+serverUri.toString()+strings[1],e);
			errorMessage=errorMessage+strings[2]+serverUri.toString()+strings[4];
			// Rethrown so the caller moves on to the next set.
			throw e;
		}
	}
}
