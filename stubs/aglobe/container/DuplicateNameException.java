// Stands in for the agent platform (in-process only).
package aglobe.container;

/** A container or agent of the same name exists already. */
public class DuplicateNameException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DuplicateNameException(String message) {
        super(message);
    }
}
