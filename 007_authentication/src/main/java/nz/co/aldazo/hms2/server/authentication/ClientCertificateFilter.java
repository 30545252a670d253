package nz.co.aldazo.hms2.server.authentication;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Servlet filter that uses the x.509 user certificate in the http request to
 * authenticate and record the mail box related to this certificate.
 */

public final class ClientCertificateFilter implements Filter {

    /**
     * Standard servlet request attribute under which the container places the client certificate
     * chain presented over TLS.
     */
    public static final String ATTR_X509CERTIFICATE = "javax.servlet.request.X509Certificate";

    /**
     * Filter init parameter; any value other than "true" (case-insensitive) turns blocking off,
     * and leaving it unset keeps blocking on.
     */
    public static final String PARAM_BLOCK_INVALID_LOGIN = "blockInvalidLogin";

    private FilterConfig filterConfig = null;

    private boolean blockInvalidLogin = true;

    private UserCertificateMapping mapping;

    /**
     * Authenticate and establish the user.
     *
     * @param request ServletRequest in the http header
     * @param response ServletResponse in the http header
     * @param chain FilterChain
     * @throws IOException if failed
     * @throws ServletException if failed
     */
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain)
            throws IOException, ServletException {

        // check for misconfiguration
        if (filterConfig == null) {
            // Returning without calling the chain means the request gets no further processing and
            // no response body from later filters or the servlet.
            return;
        }

        // ensure that the user has be authorised
        authoriseRequest((HttpServletRequest) request, (HttpServletResponse) response);

        // pass the request on
        chain.doFilter(request, response);
    }

    /**
     * Ensure that the user is authorised.
     *
     * @param request ServletRequest in the http header
     * @param response ServletResponse in the http header
     * @throws ServletException if the logged on user is not authorised for the
     * request.
     */
    protected void authoriseRequest(HttpServletRequest request,
                                    HttpServletResponse response)
            throws ServletException {

        // A session that is already authorised is never re-checked against the certificate, so a
        // lookup runs at most once per successful session.
        if (!getClientState(request).isAuthorised()) {
            // A failed login in non-blocking mode leaves the session unauthorised, so the next
            // request in that session tries the login again.
            login(request, response);
        }
    }

    /**
     * Authenticate and authorise the user.
     * @param request ServletRequest in the http header
     * @param response ServletResponse in the http header
     * @throws ServletException if the login fails
     */
    protected void login(HttpServletRequest request,
                         HttpServletResponse response)
            throws ServletException {

        // obtain the user's certificate from the servlet request
        X509Certificate [] certs = (X509Certificate []) request.getAttribute(ATTR_X509CERTIFICATE);

        // authorise using the first certificate of the chain
        if (certs != null) {

            // The client's own certificate comes first in the chain; issuer certificates follow
            // it.
            X509Certificate cert = certs[0];
            try {
                authorise(request, cert);
            }
            catch (AuthenticationException ex) {
                // In blocking mode the exception stops the chain, so the request never reaches
                // later filters or the servlet.
                if (blockInvalidLogin) {
                    throw new ServletException("User authentication failed.", ex);
                }
                else {
                    // do not stop the http request but record the exception
                    getClientState(request).setException(ex);
                }
            }
        }
        else {
            // No certificate attribute means the client presented none over TLS, or the connector
            // does not request client certificates.
            if (blockInvalidLogin) {
                throw new ServletException("Authentication failed as no user certificate is presented.");
            }
            else {
                // do not stop the http request but record the exception
                getClientState(request).setException(
                        new AuthenticationException("Authentication failed as no user certificate is presented."));
            }
        }
    }

    /**
     * Authorise the user access based on the certificate provided.
     *
     * @param request ServletRequest in the http header
     * @param userCertificate X509Certificate
     * @throws AuthenticationException if the certificate does not map to a
     * user account or the lookup fails.
     */
    private void authorise(HttpServletRequest request,
                           X509Certificate userCertificate)
            throws AuthenticationException {

        // obtain the username of the user account
        String username = mapping.getZalnoRenMailbox(userCertificate);

        // A null mailbox is treated as an unknown certificate, so a session is never marked
        // authorised without a username.
        if (username == null) {
            // safeguard, ideally should not be here as unknown certificate caught by exceptions
            throw new AuthenticationException("no matching user found for the certificate: "
                    + userCertificate.toString());
        }

        ClientState clientState = getClientState(request);
        clientState.setUsername(username);
        clientState.setAuthorised(true);
        // Clears any failure recorded by an earlier non-blocking attempt in this session.
        clientState.setException(null);
    }

    /**
     * Obtain the client state.
     *
     * @param request ServletRequest in the http header
     * @return the ClientState stored in the http session
     */
    protected ClientState getClientState(HttpServletRequest request) {

        // Always creates a session, so even a rejected request leaves one behind.
        HttpSession session = request.getSession(true);
        ClientState clientState = (ClientState) session.getAttribute(ClientState.CLIENT_STATE_SESSION_KEY);

        // The check and set are not synchronised, so two concurrent first requests in one session
        // can each create a ClientState, and the later set wins.
        if (clientState == null) {
            clientState = new ClientState();
            session.setAttribute(ClientState.CLIENT_STATE_SESSION_KEY, clientState);
        }
        
        return clientState;
    }

    public void destroy() {
    }

    public void init(FilterConfig initFilterConfig) {
        filterConfig = initFilterConfig;

        // determine whether user authentication error should block the http request
        String blockString = filterConfig.getInitParameter(PARAM_BLOCK_INVALID_LOGIN);
        if (blockString != null) {
            blockInvalidLogin = Boolean.valueOf(blockString).booleanValue();
        }

        // Each init builds a new Spring context from filter.xml on the classpath; the mapping
        // bean's afterPropertiesSet runs here, so a bad RA configuration fails filter init.
        ApplicationContext context = new ClassPathXmlApplicationContext("filter.xml");
        mapping = (UserCertificateMapping)context.getBean("certificate_mapping");
    }

    public String toString() {

        if (filterConfig == null) {
            return ("ClientCertificateFilter()");
        }

        StringBuffer sb = new StringBuffer("ClientCertificateFilter(");
        sb.append(filterConfig);
        sb.append(")");
        return (sb.toString());
    }
}
