/*
 * Defines an empty RuntimeException subclass for the layout package.
 */
package androidx.compose.foundation.lazy.layout;

public class IntervalListKt$Exception extends RuntimeException {
}
