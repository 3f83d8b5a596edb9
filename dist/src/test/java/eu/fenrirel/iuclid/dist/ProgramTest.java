/*
 * Rewrites the distributed system.properties with a free loopback port, a temporary H2 file
 * database and a temporary framework cache, then launches the program in its own JVM. The test
 * waits until the program answers and seeds users directly in its database. The tests assert on
 * status codes, the IUCLID6-ErrorCodes header and the principal line in the body. All tests share
 * the one process started in start and ended in stop, and SETTINGS carries the port and URLs from
 * setup into the tests.
 */
package eu.fenrirel.iuclid.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.hash.Hashing;

import eu.europa.echa.idm.nx.s2s.client.S2STokenClientImpl;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as the README does (bin/felix.jar in target/felix), with its own port, database and
 * framework cache, and drives each job once over HTTP.
 */
class ProgramTest {

    /**
     * Resolved against the working directory of the test JVM.
     */
    private static final Path FELIX = Paths.get("target", "felix");

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Loaded from conf/system.properties and stored to a temporary copy; the tests later read the
     * port, database URL and IDM settings from it.
     */
    private static final Properties SETTINGS = new Properties();

    private static Process program;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        try (Reader reader = Files.newBufferedReader(FELIX.resolve("conf/system.properties"))) {
            SETTINGS.load(reader);
        }
        // Port 0 asks the OS for a free port, which is released when the socket closes so the
        // program can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SETTINGS.setProperty("HTTP_LISTENER_PORT", String.valueOf(socket.getLocalPort()));
        }
        // AUTO_SERVER=TRUE lets this test connect to the same file database while the program
        // holds it open.
        SETTINGS.setProperty("iuclid6.db.url", "jdbc:h2:file:" + dir.resolve("db") + ";AUTO_SERVER=TRUE");
        SETTINGS.setProperty("org.osgi.framework.storage", dir.resolve("cache").toString());
        Path systemProperties = dir.resolve("system.properties");
        try (Writer writer = Files.newBufferedWriter(systemProperties)) {
            SETTINGS.store(writer, null);
        }
        // Uses the same java binary as the test and runs from target/felix so that bin/felix.jar
        // resolves; all output goes to target/program.log.
        program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfelix.system.properties=" + systemProperties.toUri(), "-jar", "bin/felix.jar")
                .directory(FELIX.toFile()).redirectErrorStream(true).redirectOutput(Paths.get("target", "program.log").toFile()).start();

        // table users exists once the database authenticator answers
        for (int attempt = 0; status("IUCLID6-USER", "nobody") != 401; attempt++) {
            // Polls every 500 ms for at most 120 attempts, about a minute. status gives 0 while
            // nothing is listening, and a 401 for an unknown user shows that authentication is
            // live.
            assertTrue(attempt < 120, "the program did not start: see target/program.log");
            Thread.sleep(500);
        }
        String secret = Hashing.sha256().hashString("secret", StandardCharsets.UTF_8).toString();
        String impex = Hashing.sha256().hashString("impex-password", StandardCharsets.UTF_8).toString();
        System.setProperty("h2.bindAddress", "127.0.0.1");
        try (Connection connection = DriverManager.getConnection(SETTINGS.getProperty("iuclid6.db.url"));
                Statement statement = connection.createStatement()) {
            // The same seed as the unit test, plus impex, whose password is used by the custom
            // account header below.
            statement.execute("INSERT INTO users (username, password, expires_at, suspended) VALUES ('alice', '" + secret
                    + "', NULL, FALSE), ('impex', '" + impex + "', NULL, FALSE), ('carol', '" + secret
                    + "', TIMESTAMP '2000-01-01 00:00:00', FALSE), ('dave', '" + secret + "', NULL, TRUE)");
        }
    }

    @AfterAll
    static void stop() throws InterruptedException {
        program.destroy();
        // waitFor blocks until the process has exited.
        program.waitFor();
    }

    /**
     * An empty headers array is skipped; otherwise the values are taken as name/value pairs.
     */
    private static HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + SETTINGS.getProperty("HTTP_LISTENER_PORT") + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Maps a connection failure to 0 so that the startup loop keeps polling until the server
     * listens.
     */
    private static int status(String... headers) throws InterruptedException {
        try {
            return get("/", headers).statusCode();
        } catch (IOException notYetListening) {
            return 0;
        }
    }

    private static void assertPrincipal(String user, HttpResponse<String> response) {
        assertEquals(200, response.statusCode());
        assertEquals("Principal: " + user + ", user: " + user, response.body().trim());
    }

    /**
     * Compared with the first IUCLID6-ErrorCodes value; a missing header gives null and fails the
     * assertion.
     */
    private static void assertRefused(String errorCodes, HttpResponse<String> response) {
        assertEquals(401, response.statusCode());
        assertEquals(errorCodes, response.headers().firstValue("IUCLID6-ErrorCodes").orElse(null));
    }

    @Test
    void requestWithoutCredentialsReachesTheResourceUnauthenticated() throws Exception {
        // With no credential header at all, the request passes through without a principal instead
        // of being refused.
        HttpResponse<String> response = get("/any");
        assertEquals(200, response.statusCode());
        assertEquals("No principal", response.body().trim());
    }

    @Test
    void databaseLoginByHeaders() throws Exception {
        assertPrincipal("alice", get("/any", "IUCLID6-USER", "alice", "IUCLID6-PASS", "secret"));
        HttpResponse<String> refused = get("/any", "IUCLID6-USER", "alice", "IUCLID6-PASS", "wrong");
        assertRefused("ESE001", refused);
        assertTrue(refused.body().startsWith("Authentication failed."));
    }

    @Test
    void databaseLoginByBasicAuthorization() throws Exception {
        String credentials = Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
        assertPrincipal("alice", get("/any", "Authorization", "Basic " + credentials));
    }

    @Test
    void customUserAccountLogin() throws Exception {
        assertPrincipal("impex", get("/any", "Username-ImpEx", "impex:impex-password"));
        // A value without the user:password form is not authenticated, yet the request still
        // reaches the resource with no principal.
        assertEquals("No principal", get("/any", "Username-ImpEx", "impex_account").body().trim());
    }

    @Test
    void expiredAndSuspendedAccountsAreRefused() throws Exception {
        assertRefused("ESE003", get("/any", "IUCLID6-USER", "carol", "IUCLID6-PASS", "secret"));
        assertRefused("ESE007", get("/any", "IUCLID6-USER", "dave", "IUCLID6-PASS", "secret"));
    }

    @Test
    void idmTokenLogin() throws Exception {
        // Generated with the S2S URL and password that the running program is configured with.
        String token = new S2STokenClientImpl(SETTINGS.getProperty("iuclid6.idm.s2s.url"), "bob",
                SETTINGS.getProperty("iuclid6.idm.s2s.password")).generate().getRepresentation();
        assertPrincipal("bob", get("/any", "Authorization", "Token " + token));
        // An unparsable token gives INVALID_ACCESS_TOKEN rather than an ESE code.
        assertRefused("INVALID_ACCESS_TOKEN", get("/any", "Authorization", "Token garbage"));
    }

    @Test
    void s2sHealthCheck() throws Exception {
        HttpResponse<String> response = get("/health");
        assertEquals(200, response.statusCode());
        assertEquals("s2s-ws: OK", response.body().trim());
    }
}
