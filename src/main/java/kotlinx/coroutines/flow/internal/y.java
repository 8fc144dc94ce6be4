/*
 * A FlowCollector that forwards each emitted value to a SendChannel. When send suspends, emit
 * returns the COROUTINE_SUSPENDED marker so the caller suspends too; otherwise it returns Unit in
 * place of send's own result.
 */
package kotlinx.coroutines.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

public final class y implements FlowCollector<Object> {
    private final SendChannel<Object> channel;

    public y(SendChannel<Object> channel) {
        this.channel = channel;
    }

    @Override
    public Object emit(Object value, Continuation<? super Unit> continuation) {
        Object result = this.channel.send(value, continuation);
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
