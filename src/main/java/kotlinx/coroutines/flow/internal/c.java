/*
 * A shared empty Continuation array, so code can reuse it instead of allocating.
 */
package kotlinx.coroutines.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.JvmField;

public abstract class c {
    @JvmField
    public static final Continuation<Unit>[] EMPTY_RESUMES = new Continuation[0];
}
