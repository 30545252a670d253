package nz.co.aldazo.hms2.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProtectionDomain;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import nz.co.aldazo.hms2.Log;

/**
 * Helper class to load a keystore.
 * The keystore jar file is looked up in three candidate locations; a class from that jar
 * is defined by a dedicated class loader and used through reflection to load the keystore.
 */
public final class HmsDefaultClientKeyStoreLoader {
    
    private static final String _keyStoreFileName;
    private File _keyStoreFile;
    private Long _lastModified = null;
    private KeyStoreClassLoader _keyStoreClassLoader;
    private static final String[] _strings;
    private static final String[] _loaderStrings;

    static {
        _strings = decodeStrings(new String[] { "", "" }, new char[] { '\u0004', '4' }, new int[] { 82, 108 },
                new int[] { 7, 69, 91, 106, 113, 20, 95 }, 8);
        _keyStoreFileName = _strings[4];
        _loaderStrings = decodeStrings(new String[] { "", "" }, new char[] { '\u0002', '\u0004' },
                new int[] { 81, 77 }, new int[] { 1, 113, 84, 3, 93, 108, 80 }, 10);
    }

    /**
     * Unpacks a table of obfuscated strings. Each packed part holds chunks that are each preceded
     * by their length (the length of the first chunk is given separately); every character is
     * XOR-ed with the part's base value and a key cycling over seven values.
     */
    private static String[] decodeStrings(String[] parts, char[] firstLengths, int[] bases, int[] keys, int count) {
        String[] strings = new String[count];
        int index = 0;
        for (int part = 0; part < parts.length; part++) {
            String packed = parts[part];
            int length = firstLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = packed.substring(pos, pos + length).toCharArray();
                int i = 0;
                do {
                    chars[i] = (char) (chars[i] ^ (bases[part] ^ keys[i % keys.length]));
                    i++;
                } while (i < chars.length);
                strings[index++] = new String(chars).intern();
                pos += length;
                if (pos >= packed.length()) {
                    break;
                }
                length = packed.charAt(pos);
                pos++;
            }
        }
        return strings;
    }

    /*
     * Class loader that defines the keystore implementation classes from the keystore jar file
     */
    private final class KeyStoreClassLoader extends ClassLoader {

        private File _keyStoreFile;

        private KeyStoreClassLoader(ClassLoader parent, File f) {
            super(parent);
            _keyStoreFile = f;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            if (_loaderStrings[1].equals(name) || _loaderStrings[2].equals(name)) {
                String className;
                try {
                    try (JarFile jarFile = new JarFile(_keyStoreFile)) {
                        className = name.replace('.', '/') + _loaderStrings[5];
                        JarEntry entry = jarFile.getJarEntry(className);
                        if (entry == null) {
                            throw new IOException(className + _loaderStrings[7]);
                        }

                        byte[] classBytes = new byte[(int) entry.getSize()];
                        InputStream stream = jarFile.getInputStream(entry);
                        int bytesRead = 0;
                        while (bytesRead < classBytes.length) {
                            int newBytesRead = stream.read(classBytes, bytesRead, classBytes.length - bytesRead);
                            if (newBytesRead != -1) {
                                bytesRead += newBytesRead;
                            } else {
                                break;
                            }
                        }
                        stream.close();
                        CodeSigner[] signers = entry.getCodeSigners();
                        URL jarURL = new URL(_loaderStrings[8] + _keyStoreFile.toURL() + _loaderStrings[4]);
                        CodeSource source = new CodeSource( jarURL, signers );
                        ProtectionDomain protectionDomain = new ProtectionDomain(source, null);
                        Class classObj = defineClass(name, classBytes, 0, classBytes.length, protectionDomain);
                        if (Log.getDefaultDebugLog() != null) {
                            Log.getDefaultDebugLog().log(_loaderStrings[6] + name + _loaderStrings[9], false, null, null);
                        }
                        return classObj;
                    }
                } catch (IOException e) {
                    throw new ClassNotFoundException(_loaderStrings[3] + name + _loaderStrings[0] + e.getMessage());
                }
            } else {
                return super.findClass(name);
            }
        }
    }

    boolean isKeyStoreModified() {
        return _lastModified == null || (new File(_keyStoreFile.getAbsolutePath()).lastModified() != _lastModified);
    }

    /**
     * Retrieves the keystore. The keystore file is located again and a new class loader is created
     * when none exists yet or the keystore file has changed since it was last loaded.
     *
     * @param password the password required to load the keystore
     * @return the loaded keystore
     * @throws GeneralSecurityException if no keystore file is found or the keystore could not be loaded
     */
    public KeyStore getKeyStore(String password) throws GeneralSecurityException {
        if (_keyStoreClassLoader == null || isKeyStoreModified()) {
            _keyStoreFile = new File(_strings[7]);
            if ( !_keyStoreFile.exists()) {
                _keyStoreFile = new File(new File( _strings[2] ).getAbsoluteFile(), _keyStoreFileName);
            }
            if ( !_keyStoreFile.exists()) {
                _keyStoreFile = new File(new File( _strings[0] ).getAbsoluteFile(), _keyStoreFileName);
            }
            if ( !_keyStoreFile.exists() ) {
                throw new GeneralSecurityException( _strings[3] );
            }
            _keyStoreClassLoader = new KeyStoreClassLoader(getClass().getClassLoader(), _keyStoreFile);
        }

        try {
            Class keyStoreClass = _keyStoreClassLoader.loadClass(_strings[6]);
            // Use reflection to load the keyStore
            Object keyStore = keyStoreClass.newInstance();
            Method load = keyStoreClass.getMethod(_strings[5], new Class[]{String.class});
            KeyStore ks = (KeyStore) load.invoke(keyStore, new Object[]{password});
            _lastModified = _keyStoreFile.lastModified();
            return ks;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
            throw new GeneralSecurityException(_strings[1], e);
        }
    }

}
