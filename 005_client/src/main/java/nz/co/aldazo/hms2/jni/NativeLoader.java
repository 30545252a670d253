package nz.co.aldazo.hms2.jni;

/**
 * Loads the native libraries behind the classes of this package. Loading
 * from here binds a library to the class loader of these classes, the loader
 * that links their native methods.
 */
public final class NativeLoader
{
    private NativeLoader()
    {
    }

    /**
     * Load a native library from the library path.
     *
     * @param name The library name, without prefix or extension.
     * @throws UnsatisfiedLinkError if the library cannot be found or loaded.
     */
    public static void loadLibrary(String name)
    {
        // Loading a library that this class loader has already loaded does nothing.
        System.loadLibrary(name);
    }
}
