// Stand-in for QuickServer (org.quickserver:quickserver): not served by any registry in the version used; only the members this project calls.
package org.quickserver.util.xmlreader;

/**
 * Which clients a server accepts.
 */
public class AccessConstraintConfig {

    private IpFilterConfig ipFilterConfig;

    public IpFilterConfig getIpFilterConfig() {
        return ipFilterConfig;
    }

    public void setIpFilterConfig(IpFilterConfig ipFilterConfig) {
        this.ipFilterConfig = ipFilterConfig;
    }
}
