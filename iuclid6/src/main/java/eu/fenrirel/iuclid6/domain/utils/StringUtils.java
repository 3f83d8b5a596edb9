/*
 * Null-safe emptiness check; a string of only spaces counts as non-empty.
 */
package eu.fenrirel.iuclid6.domain.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(final String str) {
        return str == null || str.isEmpty();
    }
}
