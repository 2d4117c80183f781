// Stand-in for the task graph XML model, written from the project's calls.
package hopes.cic.exception;

/**
 * Thrown when a task graph file is missing or is not of the schema.
 */
public class CICXMLException extends Exception {
    public CICXMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
