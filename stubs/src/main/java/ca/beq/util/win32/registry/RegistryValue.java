// Stand-in for the jRegistryKey Windows registry library (ca.beq.util.win32.registry): not served by any registry; only the members this project calls.
package ca.beq.util.win32.registry;

import java.io.Serializable;

/**
 * A named, typed registry value.
 */
public class RegistryValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final ValueType type;
    private final Object data;

    public RegistryValue(String name, ValueType type, Object data) {
        this.name = name;
        this.type = type;
        this.data = data;
    }

    String getName() {
        return name;
    }

    ValueType getType() {
        return type;
    }

    Object getData() {
        return data;
    }
}
