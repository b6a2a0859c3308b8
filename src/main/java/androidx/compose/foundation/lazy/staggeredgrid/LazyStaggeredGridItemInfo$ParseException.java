/*
 * Defines a RuntimeException subclass adding no fields or methods.
 */
package androidx.compose.foundation.lazy.staggeredgrid;

public class LazyStaggeredGridItemInfo$ParseException extends RuntimeException {
}
