/*
 * Declares a bare RuntimeException subclass with no added fields or constructors.
 */
package androidx.compose.foundation.lazy;

public class LazyListItemAnimatorKt$NullPointerException extends RuntimeException {
}
