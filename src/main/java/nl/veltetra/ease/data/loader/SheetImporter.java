package nl.veltetra.ease.data.loader;

import java.util.Properties;

import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;

/**
 * Sheet contents handler that logs the cells and rows it receives.
 */
public class SheetImporter implements XSSFSheetXMLHandler.SheetContentsHandler {

	/**
	 * LOG4J for logging
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Load settings
	 */
	private Properties iSettings = null;
	private int iStartRow = 0;

	/**
	 * Constructor.
	 * @param pSettings 
	 */
	public SheetImporter(Properties pSettings) {
		iSettings = pSettings;
		iStartRow = Integer.parseInt(iSettings.getProperty("rowStartData"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.
	 * SheetContentsHandler#cell(java.lang.String, java.lang.String,
	 * org.apache.poi.xssf.usermodel.XSSFComment)
	 */
	@Override
	public void cell(String pCellReference, String pFormattedValue,
			XSSFComment pComment) {
		log4j.debug("cell: " + pCellReference + " = " + pFormattedValue);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.
	 * SheetContentsHandler#endRow(int)
	 */
	@Override
	public void endRow(int pRowNum) {
		log4j.debug("endRow: " + pRowNum);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.
	 * SheetContentsHandler#startRow(int)
	 */
	@Override
	public void startRow(int pRowNum) {
		log4j.debug("startRow: " + pRowNum);

	}

}
