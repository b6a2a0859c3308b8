/*
 * Defines a bare RuntimeException subclass using only the default constructor.
 */
package androidx.compose.foundation.lazy.staggeredgrid;

public class LazyStaggeredGridItemProvider$ArrayOutOfBoundsException extends RuntimeException {
}
