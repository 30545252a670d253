/*
 * Tests that a user's base directory follows the newly chosen base directory when it equals or
 * lies under the previous one, and is kept otherwise. Paths are joined with File.separator so the
 * same tests hold on any platform, and the constructor flag makes the comparison ignore case.
 */
package nz.co.aldazo.hms2.install4j.settings;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class UserBaseDirectoryResolverTest {

    /**
     * On a system using "/" this is /data/hms; the chosen directory is /srv/hms.
     */
    private static final String PREVIOUS = File.separator + "data" + File.separator + "hms";
    private static final String CHOSEN = File.separator + "srv" + File.separator + "hms";

    @Test
    public void aUserInThePreviousBaseDirectoryFollowsTheChosenOne() {
        UserBaseDirectoryResolver resolver = new UserBaseDirectoryResolver(false);
        assertEquals(CHOSEN, resolver.resolve(CHOSEN, PREVIOUS, PREVIOUS));
        // /data/hms/alice becomes /srv/hms/alice: the previous prefix is replaced and the rest of
        // the path is kept.
        assertEquals(CHOSEN + File.separator + "alice", resolver.resolve(CHOSEN, PREVIOUS + File.separator + "alice", PREVIOUS));
    }

    @Test
    public void aUserWithABaseDirectoryOfItsOwnKeepsIt() {
        UserBaseDirectoryResolver resolver = new UserBaseDirectoryResolver(false);
        // "/data/hms2" begins with the previous path as text but is not inside it, so a plain
        // text-prefix match would wrongly move it.
        String own = PREVIOUS + "2";
        assertEquals(own, resolver.resolve(CHOSEN, own, PREVIOUS));
        // With no previous base directory there is nothing to compare, so the user's own directory
        // stays.
        assertEquals(own, resolver.resolve(CHOSEN, own, null));
    }

    @Test
    public void onWindowsTheCaseOfThePathsDoesNotMatter() {
        // With the flag set, the upper-case path still matches the previous one and moves; without
        // it, nothing matches and the path is kept unchanged.
        assertEquals(CHOSEN, new UserBaseDirectoryResolver(true).resolve(CHOSEN, PREVIOUS.toUpperCase(), PREVIOUS));
        assertEquals(PREVIOUS.toUpperCase(), new UserBaseDirectoryResolver(false).resolve(CHOSEN, PREVIOUS.toUpperCase(), PREVIOUS));
    }
}
