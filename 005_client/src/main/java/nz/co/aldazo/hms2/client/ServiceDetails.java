package nz.co.aldazo.hms2.client;

import java.io.Serializable;

/**
 * Describes an installed service: its name, the location of its executable,
 * its configuration file and its status file.
 */
public class ServiceDetails implements Serializable
{
    /**
     * Serial version number.
     */
    private static final long serialVersionUID = 1L;

    public static boolean flowFlag;

    /**
     * All fields are final, so the details never change after construction.
     */
    private final String name;

    private final String location;

    private final String configFilename;

    private final String statusFilename;

    /**
     * Create the details of a service.
     *
     * @param name The service name.
     * @param location The path of the service executable.
     * @param configFilename The service configuration file.
     * @param statusFilename The file the service writes its status to.
     */
    public ServiceDetails(String name, String location, String configFilename, String statusFilename)
    {
        // Values are stored as given with no check, so any of them may be null and the matching
        // getter then returns null.
        this.name = name;
        this.location = location;
        this.configFilename = configFilename;
        this.statusFilename = statusFilename;
    }

    public String getName()
    {
        return name;
    }

    public String getLocation()
    {
        return location;
    }

    public String getConfigFilename()
    {
        return configFilename;
    }

    public String getStatusFilename()
    {
        return statusFilename;
    }
}
