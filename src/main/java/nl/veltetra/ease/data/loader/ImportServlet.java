/*
 * Receives a multipart upload of XLSX files and picks a properties file from the configured import
 * folder by the "setting" form field. It then runs an XLSXDataLoader with that file over each
 * uploaded file. Form fields are read in a first pass and files in a second, so the setting is
 * known whatever order the fields arrive in. Temporary upload files are deleted afterwards, and
 * the browser is redirected to next_url only when that address has no scheme and no host.
 */
package nl.veltetra.ease.data.loader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.veltetra.xam.engine.XamEngine;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Servlet implementation for XLSX import
 */
public class ImportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Source code version
	 */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**
	 * LOG4J for logging
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	protected void doPost(HttpServletRequest pReq, HttpServletResponse pResp)
			throws ServletException, IOException {
		// Check that we have a file upload request
		boolean isMultipart = ServletFileUpload.isMultipartContent(pReq);

		String lNextUrl = "";
		String lFileName = "";
		String lSetting = "";
		String lConfigBase = ConfigurationProperties.get().get("ImportConfigBase");

		if (isMultipart) {

			// Create a factory for disk-based file items
			DiskFileItemFactory factory = new DiskFileItemFactory();

			// Configure a repository (to ensure a secure temp location is
			// used)
			ServletContext servletContext = this.getServletConfig()
					.getServletContext();
			File repository = (File) servletContext
					.getAttribute("javax.servlet.context.tempdir");
			factory.setRepository(repository);

			// A threshold of zero writes every item to disk, so getStoreLocation below always has
			// a file to hand to the loader.
			factory.setSizeThreshold(0); // force to use files for all
											// InMemory

			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);

			// Parse the request
			List<FileItem> items = Collections.emptyList();
			try {
				items = upload.parseRequest(pReq);
				Iterator<FileItem> iter = items.iterator();
				while (iter.hasNext()) {
					FileItem item = iter.next();
					if (item.isFormField()) {
						String name = item.getFieldName();
						String value = item.getString();
						if (name.equals("next_url")) {
							lNextUrl = value;
						} else if (name.equals("setting")) {
							lSetting = value;
						}
					}
				}

				// Second pass: every file item is imported with the one setting gathered in the
				// first pass.
				iter = items.iterator();
				while (iter.hasNext()) {
					FileItem item = iter.next();
					if (!item.isFormField()) {
						DiskFileItem dItem = (DiskFileItem) item;
						File lDataStream = dItem.getStoreLocation();
						// With base "/conf/imp_" and setting "orders" this gives
						// "/conf/imp_orders.properties".
						File lConfFile = new File(lConfigBase + lSetting
								+ ".properties");
						// Appending "x" and taking the parent yields the folder the base prefix
						// points into: "/conf/imp_" gives "/conf", and a base ending in a
						// separator, such as "/conf/", also gives "/conf".
						File lConfDir = new File(lConfigBase + "x")
								.getAbsoluteFile().getParentFile();
						// Rejects a setting that climbs out of that folder, such as "../other";
						// the ServletException still passes through the finally block, so the temp
						// files are removed.
						if (!isInside(lConfDir, lConfFile)) {
							log4j.error("Settings file outside config folder: " + lConfFile);
							throw new ServletException("Invalid setting: " + lSetting);
						}
						if (log4j.isDebugEnabled()) {
							log4j.debug("Import fileitem: " + lDataStream);
							if (lDataStream != null) {
								log4j.debug("--File exists? "
										+ lDataStream.exists());
							}

							log4j.debug("Setinngs file: " + lConfFile);
							if (lConfFile != null) {
								log4j.debug("--File exists? "
										+ lConfFile.exists());
							}
						}

						// Each uploaded file gets its own engine and loader.
						XamEngine lXE = new XamEngine();
						
						// Create loader
						ConfigurationProperties lConf = new ConfigurationProperties(new File[] {lConfFile});
						XLSXDataLoader loader = new XLSXDataLoader(lDataStream, lConf, lXE);
						
						// Import
						loader.process();
						
						

					}
				}
			} catch (FileUploadException e) {
				log4j.error("Error during upload",e);
				throw new ServletException("Error during upload",e);
			} catch (DataLoaderException e) {
				log4j.error("Error during processing",e);
				throw new ServletException("Error during processing",e);
			} finally {
				// Remove the uploaded temp files
				for (FileItem item : items) {
					item.delete();
				}
			}

		}
		// A request that is not multipart reaches here with an empty next_url.
		if (!isLocal(lNextUrl)) {
			lNextUrl = "";
		}
		pResp.sendRedirect(lNextUrl);
	}

	/**
	 * Whether the url stays on this site: no scheme and no host
	 */
	private static boolean isLocal(String pUrl) {
		try {
			return !new URI(pUrl).isAbsolute() && !pUrl.startsWith("//");
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. A separator is added to the
	 * base so that "/conf" does not match "/config/a". Canonicalisation can throw IOException,
	 * which leaves doPost.
	 */
	private static boolean isInside(File pBase, File pFile) throws IOException {
		String lBase = pBase.getCanonicalPath();
		String lPath = pFile.getCanonicalPath();
		String lPrefix = lBase.endsWith(File.separator) ? lBase : lBase + File.separator;
		return lPath.startsWith(lPrefix);
	}

}
