/*
 * Coroutine-backed channel that closes its delegate when the coroutine completes normally and
 * hands any cancellation cause to the delegate.
 */
package channel;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandlerKt;

import kotlin.Unit;

final class ChannelImpl extends AbstractChannel implements ChannelSink {
    public ChannelImpl(CoroutineContext parentContext,final Channel channel) {
        super(parentContext, channel, true, true);
    }

    protected void onValue(final Unit value) {
        // close$default with mask 1 clears the cause, so this ends as offer(null) on the delegate.
        SendChannel.SendChannelDefaults.close$default(this.getDelegate(), null, 1, null);
    }

    @Override
    protected void onCancelled(final Throwable cause,final boolean handled) {
        // The cause reaches the context's exception handler only if the delegate's offer returns
        // false and nothing else handled it.
        if (!this.getDelegate().offer(cause) && !handled) {
            CoroutineExceptionHandlerKt.handleCoroutineException(this.getContext(), cause);
        }
    }

    @Override
    public void onCompleted(final Object value) {
        this.onValue((Unit) value);
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }
}
