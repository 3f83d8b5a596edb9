package eu.fenrirel.iuclid.idp.sync.configuration.model;

/**
 * Names the SAML attribute for one user field, plus a fallback value. Validation requires a
 * non-blank attribute name, while the fallback is never checked and may be null.
 */
public class SingleValueProperty {
    private String samlAttributeName;
    private String fallback;

    public SingleValueProperty(){}

    public SingleValueProperty(String samlAttributeName, String fallback) {
        this.samlAttributeName = samlAttributeName;
        this.fallback = fallback;
    }

    public String getSamlAttributeName() {
        return samlAttributeName;
    }

    public void setSamlAttributeName(String samlAttributeName) {
        this.samlAttributeName = samlAttributeName;
    }

    public String getFallback() {
        return fallback;
    }

    public void setFallback(String fallback) {
        this.fallback = fallback;
    }
}
