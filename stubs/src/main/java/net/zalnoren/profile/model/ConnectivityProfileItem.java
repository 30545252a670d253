// Stand-in for the maker's connectivity profile entry: not served by any registry; only the members this project calls.
package net.zalnoren.profile.model;

import java.io.Serializable;

/**
 * One expected setting of the connectivity profile sent by the global profile server:
 * which profile and connection type it applies to, and the setting key and value.
 */
public class ConnectivityProfileItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String profileType;
    private String connectType;
    private String key;
    private String value;

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public String getConnectType() {
        return connectType;
    }

    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
