/*
 * Holds the whole parsed IDP sync configuration: how SAML attributes map to user fields, roles,
 * legal entities and groups, plus the provider, certificate, key store and logout settings.
 * Jackson property annotations bind the dotted keys to the string fields. IdpSyncConfiguration
 * validates an instance after parsing and then rewrites keyStoreFile. The section getters never
 * return null, because absent sections fall back to shared empty entries.
 */
package eu.fenrirel.iuclid.idp.sync.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class IdpUserSyncConfig {

    /**
     * Required: validation rejects the config when this is null or when its name or value is
     * blank.
     */
    InstanceAccess instanceAccess;
    /**
     * These four user properties are each required to exist with a non-blank SAML attribute name.
     */
    SingleValueProperty userUserName;
    SingleValueProperty userFirstName;
    SingleValueProperty userLastName;
    SingleValueProperty userEmail;

    /**
     * Roles and legal entities are validated after loading; groups are not.
     */
    ConfigEntry roles;
    ConfigEntry legalEntities;
    GroupConfigEntry groups;

    /**
     * The dotted names are the keys read from the config file; the remaining string fields use the
     * same key style.
     */
    @JsonProperty("idp.saml.provider.url")
    String samlProviderUrl;

    @JsonProperty("idp.certificate.alias")
    String trustedCertificateAlias;

    @JsonProperty("sp.certificate.pass")
    String spCertificatePass;

    /**
     * After loading, IdpSyncConfiguration replaces ${name} placeholders in this value with system
     * property values, so the value read later may differ from the file text.
     */
    @JsonProperty("keystore.file")
    String keyStoreFile;

    @JsonProperty("keystore.pass")
    String keyStorePass;

    @JsonProperty("sp.certificate.alias")
    String spCertificateAlias;

    @JsonProperty("slo.redirect.path")
    String sloRedirectPath;

    /**
     * One shared instance serves every config whose roles or legal entities are absent. Any change
     * made through a returned default therefore shows up in all of them, and it also changes the
     * empty attribute name that validation relies on.
     */
    private static final ConfigEntry EMPTY_CONFIG_ENTRY = new ConfigEntry("", new ArrayList<>(), new ArrayList<>());
    private static final GroupConfigEntry EMPTY_GROUP_CONFIG_ENTRY = new GroupConfigEntry("", new ArrayList<>(), new ArrayList<>());

    public IdpUserSyncConfig() {}

    /**
     * Parameters are positional and several are Strings, so swapping two of them still compiles;
     * the order follows the field declarations, ending with sloRedirectPath.
     */
    public IdpUserSyncConfig(InstanceAccess instanceAccess,
                             SingleValueProperty userUserName,
                             SingleValueProperty userFirstName,
                             SingleValueProperty userLastName,
                             SingleValueProperty userEmail,
                             ConfigEntry roles,
                             ConfigEntry legalEntities,
                             GroupConfigEntry groups,
                             String samlProviderUrl,
                             String trustedCertificateAlias,
                             String spCertificatePass,
                             String keyStoreFile,
                             String keyStorePass,
                             String spCertificateAlias, String sloRedirectPath) {
        this.instanceAccess = instanceAccess;
        this.userUserName = userUserName;
        this.userFirstName = userFirstName;
        this.userLastName = userLastName;
        this.userEmail = userEmail;
        this.roles = roles;
        this.legalEntities = legalEntities;
        this.groups = groups;
        this.samlProviderUrl = samlProviderUrl;
        this.trustedCertificateAlias = trustedCertificateAlias;
        this.spCertificatePass = spCertificatePass;
        this.keyStoreFile = keyStoreFile;
        this.keyStorePass = keyStorePass;
        this.spCertificateAlias = spCertificateAlias;
        this.sloRedirectPath = sloRedirectPath;
    }

    public InstanceAccess getInstanceAccess() {
        return instanceAccess;
    }

    public void setInstanceAccess(InstanceAccess instanceAccess) {
        this.instanceAccess = instanceAccess;
    }

    public SingleValueProperty getUserUserName() {
        return userUserName;
    }

    public void setUserUserName(SingleValueProperty userUserName) {
        this.userUserName = userUserName;
    }

    public SingleValueProperty getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(SingleValueProperty userFirstName) {
        this.userFirstName = userFirstName;
    }

    public SingleValueProperty getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(SingleValueProperty userLastName) {
        this.userLastName = userLastName;
    }

    public SingleValueProperty getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(SingleValueProperty userEmail) {
        this.userEmail = userEmail;
    }

    public ConfigEntry getRoles() {
        // A null section yields the shared empty entry, whose empty attribute name makes
        // assertValidConfigEntry fail for roles.
        return roles != null ? roles : EMPTY_CONFIG_ENTRY;
    }

    public void setRoles(ConfigEntry roles) {
        this.roles = roles;
    }

    public ConfigEntry getLegalEntities() {
        return legalEntities != null ? legalEntities : EMPTY_CONFIG_ENTRY;
    }

    public void setLegalEntities(ConfigEntry legalEntities) {
        this.legalEntities = legalEntities;
    }

    public GroupConfigEntry getGroups() {
        // Same fallback pattern, using the group-specific empty entry.
        return groups != null ? groups : EMPTY_GROUP_CONFIG_ENTRY;
    }

    public void setGroups(GroupConfigEntry groups) {
        this.groups = groups;
    }

    public String getSamlProviderUrl() {
        return samlProviderUrl;
    }

    public void setSamlProviderUrl(String samlProviderUrl) {
        this.samlProviderUrl = samlProviderUrl;
    }

    public String getTrustedCertificateAlias() {
        return trustedCertificateAlias;
    }

    public void setTrustedCertificateAlias(String trustedCertificateAlias) {
        this.trustedCertificateAlias = trustedCertificateAlias;
    }

    public String getSpCertificatePass() {
        return spCertificatePass;
    }

    public void setSpCertificatePass(String spCertificatePass) {
        this.spCertificatePass = spCertificatePass;
    }

    public String getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }

    public void setKeyStorePass(String keyStorePass) {
        this.keyStorePass = keyStorePass;
    }

    public String getSpCertificateAlias() {
        return spCertificateAlias;
    }

    public void setSpCertificateAlias(String spCertificateAlias) {
        this.spCertificateAlias = spCertificateAlias;
    }

    public String getSloRedirectPath() {
        return sloRedirectPath;
    }

    public void setSloRedirectPath(String sloRedirectPath) {
        this.sloRedirectPath = sloRedirectPath;
    }
}
