/*
 * Two guards: checkIndexOverflow returns a non-negative index unchanged and throws
 * ArithmeticException once a count has wrapped negative, and checkOwnership rethrows the exception
 * unless its owner is the same object.
 */
package kotlinx.coroutines.flow.internal;

import kotlin.PublishedApi;

public abstract class q_2 {
    @PublishedApi
    public static final int checkIndexOverflow(int i) {
        if (i >= 0) {
            return i;
        }
        throw new ArithmeticException("Index overflow has happened");
    }

    public static final void checkOwnership(AbortFlowException exception, Object owner) {
        if (exception.owner != owner) {
            throw exception;
        }
    }
}
