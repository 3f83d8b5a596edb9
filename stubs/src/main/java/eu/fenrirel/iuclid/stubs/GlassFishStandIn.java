/*
 * Stand-in for what GlassFish and the IUCLID domain give the security bundles on IUCLID's server (the host
 * server, not rebuilt): the GlassFish service, the JNDI resource properties/customUserAccounts, the JDBC
 * resource (an H2 DataSource), IUCLID's REST resources (a servlet on /* that names the principal) and ECHA's
 * health framework (a servlet on /health that runs every SystemHealthCheck).
 */
package eu.fenrirel.iuclid.stubs;

import eu.europa.echa.integration.health.spi.SystemHealthCheck;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.glassfish.embeddable.GlassFish;
import org.h2.jdbcx.JdbcDataSource;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class GlassFishStandIn implements BundleActivator {

    private static final String SERVLET_PATTERN = "osgi.http.whiteboard.servlet.pattern";

    @Override
    public void start(BundleContext context) throws Exception {
        context.registerService(GlassFish.class.getName(), new GlassFish(), null);
        if (!NamingManager.hasInitialContextFactoryBuilder()) {
            NamingManager.setInitialContextFactoryBuilder(builderEnvironment -> environment -> new InitialContext(true) {

                @Override
                public Object lookup(String name) throws NamingException {
                    // Only properties/customUserAccounts resolves here, and every other name
                    // throws NameNotFoundException, whereas GlassFish's naming service also holds
                    // the server's other resources, such as its JDBC resources.
                    if (!"properties/customUserAccounts".equals(name)) {
                        throw new NameNotFoundException(name);
                    }
                    return customUserAccounts();
                }
            });
        }
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(System.getProperty("iuclid6.db.url"));
        // The database is offered only as an OSGi DataSource service and is not bound under a JNDI
        // name, unlike a GlassFish JDBC resource, which is looked up through JNDI.
        context.registerService(DataSource.class, dataSource, null);
        context.registerService(Servlet.class, new ResourceServlet(), new Hashtable<>(Map.of(SERVLET_PATTERN, "/*")));
        context.registerService(Servlet.class, new HealthServlet(context), new Hashtable<>(Map.of(SERVLET_PATTERN, "/health")));
    }

    @Override
    public void stop(BundleContext context) {
        // the framework unregisters the services
    }

    /**
     * @return the properties file named by system property iuclid6.customUserAccounts
     */
    private static Properties customUserAccounts() throws NamingException {
        Properties accounts = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("iuclid6.customUserAccounts")))) {
            accounts.load(reader);
        } catch (IOException e) {
            NamingException namingException = new NamingException("Cannot read the custom user accounts");
            namingException.setRootCause(e);
            throw namingException;
        }
        return accounts;
    }

    /**
     * Stands in for IUCLID's REST resources: names the principal that the request reaches them with.
     */
    private static class ResourceServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Principal principal = request.getUserPrincipal();
            response.setContentType("text/plain");
            response.getWriter().println(principal == null
                    ? "No principal"
                    : "Principal: " + principal.getName() + ", user: " + request.getAttribute("user"));
        }
    }

    /**
     * Stands in for ECHA's health framework: runs every {@link SystemHealthCheck}; 200 when all pass, else 503.
     */
    private static class HealthServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        private final transient BundleContext context;

        HealthServlet(BundleContext context) {
            this.context = context;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            StringBuilder report = new StringBuilder();
            boolean healthy = true;
            try {
                for (ServiceReference<SystemHealthCheck> reference : context.getServiceReferences(SystemHealthCheck.class, null)) {
                    SystemHealthCheck check = context.getService(reference);
                    try {
                        check.run();
                        report.append(check.key()).append(": OK\n");
                    } catch (Exception e) {
                        healthy = false;
                        report.append(check.key()).append(": FAILED ").append(e).append('\n');
                    } finally {
                        context.ungetService(reference);
                    }
                }
            } catch (InvalidSyntaxException e) {
                throw new ServletException(e);
            }
            response.setStatus(healthy ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.setContentType("text/plain");
            response.getWriter().print(report);
        }
    }
}
