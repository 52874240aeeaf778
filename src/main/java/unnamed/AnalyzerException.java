/*
 * Unchecked exception that carries only a message string and needs no throws clause.
 */
package unnamed;

public class AnalyzerException extends RuntimeException {

    public AnalyzerException(String message) {
        super(message);
    }
}
