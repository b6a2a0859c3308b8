/*
 * Defines an empty unchecked exception type for this grid package.
 */
package androidx.compose.foundation.lazy.grid;

public class LazyGridItemInfo$Exception extends RuntimeException {
}
