// Stand-in for the GRA registration authority server, which no registry serves and this machine does not
// have: a small HTTP server on the loopback address answering the requests of the GRA client stand-in
// (net.zalnoren.gra.client.GraConnectionClient) from the accounts that it keeps.
package net.zalnoren.gra.server;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import se.anatom.ejbca.util.CertTools;

/**
 * GRA stand-in: keeps which account owns which certificate (issuer DN and
 * serial number) and answers look-ups under {@code /gra/<operation>}; every
 * reply is properties with a {@code code} (0 success) and a {@code message}.
 * It does not verify the RA's signature on activations.
 */
public class GraStandInServer {

    public static final int CODE_OK = 0;

    public static final int CODE_BAD_REQUEST = 100;

    public static final int CODE_UNKNOWN = 101;

    /** certificate key (BC issuer DN and serial number) to account */
    private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();

    private final HttpServer server;

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public GraStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gra/getAccount", exchange -> reply(exchange, getAccount(parameters(exchange))));
        server.createContext("/gra/getCertificatesInfo",
                exchange -> reply(exchange, getCertificatesInfo(parameters(exchange))));
        server.createContext("/gra/activateCertificate",
                exchange -> reply(exchange, activateCertificate(parameters(exchange))));
    }

    /**
     * Records that an account owns a certificate.
     */
    public void addAccount(String issuerDN, BigInteger serialNumber, String account) {
        accounts.put(key(issuerDN, serialNumber.toString()), account);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return the base address for the GRA client
     */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/gra";
    }

    private Properties getAccount(Map<String, String> parameters) {
        String issuerDN = parameters.get("issuerDN");
        String serialNumber = parameters.get("serialNumber");
        if (issuerDN == null || serialNumber == null) {
            return answer(CODE_BAD_REQUEST, "issuerDN and serialNumber are required.");
        }
        String account = accounts.get(key(issuerDN, serialNumber));
        if (account == null) {
            return answer(CODE_UNKNOWN, "No account holds the certificate " + serialNumber + " of " + issuerDN + ".");
        }
        Properties answer = answer(CODE_OK, "Account found.");
        answer.setProperty("account", account);
        return answer;
    }

    private Properties getCertificatesInfo(Map<String, String> parameters) {
        String account = parameters.get("account");
        long count = accounts.values().stream().filter(owner -> owner.equals(account)).count();
        if (count == 0) {
            return answer(CODE_UNKNOWN, "No certificates for account " + account + ".");
        }
        return answer(CODE_OK, "Account " + account + " holds " + count + " certificate(s).");
    }

    private Properties activateCertificate(Map<String, String> parameters) {
        if (parameters.get("issuerDN") == null || parameters.get("serialNumber") == null) {
            return answer(CODE_BAD_REQUEST, "issuerDN and serialNumber are required.");
        }
        String key = key(parameters.get("issuerDN"), parameters.get("serialNumber"));
        String account = parameters.get("account");
        if (account == null || !account.equals(accounts.get(key))) {
            return answer(CODE_UNKNOWN, "Account " + account + " does not hold the certificate.");
        }
        return answer(CODE_OK, "Certificate activated.");
    }

    private static String key(String issuerDN, String serialNumber) {
        return CertTools.stringToBCDNString(issuerDN) + "/" + new BigInteger(serialNumber);
    }

    private static Properties answer(int code, String message) {
        Properties answer = new Properties();
        answer.setProperty("code", String.valueOf(code));
        answer.setProperty("message", message);
        return answer;
    }

    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static void reply(HttpExchange exchange, Properties answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            answer.store(out, null);
        }
    }
}
