/*
 * Checks that Resources.getClassNames, given one package name and null as its second argument,
 * lists the fully qualified names of classes in that package, such as two of its exception
 * classes.
 */
package nz.co.aldazo.hms2;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.exception.ProcessingException;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void classNamesOfAPackageAreFound() {
        List names = Arrays.asList(Resources.getClassNames(new String[] { "nz.co.aldazo.hms2.exception" }, null));
        assertTrue(names.contains(ProcessingException.class.getName()));
        assertTrue(names.contains(CommandException.class.getName()));
    }
}
