/*
 * Defines a handler that receives a Throwable, plus an adapter that passes each throwable
 * unchanged to a CompletionCallback and labels itself for debugging.
 */
package kotlinx.coroutines;

import com.ixvano.CompletionCallback;

public interface CancelHandler extends NotCompleted {
    void invoke(Throwable p0);

    /** Wraps a callback supplied by the caller and forwards the cancellation cause to it. */
    final class UserSupplied implements CancelHandler {
        private final CompletionCallback handler;

        public UserSupplied(CompletionCallback handler) {
            this.handler = handler;
        }

        @Override
        public void invoke(Throwable e) {
            handler.invoke(e);
        }

        @Override
        public String toString() {
            // The hex address belongs to this wrapper, not the wrapped callback, so two wrappers
            // around one callback print differently.
            return "CancelHandler.UserSupplied[" + DebugStringsKt.getClassSimpleName(handler) + "@"
                    + DebugStringsKt.getHexAddress(this) + "]";
        }
    }
}
