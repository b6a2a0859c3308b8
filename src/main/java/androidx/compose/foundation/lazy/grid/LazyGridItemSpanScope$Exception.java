/*
 * Declares an empty RuntimeException subclass using only the default constructor.
 */
package androidx.compose.foundation.lazy.grid;

public class LazyGridItemSpanScope$Exception extends RuntimeException {
}
