package nz.co.aldazo.hms2.startup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The class loader the client runs under. It loads the program's classes
 * itself from the class path, so that the update commands can move the
 * program's own files while it runs.
 */
public class Launcher extends URLClassLoader {

    /** The class started under this loader. */
    private static final String CLIENT_CLASS = "nz.co.aldazo.hms2.client.ClientLauncher";

    /**
     * Ends with a dot so that only this package and its subpackages match.
     */
    private static final String STARTUP_PACKAGE = Launcher.class.getPackage().getName() + ".";

    static {
        // Lets classes load in parallel, locking per class name. It takes effect only if called
        // before any instance is made, hence the static block.
        ClassLoader.registerAsParallelCapable();
    }

    public Launcher(URL[] urls) {
        // The parent is the loader above the application loader. Class path classes are therefore
        // not found by delegation and are loaded by this loader.
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }

    /**
     * Starts the client under a new launcher built from the class path.
     *
     * @param args the client arguments.
     */
    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher(getClassPath());
        // Code that loads through the context loader then finds the program's classes.
        Thread.currentThread().setContextClassLoader(launcher);
        Class cl = Class.forName(CLIENT_CLASS, true, launcher);
        Method method = cl.getMethod("main", String[].class);
        method.invoke(null, new Object[] { args });
    }

    private static URL[] getClassPath() throws MalformedURLException {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        List<URL> urls = new ArrayList<URL>();
        for (String entry : entries) {
            // Empty entries, as in a::b, are skipped; they would otherwise add the working
            // directory.
            if (entry.length() > 0) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * The launcher's own package is shared with the loader that loaded the
     * launcher, so that the loaded classes see this very class.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith(STARTUP_PACKAGE)) {
            // This keeps Launcher one class for both loaders, so a cast to Launcher from loaded
            // code succeeds.
            return Launcher.class.getClassLoader().loadClass(name);
        }
        return super.loadClass(name, resolve);
    }

    /**
     * Moves a file, replacing the target.
     *
     * @param source the file to move.
     * @param target where to move it.
     * @return true if the file was moved.
     */
    public synchronized boolean moveFile(File source, File target) {
        if (!source.exists()) {
            return false;
        }
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
