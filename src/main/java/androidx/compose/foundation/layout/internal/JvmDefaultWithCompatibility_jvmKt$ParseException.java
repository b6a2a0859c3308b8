/*
 * Declares an unchecked exception type with no members of its own.
 */
package androidx.compose.foundation.layout.internal;

public class JvmDefaultWithCompatibility_jvmKt$ParseException extends RuntimeException {
}
