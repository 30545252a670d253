// Stand-in for the maker's common library (net.zalnoren.common): not served by any registry; only the members this project calls.
package net.zalnoren.common.security;

/**
 * Reversible keyed scrambling of short messages: each byte is combined with the
 * key (XOR, the key repeated) and written as two hexadecimal digits, so that the
 * result is plain text that can be sent as one line. {@link #unhash(byte[])}
 * undoes {@link #hash(byte[])} made with the same key.
 */
public class SimpleHashUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final byte[] key;

    public SimpleHashUtils(byte[] key) {
        this.key = key.clone();
    }

    public byte[] hash(byte[] data) {
        byte[] result = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int b = (data[i] ^ key[i % key.length]) & 0xff;
            result[2 * i] = (byte) HEX[b >> 4];
            result[2 * i + 1] = (byte) HEX[b & 0xf];
        }
        return result;
    }

    /**
     * @return the data that was hashed, or nothing (an empty array) if the data
     *         is not a hash (odd length or not hexadecimal), such as a plain line
     */
    public byte[] unhash(byte[] hashed) {
        if (hashed.length % 2 != 0) {
            return new byte[0];
        }
        byte[] result = new byte[hashed.length / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hashed[2 * i], 16);
            int low = Character.digit(hashed[2 * i + 1], 16);
            if (high < 0 || low < 0) {
                return new byte[0];
            }
            result[i] = (byte) (((high << 4) | low) ^ key[i % key.length]);
        }
        return result;
    }
}
