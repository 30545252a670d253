package nz.co.aldazo.hms2.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.MessageStoreException;

public class DefaultMessageStore extends MessageStore {

    private static final String fileProtocol;
    private static final FileFilter messageFilter;

    private Map dependants = new HashMap();

    private static final String[] strings;

    // Decodes the string table, then sets up the file filter and loads the removal register
    static {
        String[] decoded = new String[58];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u0010';
        int position = -1;
        int key = 67;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 63;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 72;
                        break;
                    case 5:
                        mask = 44;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            partLength = '\u0004';
            position = -1;
            key = 35;
            lastBlock = true;
        }
        strings = decoded;
        fileProtocol = strings[47];
        messageFilter = new MessageFileFilter();
        RemovalRegister.load();
    }

    public DefaultMessageStore(UserProfile profile) {
        super(profile);
    }

    @Override
    public void clear() {
        try {
            super.clear();
            if (dependants != null) {
                dependants.clear();
                dependants = null;
            }
        } catch (Throwable t) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[44], t);
            }
        }
    }

    @Override
    public URL[] list(URL url) throws MessageStoreException {
        Parameters.checkNullPointer(url, URL.class, strings[43]);
        if (!url.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + url.getProtocol());
        }

        File file = null;
        try {
            file = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(url)));
            File[] files = file.listFiles(messageFilter);
            if (files == null) {
                return new URL[0];
            }

            Arrays.sort(files);
            URL[] urls = new URL[files.length];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = new URL(
                        strings[6] + files[i].getAbsolutePath());
            }
            return urls;
        } catch (Exception e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[46], e);
            }
            throw new MessageStoreException(strings[12] + file, e);
        }

    }

    @Override
    public void store(MessageProxy message, URL url) throws MessageStoreException {
        byte[] content = message.getContent();
        store(content, url);
    }

    @Override
    public URL store(byte[] data, URL url) throws MessageStoreException {
        File file = storeFile(data, url);
        try {
            return new URL(strings[6]
                    + file.getAbsolutePath());
        } catch (MalformedURLException e) {
            file.delete();
            throw new MessageStoreException(strings[4]
                    + file, e);
        }
    }


    public static File storeFile(final byte[] data, URL url) throws MessageStoreException {

        Parameters.checkNullPointer(data, byte[].class, strings[26]);
        Parameters.checkNullPointer(url, URL.class, strings[43]);
        if (!url.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + url.getProtocol());
        }
        File file = null;
        try {
            file = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(url)));
            // Check if file is a directory or does not exist
            if (file.isDirectory()) {
                if (!file.exists()) {
                    file.mkdirs();
                }
                file = FileUtils.createUniqueFile(file, null);
            } else {
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                    FileUtils.updatePermissionsOnMac(parent);
                }
                file = FileUtils.createUniqueFile(parent, file.getName());
            }
            try {
                FileUtils.write(data, file);
                FileUtils.updatePermissionsOnMac(file);
            } catch (FileNotFoundException fe) {
                // Retry with the path as it stands in the URL, without decoding
                file = FileUtils.getFixedPath(FileUtils.getPath(url));
                File parent;
                // Check if file is a directory or does not exist
                if (file.isDirectory()) {
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    file = FileUtils.createUniqueFile(file, null);
                } else {
                    parent = file.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    file = FileUtils.createUniqueFile(parent, file.getName());
                }
                FileUtils.write(data, file);
                FileUtils.updatePermissionsOnMac(file);
            }

            return file;
        } catch (Exception e) {
            if (Debug.isDebugMode(DefaultMessageStore.class)) {
                Debug.debug(strings[28], e);
            }
            throw new MessageStoreException(strings[49] + file, e);
        }
    }

    @Override
    public byte[] retrieve(URL url) throws MessageStoreException {
        Parameters.checkNullPointer(url, URL.class, strings[3]);
        if (!url.getProtocol().equals(strings[23])) {
            throw new MessageStoreException(strings[48]
                    + url.getProtocol());
        }
        File file = null;
        try {
            file = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(url)));
            if (file.exists()) {
                return FileUtils.read(file);
            }
            file = FileUtils.getFixedPath(FileUtils.getPath(url));
            if (file.exists()) {
                return FileUtils.read(file);
            }
            throw new FileNotFoundException(strings[24]);
        } catch (Exception e) {
            throw new MessageStoreException(strings[54] + file, e);
        }
    }

    @Override
    public byte[] retrieve(URL url, long size) throws MessageStoreException {
        Parameters.checkNullPointer(url, URL.class, strings[43]);
        if (!url.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + url.getProtocol());
        }
        File file = null;
        try {
            file = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(url)));
            if (!file.exists()) {
                throw new FileNotFoundException(strings[31]);
            }

            if (file.length() > size) {
                return FileUtils.getBytesFromFile(file, (int) size);

            }
            return FileUtils.read(file);
        } catch (Exception e) {
            throw new MessageStoreException(strings[51] + file, e);
        }

    }

    @Override
    public void copy(URL src, URL dest) throws MessageStoreException {
        Parameters.checkNullPointer(src, URL.class, strings[30]);
        Parameters.checkNullPointer(dest, URL.class, strings[36]);
        if (!src.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + src.getProtocol());
        }

        if (!dest.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + dest.getProtocol());
        }

        File srcFile = null;
        File dstFile = null;
        try {
            srcFile = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(src)));
            dstFile = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(dest)));
        } catch (Exception e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[57], e);
            }
            throw new MessageStoreException(strings[5], e);
        }

        if (dstFile.isDirectory()) {
            dstFile = FileUtils.getFixedPath(dstFile, srcFile.getName());
        }

        // Only an existing plain file can be copied
        if (srcFile.exists() && !srcFile.isDirectory()) {
            if (!dstFile.getParentFile().exists()) {
                dstFile.getParentFile().mkdirs();
            }

            try {
                if (dstFile.exists()) {
                    dstFile = FileUtils.createUniqueFile(dstFile.getParentFile(), dstFile.getName());
                }
            } catch (FileNotFoundException e) {
                if (Debug.isDebugMode(this)) {
                    Debug.debug(strings[15], e);
                }
                throw new MessageStoreException(strings[0]);
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(srcFile);
                out = new FileOutputStream(dstFile);
                FileUtils.transfer(in, out);
            } catch (Exception e) {
                if (Debug.isDebugMode(this)) {
                    Debug.debug(strings[19], e);
                }
                try {
                    dstFile.delete();
                } catch (Exception ex) {
                    if (Debug.isDebugMode(this)) {
                        Debug.debug(strings[1], ex);
                    }
                }
                throw new MessageStoreException(strings[17]
                        + srcFile + strings[33]
                        + dstFile, e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            throw new MessageStoreException(strings[50]
                    + srcFile + strings[16]
                    + dstFile + strings[7]);
        }
    }

    @Override
    public URL move(URL src, URL dest) throws MessageStoreException, MalformedURLException {
        return new URL(strings[6] + moveTo(src, dest).getAbsolutePath());
    }

    public static File moveTo(URL src, URL dest) throws MessageStoreException {
        Parameters.checkNullPointer(src, URL.class, strings[34]);
        Parameters.checkNullPointer(dest, URL.class, strings[20]);
        if (!src.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + src.getProtocol());
        }

        if (!dest.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + dest.getProtocol());
        }

        File srcFile = null;
        File dstFile = null;
        try {
            srcFile = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(src)));
            if (!srcFile.exists()) {
                srcFile = FileUtils.getFixedPath(FileUtils.getPath(src));
            }
            dstFile = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(dest)));
        } catch (Exception e) {
            if (Debug.isDebugMode(DefaultMessageStore.class)) {
                Debug.debug(strings[32], e);
            }
            throw new MessageStoreException(strings[5], e);
        }

        if (dstFile.isDirectory()) {
            dstFile = FileUtils.getFixedPath(dstFile, srcFile.getName());
        }

        // Only an existing plain file can be moved
        if (srcFile.exists() && !srcFile.isDirectory()) {


            if (!dstFile.getParentFile().exists()) {
                dstFile.getParentFile().mkdirs();
            }
            try {
                if (dstFile.exists()) {
                    dstFile = FileUtils.createUniqueFile(dstFile.getParentFile(), dstFile.getName());
                }
            } catch (FileNotFoundException e) {
                if (Debug.isDebugMode(DefaultMessageStore.class)) {
                    Debug.debug(strings[38], e);
                }
                throw new MessageStoreException(strings[14]);
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(srcFile);
                out = new FileOutputStream(dstFile);
                FileUtils.transfer(in, out);
                in.close();
                in = null;
                out.close();
                out = null;
                FileUtils.delete(srcFile);
                return dstFile;
            } catch (Exception e) {
                if (Debug.isDebugMode(DefaultMessageStore.class)) {
                    Debug.debug(strings[21], e);
                }
                try {
                    dstFile.delete();
                } catch (Exception ex) {
                    if (Debug.isDebugMode(DefaultMessageStore.class)) {
                        Debug.debug(strings[27], ex);
                    }
                }
                throw new MessageStoreException(strings[37]
                        + srcFile + strings[33]
                        + dstFile, e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            throw new MessageStoreException(strings[41]
                    + srcFile + strings[33]
                    + dstFile + strings[18]);
        }
    }

    @Override
    public void remove(URL url) throws MessageStoreException {

        Parameters.checkNullPointer(url, URL.class, strings[43]);
        if (!url.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + url.getProtocol());
        }

        File file = null;
        try {
            file = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(url)));
            if (!file.exists()) {
                file = FileUtils.getFixedPath(FileUtils.getPath(url));
            }
        } catch (Exception e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[2], e);
            }
            throw new MessageStoreException(strings[5], e);
        }

        // Check if file is a message file only
        if (file.isDirectory() || !file.exists()) {
            throw new MessageStoreException(strings[52]
                    + file + strings[10]);
        }

        try {
            if (!file.delete()) {
                throw new IOException(strings[53]);
            }

            synchronized (dependants) {
                List list = (List) dependants.get(file);
                if (list != null) {
                    for (Iterator i = list.iterator(); i.hasNext(); ) {
                        File depFile = (File) i.next();
                        depFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[9], e);
            }
            throw new MessageStoreException(strings[39], e);
        }
    }

    @Override
    public URL convertToURL(String file) throws MalformedURLException {
        Parameters.checkEmptyString(file, strings[8]);
        try {
            return new URL(file);
        } catch (MalformedURLException me) {
            // Not a URL, so treat it as a local path
        }

        File localFile = FileUtils.getFixedPath(file);

        return new URL(strings[25] + localFile.getAbsolutePath());
    }

    @Override
    public URL convertToURL(String parent, String child)
            throws MalformedURLException {
        Parameters.checkEmptyString(parent, strings[13]);
        Parameters.checkEmptyString(child, strings[47]);

        try {
            File parentFile = FileUtils.getFixedPath(URLDecoder
                    .decode(FileUtils.getPath(new URL(parent))));
            return new URL(strings[6]
                    + FileUtils.getFixedPath(parentFile, child));
        } catch (MalformedURLException me) {
            File parentFile = FileUtils.getFixedPath(parent);
            return new URL(strings[6]
                    + FileUtils.getFixedPath(parentFile, child)
                    .getAbsolutePath());
        } catch (Exception e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[42], e);
            }
            throw new MalformedURLException(strings[5]);
        }
    }

    @Override
    public long getSize(URL url) throws MessageStoreException {
        Parameters.checkNullPointer(url, URL.class, strings[43]);
        if (!url.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + url.getProtocol());
        }
        File file = null;
        try {
            file = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(url)));
            if (file.exists()) {
                return file.length();
            }
            file = FileUtils.getFixedPath(FileUtils.getPath(url));
            if (file.exists()) {
                return file.length();
            }
            throw new FileNotFoundException(strings[31]);
        } catch (Exception e) {
            throw new MessageStoreException(strings[40] + file, e);
        }
    }

    @Override
    public void addDependantRemoval(URL parentFile, URL dependantFile) throws MessageStoreException {

        Parameters.checkNullPointer(parentFile, URL.class, strings[55]);
        Parameters.checkNullPointer(dependantFile, URL.class, strings[35]);
        if (!parentFile.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + parentFile.getProtocol());
        }

        if (!dependantFile.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + dependantFile.getProtocol());
        }

        File parent = null;
        File dependant = null;
        try {
            parent = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(parentFile)));
            dependant = FileUtils.getFixedPath(URLDecoder.decode(FileUtils
                    .getPath(dependantFile)));
        } catch (Exception e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[11], e);
            }
            throw new MessageStoreException(strings[22], e);
        }

        synchronized (dependants) {
            List list = (List) dependants.get(parent);

            if (list == null) {
                list = new ArrayList();
                dependants.put(parent, list);
            }

            list.add(dependant);
        }
    }

    @Override
    public void removeDependantRemoval(URL parentFile, URL dependantFile) throws MessageStoreException {
        Parameters.checkNullPointer(parentFile, URL.class, strings[56]);
        Parameters.checkNullPointer(dependantFile, URL.class, strings[45]);
        if (!parentFile.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + parentFile.getProtocol());
        }

        if (!dependantFile.getProtocol().equals(fileProtocol)) {
            throw new MessageStoreException(strings[29]
                    + dependantFile.getProtocol());
        }

        synchronized (dependants) {
            // the removals are held by file, as addDependantRemoval stores them
            List list = (List) dependants.get(FileUtils.getFixedPath(URLDecoder.decode(FileUtils.getPath(parentFile))));
            if (list == null) {
                return;
            }

            for (ListIterator it = list.listIterator(); it.hasNext(); ) {
                if (FileUtils.getFixedPath(URLDecoder.decode(FileUtils.getPath(dependantFile))).equals(it.next())) {
                    it.remove();
                    break;
                }
            }
        }

    }

    private static class MessageFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            return file.isFile() && !file.isHidden();
        }
    }

    public static final class RemovalRegister {

        private static List entries;

        private static final File registerFile;

        private static final String[] strings;

        // Decodes the string table, then sets up the register file
        static {
            String[] decoded = new String[7];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char partLength = 'C';
            int position = -1;
            int key = 115;
            boolean lastBlock = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + partLength).toCharArray();
                int j = 0;
                do {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 17;
                            break;
                        case 1:
                            mask = 20;
                            break;
                        case 2:
                            mask = 19;
                            break;
                        case 3:
                            mask = 51;
                            break;
                        case 4:
                            mask = 113;
                            break;
                        case 5:
                            mask = 120;
                            break;
                        default:
                            mask = 24;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                    j++;
                } while (j < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((position += partLength) < dataLength) {
                    partLength = data.charAt(position);
                    continue;
                }
                if (lastBlock) {
                    break;
                }
                data = "";
                dataLength = "".length();
                partLength = '9';
                position = -1;
                key = 66;
                lastBlock = true;
            }
            strings = decoded;
            entries = new ArrayList();
            registerFile = FileUtils.getFixedPath(strings[6]);
        }

        private RemovalRegister() {
        }

        public static synchronized void load() {
            entries = new ArrayList();
            if (!registerFile.exists() || registerFile.length() == 0) {
                return;
            }
            DataInputStream in = null;
            boolean loaded = false;
            try {
                in = new DataInputStream(new FileInputStream(registerFile));

                int size = in.readInt();
                Entry e;
                for (int i = 0; i < size; i++) {
                    e = new Entry(FileUtils.getFixedPath(in.readUTF()), in
                            .readUTF());

                    entries.add(e);
                }
                loaded = true;
            } catch (Exception e) {
                if (Debug.isDebugMode(MessageStore.class)) {
                    Debug.debug(strings[2], e);
                }
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    if (Debug.isDebugMode(MessageStore.class)) {
                        // A failed close after a complete read is reported with its own message
                        Debug.debug(loaded ? strings[4] : strings[3], e);
                    }
                }
            }
        }

        public static synchronized void store() {
            DataOutputStream out = null;
            boolean stored = false;
            try {
                out = new DataOutputStream(new FileOutputStream(registerFile));
                out.writeInt(entries.size());

                Entry e;
                for (Iterator i = entries.iterator(); i.hasNext(); ) {
                    e = (Entry) i.next();
                    out.writeUTF(e.file.getAbsolutePath());
                    out.writeUTF(e.checksum);
                }
                stored = true;
            } catch (Exception e) {
                if (Debug.isDebugMode(MessageStore.class)) {
                    Debug.debug(strings[0], e);
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    if (Debug.isDebugMode(MessageStore.class)) {
                        // A failed close after a complete write is reported with its own message
                        Debug.debug(stored ? strings[5] : strings[1], e);
                    }
                }
            }
        }

        public static synchronized void add(String path, String checksum) {
            if (contains(path, checksum)) {
                return;
            }

            if (path == null || checksum == null) {
                return;
            }

            entries.add(new Entry(FileUtils.getFixedPath(path), checksum));
            store();
        }

        public static synchronized void remove(String path, String checksum) {
            if (path == null || checksum == null) {
                return;
            }

            if (contains(path, checksum)) {
                entries.remove(new Entry(FileUtils.getFixedPath(path),
                        checksum));
                store();
            }
        }

        public static synchronized boolean contains(String path, String checksum) {
            if (path == null || checksum == null) {
                return false;
            }

            return entries.contains(new Entry(FileUtils.getFixedPath(path),
                    checksum));
        }

        public static synchronized boolean containsPath(String path) {

            if (path == null) {
                return false;
            }
            for (Iterator i = entries.iterator(); i.hasNext(); ) {
                Entry e = (Entry) i.next();
                if (e.file.equals(FileUtils.getFixedPath(path))) {
                    return true;
                }
            }

            return false;
        }

        private static class Entry {

            public String checksum;
            private File file;

            public Entry(File file, String checksum) {
                this.checksum = checksum;
                this.file = file;
            }

            @Override
            public boolean equals(Object o) {
                if (o == null || !(o instanceof Entry)) {
                    return false;
                }

                Entry e = (Entry) o;
                if (file.equals(e.file) && checksum.equals(e.checksum)) {
                    return true;
                }
                return false;
            }
        }
    }
}
