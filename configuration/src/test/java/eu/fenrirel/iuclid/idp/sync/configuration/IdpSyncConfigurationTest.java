/*
 * Writes YAML to a temporary file and loads it through IdpSyncConfiguration.getIdpSyncConfig,
 * which finds the file through the idp.sso.config system property. The tests cover a complete
 * valid file, a validation failure, and the empty result for a missing or wrongly shaped file. The
 * property is cleared after each test so it does not carry into the next one.
 */
package eu.fenrirel.iuclid.idp.sync.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenrirel.iuclid.idp.sync.configuration.model.IdpUserSyncConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdpSyncConfigurationTest {

    /**
     * Minimal valid configuration. keystore.file uses ${user.home}, which reading must replace
     * with the system property of that name.
     */
    private static final String VALID = """
            instanceAccess: {samlAttributeName: instance, samlAttributeValue: iuclid6}
            userUserName: {samlAttributeName: uid}
            userFirstName: {samlAttributeName: givenName}
            userLastName: {samlAttributeName: sn}
            userEmail: {samlAttributeName: mail}
            roles:
              samlAttributeName: role
              mappings: [{samlAttributeValue: admin, iuclidValue: Administrator}]
            legalEntities: {samlAttributeName: company, fallbacks: [Default legal entity]}
            groups:
              samlAttributeName: group
              mappings: [{samlAttributeValue: staff, iuclidValue: Staff}]
            keystore.file: ${user.home}/keystore.jks
            """;

    @TempDir
    Path dir;

    /**
     * Overwrites idp.yaml on each call, so one test can load several contents in turn.
     */
    private Optional<IdpUserSyncConfig> load(String yaml) throws IOException {
        Path file = Files.writeString(dir.resolve("idp.yaml"), yaml);
        System.setProperty("idp.sso.config", file.toString());
        return IdpSyncConfiguration.getIdpSyncConfig();
    }

    @AfterEach
    void clearSetting() {
        System.clearProperty("idp.sso.config");
    }

    @Test
    void validFileIsReadWithGroupsAndSystemVariablesReplaced() throws IOException {
        IdpUserSyncConfig config = load(VALID).orElseThrow();
        assertEquals("Staff", config.getGroups().getMappings().get(0).getIuclidValue());
        assertEquals("Administrator", config.getRoles().getMappings().get(0).getIuclidValue());
        assertEquals(System.getProperty("user.home") + "/keystore.jks", config.getKeyStoreFile());
    }

    @Test
    void invalidConfigurationIsRejectedWithItsMessage() {
        // Removes the roles attribute name line; the validation failure surfaces as a
        // RuntimeException with that message rather than as an empty result.
        RuntimeException e = assertThrows(RuntimeException.class, () -> load(VALID.replace("  samlAttributeName: role\n", "")));
        assertEquals("Roles saml attribute name is missing", e.getMessage());
    }

    @Test
    void missingOrUnreadableFileGivesEmpty() throws IOException {
        System.setProperty("idp.sso.config", dir.resolve("missing.yaml").toString());
        assertTrue(IdpSyncConfiguration.getIdpSyncConfig().isEmpty());
        // A YAML list where a mapping is expected also yields empty, not an exception.
        assertTrue(load("instanceAccess: [not, a, mapping]").isEmpty());
    }
}
