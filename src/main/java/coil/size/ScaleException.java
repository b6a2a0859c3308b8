/*
 * An unchecked exception with no fields and only the implicit constructor.
 */
package coil.size;

public class ScaleException extends RuntimeException {
}
