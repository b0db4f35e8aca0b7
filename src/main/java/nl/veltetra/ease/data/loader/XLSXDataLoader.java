/*
 * Reads an XLSX file read-only and loads the sheets named in the configuration's "sheet" groups
 * into engine operations. The constructor collects those sheet settings into iSheetConfigs, keyed
 * by sheet name. process then opens the workbook and hands each sheet that exists to processSheet.
 * For each row, the lookup columns fill the lookup operation's parameters, and its first result
 * plus the data columns fill the process operation, which runs once for that row. Rows with a
 * blank lookup cell or no lookup match are skipped.
 */
package nl.veltetra.ease.data.loader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.logging.ProcessLogManager;
import nl.veltetra.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.StringUtil;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Loads data from the configured sheets of an XLSX file into XAM operations.
 */
public class XLSXDataLoader {

	private static final long serialVersionUID = 1L;

	/**
	 * Source code version
	 */
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

	/**
	 * LOG4J for logging
	 */
	private static Logger log4j = Log4jUtil.createLogger();
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager
			.getLogger(XLSXDataLoader.class);

	/**
	 * Load settings
	 * 
	 */

	private File iIn = null;
	private ConfigurationProperties iConfig = null;
	private XamEngine iXE = null;

	/**
	 * Maps a sheet name to that sheet's settings and is filled once by init. A later group with
	 * the same name replaces an earlier one, and sheets are processed in HashMap order, not in
	 * configuration order.
	 */
	Map<String, Properties> iSheetConfigs = new HashMap<String, Properties>();

	public XLSXDataLoader(File pIn, ConfigurationProperties pConfig,
			XamEngine pXE) {
		iIn = pIn;
		iConfig = pConfig;
		iXE = pXE;
		// The sheet settings are read here, so process relies only on state set by this
		// constructor.
		init();

	}

	/**
	 * Process the stream
	 * 
	 * @throws DataLoaderException
	 */
	public void process() throws DataLoaderException {
		OPCPackage lPack = null;
		try {
			// A failed open throws before the second try, so the finally block below never sees a
			// null package.
			lPack = OPCPackage.open(iIn, PackageAccess.READ);
		} catch (InvalidFormatException e) {
			throw new DataLoaderException("Cannot open data", e);
		}

		try {
			// Create book
			XSSFWorkbook wb = new XSSFWorkbook(lPack);

			// Find sheets to process
			// Process each entry
			for (Map.Entry<String, Properties> lSheetConfig : iSheetConfigs
					.entrySet()) {
				// Sheet to handle
				String lSheetName = lSheetConfig.getKey();
				log4j.info("Processing sheet: " + lSheetName);
				// An unknown sheet name is logged and skipped rather than failing the import.
				XSSFSheet lSheet = wb.getSheet(lSheetName);

				if (lSheet != null) {
					processSheet(lSheetConfig.getValue(), lSheet);
				} else {
					log4j.warn("Sheet " + lSheetName + " not found in data");
				}
			}
		} catch (IOException | OperationException e) {
			// I/O and operation errors are wrapped; a DataLoaderException from processSheet passes
			// through unchanged.
			throw new DataLoaderException("Can not process data", e);
		} finally {
			// Release the data file, opened read only
			lPack.revert();
		}

	}

	/**
	 * rowStartData is the first data row, counted from 1 as in Excel. The lookup.* and data.*
	 * groups each give a column letter ("col"), an operation field ("field") and a datatype of
	 * STRING, DATE or NUMERIC. lookupDataset and processDataset name the two operations in the
	 * form "dataset.operation".
	 */
	public void processSheet(Properties pProperties, XSSFSheet pSheet)
			throws DataLoaderException, OperationException {

		int lStartRow = Integer.parseInt(pProperties
				.getProperty("rowStartData"));

		// Lookup fields to load
		Map<String, Properties> lLookups = readGroupedProperties(pProperties,
				"lookup", "col");
		// Both maps are keyed by column letter, so two groups on the same column keep only one
		// entry.
		Map<String, Properties> lDataCols = readGroupedProperties(pProperties,
				"data", "col");
		// Both operations are fetched once and reused for every row of the sheet.
		Operation lOperLookup = getOperation(pProperties
				.getProperty("lookupDataset"));
		Operation lOperProcess = getOperation(pProperties
				.getProperty("processDataset"));
		log4j.info("Lookups: " + lLookups);
		log4j.info("Data cols: " + lDataCols);

		// Read data
		rows:
		for (int rowNum = lStartRow - 1; rowNum <= pSheet.getLastRowNum(); rowNum++) {
			XSSFRow lRow = pSheet.getRow(rowNum);
			if (lRow == null) {
				// An empty row has nothing to import
				continue;
			}
			// Lookup loop
			for (Map.Entry<String, Properties> lLookupCol : lLookups.entrySet()) {
				Properties lMappingProp = lLookupCol.getValue();
				// Column letters become 0-based indexes: "A" is 0, "C" is 2, "AA" is 26.
				int lLookupIdx = CellReference.convertColStringToIndex(lMappingProp.getProperty("col"));
				XSSFCell lCell = lRow.getCell(lLookupIdx);
				log4j.debug("Row: "+rowNum+ " cell: " + lLookupCol);

				Object lValue = null;
				log4j.debug("---type: " + lMappingProp.getProperty("datatype"));
				// A missing or blank lookup cell skips the whole row through the rows label, and
				// neither operation runs for that row.
				if (lCell != null && lCell.getCellType() != CellType.BLANK) {
					switch (lMappingProp.getProperty("datatype")) {
					case "STRING":
						// The rich text value is used first; the plain string value is read only
						// when it is null.
						XSSFRichTextString lRichValue = lCell.getRichStringCellValue();
						if ( lRichValue != null) {
							lValue = lRichValue.getString();
						} else {
							lValue = lCell.getStringCellValue();
						}
						break;
					case "DATE":
						lValue = lCell.getDateCellValue();
						if (lValue != null) {
							Date utilDate = (Date) lValue;
							// The date keeps its millisecond value but becomes a java.sql.Date
							// before it is passed to the operation.
							lValue = new java.sql.Date(utilDate.getTime());
						}
						break;
					case "NUMERIC":
						lValue = lCell.getNumericCellValue();
						break;
					}
					// The hex dump shows the exact UTF-8 bytes of the value, which exposes
					// characters that are invisible in the plain log text.
					log4j.debug("-- value : " + lValue + " ["+toHex(lValue.toString())+"]");
					lOperLookup.setParameter(lMappingProp
							.getProperty("field"), lValue);

				} else {
					log4j.debug("Blank lookup cell on row "+rowNum+". Skipping row");
					continue rows;
				}
			}

			// Run lookup
			List<Map<String, Object>> lLookupResult = lOperLookup
					.executeAsValueList();
			// Only the first lookup result is used. Each of its fields is copied to the process
			// operation under the same name before the data columns are set, so a data column with
			// the same field name overrides it.
			if (lLookupResult.size() > 0) {
				Map<String, Object> lLookupRow = lLookupResult.get(0);
				for (Map.Entry<String, Object> lFields : lLookupRow.entrySet()) {
					log4j.debug("--- field from lookup: "
							+ lFields.getKey() + " = " + lFields.getValue());
					lOperProcess.setParameter(lFields.getKey(),
							lFields.getValue());
				}
				for (Map.Entry<String, Properties> lDataCol : lDataCols
						.entrySet()) {

					Properties lMappingProp = lDataCol
							.getValue();
					int lDataIdx = CellReference.convertColStringToIndex(lMappingProp.getProperty("col"));
					XSSFCell lCell = lRow.getCell(lDataIdx);
					log4j.debug("Data " + "Row: "+rowNum+ " cell: " + lDataCol);
					Object lValue = null;
					log4j.debug("---type: " + lMappingProp.getProperty("datatype"));
					// An empty cell leaves the field empty
					if (lCell != null) {
						switch (lMappingProp.getProperty("datatype")) {
						case "STRING":
							lValue = lCell.getRichStringCellValue()
									.getString();
							break;
						case "DATE":
							lValue = lCell.getDateCellValue();
							if (lValue != null) {
								Date utilDate = (Date) lValue;
								lValue = new java.sql.Date(
										utilDate.getTime());
							}
							break;
						case "NUMERIC":
							lValue = lCell.getNumericCellValue();
							break;
						}
					}
					log4j.debug("-- value : " + lValue);
					lOperProcess.setParameter(lMappingProp
							.getProperty("field"), lValue);
				}
				// The process operation runs once per matched row, and its result map is not used.
				lOperProcess.executeAsValueMap();
			} else {
				log4j.info("--- Not foud");
			}
		}

	}

	private Operation getOperation(String pProperty)
			throws DataLoaderException {
		// The setting is split on ".", so "orders.insert" gives dataset "orders" and operation
		// "insert"; only the first two parts are used.
		String[] lParts = StringUtil.tokenizeDelimitedToArray(pProperty, ".",
				false);
		Dataset lDS = iXE.getDataset(lParts[0]);
		try {
			return lDS.getOperation(lParts[1]);
		} catch (OperationException e) {
			throw new DataLoaderException("Could not load operation "
					+ pProperty, e);
		}

	}

	/**
	 * Initialise
	 */
	private void init() {
		PROCESS_LOGGER.start("init");

		// Only values that are nested Properties count as sheet groups, so plain keys directly
		// under "sheet" are ignored.
		Properties prop = iConfig.getGroupedCollection("sheet");
		readProperties(prop);

		PROCESS_LOGGER.complete("init");
	}

	private void readProperties(Properties prop) {
		for (Object lPropObj : prop.values()) {
			if (lPropObj instanceof Properties) {
				Properties lProp = (Properties) lPropObj;
				String lName = lProp.getProperty("name");
				log4j.debug("Found sheet, name= " + lName + " ,settings: "
						+ lProp);
				iSheetConfigs.put(lName, lProp);
			}
		}

	}

	/**
	 * Read grouped properties to a map, using the value of the given key
	 * property as index
	 * <ul>
	 * <li>pItem : lookup, data</li>
	 * </ul>
	 * 
	 * @param pProp
	 * @param pItem
	 * @param pKey
	 * @return map of key value to grouped properties
	 */
	private Map<String, Properties> readGroupedProperties(Properties pProp,
			String pItem, String pKey) {
		Map<String, Properties> lReturn = new HashMap<String, Properties>();
		Properties prop = getGroupedCollection(pProp, pItem);
		for (Object lPropObj : prop.values()) {
			if (lPropObj instanceof Properties) {
				Properties lProp = (Properties) lPropObj;
				String lName = lProp.getProperty(pKey);

				// A group without the key property is stored under a null key.
				lReturn.put(lName, lProp);
			}
		}

		return lReturn;
	}

	private Properties getGroupedCollection(Properties prop, String prefix) {
		if (log4j.isDebugEnabled()) {
			log4j.debug("Building a collection for " + prefix);
		}

		// Create the results
		Properties lResult = new Properties();
		// The cast requires the knowledgeplaza Properties type, whose getGroupedCollection does
		// the prefix grouping; a plain Properties throws ClassCastException here.
		nl.knowledgeplaza.util.Properties lProperties = (nl.knowledgeplaza.util.Properties) prop;
		lResult.putAll(lProperties.getGroupedCollection(prefix));

		if (log4j.isDebugEnabled()) {
			log4j.debug("Found " + lResult.size() + " matching properties");
		}
		return lResult;
	}

	public  String toHex(String arg) {
		  try {
		    // Signum 1 reads the bytes as a positive number, and "%040x" zero-pads the result to
		    // at least 40 hex digits. "A" prints 38 zeros followed by "41", and longer text gives
		    // more digits.
		    return String.format("%040x", new BigInteger(1, arg.getBytes("UTF-8")));
		  } catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		    // This happens only if the platform lacks UTF-8, which every Java runtime is required
		    // to support.
		    return null;
		  }
		}

}
