/*
 * Gives group mappings their own MappingEntry subtype, with no members of its own.
 */
package eu.fenrirel.iuclid.idp.sync.configuration.model;

public class GroupMappingEntry extends MappingEntry {
}
