// Stand-in for Orion Symphonia 3 (HL7 / flat file message toolkit): not served by any registry; only the members this project calls.
package com.orion.symphonia3;

/**
 * What is known of an element of a message: its kind, how long its value may be
 * and how often it may repeat.
 */
public class MetaData {

    public static final int MESSAGE = 0;
    public static final int SEGMENT = 2;
    public static final int FIELD = 3;
    public static final int COMPONENT = 4;

    /** One of the kinds above. */
    public int type;

    /** The longest encoded value allowed. */
    public int maxLength = Integer.MAX_VALUE;

    /** How often the element may repeat. */
    public int maxRepeat = 1;

    public MetaData(int type) {
        this.type = type;
    }
}
