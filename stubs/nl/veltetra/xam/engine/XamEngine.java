// Stand-in for a data engine that no registry serves: only the members that the loader calls.
package nl.veltetra.xam.engine;

import java.io.IOException;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;

/**
 * Data engine of the datasets in the application's configuration: dataset.NAME.OPERATION=SQL, run on XamDatabase.
 */
public class XamEngine {

	private String iDatabase = null;
	private Properties iDatasets = null;

	/**
	 * Reads the database and the datasets from the application's configuration.
	 */
	public XamEngine() throws IOException {
		ConfigurationProperties lConfiguration = ConfigurationProperties.get();
		iDatabase = lConfiguration.get("XamDatabase");
		iDatasets = lConfiguration.getGroupedCollection("dataset");
	}

	/**
	 * The dataset of that name; one without operations when none is configured.
	 */
	public Dataset getDataset(String pName) {
		return new Dataset(iDatabase, (Properties) iDatasets.getOrDefault(pName, new Properties()));
	}
}
