// Stand-in for a library that no registry serves: only the members that the loader calls.
package nl.knowledgeplaza.util;

import java.util.Collections;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * The tokens of a string between any of the delimiter characters.
	 * @param pString the string to split
	 * @param pDelimiters the delimiter characters
	 * @param pReturnDelimiters whether the delimiters are tokens too
	 */
	public static String[] tokenizeDelimitedToArray(String pString, String pDelimiters, boolean pReturnDelimiters) {
		return Collections.list(new StringTokenizer(pString, pDelimiters, pReturnDelimiters)).toArray(new String[0]);
	}
}
