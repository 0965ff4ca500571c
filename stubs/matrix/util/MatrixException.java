/*
 * Stand-in for the PLM server's client class of the same name, which no registry serves.
 * Only what XPGAdaptorInfraMappingServices uses; the server's own class replaces it at run time.
 */
package matrix.util;

public class MatrixException extends Exception {
    public MatrixException(String message) {
        super(message);
    }
}
