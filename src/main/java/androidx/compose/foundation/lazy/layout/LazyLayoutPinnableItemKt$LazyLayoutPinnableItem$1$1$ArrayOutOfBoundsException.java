/*
 * Declares a RuntimeException subclass without fields, constructors or overrides.
 */
package androidx.compose.foundation.lazy.layout;

public class LazyLayoutPinnableItemKt$LazyLayoutPinnableItem$1$1$ArrayOutOfBoundsException extends RuntimeException {
}
