/*
 * Declares a plain unchecked exception type for the staggered grid package.
 */
package androidx.compose.foundation.lazy.staggeredgrid;

public class LazyGridStaggeredGridSlotsProvider$ArrayOutOfBoundsException extends RuntimeException {
}
