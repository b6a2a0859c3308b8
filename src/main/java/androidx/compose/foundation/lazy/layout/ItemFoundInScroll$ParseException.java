/*
 * Declares an unchecked exception adding nothing beyond RuntimeException behavior.
 */
package androidx.compose.foundation.lazy.layout;

public class ItemFoundInScroll$ParseException extends RuntimeException {
}
