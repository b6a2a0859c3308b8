/*
 * Declares an unchecked exception type with no members of its own.
 */
package androidx.compose.foundation.lazy.layout;

public class LazyLayoutPrefetchState$IOException extends RuntimeException {
}
