/*
 * Writes a one-sheet workbook to memory, captures the DEBUG output of SheetImporter's log4j logger
 * in a string, and streams that sheet through POI's SAX reader with a SheetImporter receiving the
 * rows and cells. The assertion pins the exact log text, so changes to the importer's debug
 * messages must be mirrored here.
 */
package nl.veltetra.ease.data.loader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Streams a workbook through POI's sheet reader into a SheetImporter.
 */
public class SheetImporterTest {

	/**
	 * The rows and cells of the sheet are logged as they arrive.
	 */
	@Test
	public void logsRowsAndCells() throws Exception {
		ByteArrayOutputStream lBook = new ByteArrayOutputStream();
		try (XSSFWorkbook lWorkbook = new XSSFWorkbook()) {
			// Row index 0 is the first row, so its cells appear in the log as A1 and B1.
			XSSFRow lRow = lWorkbook.createSheet("Employees").createRow(0);
			lRow.createCell(0).setCellValue("E1");
			// A numeric cell; the handler formats it, so 42 arrives as the text 42.
			lRow.createCell(1).setCellValue(42);
			lWorkbook.write(lBook);
		}
		StringWriter lLog = new StringWriter();
		Logger lLogger = Logger.getLogger(SheetImporter.class);
		lLogger.setLevel(Level.DEBUG);
		// SimpleLayout writes the level, a dash and the message, then the platform line separator
		// that %n matches.
		lLogger.addAppender(new WriterAppender(new SimpleLayout(), lLog));
		Properties lSettings = new Properties();
		lSettings.setProperty("rowStartData", "2");

		try (OPCPackage lPackage = OPCPackage.open(new ByteArrayInputStream(lBook.toByteArray()))) {
			XSSFReader lReader = new XSSFReader(lPackage);
			XMLReader lParser = XMLHelper.newXMLReader();
			// The shared strings table resolves the text E1, which the workbook stores there
			// instead of in the sheet XML.
			lParser.setContentHandler(new XSSFSheetXMLHandler(lReader.getStylesTable(),
					new ReadOnlySharedStringsTable(lPackage), new SheetImporter(lSettings), false));
			lParser.parse(new InputSource(lReader.getSheetsData().next()));
		}
		// Row 0 is logged although rowStartData is 2.
		assertEquals(String.format("DEBUG - startRow: 0%nDEBUG - cell: A1 = E1%nDEBUG - cell: B1 = 42%nDEBUG - endRow: 0%n"), lLog.toString());
	}
}
