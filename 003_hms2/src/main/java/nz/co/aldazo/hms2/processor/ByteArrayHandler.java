/*
 * Produces a copy of a byte array in which each CR LF pair is shortened to its CR byte; a lone CR
 * or LF is kept. It counts the pairs first to size the copy exactly, then copies while skipping
 * each pair's LF. Null input gives null.
 */
package nz.co.aldazo.hms2.processor;

public class ByteArrayHandler {

	private final byte[] data;
	
	public ByteArrayHandler(byte[] data) {
		this.data = data; 
	}
	
	public byte[] getDataWithNewLinesRemoved() {
		if(this.data != null) {
			int numLineBreaks = countLineBreaks();
			return copyWithoutLineBreaks(numLineBreaks);
		} else return null;
	}
	
	private byte[] copyWithoutLineBreaks(int numLineBreaks) {
		// Example: {'a','\r','\n','b'} has one pair, so the copy has length 3 and becomes
		// {'a','\r','b'}.
		byte[] copy = new byte[data.length - numLineBreaks];
		int readIndex = 0;
		for(int i = 0; i < copy.length; i++) {
			copy[i] = data[readIndex];
			// The CR is copied first, then the read index jumps past its LF, which is the one byte
			// dropped per pair.
			if(data[readIndex] == '\r' && readIndex+1 < data.length && data[readIndex+1] == '\n') {
				readIndex += 2;
			} else {
				readIndex++;
			}
		}
		return copy;
	}
	
	private int countLineBreaks() {
		int count = 0;
		// Stops one short of the end so isLineBreakAt can read data[i+1] without going out of
		// bounds.
		for(int i = 0; i < data.length - 1; i++) {
			if(isLineBreakAt(i)) {
				count++;
			}
		}
		return count;
	}

	private boolean isLineBreakAt(int i) {
		return data[i] == '\r' && data[i+1] == '\n';
	}
}
