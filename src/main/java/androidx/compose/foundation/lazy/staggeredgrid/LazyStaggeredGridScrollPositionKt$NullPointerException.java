/*
 * Declares a member-less unchecked exception type; it needs no throws clauses.
 */
package androidx.compose.foundation.lazy.staggeredgrid;

public class LazyStaggeredGridScrollPositionKt$NullPointerException extends RuntimeException {
}
