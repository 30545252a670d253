// Stand-in for the jRegistryKey Windows registry library (ca.beq.util.win32.registry): not served by any registry; only the members this project calls.
// The keys and values live in memory for the life of the JVM instead of in the Windows registry.
package ca.beq.util.win32.registry;

import java.util.HashMap;
import java.util.Map;

/**
 * A registry key below one of the root keys.
 */
public class RegistryKey {

    private static Map<String, Map<String, RegistryValue>> keys;

    private final String id;

    public RegistryKey(RootKey root, String path) {
        this.id = root + "\\" + path;
    }

    /**
     * Prepares the registry for use; safe to call more than once.
     */
    public static synchronized void initialize() {
        if (keys == null) {
            keys = new HashMap<String, Map<String, RegistryValue>>();
        }
    }

    private static Map<String, Map<String, RegistryValue>> keys() {
        initialize();
        return keys;
    }

    public boolean exists() {
        synchronized (RegistryKey.class) {
            return keys().containsKey(id);
        }
    }

    public void create() throws RegistryException {
        synchronized (RegistryKey.class) {
            if (keys().containsKey(id)) {
                throw new RegistryException("Key already exists: " + id);
            }
            keys().put(id, new HashMap<String, RegistryValue>());
        }
    }

    public void delete() throws RegistryException {
        synchronized (RegistryKey.class) {
            if (keys().remove(id) == null) {
                throw new RegistryException("Key does not exist: " + id);
            }
        }
    }

    public RegistryValue getValue(String name) throws RegistryException {
        synchronized (RegistryKey.class) {
            Map<String, RegistryValue> values = keys().get(id);
            RegistryValue value = values == null ? null : values.get(name);
            if (value == null) {
                throw new RegistryException("Value does not exist: " + id + "\\" + name);
            }
            return value;
        }
    }

    public void setValue(RegistryValue value) throws RegistryException {
        synchronized (RegistryKey.class) {
            Map<String, RegistryValue> values = keys().get(id);
            if (values == null) {
                throw new RegistryException("Key does not exist: " + id);
            }
            values.put(value.getName(), value);
        }
    }
}
