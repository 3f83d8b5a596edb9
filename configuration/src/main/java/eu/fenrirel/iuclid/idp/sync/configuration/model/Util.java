/*
 * Replaces a null list by the immutable empty list, for this package's model classes.
 */
package eu.fenrirel.iuclid.idp.sync.configuration.model;

import java.util.Collections;
import java.util.List;

final class Util {

    private Util() {}

    static <T> List<T> emptyIfNull(List<T> list) {
        return list != null ? list : Collections.emptyList();
    }
}
