package unnamed;

/**
 * Definition for SearchManager exception.
 */
public final class SearchException extends SearchBaseException {
    /**
     * Constructor.
     *
     * @param message error message
     */
    public SearchException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message error message
     * @param cause   exception cause
     */
    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param cause exception cause
     */
    public SearchException(Throwable cause) {
        super(cause);
    }
}
