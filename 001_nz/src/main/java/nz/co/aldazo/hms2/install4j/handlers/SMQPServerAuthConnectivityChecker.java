package nz.co.aldazo.hms2.install4j.handlers;

import com.swiftmq.net.HttpTunnelProperties;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import net.zalnoren.common.exception.ConnectivityException;

import nz.co.aldazo.hms2.connection.SMQPConnectivityChecker;
import nz.co.aldazo.hms2.messaging.MessagingConnectionFactory;
import nz.co.aldazo.hms2.messaging.MessagingConnectionFactoryParameters;

import org.apache.commons.lang.StringUtils;

/**
 * Tests an SMQP server connection with the credentials of a user instead of the built-in ones.
 */
public class SMQPServerAuthConnectivityChecker extends SMQPConnectivityChecker {

    private static final int KEEP_ALIVE_INTERVAL_MS = 55000;

    private final String username;
    private final String password;
    private final String sslKeyFile;

    /**
     * @param username user of the server
     * @param password password of the user
     * @param sslKeyFile key file the user connects with, may be blank
     */
    public SMQPServerAuthConnectivityChecker(String username, String password, String sslKeyFile) {
        this.username = username;
        this.password = password;
        this.sslKeyFile = sslKeyFile;
    }

    @Override
    public void checkConnection(URI endpoint) throws ConnectivityException {
        if (StringUtils.isBlank(endpoint.getHost())) {
            throw new ConnectivityException("No host in " + endpoint, endpoint);
        }
        if (StringUtils.isNotBlank(sslKeyFile) && !new File(sslKeyFile).isFile()) {
            throw new ConnectivityException("SSL key file " + sslKeyFile + " not found for " + endpoint, endpoint);
        }

        Properties tunnelProperties = new Properties();
        if (isProxyEnabled()) {
            tunnelProperties.setProperty(HttpTunnelProperties.PROP_PROXY_HOST, getProxyHost());
            tunnelProperties.setProperty(HttpTunnelProperties.PROP_PROXY_PORT, String.valueOf(getProxyPort()));
            if (isProxyAuthenticationEnabled()) {
                tunnelProperties.setProperty(HttpTunnelProperties.PROP_PROXY_USERNAME, getProxyUsername());
                tunnelProperties.setProperty(HttpTunnelProperties.PROP_PROXY_PASSWORD, getProxyUserPassword());
            }
        } else {
            HttpTunnelProperties.getInstance().clear();
        }
        HttpTunnelProperties.getInstance().reload(tunnelProperties);

        MessagingConnectionFactoryParameters parameters = new MessagingConnectionFactoryParameters();
        parameters.setDefaultKeepAliveInternal(KEEP_ALIVE_INTERVAL_MS);
        parameters.setReconnectEnabled(false);

        Connection connection = null;
        try {
            ConnectionFactory factory = new MessagingConnectionFactory().getConnectionFactory(parameters,
                    endpoint.getHost(), endpoint.getPort());
            connection = factory.createConnection(username, password);
        } catch (Exception e) {
            throw new ConnectivityException("Unable to connect to " + endpoint + " as " + username, endpoint, e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    // the test succeeded; closing is not part of it
                }
            }
        }
    }
}
