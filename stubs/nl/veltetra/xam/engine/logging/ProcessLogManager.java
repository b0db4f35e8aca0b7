// Stand-in for a data engine that no registry serves: only the members that the loader calls.
package nl.veltetra.xam.engine.logging;

/**
 * Hands out process loggers.
 */
public class ProcessLogManager {

	/**
	 * A process logger for that class.
	 */
	public static ProcessLogger getLogger(Class<?> pClass) {
		return new ProcessLogger(pClass);
	}
}
