/*
 * Declares an empty unchecked exception type without overrides or state.
 */
package androidx.compose.foundation.lazy.staggeredgrid;

public class LazyStaggeredGridItemPlacementAnimatorKt$ParseException extends RuntimeException {
}
