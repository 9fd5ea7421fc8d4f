package unnamed;

/**
 * Thrown when a screen's cells can't be built (written for this build from its callers).
 */
public class CellBuildException extends Exception {

    public CellBuildException(Throwable cause) {
        super(cause);
    }
}
