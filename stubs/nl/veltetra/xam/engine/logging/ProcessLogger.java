// Stand-in for a data engine that no registry serves: only the members that the loader calls.
package nl.veltetra.xam.engine.logging;

import org.apache.log4j.Logger;

/**
 * Logs the start and completion of the steps of a process through log4j.
 */
public class ProcessLogger {

	private Logger iLogger = null;

	/**
	 * @param pClass the class whose steps are logged
	 */
	public ProcessLogger(Class<?> pClass) {
		iLogger = Logger.getLogger(pClass);
	}

	/**
	 * Logs the start of a step.
	 */
	public void start(String pStep) {
		iLogger.info("Start: " + pStep);
	}

	/**
	 * Logs the completion of a step.
	 */
	public void complete(String pStep) {
		iLogger.info("Complete: " + pStep);
	}
}
