/*
 * Defines an empty RuntimeException subclass with only the implicit constructor.
 */
package androidx.compose.foundation.lazy.layout;

public class Lazy_androidKt$Exception extends RuntimeException {
}
