package nz.co.aldazo.hms2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.ProfileException;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void classNamesAreFilteredByType() {
        List names = Arrays.asList(Resources.getClassNames(new String[] { "nz.co.aldazo.hms2.exception" },
                HMSException.class));
        assertTrue(names.contains(ProcessingException.class.getName()));
        assertTrue(names.contains(CommandException.class.getName()));
        // unchecked, not an HMSException
        assertFalse(names.contains(ProfileException.class.getName()));
    }
}
