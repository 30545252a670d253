// Stand-in for the jRegistryKey Windows registry library (ca.beq.util.win32.registry): not served by any registry; only the members this project calls.
package ca.beq.util.win32.registry;

/**
 * The predefined registry root keys.
 */
public enum RootKey {
    HKEY_CLASSES_ROOT,
    HKEY_CURRENT_CONFIG,
    HKEY_CURRENT_USER,
    HKEY_DYN_DATA,
    HKEY_LOCAL_MACHINE,
    HKEY_PERFORMANCE_DATA,
    HKEY_USERS
}
