/*
 * A scope coroutine that ignores a child cancelled with ChildCancelledException and reports it
 * handled; any other cause cancels this coroutine through cancelImpl, whose result is returned.
 */
package kotlinx.coroutines.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.internal.ScopeCoroutine;

final class o extends ScopeCoroutine {
    public o(CoroutineContext context, Continuation<Object> continuation) {
        super(context, continuation);
    }

    @Override
    public final boolean childCancelled(Throwable cause) {
        if (cause instanceof ChildCancelledException) {
            return true;
        }
        return cancelImpl$kotlinx_coroutines_core(cause);
    }
}
