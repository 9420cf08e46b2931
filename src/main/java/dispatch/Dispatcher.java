/*
 * Declares a one-call dispatch step and a factory that builds a dispatcher from a ResultTarget and
 * a Result. The factory's shared default instance produces ResultDispatchers.
 */
package dispatch;

import result.Result;

public interface Dispatcher {
    void dispatch();

    public interface Factory {
        public static final Singleton FACTORY_INSTANCE = Singleton.INSTANCE;
        public static final Factory SINGLETON_FACTORY = new ResultDispatcher.ResultDispatcherFactory();

        public Dispatcher create(final ResultTarget target,final Result result);

        public static final class Singleton {
            static final Singleton INSTANCE;

            static {
                INSTANCE = new Singleton();
            }

            /**
             * Private, so INSTANCE stays the only Singleton.
             */
            private Singleton() {
            }
        }
    }
}
