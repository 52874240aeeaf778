package unnamed;

/**
 * Unchecked, so it needs no throws clause. Catch blocks for RuntimeException here also catch it.
 */
public class SearchException3 extends RuntimeException {
    /**
     * Constructor.
     *
     * @param msg The error message to set in the exception
     */
    public SearchException3(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param msg The message
     * @param cause The nested exception
     */
    public SearchException3(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructor.
     *
     * @param cause The nested exception
     */
    public SearchException3(Throwable cause) {
        super(cause);
    }
}
