/*
 * Closes a receive channel once its consumer finishes, choosing the close cause from how the
 * consumer ended.
 */
package channel;

import kotlinx.coroutines.ExceptionsKt;

import java.util.concurrent.CancellationException;

abstract class ChannelUtils {

    public static final void cancelConsumed(ReceiveChannel $this$cancelConsumed, Throwable cause) {
        CancellationException cancel = null;

        // No cause closes with null, and a CancellationException is passed through as is. Any
        // other error is wrapped in a new CancellationException that keeps it as the cause.
        if(cause != null){
            if (cause instanceof CancellationException) {
                cancel = (CancellationException)cause;
            }

            if (cancel == null) {
                cancel = ExceptionsKt.CancellationException("Channel was consumed, consumer had failed", cause);
            }
        }

        $this$cancelConsumed.close(cancel);
    }
}
