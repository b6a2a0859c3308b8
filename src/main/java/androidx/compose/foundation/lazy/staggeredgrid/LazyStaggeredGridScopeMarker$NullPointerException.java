/*
 * Defines an empty RuntimeException subclass in the staggered grid package.
 */
package androidx.compose.foundation.lazy.staggeredgrid;

public class LazyStaggeredGridScopeMarker$NullPointerException extends RuntimeException {
}
