/*
 * Wraps one Waiter in a final field, and toString shows the wrapped waiter.
 */
package channel;

import kotlinx.coroutines.Waiter;

final class WaiterEB {
    public final Waiter waiter;

    public WaiterEB(Waiter s) {
        this.waiter = s;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.waiter + ")";
    }
}
