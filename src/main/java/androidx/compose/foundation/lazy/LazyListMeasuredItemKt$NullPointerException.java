/*
 * Declares a member-less unchecked exception type inside this package.
 */
package androidx.compose.foundation.lazy;

public class LazyListMeasuredItemKt$NullPointerException extends RuntimeException {
}
