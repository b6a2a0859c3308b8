/*
 * Defines a bare unchecked exception type with no added behavior.
 */
package androidx.compose.foundation.lazy.layout;

public class LazyLayoutPinnableItemKt$LazyLayoutPinnableItem$1$1$invoke$$inlined$onDispose$1$Exception
        extends RuntimeException {
}
