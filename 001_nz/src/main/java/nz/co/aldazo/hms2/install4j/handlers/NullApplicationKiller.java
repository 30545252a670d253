/*
 * Supplies an installer application killer that lists no applications, gives an empty executable
 * extension and stops nothing.
 */
package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.context.Context;

import java.util.ArrayList;
import java.util.List;

/*Implementation of Application Killer which does nothing.
 */
public class NullApplicationKiller extends AbstractApplicationKiller
{
    public NullApplicationKiller(Context installerContext) {
        super(installerContext);
    }
    
    /**
     * Left empty, so no process is stopped for any folder passed in.
     */
    @Override
    protected void terminateRunningApplication(String releasedFolder) {
    }
    
    @Override
    protected List<String> getApplicationList() {
        // A new empty list on each call, so no applications are reported.
        return new ArrayList<>();
    }
    
    @Override
    protected String getExecutableExtension() {
        // An empty string rather than null.
        return "";
    }
}
