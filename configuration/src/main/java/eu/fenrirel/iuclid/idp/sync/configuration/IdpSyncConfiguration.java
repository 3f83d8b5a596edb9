/*
 * Loads the IDP sync settings from the file named by the idp.sso.config system property, checks
 * them, and expands ${...} placeholders in the key store path. getIdpSyncConfig drives the flow:
 * getIdpConfigFile finds the file, ConfigParser reads it, and assertValidConfiguration throws on
 * the first missing or blank required entry. Only after that is the key store path rewritten. An
 * unset property, a missing file or an empty parse result gives Optional.empty, while invalid
 * content raises a RuntimeException instead.
 */
package eu.fenrirel.iuclid.idp.sync.configuration;

import eu.fenrirel.iuclid.idp.sync.configuration.model.ConfigEntry;
import eu.fenrirel.iuclid.idp.sync.configuration.model.IdpUserSyncConfig;
import eu.fenrirel.iuclid.idp.sync.configuration.model.InstanceAccess;
import eu.fenrirel.iuclid.idp.sync.configuration.model.SingleValueProperty;
import eu.fenrirel.iuclid.idp.sync.configuration.parser.ConfigParser;

import java.io.File;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpSyncConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdpSyncConfiguration.class);

    public static Optional<IdpUserSyncConfig> getIdpSyncConfig() {
        Optional<File> file = getIdpConfigFile();

        if (file.isPresent()) {
            Optional<IdpUserSyncConfig> optionalIdpUserSyncConfig = ConfigParser.loadIdpUserSyncConfig(file.get());
            if (optionalIdpUserSyncConfig.isPresent()) {
                IdpUserSyncConfig syncConfig = optionalIdpUserSyncConfig.get();
                // Validation runs before the placeholder step, so a config that fails here is
                // never rewritten or returned, and the RuntimeException reaches the caller.
                assertValidConfiguration(syncConfig);
                syncConfig.setKeyStoreFile(replaceSystemVariables(syncConfig.getKeyStoreFile()));
                return Optional.of(syncConfig);
            }
        }
        return Optional.empty();
    }

    private static void assertValidConfiguration(IdpUserSyncConfig syncConfig) {
        assertValidUserConfig(syncConfig);
        // Groups are not checked here. When the roles or legal entities section is absent, its
        // getter returns an entry with an empty attribute name, so that section fails with the
        // "saml attribute name is missing" message.
        assertValidConfigEntry(syncConfig.getRoles(), "Roles");
        assertValidConfigEntry(syncConfig.getLegalEntities(), "Legal Entities");
    }

    private static void assertValidUserConfig(IdpUserSyncConfig syncConfig) {
        assertValidInstanceAccess(syncConfig.getInstanceAccess());
        assertSingleValueProperty(syncConfig.getUserUserName(), "username");
        assertSingleValueProperty(syncConfig.getUserFirstName(), "first name");
        assertSingleValueProperty(syncConfig.getUserLastName(), "last name");
        assertSingleValueProperty(syncConfig.getUserEmail(), "email name");
    }

    private static void assertValidInstanceAccess(InstanceAccess instanceAccess) {
        if (instanceAccess == null){
            throw new RuntimeException("instance access property is missing");
        }

        // Instance access needs both a name and a value, unlike the single value properties, which
        // need only a name.
        if (isNullOrEmpty(instanceAccess.getSamlAttributeName())
                || isNullOrEmpty(instanceAccess.getSamlAttributeValue())) {
            throw new RuntimeException("instance access property is invalid");
        }
    }

    private static void assertSingleValueProperty(SingleValueProperty property, String propName) {
        if (property == null){
            throw new RuntimeException(propName + " property is missing");
        }

        // Only the attribute name is required; the fallback may be null or blank.
        if (isNullOrEmpty(property.getSamlAttributeName())) {
            throw new RuntimeException(propName + " property is invalid");
        }
    }

    private static void assertValidConfigEntry(ConfigEntry configEntry, String entryName) {
        if (configEntry == null) {
            throw new RuntimeException(entryName + " configuration property is missing");
        }

        if (isNullOrEmpty(configEntry.getSamlAttributeName())) {
            throw new RuntimeException(entryName + " saml attribute name is missing");
        }

        if (configEntry.getMappings() == null && configEntry.getFallbacks() == null) {
            throw new RuntimeException(entryName + " mappings configuration is missing. Provide either mappings or fallback values");
        }
    }

    static String replaceSystemVariables(String str) {
        // The lazy group stops at the first closing brace, so "${a}/${b}" gives two separate
        // matches. For example, with user.home set to /srv, "${user.home}/ks.jks" becomes
        // "/srv/ks.jks".
        Matcher m = Pattern.compile("\\$\\{(.*?)\\}").matcher(str);
        while (m.find()) {
            if (m.groupCount() >= 1) {
                String systemVar = m.group(1);
                String systemVarValue = System.getProperty(systemVar);
                // The matcher keeps scanning the original text while String.replace swaps every
                // copy of the placeholder at once, so a repeated placeholder is fully handled on
                // its first match. An undefined property makes getProperty return null, and
                // replace then throws NullPointerException.
                str = str.replace(m.group(0), systemVarValue);
            }
        }

        return str;
    }

    private static Optional<File> getIdpConfigFile() {
        String externalConfigFile = System.getProperty("idp.sso.config");
        if (externalConfigFile == null) {
            LOGGER.info("configuration file is not set.");
            return Optional.empty();
        }
        File yamlFile = new File(externalConfigFile);
        // A path that exists but names a directory is rejected as well, with a warning instead of
        // an exception.
        if (!yamlFile.exists() || !yamlFile.isFile()) {
            LOGGER.warn(String.format("cannot find idp mappings yaml file in %s", yamlFile.toPath()));
            return Optional.empty();
        }

        return Optional.of(yamlFile);
    }

    private static boolean isNullOrEmpty(String str) {
        // Trimming makes whitespace-only values count as empty, so "  " fails the same checks as
        // null.
        return str == null || str.trim().length() == 0;
    }
}
