/*
 * Maps a capacity and an overflow policy to a concrete channel: BufferedChannel when the policy
 * suspends and NonFatalRecord otherwise, with the special capacities -2 and -1 handled first.
 */
package channel;

import kotlin.jvm.functions.Function1;

public abstract class ChannelFactory {

    public static final Channel createChannel(final int capacity,final BufferOverflow onBufferOverflow,final Function1 onUndeliveredElement) {
        // -2 takes the default capacity from Channel.DEFAULTS when suspending; any other policy
        // gets a one-slot NonFatalRecord.
        if (capacity != -2) {
            // -1 accepts only SUSPEND and becomes a one-slot NonFatalRecord that drops the oldest
            // element.
            if (capacity == -1) {
                if (onBufferOverflow != BufferOverflow.SUSPEND) {
                    throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
                }
                return new NonFatalRecord(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);
            } else if (capacity == 0) {
                // Capacity 0 with a policy that does not suspend is raised to one slot.
                return (onBufferOverflow == BufferOverflow.SUSPEND) ? new BufferedChannel(0, onUndeliveredElement) : new NonFatalRecord(1, onBufferOverflow, onUndeliveredElement);
            } else if (capacity != Integer.MAX_VALUE) {
                return (onBufferOverflow == BufferOverflow.SUSPEND) ? new BufferedChannel(capacity, onUndeliveredElement) : new NonFatalRecord(capacity, onBufferOverflow, onUndeliveredElement);
            } else {
                return new BufferedChannel(Integer.MAX_VALUE, onUndeliveredElement);
            }
        } else {
            return (onBufferOverflow == BufferOverflow.SUSPEND) ? new BufferedChannel(Channel.DEFAULTS.getDefaultCapacity(), onUndeliveredElement) : new NonFatalRecord(1, onBufferOverflow, onUndeliveredElement);
        }
    }

    public static Channel createChannel$default(int capacity,BufferOverflow onBufferOverflow,Function1 onUndeliveredElement, int mask, Object obj){

        // Each mask bit marks an argument left at its default: bit 1 gives capacity 0, bit 2 gives
        // SUSPEND and bit 4 gives no handler. For example, mask 5 gives capacity 0 and a null
        // handler but keeps the passed policy; obj is not read.
        if ((mask & 1) != 0) {
            capacity = 0;
        }
        if ((mask & 2) != 0) {
            onBufferOverflow = BufferOverflow.SUSPEND;
        }
        if ((mask & 4) != 0) {
            onUndeliveredElement = null;
        }
        return createChannel(capacity, onBufferOverflow, onUndeliveredElement);

    }

}
