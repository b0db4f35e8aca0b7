// Stand-in for a library that no registry serves: only the members that the loader calls.
package nl.knowledgeplaza.util;

/**
 * Properties that can be grouped by the parts of their keys.
 */
public class Properties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * Groups the keys PREFIX.GROUP.REST by GROUP, each group holding REST -> value.
	 * @param pPrefix the first part of the keys to group
	 * @return GROUP -> Properties of that group
	 */
	public Properties getGroupedCollection(String pPrefix) {
		Properties lResult = new Properties();
		for (String lKey : stringPropertyNames()) {
			String[] lParts = lKey.split("\\.", 3);
			if (lParts.length == 3 && lParts[0].equals(pPrefix)) {
				((Properties) lResult.computeIfAbsent(lParts[1], pGroup -> new Properties())).setProperty(lParts[2], getProperty(lKey));
			}
		}
		return lResult;
	}
}
