/*
 * Declares an empty RuntimeException subclass in the layout package.
 */
package androidx.compose.foundation.lazy.layout;

public class LazyLayoutPinnableItemKt$LazyLayoutPinnableItem$2$Exception extends RuntimeException {
}
