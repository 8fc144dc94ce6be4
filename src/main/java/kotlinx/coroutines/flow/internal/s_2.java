/*
 * A single shared Continuation with the empty context whose resumeWith discards any result.
 * Resuming it, with a value or a failure, has no effect, so it can serve as a do-nothing
 * completion.
 */
package kotlinx.coroutines.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class s_2 implements Continuation<Object> {
    public static final s_2 INSTANCE = new s_2();
    private static final CoroutineContext context = EmptyCoroutineContext.INSTANCE;

    private s_2() {
    }

    @Override // kotlin.coroutines.Continuation
    public CoroutineContext getContext() {
        return context;
    }

    @Override // kotlin.coroutines.Continuation
    public void resumeWith(Object result) {
    }
}
