/*
 * Receive-side contract; receive takes a Continuation, the compiled form of a suspending call, and
 * returns an Object.
 */
package channel;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;

public interface ReceiveChannel {
    void close(CancellationException cause);

    Object getValue();

    Object receive(Continuation $completion);

    ChannelIterator iterator();
}
