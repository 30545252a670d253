package nz.co.aldazo.hms2.install4j.handlers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * Identifies the user of a Mac installation: the user with the given id, else the owner
 * of the given process of the user's session.
 */
public class SystemProfileHandler {

    private final String uid;
    private final String processIdentifier;

    /**
     * @param uid id of the installing user, may be blank
     * @param processIdentifier process of the user's session whose owner is taken when the id is unknown
     */
    public SystemProfileHandler(String uid, String processIdentifier) {
        this.uid = uid;
        this.processIdentifier = processIdentifier;
    }

    /**
     * @return the name of the user with the id, or null when no id is known
     * @throws IOException if the user name cannot be looked up
     */
    String getUserName() throws IOException {
        // A blank id gives null so that the process owner is used instead; it is not an error.
        if (StringUtils.isBlank(uid)) {
            return null;
        }
        // The id is trimmed so that surrounding whitespace is not passed to id as part of the
        // argument.
        Process process = new ProcessBuilder("id", "-un", uid.trim()).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // Only the first line of output is read. No output, or a blank line, gives null rather
            // than an exception.
            String name = reader.readLine();
            return StringUtils.isBlank(name) ? null : name.trim();
        }
    }

    /**
     * @return the owner of the session process
     * @throws IOException if the processes cannot be listed
     */
    String getProcessOwner() throws IOException {
        return MacProcessHelper.getProcessOwner(processIdentifier);
    }
}
