/*
 * Defines a RuntimeException subclass that adds no fields or methods.
 */
package androidx.compose.foundation.lazy.grid;

public class LazyGridScopeMarker$ParseException extends RuntimeException {
}
