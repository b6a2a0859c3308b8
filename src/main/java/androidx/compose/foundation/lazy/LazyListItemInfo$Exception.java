/*
 * Defines an unchecked exception carrying only what RuntimeException itself provides.
 */
package androidx.compose.foundation.lazy;

public class LazyListItemInfo$Exception extends RuntimeException {
}
