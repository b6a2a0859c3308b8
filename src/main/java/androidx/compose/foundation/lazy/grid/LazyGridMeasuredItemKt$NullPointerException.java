/*
 * Declares a plain unchecked exception type with no added members.
 */
package androidx.compose.foundation.lazy.grid;

public class LazyGridMeasuredItemKt$NullPointerException extends RuntimeException {
}
