/*
 * Reads a YAML file into an IdpUserSyncConfig with Jackson, returning an empty Optional and
 * logging an error when the file cannot be read or bound.
 */
package eu.fenrirel.iuclid.idp.sync.configuration.parser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import eu.fenrirel.iuclid.idp.sync.configuration.model.IdpUserSyncConfig;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigParser.class);

	public static Optional<IdpUserSyncConfig> loadIdpUserSyncConfig(File configFile) {
		return readFile(configFile);
	}

	private static Optional<IdpUserSyncConfig> readFile(File file) {
		// YAMLFactory makes the mapper parse YAML rather than JSON; a new mapper is built on each
		// call.
		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

		try {
			return Optional.of(mapper.readValue(file, IdpUserSyncConfig.class));
		} catch (IOException ioe) {
			// Jackson's parse and mapping errors extend IOException, so malformed YAML or unknown
			// structure ends here too, not only a missing file.
			LOGGER.error("cannot read idp mappings file. Please verify that the config yaml file is valid", ioe);
			return Optional.empty();
		}
	}

}
