/*
 * Pairs a target with a result, and on dispatch passes the result's value to the target's success
 * or failure callback. The nested factory builds these pairs.
 */
package dispatch;

import result.Failure;
import result.Result;
import result.Success;

public final class ResultDispatcher implements Dispatcher {
    private final ResultTarget dispatcher;
    private final Result result;

    public ResultDispatcher(final ResultTarget dispatcher,final Result result) {
        this.dispatcher = dispatcher;
        this.result = result;
    }

    @Override
    public void dispatch() {
        // A Success is cast to read its value for onSuccess, a Failure's value goes to onFailure,
        // and any other Result subtype is dropped without a call.
        if (this.result instanceof Success) {
            this.dispatcher.onSuccess(((Success) this.result).getValue());
        } else if (this.result instanceof Failure) {
            this.dispatcher.onFailure(this.result.getValue());
        }
    }

    public static final class ResultDispatcherFactory implements Factory {
        @Override
        public Dispatcher create(final ResultTarget target,final Result result) {
            return new ResultDispatcher(target, result);
        }

        @Override
        public boolean equals(final Object other) {
            // The factory holds no state, so any two instances are equal and share a hash code
            // taken from the class.
            return other instanceof ResultDispatcherFactory;
        }

        @Override
        public int hashCode() {
            return ResultDispatcherFactory.class.hashCode();
        }
    }
}
