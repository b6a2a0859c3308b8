/*
 * Defines a plain RuntimeException subclass with only the implicit no-argument constructor.
 */
package androidx.compose.foundation.lazy;

public class LazyListScrollPositionKt$ParseException extends RuntimeException {
}
