/*
 * Holds one multi-valued mapping section: the SAML attribute to read, a list of MappingEntry pairs
 * and plain fallback values. IdpUserSyncConfig uses it for roles and legal entities. The
 * no-argument constructor and setters let it be filled one property at a time.
 */
package eu.fenrirel.iuclid.idp.sync.configuration.model;

import java.util.List;

public class ConfigEntry {
    private String samlAttributeName;
    private List<MappingEntry> mappings;
    private List<String> fallbacks;

    public ConfigEntry(){}

    public ConfigEntry(String samlAttributeName, List<MappingEntry> mappings, List<String> fallbacks) {
        this.samlAttributeName = samlAttributeName;
        this.mappings = mappings;
        this.fallbacks = fallbacks;
    }

    public String getSamlAttributeName() {
        return samlAttributeName;
    }

    public void setSamlAttributeName(String samlAttributeName) {
        this.samlAttributeName = samlAttributeName;
    }

    /**
     * Returns the list through Util.emptyIfNull rather than the raw field, and getFallbacks does
     * the same.
     */
    public List<MappingEntry> getMappings() {
        return Util.emptyIfNull(mappings);
    }

    public void setMappings(List<MappingEntry> mappings) {
        this.mappings = mappings;
    }

    public List<String> getFallbacks() {
        return Util.emptyIfNull(fallbacks);
    }

    public void setFallbacks(List<String> fallbacks) {
        this.fallbacks = fallbacks;
    }
}
