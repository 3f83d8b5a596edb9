/*
 * Same shape as ConfigEntry, but its mappings are GroupMappingEntry items. IdpUserSyncConfig uses
 * it only for the groups section. Unlike roles and legal entities, IdpSyncConfiguration does not
 * validate this section, so an empty attribute name or empty lists pass through unchecked.
 */
package eu.fenrirel.iuclid.idp.sync.configuration.model;

import java.util.List;

public class GroupConfigEntry {
    private String samlAttributeName;
    private List<GroupMappingEntry> mappings;
    private List<String> fallbacks;

    public GroupConfigEntry(){}

    public GroupConfigEntry(String samlAttributeName, List<GroupMappingEntry> mappings, List<String> fallbacks) {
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
     * Like getFallbacks, this passes the field through Util.emptyIfNull instead of returning it
     * directly.
     */
    public List<GroupMappingEntry> getMappings() {
        return Util.emptyIfNull(mappings);
    }

    public void setMappings(List<GroupMappingEntry> mappings) {
        this.mappings = mappings;
    }

    public List<String> getFallbacks() {
        return Util.emptyIfNull(fallbacks);
    }

    public void setFallbacks(List<String> fallbacks) {
        this.fallbacks = fallbacks;
    }
}
