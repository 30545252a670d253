package nz.co.aldazo.hms2.tool;

/**
 * Infrastructure service types. Tools can request that some of the following
 * services can be provided on their behalf.
 * 
 */
public final class Service {
    public static final Service NEW, OPEN, SAVE, SAVE_AS, SAVE_AS_TEXT, 
        CLOSE, EXIT, HELP, RELOAD;

    private String name;
    
    private Service(String name) {
        this.name = name;
    }
    
    /**
     * Returns the display name.
     * 
     * @return display name.
     */
    @Override
    public String toString() {
        return name;
    }    
   
    static {
        String[] labels = new String[9];
        int count = decodeStrings("", '\u0007', 17, labels, 0);
        decodeStrings("", '\u0004', 103, labels, count);
        NEW = new Service(labels[2]);
        OPEN = new Service(labels[4]);
        SAVE = new Service(labels[7]);
        SAVE_AS = new Service(labels[0]);
        SAVE_AS_TEXT = new Service(labels[1]);
        CLOSE = new Service(labels[6]);
        EXIT = new Service(labels[3]);
        HELP = new Service(labels[8]);
        RELOAD = new Service(labels[5]);
        
    }

    /**
     * Decodes a block of length-prefixed encoded strings into the given array.
     * 
     * @return the next free index in the array.
     */
    private static int decodeStrings(String data, int firstLength, int seed, String[] out, int count) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            out[count++] = decodeChunk(data.substring(pos, pos + length), seed);
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
            pos++;
        }
    }

    private static String decodeChunk(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        int pos = 0;
        do {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 87;
                    break;
                case 3:
                    mask = 56;
                    break;
                case 4:
                    mask = 59;
                    break;
                case 5:
                    mask = 70;
                    break;
                default:
                    mask = 25;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }
}
