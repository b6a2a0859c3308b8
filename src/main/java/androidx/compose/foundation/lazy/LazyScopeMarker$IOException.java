/*
 * Declares an unchecked exception type adding nothing to RuntimeException.
 */
package androidx.compose.foundation.lazy;

public class LazyScopeMarker$IOException extends RuntimeException {
}
