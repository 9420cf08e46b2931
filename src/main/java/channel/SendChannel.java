/*
 * Send-side channel contract, plus a static helper that fills in default arguments for closing
 * through offer.
 */
package channel;

import kotlin.jvm.functions.Function1;

import kotlin.coroutines.Continuation;

public interface SendChannel {
    boolean offer(final Throwable cause);

    void invokeOnClose(Function1 handler);

    Object trySend(final Object element);

    Object send(Object element,final Continuation $completion);

    boolean isClosedForSend();

    public abstract static class SendChannelDefaults {

        public static boolean close$default(SendChannel instance,Throwable cause, int mask, Object obj) {
            // A non-null obj marks a super call with defaults, which this helper rejects.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
            } else {
                // Mask bit 1 means the cause was omitted, so it becomes null before offer is
                // called, and offer's result is returned.
                if ((mask & 1) != 0) {
                    cause = null;
                }
                return instance.offer(cause);
            }
        }
    }
}
