/*
 * Declares a RuntimeException subclass with no state or behavior of its own.
 */
package androidx.compose.foundation.lazy.grid;

public class LazyGridItemPlacementAnimatorKt$Exception extends RuntimeException {
}
