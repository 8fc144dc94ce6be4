/*
 * A CoroutineContext that carries a Throwable in e and forwards fold, get, minusKey and plus
 * unchanged to the wrapped context. Lookups therefore behave exactly like the wrapped context. The
 * results of minusKey and plus come from the delegate, so they are plain contexts that no longer
 * hold e.
 */
package kotlinx.coroutines.flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.JvmField;
import kotlin.jvm.functions.Function2;

public final class n_2 implements CoroutineContext {

    @JvmField
    public final Throwable e;

    /**
     * The context that every operation forwards to; it is set once in the constructor.
     */
    private final CoroutineContext delegate;

    public n_2(Throwable e, CoroutineContext context) {
        this.e = e;
        this.delegate = context;
    }

    @Override // kotlin.coroutines.CoroutineContext
    public final <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return this.delegate.fold(initial, operation);
    }

    @Override // kotlin.coroutines.CoroutineContext
    public final <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return this.delegate.get(key);
    }

    @Override // kotlin.coroutines.CoroutineContext
    public final CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return this.delegate.minusKey(key);
    }

    @Override // kotlin.coroutines.CoroutineContext
    public final CoroutineContext plus(CoroutineContext context) {
        return this.delegate.plus(context);
    }
}
