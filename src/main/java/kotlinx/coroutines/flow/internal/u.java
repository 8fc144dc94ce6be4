/*
 * Three shared Symbol constants named NULL, UNINITIALIZED and DONE, each a separate instance that
 * can be checked by reference.
 */
package kotlinx.coroutines.flow.internal;

import kotlin.jvm.JvmField;

import kotlinx.coroutines.internal.Symbol;

public abstract class u {

    @JvmField
    public static final Symbol NULL = new Symbol("NULL");

    @JvmField
    public static final Symbol UNINITIALIZED = new Symbol("UNINITIALIZED");

    @JvmField
    public static final Symbol DONE = new Symbol("DONE");
}
