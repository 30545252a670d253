// Stand-in for Orion Symphonia 3 (HL7 / flat file message toolkit): not served by any registry; only the members this project calls.
package com.orion.symphonia3;

/**
 * One fault found when a message was validated.
 */
public class ValidationError {

    private final int segmentNumber;
    private final String path;
    private final String numericalPath;
    private final String error;

    /**
     * @param segmentNumber the position (1-based) of the segment in the message
     * @param path the element's path by names
     * @param numericalPath the element's position in its segment, e.g. "3.1"
     * @param error what is wrong
     */
    public ValidationError(int segmentNumber, String path, String numericalPath, String error) {
        this.segmentNumber = segmentNumber;
        this.path = path;
        this.numericalPath = numericalPath;
        this.error = error;
    }

    public int getSegmentNumber() {
        return segmentNumber;
    }

    public String getPath() {
        return path;
    }

    public String getNumericalPath() {
        return numericalPath;
    }

    public String getError() {
        return error;
    }
}
