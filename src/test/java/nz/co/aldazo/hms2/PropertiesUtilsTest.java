/*
 * Exercises PropertiesUtils on files in a temporary folder: hashed and plain profile storage,
 * listener notification on save, and the typed getters that parse a setting or fall back to a
 * default. Each test builds its own Properties and files.
 */
package nz.co.aldazo.hms2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import nz.co.aldazo.hms2.exception.ProfileException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hashedProfileIsReadBackAndRecognised() throws IOException {
        // storeProfile writes the hashed form, which loadHashedProperties must turn back into
        // exactly the same settings and isHashedInputStream must recognise from the file's bytes.
        File file = folder.newFile("user.profile");
        Properties settings = new Properties();
        settings.setProperty("messaging.mailbox", "box");
        PropertiesUtils.storeProfile(settings, file);

        Properties read = new Properties();
        PropertiesUtils.loadHashedProperties(read, file);
        assertEquals(settings, read);
        InputStream in = new FileInputStream(file);
        try {
            assertTrue(PropertiesUtils.isHashedInputStream(in));
        } finally {
            in.close();
        }
        // Ordinary properties text is not taken as hashed.
        assertFalse(PropertiesUtils.isHashedInputStream(new ByteArrayInputStream("a=1\n".getBytes())));
    }

    @Test
    public void plainFileIsReadAsProfileButNotAsHashed() throws IOException {
        File file = folder.newFile("plain.properties");
        Properties settings = new Properties();
        settings.setProperty("a", "1");
        // storeProperties writes plain text; loadProfile still reads it, while
        // loadHashedProperties must reject it with an IOException.
        PropertiesUtils.storeProperties(settings, file);

        Properties read = new Properties();
        PropertiesUtils.loadProfile(read, file);
        assertEquals("1", read.getProperty("a"));
        try {
            PropertiesUtils.loadHashedProperties(new Properties(), file);
            fail("a plain file was taken as hashed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void listenersAreToldOnlyWhenAsked() throws IOException {
        final List saved = new ArrayList();
        PropertiesUtils.addPropertiesUtilsListener(new PropertiesUtilsListener() {
            @Override
            public void onProfileSaved(PropertiesUtilsEvent event) {
                saved.add(event.getProfileFile());
            }
        });
        File quiet = new File(folder.getRoot(), "quiet.properties");
        File told = new File(folder.getRoot(), "told.properties");
        // The listener is registered through a static method before either save; the quiet save
        // passes false for all three flags and the told save true for the first and third, and
        // only the told file may reach the listener.
        PropertiesUtils.storeProfile(new Properties(), quiet, false, false, false);
        PropertiesUtils.storeProfile(new Properties(), told, true, false, true);

        assertEquals(1, saved.size());
        assertEquals(told, saved.get(0));
    }

    @Test
    public void listPropertyIsSplitTrimmedOrDefaulted() {
        Properties p = new Properties();
        // Entries are split on commas and trimmed, and the empty ones from the double comma and
        // the trailing space are dropped, leaving two URLs.
        p.setProperty("urls", " https://a.example:443 ,https://b.example,, ");
        assertArrayEquals(new String[] { "https://a.example:443", "https://b.example" },
                PropertiesUtils.getPropertyList(p, "urls", ""));
        // A missing key with an empty default gives an empty array; with default x,y the default
        // is split the same way.
        assertArrayEquals(new String[0], PropertiesUtils.getPropertyList(p, "missing", ""));
        assertArrayEquals(new String[] { "x", "y" }, PropertiesUtils.getPropertyList(p, "missing", "x,y"));
    }

    @Test
    public void numbersAndBooleansFallBackOnBadValues() {
        Properties p = new Properties();
        p.setProperty("n", "12");
        p.setProperty("bad", "twelve");
        p.setProperty("flag", "TRUE");
        assertEquals(12, PropertiesUtils.getIntProperty(p, "n", 5));
        // twelve is no integer, so the default 5 comes back rather than an exception.
        assertEquals(5, PropertiesUtils.getIntProperty(p, "bad", 5));
        assertEquals(7L, PropertiesUtils.getLongProperty(p, "missing", 7L));
        // TRUE counts as true whatever its case.
        assertTrue(PropertiesUtils.getBooleanProperty(p, "flag", false));
        // An unrecognised boolean gives the default, here true, not false.
        assertTrue(PropertiesUtils.getBooleanProperty(p, "bad", true));
    }

    @Test
    public void timeOfDayIsReadInGmtWithTheFirstFittingFormat() {
        Properties p = new Properties();
        p.setProperty("start", "08:30");
        p.setProperty("junk", "half past eight");
        // A default at -1 ms cannot equal any parsed time, and assertSame below checks that this
        // very object is returned.
        Date dflt = new Date(-1L);
        String[] formats = { "HH:mm:ss", "HH:mm" };
        // 08:30 fails HH:mm:ss and matches HH:mm; read in GMT on the epoch day it is
        // (8*60+30)*60*1000 = 30,600,000 ms.
        assertEquals((8 * 60 + 30) * 60 * 1000L, PropertiesUtils.getGMTDateProperty(p, "start", formats, dflt).getTime());
        assertSame(dflt, PropertiesUtils.getGMTDateProperty(p, "junk", formats, dflt));
        assertSame(dflt, PropertiesUtils.getGMTDateProperty(p, "missing", formats, dflt));
    }

    @Test
    public void missingRequiredSettingIsNamed() {
        Properties p = new Properties();
        p.setProperty("a", "1");
        PropertiesUtils.confirmPropertiesExist(p, new String[] { "a" });
        try {
            PropertiesUtils.confirmPropertiesExist(p, new String[] { "a", "b" });
            fail("a missing setting passed");
        } catch (ProfileException e) {
            // The exception message ends with the name of the absent setting, here b.
            assertTrue(e.getMessage().endsWith("b"));
        }
    }

    @Test
    public void newInstallationIdIsRecorded() throws IOException {
        File idFile = new File(folder.getRoot(), "installation.id");
        // Each call records a fresh id in the named file, replacing the previous one.
        String first = PropertiesUtils.getNewInstallationId(idFile.getPath());
        String second = PropertiesUtils.getNewInstallationId(idFile.getPath());
        assertFalse(first.equals(second));
        // The file holds only the latest id, read back as ISO-8859-1 text.
        assertEquals(second, new String(java.nio.file.Files.readAllBytes(idFile.toPath()), "ISO-8859-1"));
    }
}
