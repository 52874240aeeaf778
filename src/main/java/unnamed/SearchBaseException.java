/*
 * Unchecked exception of the search service, built from a message, a cause or both, so callers
 * need not declare it.
 */
package unnamed;

/**
 * Base of the search service's unchecked exceptions.
 */
public class SearchBaseException extends RuntimeException {
    public SearchBaseException(String message) {
        super(message);
    }

    public SearchBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchBaseException(Throwable cause) {
        super(cause);
    }
}
