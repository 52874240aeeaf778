/*
 * Thin subclass of SearchBaseException whose three constructors pass a message, a cause or both
 * straight to the parent.
 */
package unnamed;

public final class SearchException2 extends SearchBaseException {
    public SearchException2(String message) {
        super(message);
    }

    public SearchException2(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchException2(Throwable cause) {
        super(cause);
    }
}
