package nz.co.aldazo.hms2.install4j.handlers;

import java.io.File;
import java.net.URI;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import net.zalnoren.common.exception.ConnectivityException;

import nz.co.aldazo.hms2.connection.SMQPConnectivityChecker;

import org.apache.commons.lang.StringUtils;

/**
 * Tests an SMQP server connection with the credentials of a user instead of the built-in ones.
 */
public class SMQPServerAuthConnectivityChecker extends SMQPConnectivityChecker {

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
        // A blank key file skips this check. A key file that is set must be an existing regular
        // file before any connection is tried.
        if (StringUtils.isNotBlank(sslKeyFile) && !new File(sslKeyFile).isFile()) {
            throw new ConnectivityException("SSL key file " + sslKeyFile + " not found for " + endpoint, endpoint);
        }
        super.checkConnection(endpoint);
    }

    @Override
    protected Connection createConnection(ConnectionFactory connectionFactory, String builtInUsername,
            String builtInPassword) throws JMSException {
        // The built-in credentials passed in are ignored and the user's credentials are used
        // instead.
        return connectionFactory.createConnection(username, password);
    }
}
