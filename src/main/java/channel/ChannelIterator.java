/*
 * Iteration contract where hasNext takes a Continuation, so it can suspend before next returns the
 * element.
 */
package channel;

import kotlin.coroutines.Continuation;

public interface ChannelIterator {
    Object hasNext(final Continuation continuation);

    Object next();
}
