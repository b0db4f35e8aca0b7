/*
 * Checked exception that the XLSX loader throws when a data file cannot be opened or processed, or
 * a configured operation cannot be loaded.
 */
package nl.veltetra.ease.data.loader;

/**
 * Exception thrown when loading data fails.
 */
public class DataLoaderException extends Exception {
	

	private static final long serialVersionUID = 1L;

	public DataLoaderException(String pMessage, Throwable pCause) {
		super(pMessage,pCause);
	}

	public DataLoaderException(String pMessage) {
		super(pMessage);
	}

	public DataLoaderException(Throwable pCause) {
		super(pCause);
	}
	
	
}
