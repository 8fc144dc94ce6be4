/*
 * A single shared FlowCollector whose emit discards each value and returns Unit at once without
 * suspending.
 */
package kotlinx.coroutines.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class t implements FlowCollector<Object> {
    public static final t INSTANCE = new t();

    private t() {
    }

    @Override
    public Object emit(Object value, Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }
}
