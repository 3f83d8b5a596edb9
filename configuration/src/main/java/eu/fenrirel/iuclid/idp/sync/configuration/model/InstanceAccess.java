/*
 * Pairs a SAML attribute name with the value it must carry. IdpSyncConfiguration refuses the whole
 * configuration when this object is missing or when either field is null or whitespace-only.
 */
package eu.fenrirel.iuclid.idp.sync.configuration.model;

public class InstanceAccess {
    private String samlAttributeName;
    private String samlAttributeValue;

    public InstanceAccess(){}

    public InstanceAccess(String samlAttributeName, String samlAttributeValue) {
        this.samlAttributeName = samlAttributeName;
        this.samlAttributeValue = samlAttributeValue;
    }

    public String getSamlAttributeName() {
        return samlAttributeName;
    }

    public void setSamlAttributeName(String samlAttributeName) {
        this.samlAttributeName = samlAttributeName;
    }

    public String getSamlAttributeValue() {
        return samlAttributeValue;
    }

    public void setSamlAttributeValue(String samlAttributeValue) {
        this.samlAttributeValue = samlAttributeValue;
    }
}
