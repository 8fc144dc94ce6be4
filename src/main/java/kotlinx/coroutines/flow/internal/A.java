/*
 * Holds a single int as a StateFlow built on a shared flow that replays one value and drops the
 * oldest on overflow. increment adds to the latest value and emits the sum under the lock, so
 * concurrent increments do not lose updates. int addition wraps on overflow.
 */
package kotlinx.coroutines.flow.internal;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.SharedFlowImpl;
import kotlinx.coroutines.flow.StateFlow;

final class A extends SharedFlowImpl implements StateFlow {
    public A(int i) {
        super(1, Integer.MAX_VALUE, BufferOverflow.DROP_OLDEST);
        tryEmit(i);
    }

    public final boolean increment(int associated) {
        synchronized (this) {
            return tryEmit(((Number) getLastReplayedLocked()).intValue() + associated);
        }
    }

    @Override
    public Integer getValue() {
        int value;
        synchronized (this) {
            value = ((Number) getLastReplayedLocked()).intValue();
        }
        return Integer.valueOf(value);
    }
}
