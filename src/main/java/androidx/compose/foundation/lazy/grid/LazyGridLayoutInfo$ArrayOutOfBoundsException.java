/*
 * Defines an unchecked exception type without fields, constructors or overrides.
 */
package androidx.compose.foundation.lazy.grid;

public class LazyGridLayoutInfo$ArrayOutOfBoundsException extends RuntimeException {
}
