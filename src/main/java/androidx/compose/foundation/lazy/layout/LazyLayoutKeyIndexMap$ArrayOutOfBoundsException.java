/*
 * Declares an unchecked exception type carrying no extra state.
 */
package androidx.compose.foundation.lazy.layout;

public class LazyLayoutKeyIndexMap$ArrayOutOfBoundsException extends RuntimeException {
}
