/*
 * Defines an unchecked exception; callers need not catch or declare it.
 */
package androidx.compose.foundation.lazy.grid;

public class LazyGridItemProvider$IOException extends RuntimeException {
}
