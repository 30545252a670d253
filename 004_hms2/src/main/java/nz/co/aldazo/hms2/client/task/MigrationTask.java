/*
 * Creates the local directories each active profile needs before messages are moved. perform asks
 * the profile's MessageSpecManager for its send, receive, error and pending directories, and asks
 * each message spec for its process, deprocess, error and acknowledgement directories, passing
 * each one to migrate.
 */
package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;

import org.apache.commons.io.FileUtils;

/**
 * Brings the message directories of the active profiles up to the layout the
 * running version expects: creates the profile's and its message specs'
 * directories that are not there yet.
 */
public class MigrationTask extends AbstractTask {

    @Override
    public void perform() {
        setCancelled(false);
        setState(PERFORMING);
        UserProfile[] profiles = getActiveUserProfiles();
        for (int i = 0; i < profiles.length && !isCancelled(); i++) {
            MessageSpecManager manager = profiles[i].getMessageSpecManager();
            MessageStore store = profiles[i].getMessageStore();
            // The first directory that cannot be created skips the rest of this profile and marks
            // the task failed; the next profile is still migrated.
            try {
                migrate(store, manager.getSendDirectory());
                migrate(store, manager.getSendErrorDirectory());
                migrate(store, manager.getHttpSendDirectory());
                migrate(store, manager.getHttpSendErrorDirectory());
                migrate(store, manager.getReceiveDirectory());
                migrate(store, manager.getReceiveErrorDirectory());
                migrate(store, manager.getReceiveHttpErrorDirectory());
                migrate(store, manager.getReceivePendingDirectory());
                MessageSpec[] specs = manager.getMessageSpecs();
                for (int j = 0; j < specs.length; j++) {
                    migrate(store, specs[j].getProcessDirectory());
                    migrate(store, specs[j].getProcessErrorDirectory());
                    migrate(store, specs[j].getDeprocessDirectory());
                    migrate(store, specs[j].getDeprocessErrorDirectory());
                    migrate(store, specs[j].getAcknowledgementDirectory());
                }
            } catch (Exception e) {
                setState(FAILED);
                logToErrorLog(profiles[i].getName(), e, getSessionID(profiles[i]), getUsername(profiles[i]));
            }
        }
        // A cancel takes effect only between profiles, and SUCCEEDED is set only if no profile set
        // FAILED.
        if (isCancelled()) {
            setState(CANCELLED);
        } else if (getState() == PERFORMING) {
            setState(SUCCEEDED);
        }
    }

    /**
     * Creates a local directory that does not exist yet.
     */
    private void migrate(MessageStore store, String directory) throws Exception {
        // A directory that is not set is skipped rather than resolved to a path.
        if (directory == null || directory.trim().length() == 0) {
            return;
        }
        URL url = store.convertToURL(directory);
        // Only file URLs are created; a directory the store maps to any other protocol is left as
        // it is.
        if ("file".equals(url.getProtocol())) {
            File dir = FileUtils.toFile(url);
            // mkdirs also creates missing parent directories, and it is called only when the path
            // does not exist, so an existing path is not touched.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir.getAbsolutePath());
            }
        }
    }
}
