// Stand-in for a data engine that no registry serves: only the members that the loader calls.
package nl.veltetra.xam.engine;

/**
 * Exception thrown when an operation can't be found or run.
 */
public class OperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperationException(String pMessage) {
		super(pMessage);
	}

	public OperationException(Throwable pCause) {
		super(pCause);
	}
}
