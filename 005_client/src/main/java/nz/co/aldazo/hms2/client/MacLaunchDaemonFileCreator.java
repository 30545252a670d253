package nz.co.aldazo.hms2.client;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Creates the launchd property list that runs a service as a macOS launch
 * daemon: the service executable with its configuration file, started when
 * the daemon is loaded.
 */
public class MacLaunchDaemonFileCreator {
    private final ServiceDetails serviceDetails;

    public MacLaunchDaemonFileCreator(ServiceDetails serviceDetails) {
        this.serviceDetails = serviceDetails;
    }

    /**
     * @return The content of the launch daemon file.
     */
    public String create() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        sb.append("<plist version=\"1.0\">\n");
        sb.append("<dict>\n");
        sb.append("\t<key>Label</key>\n");
        // The label names the job to launchd.
        sb.append("\t<string>").append(escape(serviceDetails.getName())).append("</string>\n");
        sb.append("\t<key>ProgramArguments</key>\n");
        sb.append("\t<array>\n");
        // Values are XML-escaped so that a path holding & or < keeps the file well-formed.
        sb.append("\t\t<string>").append(escape(serviceDetails.getLocation())).append("</string>\n");
        // The configuration file is passed as a second argument only when not blank, so no empty
        // argument is given.
        if (StringUtils.isNotBlank(serviceDetails.getConfigFilename())) {
            sb.append("\t\t<string>").append(escape(serviceDetails.getConfigFilename())).append("</string>\n");
        }
        sb.append("\t</array>\n");
        sb.append("\t<key>RunAtLoad</key>\n");
        // Starts the program as soon as the daemon is loaded.
        sb.append("\t<true/>\n");
        sb.append("</dict>\n");
        sb.append("</plist>\n");
        return sb.toString();
    }

    private static String escape(String value) {
        return StringEscapeUtils.escapeXml(value);
    }
}
