/*
 * Declares an unchecked exception type carrying nothing beyond RuntimeException.
 */
package androidx.compose.foundation.lazy.staggeredgrid;

public class LazyStaggeredGridLayoutInfo$Exception extends RuntimeException {
}
