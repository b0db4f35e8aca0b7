package nl.veltetra.ease.data.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Imports workbooks through the web application with the shipped employees setting.
 */
public class ImportServletTest {

	private static Server iServer = null;

	/**
	 * Starts the web application on a free port.
	 */
	@BeforeClass
	public static void start() throws Exception {
		iServer = new Server(0);
		iServer.setHandler(new WebAppContext("src/main/webapp", "/"));
		iServer.start();
	}

	/**
	 * Stops the web application.
	 */
	@AfterClass
	public static void stop() throws Exception {
		iServer.stop();
	}

	/**
	 * Matching rows are updated with all three datatypes, an empty cell empties its field,
	 * the workbook is released and the browser goes on to next_url.
	 */
	@Test
	public void importsWorkbookAndRedirects() throws Exception {
		HttpURLConnection lResponse = post("employees", "index.html", new Object[][] {{"E1", "Senior", new Date(1700000000000L), 4200.5}, {"E3", "Junior", null, 10.0}});
		assertEquals(302, lResponse.getResponseCode());
		assertEquals("/index.html", new URL(lResponse.getHeaderField("Location")).getPath());
		assertEquals("Senior|" + new java.sql.Date(1700000000000L) + "|4200.50", employee("E1"));
		assertEquals("Junior|null|10.00", employee("E3"));
		assertFalse(holdsUpload());
	}

	/**
	 * A row whose lookup finds nothing, a row with a blank lookup cell and an empty row change no record.
	 */
	@Test
	public void skipsRowsWithoutMatch() throws Exception {
		Date lHired = new Date(1600000000000L);
		assertEquals(302, post("employees", "index.html", new Object[][] {{"E2", "First", lHired, 1.0}, {null, "Blank", lHired, 2.0}, null, {"X9", "Unknown", lHired, 3.0}}).getResponseCode());
		assertEquals("First|" + new java.sql.Date(1600000000000L) + "|1.00", employee("E2"));
	}

	/**
	 * A setting outside the config folder is refused, and a next_url on another site is not followed.
	 */
	@Test
	public void staysInsideConfigFolderAndSite() throws Exception {
		assertEquals(500, post("../application", "index.html", new Object[][] {{"E3", "Outside", new Date(), 9.0}}).getResponseCode());
		HttpURLConnection lResponse = post("employees", "http://example.com/", new Object[][] {{"E1", "Senior", new Date(1700000000000L), 4200.5}});
		assertEquals("localhost", new URL(lResponse.getHeaderField("Location")).getHost());
	}

	/**
	 * Whether this process holds an uploaded file open.
	 */
	private static boolean holdsUpload() {
		for (File lFd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(lFd.toPath()).toString().contains("upload_")) {
					return true;
				}
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return false;
	}

	/**
	 * Posts a workbook of sheet Employees, a header row and the given rows (null: an empty row), as the upload page does.
	 */
	private static HttpURLConnection post(String pSetting, String pNextUrl, Object[][] pRows) throws Exception {
		ByteArrayOutputStream lBook = new ByteArrayOutputStream();
		try (XSSFWorkbook lWorkbook = new XSSFWorkbook()) {
			XSSFSheet lSheet = lWorkbook.createSheet("Employees");
			lSheet.createRow(0).createCell(0).setCellValue("code");
			for (int i = 0; i < pRows.length; i++) {
				if (pRows[i] == null) {
					continue;
				}
				XSSFRow lRow = lSheet.createRow(i + 1);
				for (int j = 0; j < pRows[i].length; j++) {
					if (pRows[i][j] instanceof String) {
						lRow.createCell(j).setCellValue((String) pRows[i][j]);
					} else if (pRows[i][j] instanceof Date) {
						lRow.createCell(j).setCellValue((Date) pRows[i][j]);
					} else if (pRows[i][j] != null) {
						lRow.createCell(j).setCellValue((Double) pRows[i][j]);
					}
				}
			}
			lWorkbook.write(lBook);
		}
		int lPort = ((ServerConnector) iServer.getConnectors()[0]).getLocalPort();
		HttpURLConnection lConnection = (HttpURLConnection) new URL("http://localhost:" + lPort + "/import").openConnection();
		lConnection.setInstanceFollowRedirects(false);
		lConnection.setDoOutput(true);
		lConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
		String lFields = "--XX\r\nContent-Disposition: form-data; name=\"setting\"\r\n\r\n" + pSetting
				+ "\r\n--XX\r\nContent-Disposition: form-data; name=\"next_url\"\r\n\r\n" + pNextUrl
				+ "\r\n--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"book.xlsx\"\r\n\r\n";
		try (OutputStream lOut = lConnection.getOutputStream()) {
			lOut.write(lFields.getBytes(StandardCharsets.UTF_8));
			lBook.writeTo(lOut);
			lOut.write("\r\n--XX--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		return lConnection;
	}

	/**
	 * The remark, hired and salary of an employee, joined by |.
	 */
	private static String employee(String pCode) throws Exception {
		try (Connection lConnection = DriverManager.getConnection(ConfigurationProperties.get().get("XamDatabase"));
				PreparedStatement lStatement = lConnection.prepareStatement("SELECT remark, hired, salary FROM employee WHERE code = ?")) {
			lStatement.setString(1, pCode);
			ResultSet lResult = lStatement.executeQuery();
			lResult.next();
			return lResult.getString(1) + "|" + lResult.getString(2) + "|" + lResult.getString(3);
		}
	}
}
