// Stand-in for a data engine that no registry serves: only the members that the loader calls.
package nl.veltetra.xam.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One SQL statement with named parameters (:name), bound as statement parameters.
 */
public class Operation {

	private static final Pattern PARAMETER = Pattern.compile(":(\\w+)");

	private String iDatabase = null;
	private String iSql = null;
	private List<String> iNames = new ArrayList<String>();
	private Map<String, Object> iParameters = new HashMap<String, Object>();

	/**
	 * @param pDatabase JDBC URL of the database
	 * @param pSql the statement with named parameters
	 */
	public Operation(String pDatabase, String pSql) {
		iDatabase = pDatabase;
		Matcher lMatcher = PARAMETER.matcher(pSql);
		while (lMatcher.find()) {
			iNames.add(lMatcher.group(1));
		}
		iSql = lMatcher.replaceAll("?");
	}

	/**
	 * Sets a parameter; it stays set until it is set again.
	 */
	public void setParameter(String pName, Object pValue) {
		iParameters.put(pName, pValue);
	}

	/**
	 * Runs the statement.
	 * @return its rows, column label -> value; none for a statement without results
	 */
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		List<Map<String, Object>> lRows = new ArrayList<Map<String, Object>>();
		try (Connection lConnection = DriverManager.getConnection(iDatabase);
				PreparedStatement lStatement = lConnection.prepareStatement(iSql)) {
			for (int i = 0; i < iNames.size(); i++) {
				lStatement.setObject(i + 1, iParameters.get(iNames.get(i)));
			}
			if (lStatement.execute()) {
				ResultSet lResult = lStatement.getResultSet();
				ResultSetMetaData lColumns = lResult.getMetaData();
				while (lResult.next()) {
					Map<String, Object> lRow = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= lColumns.getColumnCount(); i++) {
						lRow.put(lColumns.getColumnLabel(i), lResult.getObject(i));
					}
					lRows.add(lRow);
				}
			}
		} catch (SQLException e) {
			throw new OperationException(e);
		}
		return lRows;
	}

	/**
	 * Runs the statement.
	 * @return its first row, or an empty map
	 */
	public Map<String, Object> executeAsValueMap() throws OperationException {
		List<Map<String, Object>> lRows = executeAsValueList();
		return lRows.isEmpty() ? new HashMap<String, Object>() : lRows.get(0);
	}
}
