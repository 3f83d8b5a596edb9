/*
 * Stand-in for ECHA's health check SPI (not served by any registry).
 */
package eu.europa.echa.integration.health.spi;

public interface SystemHealthCheck {

    /**
     * @return the name the check reports under
     */
    String key();

    /**
     * Runs the check; it fails by throwing.
     */
    void run() throws Exception;
}
