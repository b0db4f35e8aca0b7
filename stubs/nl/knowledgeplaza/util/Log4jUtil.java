// Stand-in for a library that no registry serves: only the members that the loader calls.
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

/**
 * Log4j helpers.
 */
public class Log4jUtil {

	/**
	 * A logger named after the class that calls this.
	 */
	public static Logger createLogger() {
		return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
