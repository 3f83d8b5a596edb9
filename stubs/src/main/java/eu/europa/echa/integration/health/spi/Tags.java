/*
 * Stand-in for ECHA's health check SPI (not served by any registry).
 */
package eu.europa.echa.integration.health.spi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Tags {

    Tag[] value();
}
