package eu.fenrirel.iuclid.idp.sync.configuration.model;

/**
 * One element of a ConfigEntry mappings list, pairing a SAML attribute value with the IUCLID value
 * it maps to. Neither field is validated when the configuration loads, so either may be null.
 */
public class MappingEntry {
    private String samlAttributeValue;
    private String iuclidValue;

    public MappingEntry(){}

    public MappingEntry(String samlAttributeValue, String iuclidValue) {
        this.samlAttributeValue = samlAttributeValue;
        this.iuclidValue = iuclidValue;
    }

    public String getSamlAttributeValue() {
        return samlAttributeValue;
    }

    public void setSamlAttributeValue(String samlAttributeValue) {
        this.samlAttributeValue = samlAttributeValue;
    }

    public String getIuclidValue() {
        return iuclidValue;
    }

    public void setIuclidValue(String iuclidValue) {
        this.iuclidValue = iuclidValue;
    }
}
