// Stand-in for a library that no registry serves: only the members that the loader calls.
package nl.knowledgeplaza.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;

/**
 * Properties read from files, and the application's configuration.
 */
public class ConfigurationProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * The file that holds the application's configuration
	 */
	public static final String CONFIGURATION_FILE = "src/main/config/application.properties";

	private static ConfigurationProperties iConfiguration = null;

	/**
	 * Loads the files in order, a later one overriding an earlier one.
	 * @param pFiles the properties files
	 */
	public ConfigurationProperties(File[] pFiles) throws IOException {
		for (File lFile : pFiles) {
			try (Reader lReader = Files.newBufferedReader(lFile.toPath())) {
				load(lReader);
			}
		}
	}

	/**
	 * The application's configuration, read once.
	 */
	public static synchronized ConfigurationProperties get() throws IOException {
		if (iConfiguration == null) {
			iConfiguration = new ConfigurationProperties(new File[] {new File(CONFIGURATION_FILE)});
		}
		return iConfiguration;
	}

	/**
	 * The value of a key, or null.
	 */
	public String get(String pKey) {
		return getProperty(pKey);
	}
}
