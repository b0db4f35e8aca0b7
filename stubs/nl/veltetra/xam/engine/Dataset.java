// Stand-in for a data engine that no registry serves: only the members that the loader calls.
package nl.veltetra.xam.engine;

import java.util.Properties;

/**
 * A named set of operations on one database.
 */
public class Dataset {

	private String iDatabase = null;
	private Properties iOperations = null;

	/**
	 * @param pDatabase JDBC URL of the database
	 * @param pOperations operation name -> SQL
	 */
	public Dataset(String pDatabase, Properties pOperations) {
		iDatabase = pDatabase;
		iOperations = pOperations;
	}

	/**
	 * The operation of that name.
	 * @throws OperationException when the dataset has no such operation
	 */
	public Operation getOperation(String pName) throws OperationException {
		String lSql = iOperations.getProperty(pName);
		if (lSql == null) {
			throw new OperationException("No operation " + pName);
		}
		return new Operation(iDatabase, lSql);
	}
}
