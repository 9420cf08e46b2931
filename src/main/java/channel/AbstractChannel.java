/*
 * Adapts a coroutine into a channel by pairing its job with a held channel. Sends, receives,
 * iteration and close handlers go to that channel unchanged. Closing is the one step that touches
 * both the channel and the job, so both see the same cause.
 */
package channel;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.AbstractCoroutine;
import coroutine.ExceptionsKt;
import kotlinx.coroutines.JobCancellationException;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;

public abstract class AbstractChannel extends AbstractCoroutine implements Channel {
    private final Channel channel;

    public AbstractChannel(CoroutineContext parentContext,final Channel channel,final boolean initParentJob,final boolean active) {
        super(parentContext, initParentJob, active);
        this.channel = channel;
    }

    @Override
    public void closeWith(final Throwable cause) {
        // Any cause, including an error that is not a cancellation, is turned into a
        // CancellationException, so the channel and the job share one exception object. The
        // channel is closed before the job is cancelled.
        final CancellationException cancellationException = ExceptionsKt.toCancellationException$default(this, cause, null, 1, null);
        this.channel.close(cancellationException);
        this.cancelCoroutine(cancellationException);
    }

    protected final Channel getDelegate() {
        return this.channel;
    }

    @Override
    public Object getValue() {
        return this.channel.getValue();
    }

    @Override
    public final void close(final CancellationException cause) {
        // Once the job is cancelled, a later close is ignored. A null cause is replaced by a
        // JobCancellationException built from this job's own cancellation message.
        if (!this.isCancelled()) {
            final CancellationException cause2 = (cause != null) ? cause : new JobCancellationException(ExceptionsKt.cancellationExceptionMessage(this), null, this);
            this.closeWith(cause2);
        }
    }

    @Override
    public ChannelIterator iterator() {
        return this.channel.iterator();
    }

    @Override
    public Object receive(Continuation $completion) {
        return this.channel.receive($completion);
    }

    @Override
    public boolean offer(final Throwable cause) {
        return this.channel.offer(cause);
    }

    @Override
    public void invokeOnClose(Function1 handler) {
        this.channel.invokeOnClose(handler);
    }

    @Override
    public Object trySend(final Object element) {
        return this.channel.trySend(element);
    }

    @Override
    public Object send(Object element,Continuation $completion) {
        return this.channel.send(element, $completion);
    }

    @Override
    public boolean isClosedForSend() {
        return this.channel.isClosedForSend();
    }
}
